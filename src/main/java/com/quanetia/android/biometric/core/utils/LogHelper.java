package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * 日志输出
 *
 */
public class LogHelper {

    private static final String TAG = "BiometricSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
