/*
 * Holds perspective-correction settings read from a device buffer: a rectangle on the source
 * image, where its four corners land on the target image, the target size and a checksum. unPacket
 * fills every field from a 30-byte little-endian record, and checkDataSum then compares the fields
 * with the stored sum, so it must run after unPacket. On a fresh object every field is 0, the
 * computed sum is 1 and the check fails.
 */
package com.quanetia.android.biometric.module.fingerprintreader.meta;

public class DistortionParams
{
    /// <summary>原始图象上，要做透视变换的四边形的左上角 x 坐标</summary>
	private int  OrgLeft;
    /// <summary>原始图象上，要做透视变换的四边形的左上角 y 坐标</summary>
	private int  OrgTop;
    /// <summary>原始图象上，要做透视变换的四边形的宽</summary>
	private int  OrgWidth;
    /// <summary>原始图象上，要做透视变换的四边形的高</summary>
	private int  OrgHeight;
    /// <summary>要做透视变换的四边形的左上角点在目标图象上的 x 坐标</summary>
	private int  LeftTopX;
    /// <summary>要做透视变换的四边形的左上角点在目标图象上的 y 坐标</summary>
	private int  LeftTopY;
    /// <summary>要做透视变换的四边形的右上角点在目标图象上的 x 坐标</summary>
	private int  RightTopX;
    /// <summary>要做透视变换的四边形的右上角点在目标图象上的 y 坐标</summary>
	private int  RightTopY;
    /// <summary>要做透视变换的四边形的左下角点在目标图象上的 x 坐标</summary>
	private int  LeftBottomX;
    /// <summary>要做透视变换的四边形的左下角点在目标图象上的 y 坐标</summary>
	private int  LeftBottomY;
    /// <summary>要做透视变换的四边形的右下角点在目标图象上的 x 坐标</summary>
	private int  RightBottomX;
    /// <summary>要做透视变换的四边形的右下角点在目标图象上的 y 坐标</summary>
	private int  RightBottomY;
    /// <summary>目标图象的宽度</summary>
	private int  DstWidth;
    /// <summary>目标图象的高度</summary>
	private int  DstHeight;
	/**
	 * Stored 16-bit checksum taken from the last two bytes of the record, read only through
	 * getCheckSum and checkDataSum.
	 */
	private int  CheckSum;

	public int getOrgLeft() {
		return OrgLeft;
	}

	public int getOrgTop() {
		return OrgTop;
	}

	public int getOrgWidth() {
		return OrgWidth;
	}

	public int getOrgHeight() {
		return OrgHeight;
	}

	public int getLeftTopX() {
		return LeftTopX;
	}

	public int getLeftTopY() {
		return LeftTopY;
	}

	public int getRightTopX() {
		return RightTopX;
	}

	public int getRightTopY() {
		return RightTopY;
	}

	public int getLeftBottomX() {
		return LeftBottomX;
	}

	public int getLeftBottomY() {
		return LeftBottomY;
	}

	public int getRightBottomX() {
		return RightBottomX;
	}

	public int getRightBottomY() {
		return RightBottomY;
	}

	public int getDstWidth() {
		return DstWidth;
	}
	/**
	 * Changing the target size after unPacket also changes the sum that checkDataSum computes.
	 */
	public void setDstWidth(int dstWidth) {
		DstWidth = dstWidth;
	}
	public int getDstHeight() {
		return DstHeight;
	}
	public void setDstHeight(int dstHeight) {
		DstHeight = dstHeight;
	}

	public int getCheckSum() {
		return CheckSum;
	}

	public void unPacket(byte[] buf)
	{
	    // A null or short buffer returns before any field is written, leaving earlier values in
	    // place; bytes past the thirtieth are ignored.
	    if(null == buf || buf.length < 30)
	    {
	        return;
	    }
	    int nPos = 0;
	    OrgLeft = buf[nPos++] &0xFF;
	    // Each value is a low byte then a high byte, both masked so the result is unsigned, 0 to
	    // 65535; bytes 0x34 then 0x12 give 0x1234, or 4660.
	    OrgLeft += (buf[nPos++] << 8) & 0xFF00;
	    OrgTop = buf[nPos++] &0xFF;
	    OrgTop += (buf[nPos++] << 8) &0xFF00;
	    OrgWidth = buf[nPos++] &0xFF;
	    OrgWidth += (buf[nPos++] << 8) &0xFF00;
	    OrgHeight= buf[nPos++] &0xFF;
	    OrgHeight += (buf[nPos++] << 8) &0xFF00;
	    LeftTopX = buf[nPos++] &0xFF;
	    LeftTopX += (buf[nPos++] << 8) &0xFF00;
	    LeftTopY = buf[nPos++] &0xFF;
	    LeftTopY += (buf[nPos++] << 8) &0xFF00;
	    RightTopX = buf[nPos++] &0xFF;
	    RightTopX += (buf[nPos++] << 8) &0xFF00;
	    RightTopY = buf[nPos++] &0xFF;
	    RightTopY += (buf[nPos++] << 8) &0xFF00;
	    LeftBottomX = buf[nPos++] &0xFF;
	    LeftBottomX += (buf[nPos++] << 8) &0xFF00;
	    LeftBottomY = buf[nPos++] &0xFF;
	    LeftBottomY += (buf[nPos++] << 8) &0xFF00;
	    RightBottomX = buf[nPos++] &0xFF;
	    RightBottomX += (buf[nPos++] << 8) &0xFF00;
	    RightBottomY = buf[nPos++] &0xFF;
	    RightBottomY += (buf[nPos++] << 8) &0xFF00;
	    DstWidth = buf[nPos++] &0xFF;
	    DstWidth += (buf[nPos++] << 8) & 0xFF00;
	    DstHeight = buf[nPos++] &0xFF;
	    DstHeight += (buf[nPos++] << 8) & 0xFF00;
	    CheckSum = buf[nPos++] &0xFF;
	    CheckSum += (buf[nPos++] << 8) &0xFF00;
	}

	public boolean checkDataSum()
	{
	    // The sum starts at 1, adds the fourteen values and keeps the low 16 bits; with every
	    // field 0 except OrgWidth at 100, the stored checksum must be 101.
	    int nCheck = 1;
	    nCheck += OrgLeft;
	    nCheck += OrgTop;
	    nCheck += OrgWidth;
	    nCheck += OrgHeight;
	    nCheck += LeftTopX;
	    nCheck += LeftTopY;
	    nCheck += RightTopX;
	    nCheck += RightTopY;
	    nCheck += LeftBottomX;
	    nCheck += LeftBottomY;
	    nCheck += RightBottomX;
	    nCheck += RightBottomY;
	    nCheck += DstWidth;
	    nCheck += DstHeight;
	    nCheck &= 0xFFFF;

	    if(nCheck != CheckSum)
	    {
	        return false;
	    }
	    return true;
	}
}
