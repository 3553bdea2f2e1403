/*
 * Carries this transport's byte traffic over a Bluetooth RFCOMM socket to one remote device,
 * chosen by its MAC address. init() takes the MAC from the inherited parameter map, so parameters
 * must be added and init() called before open(). open() looks up the device through the default
 * adapter, connects the socket and keeps its two streams. control() and write() both push bytes to
 * the output stream, and read() polls the input stream until data arrives or the timeout passes.
 * Each of these throws a not-opened error when its stream is null, and close() and destroy()
 * release the socket and streams without using the port index.
 */
package com.quanetia.android.biometric.core.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.bluetooth.exception.BHTTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙连接方式的实现
 *
 */

public class BHTTransportDevice extends TransportDevice {


    public final static UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // serial port profile uuid
    /**
     * Fetched again on every open() instead of once in the constructor.
     */
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * The socket and its streams are set together in open() and cleared together in close(). The
     * stream fields act as the opened flag checked by control, read and write.
     */
    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    /**
     * Set only by a successful init() and null until then, which open() rejects as invalid
     * parameters.
     */
    private String mMac = null;
    protected Object deviceLock = new Object();

    /**
     * 说明： 蓝牙通讯入口定义
     * @param context
     **/
    public BHTTransportDevice(Context context) {
        super(context);

    }

    @Override
    public int init() {
        // Stores the MAC and returns 1 only for a non-empty string; otherwise it returns 0 and
        // keeps any earlier MAC. The cast throws if the value under this key is not a String.
        String strMac = (String)parameters.get("param.key.BHT.mac");
        if(strMac == null || strMac.length() <= 0) {
            return 0;
        }

        mMac = strMac;

        return 1;
    }

    @Override
    public void open(int idx) throws BHTTransportException {

        if(mMac==null) {
            LogHelper.e("Invalid serialport params  !");
            throw BHTTransportException.invalidBHTDeviceParams();
        }

        // Each failure below throws with its own code: -9 for no adapter, -10 for Bluetooth turned
        // off, -11 for no device object, and -12 when creating or connecting the socket fails.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {// 若返回为null，说明不支持蓝牙

            LogHelper.e("null adapter");
            throw BHTTransportException.openBHTDeviceFailed("null adapter",-9);
        }

        if (!mBluetoothAdapter.isEnabled()) {  // 判断蓝牙是否开启
            throw BHTTransportException.openBHTDeviceFailed("bluetooth was disabled",-10);
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMac);

        if(device == null) {
            LogHelper.e("getRemoteDevice failed, mac="+mMac);
            throw BHTTransportException.openBHTDeviceFailed("getRemoteDevice failed, mac="+mMac,-11);
        }

        // 创建蓝牙通讯类socket 连接
        try {
            // connect() blocks until the link is made or fails, so the streams are fetched only
            // from a connected socket.
            mBluetoothSocket = device.createRfcommSocketToServiceRecord(myuuid);
            mBluetoothSocket.connect();
            mInputStream = mBluetoothSocket.getInputStream();
            mOutputStream = mBluetoothSocket.getOutputStream();

        } catch (IOException e) {
            e.printStackTrace();
            // close() closes the socket and clears the fields, so later calls report "not opened"
            // instead of using a half-opened link.
            close(idx);

            LogHelper.e("createRfcommSocketToServiceRecord or connect exception, msg="+e.getMessage());
            throw BHTTransportException.openBHTDeviceFailed("connectdevice failed",-12);
        }

        return;
    }

    @Override
    public void control(int idx, byte[] buffer, int length, int timeout) throws BHTTransportException {

        if(mOutputStream==null) {
            LogHelper.e("Device not opened!");
            throw BHTTransportException.deviceNotOpened();
        }

        try {
            // Sends the same bytes write() would and ignores timeout. The whole buffer, not just
            // its first length bytes, goes to the hex logger.
            mOutputStream.write(buffer,0,length);
            ToolUtils.outputHexString(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.e("write fail, msg="+e.getMessage()+" !");
            throw BHTTransportException.writeFailed(e.getMessage());
        }
    }

    @Override
    public int read(int idx, byte[] buffer, int length, int timeout) throws BHTTransportException {

        if(mInputStream==null) {
            LogHelper.e("Device not opened!");
            throw BHTTransportException.deviceNotOpened();
        }

        // timeout is compared with elapsed milliseconds, so zero or a negative value skips the
        // loop and returns 0.
        long nTickStart = System.currentTimeMillis();
        int ret =0;
        // Poll until some data has been read or the timeout elapses
        while ((System.currentTimeMillis() - nTickStart) < timeout) {

            try {

                // Checking available() first keeps the read from blocking past the timeout. The
                // count is capped at length: with 100 bytes waiting and length 64, 64 are read and
                // 36 stay for the next call.
                int nReadLen =  mInputStream.available();
                if(nReadLen>length) {
                    nReadLen = length;
                }

                if(nReadLen<=0) {
                    continue;
                }

                ret = mInputStream.read(buffer, 0, nReadLen);
                if(ret <=0 ) {
                    continue;
                }

                ToolUtils.outputHexString(buffer);
            } catch (IOException e) {
                // A read error does not end the call; polling resumes, and 0 is returned if
                // nothing is read before the timeout.
                e.printStackTrace();
                LogHelper.e("read fail, msg="+e.getMessage()+" !");
                continue;
            }
            break;
        }

        // This is the count from the first read that returned data, not a total over several
        // reads, so a longer reply needs further calls.
        return ret;
    }

    @Override
    public void write(int idx, byte[] buffer, int length, int timeout) throws BHTTransportException {

        if(mOutputStream==null) {

            LogHelper.e("Device not opened!");

            throw BHTTransportException.deviceNotOpened();

        }

        try {
            mOutputStream.write(buffer,0,length);
            ToolUtils.outputHexString(buffer);

        } catch (IOException e) {

            e.printStackTrace();

            LogHelper.e("write fail, msg="+e.getMessage()+" !");

            throw BHTTransportException.writeFailed(e.getMessage());
        }

    }

    @Override
    public void close(int idx) throws BHTTransportException {


        // Once a socket exists, the streams are closed before it and each close error is only
        // printed, so all three fields end up null.
        if(mBluetoothSocket != null) {

            if (mOutputStream != null) {

                try {

                    mOutputStream.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            mOutputStream = null;

            if (mInputStream != null) {

                try {

                    mInputStream.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }

            mInputStream = null;

            if (mBluetoothSocket != null) {

                try {

                    mBluetoothSocket.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }

                mBluetoothSocket = null;
            }
        }
    }

    @Override
    public void free(int usbId) throws BHTTransportException {

    }

    @Override
    public void destroy() {
        try {
            // Passes 0 because close() does not use the port index.
            close(0);
        } catch (BHTTransportException e) {
            e.printStackTrace();
        }
    }

    @Override
    public TransportType getType() {
        // Overrides the base class's USB type.
        return TransportType.BLUETOOTH;
    }

    @Override
    public String getSerialNumber(int idx) {
        return "";
    }

    @Override
    public Object getConnectionService() {
        return null;
    }

    @Override
    public void setCtlRetryFlag(boolean bFlag) {

    }
}
