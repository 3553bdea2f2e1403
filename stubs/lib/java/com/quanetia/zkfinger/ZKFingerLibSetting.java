/*
 * Stand-in for the scanner vendor's library setting class: the name of the native algorithm
 * library to load. The stand-in FingerprintService loads nothing, so the name is only kept.
 */
package com.quanetia.zkfinger;

public class ZKFingerLibSetting {
    public static String sFingerLibName = "zkfinger10";
}
