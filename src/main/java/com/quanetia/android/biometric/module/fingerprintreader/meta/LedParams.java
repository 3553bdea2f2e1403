package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class LedParams
{
	//主光源1亮度
	private int Main1LED;
	//主光源2亮度
	private int Main2LED;
	//侧光源1亮度
	private int Side1LED;
	//侧光源2亮度
	private int Side2LED;
	//防伪光源1亮度
	private int Anti1LED;
	//防伪光源2亮度
	private int Anti2LED;
	//校验和
	private int CheckSum;

	public int getMain1LED() {
		return Main1LED;
	}

	public int getMain2LED() {
		return Main2LED;
	}

	public int getSide1LED() {
		return Side1LED;
	}

	public int getSide2LED() {
		return Side2LED;
	}

	public int getAnti1LED() {
		return Anti1LED;
	}

	public int getAnti2LED() {
		return Anti2LED;
	}

	/**
	 * Six one-byte levels, two reserved bytes, then a little-endian 16-bit checksum in 10 bytes.
	 * A null or shorter buffer is ignored and the earlier values are kept.
	 */
	public void unPacket(byte[] buf)
	{
	    if(null == buf || buf.length < 10)
	    {
	        return;
	    }
	    int nPos = 0;
	    Main1LED = buf[nPos++] &0xFF;
	    Main2LED = buf[nPos++] &0xFF;
	    Side1LED = buf[nPos++] &0xFF;
	    Side2LED = buf[nPos++] &0xFF;
	    Anti1LED = buf[nPos++] &0xFF;
	    Anti2LED = buf[nPos++] &0xFF;
	    nPos += 2;
	    CheckSum = buf[nPos++] &0xFF;
	    CheckSum += (buf[nPos++] << 8) &0xFF00;
	}

	/**
	 * The checksum is 1 plus the six levels, as for the exposure block. For example, six levels of
	 * 0x40 need a stored 385, and an all-zero buffer fails.
	 */
	public boolean checkDataSum()
	{
	    int nCheck = 1;
	    nCheck += Main1LED;
	    nCheck += Main2LED;
	    nCheck += Side1LED;
	    nCheck += Side2LED;
	    nCheck += Anti1LED;
	    nCheck += Anti2LED;

	    if(nCheck != CheckSum)
	    {
	        return false;
	    }
	    return true;
	}
}
