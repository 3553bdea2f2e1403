/*
 * Stand-in for the USB fingerprint scanner (a device), which a Robolectric host does not have.
 * plugIn adds a device with one interface (bulk IN 0x81, bulk OUT 0x01) to Robolectric's
 * UsbManager; ShadowScannerConnection hands its control and bulk transfers to control() and
 * bulkIn()/bulkOut() here. The device answers as the SDK's FingerprintSensor expects: CMD_INIT,
 * the handshake (status 0 and the host's 16 bytes back), its firmware version as [minor, major],
 * an EEPROM with the distortion, perspective, exposure, fake-detect and LED blocks and their
 * checksums, GPIO and camera registers, finger status (REG_STATE), the anti-fake report, and
 * images: a 1600x1200 raw frame (GET_IMAGE), or on firmware 1.5 and later a corrected 300x400
 * image with its quality (DET_IMAGE, which older firmware stalls). Each finger number gives its
 * own image (brightness bands and a ridge pattern drawn from the number), the same one each time;
 * with no finger the frame is flat. CMD_CHECK_LIC is answered with no data: the device holds no
 * licence key.
 */
package com.dorlatra.shell.host.scanner;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

public final class ScannerStandIn {

    static final int DST_WIDTH = 300;
    static final int DST_HEIGHT = 400;
    static final int CMOS_WIDTH = 1600;
    static final int CMOS_HEIGHT = 1200;
    static final String SERIAL = "SCN-0001";

    private static final int CMD_ENCRYPT = 0x80;
    private static final int CMD_INIT = 0xE0;
    private static final int CMD_SET_GPIO = 0xE1;
    private static final int CMD_GET_GPIO = 0xE2;
    private static final int CMD_SET_CMOS = 0xE3;
    private static final int CMD_GET_IMAGE = 0xE5;
    private static final int CMD_SET_NVM = 0xE6;
    private static final int CMD_GET_NVM = 0xE7;
    private static final int CMD_DET_IMAGE = 0xEA;
    private static final int CMD_CHECK_LIC = 0xF3;
    private static final int REG_STATE = 0x01;
    private static final int OUTPUT_MODE = 0x31;
    private static final int GET_ANTI_FAKE = 0x40;
    private static final int GET_VERSION = 0x55;

    private static UsbDevice device = null;
    private static int major = 0;
    private static int minor = 0;
    private static int finger = 0;
    private static boolean eepromReadFails = false;
    private static final byte[] eeprom = new byte[256];
    private static final Map<Integer, Integer> gpio = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> camera = new HashMap<Integer, Integer>();
    private static byte[] pending = new byte[0];
    private static int pendingPos = 0;

    private ScannerStandIn() {
    }

    public static synchronized UsbDevice plugIn(Context context, int vendorId, int productId, int firmwareMajor, int firmwareMinor) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Scanner stand-in",
                "Fingerprint scanner", firmwareMajor + "." + firmwareMinor, new UsbConfiguration[] {configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        major = firmwareMajor;
        minor = firmwareMinor;
        writeEeprom();
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, false);
        return device;
    }

    public static synchronized void grantPermission(Context context) {
        if (null != device) {
            shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        }
    }

    public static synchronized void unplug(Context context) {
        if (null != device) {
            shadowOf(usbManager(context)).removeUsbDevice(device);
            device = null;
        }
    }

    /** finger 1 and up; each number is a different finger. */
    public static synchronized void placeFinger(int fingerNumber) {
        finger = fingerNumber;
    }

    public static synchronized void liftFinger() {
        finger = 0;
    }

    /** Every EEPROM read stalls while set, as on a device whose EEPROM does not answer. */
    public static synchronized void failEepromReads(boolean fail) {
        eepromReadFails = fail;
    }

    public static synchronized void reset() {
        device = null;
        major = 0;
        minor = 0;
        finger = 0;
        eepromReadFails = false;
        gpio.clear();
        camera.clear();
        pending = new byte[0];
        pendingPos = 0;
    }

    static synchronized boolean isPlugged() {
        return null != device;
    }

    /** A control transfer: bytes answered (0 for none), or -1 for a stall. */
    static synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (null == device) {
            return -1;
        }
        boolean newFirmware = major > 1 || minor > 4;
        switch (request) {
            case CMD_INIT:
                gpio.clear();
                queue(new byte[0]);
                return 0;
            case CMD_ENCRYPT: {
                byte[] reply = new byte[4 + length];
                System.arraycopy(buffer, 0, reply, 4, length);
                queue(reply);
                return length;
            }
            case CMD_GET_GPIO:
                return answer(readGpio(index), buffer, length);
            case CMD_SET_GPIO:
                gpio.put(index, value);
                return 0;
            case CMD_SET_CMOS:
                camera.put(index, value);
                return 0;
            case CMD_GET_NVM:
                if (eepromReadFails) {
                    return -1;
                }
                return answer(new byte[] {eeprom[index & 0xFF]}, buffer, length);
            case CMD_SET_NVM:
                eeprom[index & 0xFF] = (byte) value;
                return 0;
            case CMD_GET_IMAGE: {
                boolean corrected = newFirmware && Integer.valueOf(1).equals(gpio.get(OUTPUT_MODE));
                queue(corrected ? image(finger, DST_WIDTH, DST_HEIGHT) : image(finger, CMOS_WIDTH, CMOS_HEIGHT));
                return 0;
            }
            case CMD_DET_IMAGE: {
                if (!newFirmware) {
                    return -1;
                }
                byte[] status = new byte[10];
                if (0 != finger) {
                    byte[] image = image(finger, DST_WIDTH, DST_HEIGHT);
                    int quality = 4 * deviation(image);
                    status[0] = 1;
                    status[8] = (byte) quality;
                    status[9] = (byte) (quality >> 8);
                    queue(image);
                }
                return answer(status, buffer, length);
            }
            case CMD_CHECK_LIC:
                return 0;
            default:
                return -1;
        }
    }

    /** Bulk IN: bytes from the last answer, or -1 (timed out) when none are left. */
    static synchronized int bulkIn(byte[] buffer, int length) {
        if (null == device || pendingPos >= pending.length) {
            return -1;
        }
        int n = Math.min(length, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buffer, 0, n);
        pendingPos += n;
        return n;
    }

    /** Bulk OUT: the device takes the bytes. */
    static synchronized int bulkOut(int length) {
        return (null == device) ? -1 : length;
    }

    private static byte[] readGpio(int address) {
        switch (address) {
            case GET_VERSION:
                return new byte[] {(byte) minor, (byte) major};
            case REG_STATE:
                return new byte[] {(byte) (0 != finger ? 1 : 0)};
            case GET_ANTI_FAKE: {
                // Status bits 2 and 3: the live-finger tests passed.
                byte[] report = new byte[24];
                report[0] = (byte) (0 != finger ? 0x0C : 0);
                return report;
            }
            default: {
                int v = gpio.containsKey(address) ? gpio.get(address) : 0;
                return new byte[] {(byte) v, (byte) (v >> 8)};
            }
        }
    }

    private static int answer(byte[] data, byte[] buffer, int length) {
        int n = Math.min(data.length, Math.min(length, null == buffer ? 0 : buffer.length));
        if (n > 0) {
            System.arraycopy(data, 0, buffer, 0, n);
        }
        return n;
    }

    private static void queue(byte[] data) {
        pending = data;
        pendingPos = 0;
    }

    /** The finger's image at this size: 16 brightness bands and ridges, scaled to the width. */
    private static byte[] image(int fingerNumber, int width, int height) {
        byte[] image = new byte[width * height];
        if (0 == fingerNumber) {
            java.util.Arrays.fill(image, (byte) 0xE0);
            return image;
        }
        Random random = new Random(fingerNumber * 7919L);
        int[] bands = new int[16];
        for (int i = 0; i < bands.length; i++) {
            bands[i] = 30 + random.nextInt(196);
        }
        double angle = random.nextDouble() * Math.PI;
        double period = (6 + random.nextInt(5)) * width / (double) DST_WIDTH;
        double cos = Math.cos(angle) * 2 * Math.PI / period;
        double sin = Math.sin(angle) * 2 * Math.PI / period;
        for (int y = 0; y < height; y++) {
            int band = bands[y * bands.length / height];
            for (int x = 0; x < width; x++) {
                int v = band + (int) (25 * Math.sin(x * cos + y * sin));
                image[y * width + x] = (byte) Math.max(0, Math.min(255, v));
            }
        }
        return image;
    }

    private static int deviation(byte[] image) {
        double sum = 0, squares = 0;
        for (byte b : image) {
            sum += b & 0xFF;
            squares += (b & 0xFF) * (b & 0xFF);
        }
        double mean = sum / image.length;
        return (int) Math.sqrt(Math.max(0, squares / image.length - mean * mean));
    }

    /** The blocks as the factory writes them: 16-bit little-endian words, checksum last. */
    private static void writeEeprom() {
        java.util.Arrays.fill(eeprom, (byte) 0xFF);
        words(0x00, true, 0, 0, CMOS_WIDTH, CMOS_HEIGHT, 0, 0, DST_WIDTH - 1, 0, 0, DST_HEIGHT - 1,
                DST_WIDTH - 1, DST_HEIGHT - 1, DST_WIDTH, DST_HEIGHT);
        words(0x26, false, 0, 0, 0, 0, 0);
        words(0x30, true, 0x0120, 0x40, 0x40, 0x40, 0x40);
        words(0x6A, false, CMOS_WIDTH / 2, CMOS_HEIGHT / 2);
        int[] leds = {0x40, 0x40, 0x20, 0x20, 0x10, 0x10};
        int sum = 1;
        for (int i = 0; i < leds.length; i++) {
            eeprom[0x70 + i] = (byte) leds[i];
            sum += leds[i];
        }
        eeprom[0x76] = 0;
        eeprom[0x77] = 0;
        words(0x78, false, sum);
    }

    private static void words(int address, boolean withChecksum, int... values) {
        int sum = 1;
        for (int v : values) {
            eeprom[address++] = (byte) v;
            eeprom[address++] = (byte) (v >> 8);
            sum += v;
        }
        if (withChecksum) {
            eeprom[address++] = (byte) sum;
            eeprom[address] = (byte) (sum >> 8);
        }
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
