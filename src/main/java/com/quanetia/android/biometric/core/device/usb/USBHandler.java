/*
 * Wraps Android USB host access for one device. Static fields cache the system UsbManager, the
 * last device map and a selected device index, shared by every instance, while each instance keeps
 * its own connection, bulk endpoints and stored config numbers. Callers set the connection and
 * endpoints first; read, write and control return -1 until those are set, otherwise the platform
 * transfer result. close releases the connection, after which transfers return -1 again, and reset
 * clears only the shared static state.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

class USBHandler {

	private static final int DEFAULT_DEVICE_INDEX = -1;

	/**
	 * Request-type values sit in bits 5 and 6 of bmRequestType, so vendor is 0x02 << 5 = 0x40; OR
	 * one with a USB_RECIP value to build a full request type.
	 */
	protected static final int USB_TYPE_STANDARD = (0x00 << 5);
	protected static final int USB_TYPE_CLASS = (0x01 << 5);
	protected static final int USB_TYPE_VENDOR = (0x02 << 5);
	protected static final int USB_TYPE_RESERVED = (0x03 << 5);

	protected static final int USB_RECIP_DEVICE = 0x00;
	protected static final int USB_RECIP_INTERFACE = 0x01;
	protected static final int USB_RECIP_ENDPOINT = 0x02;
	protected static final int USB_RECIP_OTHER = 0x03;

	private static UsbManager usbManager = null;
	private static Map<String, UsbDevice> usbDeviceList = null;
	/**
	 * -1 means no device selected; reset puts this back.
	 */
	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;

	private Context context = null;

	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;

	/**
	 * Starts empty, and setStrSerialNumber ignores null, so the getter never returns null.
	 */
	private String strSerialNumber = "";

	private int nPid = 0;
	private int nVID = 0;
	private int nFd = 0;
	private int nInEndPoint = 0;
	private int nOutEndpoint = 0;

	public USBHandler(Context context) {
		this.context = context;
	}

	public static void reset() {
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}

	/**
	 * Only stores the numbers for getUsbConnectionConfig; nothing is opened here.
	 */
	public void setUsbConnectionConfig(int vid, int pid, int fd, int inEndPoint, int outEndpoint) {
		this.nPid = pid;
		this.nVID = vid;
		this.nFd = fd;
		this.nInEndPoint = inEndPoint;
		this.nOutEndpoint = outEndpoint;
	}

	/**
	 * Each value goes into element 0 of its array, so every array needs length of at least one; if
	 * any array is null, none is written.
	 */
	public void getUsbConnectionConfig(int[] vid, int[] pid, int[] fd, int[] inEndpoint, int[] outEndPoint) {
		if (vid == null || pid == null || fd == null || inEndpoint == null || outEndPoint == null) {
			return;
		}
		vid[0] = nVID;
		pid[0] = nPid;
		fd[0] = nFd;
		inEndpoint[0] = nInEndPoint;
		outEndPoint[0] = nOutEndpoint;
	}

	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBHandler.currentDeviceIndex = currentDeviceIndex;
	}

	/**
	 * Fetched once from the first context passed in and reused by all instances until reset.
	 */
	public static UsbManager getUsbManager(Context context) {
		if (null == usbManager) {
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		return usbManager;
	}

	/**
	 * Re-reads the map on each call; if the manager is null it logs and returns the previously
	 * cached map, which may be null.
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if (null != getUsbManager(context)) {
			usbDeviceList = usbManager.getDeviceList();
		} else {
			LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}
		return usbDeviceList;
	}

	public UsbDeviceConnection getUsbDeviceConnection() {
		return usbDeviceConnection;
	}

	public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
		this.usbDeviceConnection = usbDeviceConnection;
	}

	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	public void setInEndpoint(UsbEndpoint inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	public void setOutEndpoint(UsbEndpoint outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	public void setStrSerialNumber(String serialNumber) {
		if (serialNumber != null) {
			this.strSerialNumber = serialNumber;
		}

	}

	public String getStrSerialNumber() {
		return this.strSerialNumber;
	}

	public int control(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		if (null == usbDeviceConnection) {
			return -1;
		}
		return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
	}

	/**
	 * Sends request 0xfa with value and index 0 and request type 0x40: vendor type, device
	 * recipient, direction bit clear.
	 */
	public int control(byte[] buffer, int length, int timeout) {
		return control(USB_TYPE_VENDOR, 0xfa, 0, 0, buffer, length, timeout);
	}

	public int read(byte[] buffer, int length, int timeout) {
		if (null == inEndpoint || null == usbDeviceConnection) {
			return -1;
		}
		return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
	}

	public int write(byte[] buffer, int length, int timeout) {
		if (null == outEndpoint || null == usbDeviceConnection) {
			return -1;
		}
		return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
	}

	/**
	 * Clearing the field makes a second close do nothing; the endpoints are kept.
	 */
	public void close() {
		if (null != usbDeviceConnection) {
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
	}
}
