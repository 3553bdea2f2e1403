/*
 * Stand-in for the scanner vendor's native serial port (com.quanetia.android.util.SerialPort),
 * which can't be had here: opens the named device file for reading and writing and sets the line
 * raw at the given rate with stty.
 */
package com.quanetia.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("No read/write access to " + device);
        }
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);

        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                .redirectErrorStream(true).start();
        String out = new String(stty.getInputStream().readAllBytes());
        int rc;
        try {
            rc = stty.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            rc = -1;
        }
        if (rc != 0) {
            close();
            throw new IOException("Cannot set " + device + " to " + baudrate + " baud: " + out.trim());
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
