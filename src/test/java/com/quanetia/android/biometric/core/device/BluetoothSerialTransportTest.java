/*
 * Checks the Bluetooth and serial-port TransportDevice implementations that BiometricDevice picks
 * by TransportType, each through init, open, write, read and close. The Bluetooth test talks to a
 * ShadowBluetoothSocket made for the same MAC and service UUID that the transport connects with:
 * it reads what the transport writes from the sink and feeds in bytes for the transport to read.
 * The serial test runs PTY_RELAY under python3 and points the transport at the pseudo-terminal's
 * serial-line name, so the test process sees the far end of the line through the process's pipes.
 * A third test shows that an empty MAC or a missing serial name fails init or open with the
 * invalid-params code.
 */
package com.quanetia.android.biometric.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.quanetia.android.biometric.core.device.bluetooth.BHTTransportDevice;
import com.quanetia.android.biometric.core.device.bluetooth.exception.BHTTransportException;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialTransportTest {

    private static final String MAC = "00:11:22:33:44:55";

    // The far end of a pseudo-terminal pair: prints the serial line's name, then relays the
    // line's master to its stdout and its stdin to the master.
    private static final String PTY_RELAY = "import os,pty,tty,select\n"
            + "m,s=pty.openpty();tty.setraw(s);print(os.ttyname(s),flush=True)\n"
            + "while 1:\n"
            + " for f in select.select([m,0],[],[])[0]:\n"
            + "  d=os.read(f,64)\n"
            + "  if not d:os._exit(0)\n"
            + "  os.write(1 if f==m else m,d)\n";

    /**
     * Reads alternating key and value arguments into the params map, so an odd count throws; it
     * returns the transport that BiometricDevice built for the given type.
     */
    private static TransportDevice transport(TransportType type, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new BiometricDevice(RuntimeEnvironment.getApplication(), type, params).transportDevice;
    }

    @Test(timeout = 20000)
    public void bluetoothTransportWritesToAndReadsFromTheRemoteDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched on before the transport looks for the remote device.
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothSocket remote = shadowOf(adapter.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(BHTTransportDevice.myuuid));
        TransportDevice bht = transport(TransportType.BLUETOOTH, "param.key.BHT.mac", MAC);

        // init answers 1 when it succeeds.
        assertEquals(1, bht.init());
        bht.open(0);
        bht.write(0, new byte[] {0x55, 0x53, 0x42}, 3, 500);
        // readNBytes blocks until the three written bytes reach the socket's sink.
        assertArrayEquals(new byte[] {0x55, 0x53, 0x42}, remote.getOutputStreamSink().readNBytes(3));

        remote.getInputStreamFeeder().write(new byte[] {7, 8});
        byte[] got = new byte[8];
        // read returns the number of bytes it received, 2, and not the 8-byte buffer size.
        assertEquals(2, bht.read(0, got, got.length, 1000));
        assertArrayEquals(new byte[] {7, 8}, Arrays.copyOf(got, 2));
        bht.close(0);
    }

    @Test(timeout = 20000)
    public void serialPortTransportWritesToAndReadsFromTheOtherEndOfTheLine() throws Exception {
        // The relay prints the slave line's name, then copies between the master and its own stdin
        // and stdout.
        Process line = new ProcessBuilder("python3", "-c", PTY_RELAY).start();
        try {
            InputStream farIn = line.getInputStream();
            OutputStream farOut = line.getOutputStream();
            StringBuilder name = new StringBuilder();
            // Reads the printed name up to the newline, stopping early at end of stream or a zero
            // byte.
            for (int c; (c = farIn.read()) > 0 && c != '\n'; ) {
                name.append((char) c);
            }
            TransportDevice port = transport(TransportType.SERIALPORT,
                    "param.key.serialname", name.toString(), "param.key.baudrate", 115200);

            assertEquals(1, port.init());
            port.open(0);
            port.write(0, new byte[] {1, 2, 3}, 3, 500);
            // The bytes the transport writes come out of the relay's stdout.
            assertArrayEquals(new byte[] {1, 2, 3}, farIn.readNBytes(3));

            // The far end answers a second later, after the first read has timed out.
            Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                farOut.write(new byte[] {9, 10});
                farOut.flush();
                return null;
            }, 1, TimeUnit.SECONDS);
            byte[] got = new byte[8];
            // A 200 ms read ends before the far end answers and returns 0.
            assertEquals(0, port.read(0, got, got.length, 200));
            // A 5 s read waits past the one-second delay and returns the two bytes.
            assertEquals(2, port.read(0, got, got.length, 5000));
            assertArrayEquals(new byte[] {9, 10}, Arrays.copyOf(got, 2));
            port.close(0);
        } finally {
            // Destroying the process ends the relay even if an assertion failed.
            line.destroy();
        }
    }

    @Test
    public void missingMacOrSerialNameIsRefusedAsInvalidParams() {
        TransportDevice bht = transport(TransportType.BLUETOOTH, "param.key.BHT.mac", "");
        assertEquals(BHTTransportException.ERROR_INVALID_PARAMS,
                assertThrows(BHTTransportException.class, () -> {
                    bht.init();
                    bht.open(0);
                }).getErrorCode());

        // No serial name key is given at all, only the baud rate.
        TransportDevice port = transport(TransportType.SERIALPORT, "param.key.baudrate", 115200);
        assertEquals(SerialPortTransportException.ERROR_INVALID_PARAMS,
                assertThrows(SerialPortTransportException.class, () -> {
                    port.init();
                    port.open(0);
                }).getErrorCode());
    }
}
