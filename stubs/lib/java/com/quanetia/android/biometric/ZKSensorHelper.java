/*
 * Stand-in for the scanner vendor's native helper for encrypted sensors (ZKSensorHelper and its
 * .so), which cannot be had. It keeps a handle per opened connection and whether it is active.
 */
package com.quanetia.android.biometric;

import java.util.HashMap;
import java.util.Map;

public class ZKSensorHelper {

    private static final Map<Long, Boolean> devices = new HashMap<Long, Boolean>();
    private static long nextHandle = 1;

    /** A handle for the connection, or 0 without one. */
    public static synchronized long openDevice(Object connection) {
        if (null == connection) {
            return 0;
        }
        devices.put(nextHandle, false);
        return nextHandle++;
    }

    public static synchronized int active(long handle, int on) {
        if (!devices.containsKey(handle)) {
            return -1;
        }
        devices.put(handle, 0 != on);
        return 0;
    }

    public static synchronized int closeDevice(long handle) {
        return (null == devices.remove(handle)) ? -1 : 0;
    }
}
