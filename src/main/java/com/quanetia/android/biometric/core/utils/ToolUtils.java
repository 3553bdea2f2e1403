package com.quanetia.android.biometric.core.utils;

/**
 * 工具类
 *
 */
public class ToolUtils {

    /**
     * Logs the whole buffer as hex, two digits a byte. For example, {0x01, (byte)0xAB} gives "01AB".
     */
    public static void outputHexString(byte[] buffer) {
        if (null == buffer) {
            return;
        }
        StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        LogHelper.d(builder.toString());
    }
}
