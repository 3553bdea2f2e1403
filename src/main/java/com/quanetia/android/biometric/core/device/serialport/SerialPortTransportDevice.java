/*
 * Carries this transport's traffic over a serial port opened from a device file path at a set baud
 * rate. init() reads the path and baud rate from the inherited parameter map, and open() builds a
 * SerialPort, keeps its streams and drains stale input. read() and write() use those streams only
 * while serialPort is non-null, and control() always throws. close(), also run by destroy() with
 * the index saved at open(), closes the streams and port and clears serialPort, after which read
 * and write throw a not-opened error.
 */
package com.quanetia.android.biometric.core.device.serialport;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial port connection mode
 *
 */

public class SerialPortTransportDevice extends TransportDevice {

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Kept as the default when init() finds a baud rate of zero or less.
     */
    private int mBaudRate = 115200;
    private String mSerialName = null;

    private SerialPort serialPort = null;

    /**
     * Index from the last open(), stored so destroy() can pass it to close().
     */
    private int index = 0;

    /**
     * 说明： 串口通讯入口定义
     * @param context
     **/
    public SerialPortTransportDevice(Context context) {
        super(context);
    }

    @Override
    public int init() {
        // The cast unboxes, so the baud rate key must hold an Integer: a missing key throws
        // NullPointerException and another type throws ClassCastException. After that, an empty or
        // missing name returns 0 before anything is stored.
        int baudRate = (int)parameters.get("param.key.baudrate");
        String strSerialName =(String) parameters.get("param.key.serialname");
        if(strSerialName == null || strSerialName.equals("")) {
            return 0;
        }

        mSerialName = strSerialName;
        if(baudRate>0) {
            mBaudRate = baudRate;
        }

        return 1;
    }

    @Override
    public void open(int idx) throws SerialPortTransportException {

        if(mSerialName==null || "".equals(mSerialName) || mBaudRate<=0) {

            LogHelper.e("Invalid serialport params  !");

            throw SerialPortTransportException.invalidSerialDeviceParams();
        }


        index=idx;

        // 打开串口
        try {



            serialPort = new SerialPort(new File(mSerialName), mBaudRate);
            mOutputStream = serialPort.getOutputStream();
            mInputStream = serialPort.getInputStream();



        } catch (Exception e) {

            // Clearing all three fields leaves the not-opened state that read() and write() test
            // for.
            serialPort = null;
            mOutputStream = null;
            mInputStream = null;

            LogHelper.e("open fail!, msg= " + e.getMessage());

            throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
        }

        // Discard pending input until the port has been quiet for 500 ms
        try {
            int ret;
            long nTickStart = System.currentTimeMillis();
            // Each arrival of bytes restarts the 500 ms window, so open() returns only after half
            // a second with no input. A device that keeps sending holds it here, and errors during
            // the drain are ignored.
            while ((System.currentTimeMillis() - nTickStart) < 500) {

                ret = mInputStream.available();
                if (ret > 0) {
                    nTickStart = System.currentTimeMillis();
                    byte[] bufRecv = new byte[ret];
                    mInputStream.read(bufRecv);
                }
            }
        }catch (Exception e){}

        // Covers a SerialPort that was built but handed back a null stream.
        if(serialPort == null || mOutputStream==null || mInputStream ==null ) {  //连接失败

            LogHelper.e("opendevice fail!");

            throw SerialPortTransportException.openSerialDeviceFailed();
        }

        return;
    }

    @Override
    public void control(int idx, byte[] buffer, int length, int timeout) throws SerialPortTransportException {

        LogHelper.e("Method not support!");

        // Always throws, so commands over this transport have to go through write().
        throw SerialPortTransportException.methodNotSupport();
    }

    @Override
    public int read(int idx, byte[] buffer, int length, int timeout) throws SerialPortTransportException {

        if(serialPort==null || mInputStream==null ) {

            LogHelper.e("Device not opened!");

            throw SerialPortTransportException.deviceNotOpened();

        }

        int left = length;
        long nTickStart = System.currentTimeMillis();

        int ret =0;
        // Reads only once bytes are waiting, so the read never blocks past the timeout.
        while (0 < left && (System.currentTimeMillis() - nTickStart) < timeout) {

            try {
                if(mInputStream.available() <= 0) {
                    continue;
                }
                // left is never reduced, so the loop ends after the first read that returns bytes.
                // The result is that read's count, at most length, or 0 when the timeout passes or
                // length is zero.
                ret = mInputStream.read(buffer,0,left);
                if(ret <=0 ) {
                    continue;
                }

                ToolUtils.outputHexString(buffer);
            } catch (IOException e) {
                // A read error does not end the call; polling goes on until the timeout.
                e.printStackTrace();
                LogHelper.e("read fail, msg="+e.getMessage()+" !");
                continue;
            }
            break;
        }

        return ret;
    }

    @Override
    public void write(int idx, byte[] buffer, int length, int timeout) throws SerialPortTransportException {

        if(serialPort==null || mOutputStream==null) {

            LogHelper.e("Device not opened!");

            throw SerialPortTransportException.deviceNotOpened();

        }

        try {
            // timeout is ignored, and the bytes go straight to the port's output stream.
            mOutputStream.write(buffer,0,length);
            ToolUtils.outputHexString(buffer);

        } catch (IOException e) {

            e.printStackTrace();

            LogHelper.e("write fail, msg="+e.getMessage()+" !");

            throw SerialPortTransportException.writeFailed(e.getMessage());
        }

    }

    @Override
    public void close(int idx) throws SerialPortTransportException {

        // Only serialPort is cleared; the stream fields keep their closed objects, and the
        // serialPort checks in read() and write() stop later use. IOExceptions from closing the
        // streams are ignored.
        if(serialPort != null) {

            try
            {
                mInputStream.close();
                mOutputStream.close();

            }catch (IOException e){}

            serialPort.close();
            serialPort=null;
        }
    }

    @Override
    public void free(int usbId) throws SerialPortTransportException {

    }

    @Override
    public void destroy() {
        try {
            // Uses the index saved by the last open().
            close(index);
        } catch (SerialPortTransportException e) {
            e.printStackTrace();
        }
    }



    @Override
    public TransportType getType() {
        // Reports SERIALPORT in place of the base USB type.
        return TransportType.SERIALPORT;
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
