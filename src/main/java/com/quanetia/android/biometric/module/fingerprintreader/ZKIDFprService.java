/*
 * Static pass-throughs to IDFprService for image matching, quality scoring and version reading,
 * each returning the library's code unchanged; init and free make no call and always return 1.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.zkfinger.IDFprService;

public class ZKIDFprService
{
	public static int init()
	{
    	return 1;
    }

	public static int free()
	{
    	return 1;
    }

    public static int imageMatch(byte[] bitmapImage
    		, byte[] temp, float[] quality)
	{
    	return IDFprService.FP_ImageMatch(bitmapImage, temp, quality);
    }

    public static int gtQualityScore(byte[] bitmapImage, byte[] score)
	{
    	return IDFprService.FP_GetQualityScore(bitmapImage, score);
    }

    public static int getVersion(byte[] libVersion)
	{
    	return IDFprService.FP_GetVersion(libVersion);
    }

};
