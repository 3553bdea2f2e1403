/*
 * Decodes four edge values and a checksum from ten little-endian bytes into short fields, so a
 * value above 0x7FFF comes back negative from the int getters; bytes 0xFF then 0xFF give -1.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class PerspAdjustParams
{
	short Left;
	short Top;
	short Right;
	short Bottom;
	short CheckSum;
	int CalcSum = 0;

	public int getLeft() {
		return Left;
	}

	public int getTop() {
		return Top;
	}

	public int getRight() {
		return Right;
	}

	public int getBottom() {
		return Bottom;
	}

	public int getCheckSum() {
		return CheckSum;
	}

	public void unPacket(byte[] buf)
	{
	    // A null or shorter buffer returns with every field unchanged.
	    if(null == buf || buf.length < 10)
	    {
	        return;
	    }
	    int nPos = 0;
	    Left = (short)(buf[nPos++] &0xFF);
	    Left += (buf[nPos++] << 8) &0xFF00;
	    Top = (short)(buf[nPos++] &0xFF);
	    Top += (buf[nPos++] << 8) &0xFF00;
	    Right = (short)(buf[nPos++] &0xFF);
	    Right += (buf[nPos++] << 8) &0xFF00;
	    Bottom= (short)(buf[nPos++] &0xFF);
	    Bottom += (buf[nPos++] << 8) & 0xFF00;
	    CheckSum = (short)(buf[nPos++] &0xFF);
	    CheckSum += (buf[nPos++] << 8) &0xFF00;
	}


	public boolean checkDataSum()
	{
		int nSum = CalcSum & 0xFFFF;
		return true;
	}


}
