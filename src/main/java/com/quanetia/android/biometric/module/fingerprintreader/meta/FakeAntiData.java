package com.quanetia.android.biometric.module.fingerprintreader.meta;

/**
 * The sensor's 24-byte anti-fake report; only the status word in bytes 0 and 1 is read.
 */
public class FakeAntiData
{
	//防伪状态
	private int Status;

	public int getStatus() {
		return Status;
	}

	/**
	 * Little-endian 16-bit status from bytes 0 and 1. A null or shorter buffer than 24 bytes is
	 * ignored and the earlier status is kept.
	 */
	public void UnPacket(byte[] buf)
	{
	    if(null == buf || buf.length < 24)
	    {
	        return;
	    }
	    Status = buf[0] &0xFF;
	    Status += (buf[1] << 8) &0xFF00;
	}
}
