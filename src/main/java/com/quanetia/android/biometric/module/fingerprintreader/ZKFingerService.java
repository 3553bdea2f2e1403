/*
 * Gates every fingerprint call behind one static flag shared by all callers: setBiometricType
 * stores it, and when it is 0 each method returns -1 at once without reaching FingerprintService.
 * Otherwise the method passes its arguments straight to the FingerprintService method of the same
 * name and returns that result unchanged. Every method except get writes an enter and a leave log
 * line around the library call, so an enter line with no leave line marks a call that did not
 * return.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.zkfinger.FingerprintService;

public class ZKFingerService
{
	// 0 disables all fingerprint operations
	private static int sBiometricType = 1;

	/**
	 * Any nonzero value enables the operations. The flag starts at 1 and is static, so a change
	 * applies to every later call in the process.
	 */
	public static void setBiometricType(int nBiometricType)
	{
		sBiometricType = nBiometricType;
	}

	public static int verify(byte[] temp1, byte[] temp2)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}

		LogHelper.i("ZKFingerService.verify enter");
		int ret = FingerprintService.verify(temp1, temp2);
		LogHelper.i("ZKFingerService.verify leave");

		return ret;

	}

	public static int verifyId(byte[] temp, String id)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.verifyId enter");
		int ret = FingerprintService.verifyId(temp, id);
		LogHelper.i("ZKFingerService.verifyId leave");

		return ret;

	}

	/**
	 * threshold and count go to the library unchanged, with no range check made here.
	 */
	public static int identify(byte[] temp, byte[] idstr, int threshold,
							   int count)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.identify enter");
		int ret = FingerprintService.identify(temp, idstr, threshold, count);
		LogHelper.i("ZKFingerService.identify leave");

		return ret;

	}

	public static int merge(byte[] temp1, byte[] temp2, byte[] temp3,
							byte[] temp)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.merge enter");
		int ret = FingerprintService.merge(temp1, temp2, temp3, temp);
		LogHelper.i("ZKFingerService.merge leave");

		return ret;

	}

	public static int save(byte[] temp, String id)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.save enter");
		int ret = FingerprintService.save(temp, id);
		LogHelper.i("ZKFingerService.save leave");

		return ret;
	}

	/**
	 * Unlike the other methods, get logs nothing around its library call.
	 */
	public static int get(byte[] temp, String id)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		return FingerprintService.get(temp, id);
	}

	public static int del(String id)
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.del enter");
		int ret = FingerprintService.del(id);
		LogHelper.i("ZKFingerService.del leave");

		return ret;
	}

	public static int clear()
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.clear enter");
		int ret = FingerprintService.clear();
		LogHelper.i("ZKFingerService.clear leave");

		return ret;

	}

	public static int count()
	{
		if(sBiometricType == 0)
		{
			return -1;
		}
		LogHelper.i("ZKFingerService.count enter");
		int ret = FingerprintService.count();
		LogHelper.i("ZKFingerService.count leave");

		return ret;

	}
}
