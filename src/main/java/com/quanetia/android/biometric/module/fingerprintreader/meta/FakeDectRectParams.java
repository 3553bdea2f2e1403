/*
 * Reads a reference point as two unsigned 16-bit little-endian values from the first four bytes of
 * a buffer; a null or shorter buffer leaves the previous coordinates unchanged, and later bytes
 * are ignored.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class FakeDectRectParams
{
	private int Stripe_Reference_Point_X;
	private int Stripe_Reference_Point_Y;

	public int getStripe_Reference_Point_X() {
		return Stripe_Reference_Point_X;
	}

	public int getStripe_Reference_Point_Y() {
		return Stripe_Reference_Point_Y;
	}

	public void unPacket(byte[] buf)
	{
	    if(null == buf || buf.length < 4)
	    {
	        return;
	    }
	    Stripe_Reference_Point_X = buf[0] &0xFF;
	    Stripe_Reference_Point_X += (buf[1] << 8) &0xFF00;
	    Stripe_Reference_Point_Y = buf[2] &0xFF;
	    Stripe_Reference_Point_Y += (buf[3] << 8) &0xFF00;
	}
}
