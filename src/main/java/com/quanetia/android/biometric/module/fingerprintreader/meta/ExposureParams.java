package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class ExposureParams
{
	//曝光时间
	private int SensorExposure;
	//红色增益
	private int SensorRedGain;
	//绿1色增益
	private int SensorGreenGain1;
	//绿2色增益
	private int SensorGreenGain2;
	//蓝色增益
	private int SensorBlueGain;
	//校验和
	private int CheckSum;

	public int getSensorExposure() {
		return SensorExposure;
	}

	public int getSensorRedGain() {
		return SensorRedGain;
	}

	public int getSensorGreenGain1() {
		return SensorGreenGain1;
	}

	public int getSensorGreenGain2() {
		return SensorGreenGain2;
	}

	public int getSensorBlueGain() {
		return SensorBlueGain;
	}

	/**
	 * Six little-endian 16-bit values in 12 bytes. A null or shorter buffer is ignored and the
	 * earlier values are kept.
	 */
	public void unPacket(byte[] buf)
	{
	    if(null == buf || buf.length < 12)
	    {
	        return;
	    }
	    int nPos = 0;
	    SensorExposure = buf[nPos++] &0xFF;
	    SensorExposure += (buf[nPos++] << 8) & 0xFF00;
	    SensorRedGain = buf[nPos++] &0xFF;
	    SensorRedGain += (buf[nPos++] << 8) &0xFF00;
	    SensorGreenGain1 = buf[nPos++] &0xFF;
	    SensorGreenGain1 += (buf[nPos++] << 8) &0xFF00;
	    SensorGreenGain2= buf[nPos++] &0xFF;
	    SensorGreenGain2 += (buf[nPos++] << 8) & 0xFF00;
	    SensorBlueGain = buf[nPos++] &0xFF;
	    SensorBlueGain += (buf[nPos++] << 8) &0xFF00;
		CheckSum = buf[nPos++] &0xFF;
	    CheckSum += (buf[nPos++] << 8) &0xFF00;
	}

	/**
	 * The checksum is 1 plus the five sensor values, kept to 16 bits. For example, an exposure of
	 * 100 and four gains of 10 need a stored 141, and an all-zero buffer fails.
	 */
	public boolean checkDataSum()
	{
	    int nCheck = 1;
	    nCheck += SensorExposure;
	    nCheck += SensorRedGain;
	    nCheck += SensorGreenGain1;
	    nCheck += SensorGreenGain2;
	    nCheck += SensorBlueGain;
	    nCheck &= 0xFFFF;

	    if(nCheck != CheckSum)
	    {
	        return false;
	    }
	    return true;
	}
}
