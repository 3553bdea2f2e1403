package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * USB连接方式的实现
 *
 */
public class USBTransportDevice extends TransportDevice {

    private static final int ERROR_INVALID_PARAMS = -2001;
    private static final int ERROR_DEVICE_NOT_FOUND = -2002;
    private static final int ERROR_NO_PERMISSION = -2003;
    private static final int ERROR_OPEN_FAILED = -2004;
    private static final int ERROR_NOT_OPENED = -2005;
    private static final int ERROR_TRANSFER_FAILED = -2006;

    /**
     * One handler per opened port ID.
     */
    private Map<Integer, USBHandler> usbHandlers = new HashMap<Integer, USBHandler>();

    private int vendorId = 0;
    private int productId = 0;

    private boolean ctlRetryFlag = true;

    public USBTransportDevice(Context context) {
        super(context);
    }

    @Override
    public int init() {
        // Both ids must be Integers; otherwise 0 and the ids from an earlier init stay.
        Object vid = parameters.get("param.key.vid");
        Object pid = parameters.get("param.key.pid");
        if (!(vid instanceof Integer) || !(pid instanceof Integer)) {
            return 0;
        }
        vendorId = (Integer) vid;
        productId = (Integer) pid;
        return 1;
    }

    /**
     * Opens the idx-th attached device (by device name) with the configured vendor and product id.
     */
    @Override
    public void open(int idx) throws BiometricTransportException {
        if (0 == vendorId || 0 == productId) {
            LogHelper.e("Invalid usb params !");
            throw new BiometricTransportException(ERROR_INVALID_PARAMS, ERROR_INVALID_PARAMS, "Invalid usb device params!");
        }
        close(idx);

        UsbDevice usbDevice = findDevice(idx);
        if (null == usbDevice) {
            // The cached manager may belong to an older context; the next open looks again.
            USBHandler.reset();
            throw new BiometricTransportException(ERROR_DEVICE_NOT_FOUND, ERROR_DEVICE_NOT_FOUND,
                    "USB device " + idx + " not found, vid=" + vendorId + ", pid=" + productId);
        }

        UsbManager usbManager = USBHandler.getUsbManager(context);
        if (!usbManager.hasPermission(usbDevice)) {
            throw new BiometricTransportException(ERROR_NO_PERMISSION, ERROR_NO_PERMISSION, "No permission for " + usbDevice.getDeviceName());
        }

        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (null == connection) {
            throw new BiometricTransportException(ERROR_OPEN_FAILED, ERROR_OPEN_FAILED, "Open " + usbDevice.getDeviceName() + " failed");
        }

        UsbInterface usbInterface = usbDevice.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            throw new BiometricTransportException(ERROR_OPEN_FAILED, ERROR_OPEN_FAILED, "Claim interface of " + usbDevice.getDeviceName() + " failed");
        }

        USBHandler usbHandler = new USBHandler(context);
        usbHandler.setUsbDeviceConnection(connection);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                usbHandler.setInEndpoint(endpoint);
            } else {
                usbHandler.setOutEndpoint(endpoint);
            }
        }
        usbHandler.setStrSerialNumber(connection.getSerial());
        usbHandlers.put(idx, usbHandler);
        USBHandler.setCurrentDeviceIndex(idx);
        LogHelper.i("USB device " + usbDevice.getDeviceName() + " opened as " + idx);
    }

    private UsbDevice findDevice(int idx) {
        Map<String, UsbDevice> deviceList = USBHandler.getUSBDeviceList(context);
        if (null == deviceList) {
            return null;
        }
        int found = 0;
        for (UsbDevice usbDevice : new TreeMap<String, UsbDevice>(deviceList).values()) {
            if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                if (found == idx) {
                    return usbDevice;
                }
                found++;
            }
        }
        return null;
    }

    private USBHandler getOpenedHandler(int idx) throws BiometricTransportException {
        USBHandler usbHandler = usbHandlers.get(idx);
        if (null == usbHandler) {
            LogHelper.e("Device not opened!");
            throw new BiometricTransportException(ERROR_NOT_OPENED, ERROR_NOT_OPENED, "USB device " + idx + " not opened!");
        }
        return usbHandler;
    }

    @Override
    public void controlEx(int idx, int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) throws BiometricTransportException {
        USBHandler usbHandler = getOpenedHandler(idx);
        int ret = usbHandler.control(requestType, request, value, index, buffer, length, timeout);
        if (ret < 0 && ctlRetryFlag) {
            ret = usbHandler.control(requestType, request, value, index, buffer, length, timeout);
        }
        if (ret < 0) {
            throw new BiometricTransportException(ERROR_TRANSFER_FAILED, ret, "Control transfer 0x" + Integer.toHexString(request) + " failed");
        }
    }

    @Override
    public int read(int idx, byte[] buffer, int length, int timeout) throws BiometricTransportException {
        int ret = getOpenedHandler(idx).read(buffer, length, timeout);
        if (ret < 0) {
            throw new BiometricTransportException(ERROR_TRANSFER_FAILED, ret, "Bulk read failed");
        }
        return ret;
    }

    @Override
    public void write(int idx, byte[] buffer, int length, int timeout) throws BiometricTransportException {
        int ret = getOpenedHandler(idx).write(buffer, length, timeout);
        if (ret < 0) {
            throw new BiometricTransportException(ERROR_TRANSFER_FAILED, ret, "Bulk write failed");
        }
    }

    /**
     * Closing a port that is not open does nothing.
     */
    @Override
    public void close(int idx) {
        USBHandler usbHandler = usbHandlers.remove(idx);
        if (null != usbHandler) {
            usbHandler.close();
        }
    }

    /**
     * Drops the cached manager and device list, so the next open finds the devices again.
     */
    @Override
    public void free(int usbId) {
        USBHandler.reset();
    }

    @Override
    public void destroy() {
        for (USBHandler usbHandler : usbHandlers.values()) {
            usbHandler.close();
        }
        usbHandlers.clear();
        USBHandler.reset();
    }

    @Override
    public String getSerialNumber(int idx) {
        USBHandler usbHandler = usbHandlers.get(idx);
        return (null == usbHandler) ? "" : usbHandler.getStrSerialNumber();
    }

    @Override
    public Object getConnectionService() {
        USBHandler usbHandler = usbHandlers.get(USBHandler.getCurrentDeviceIndex());
        return (null == usbHandler) ? null : usbHandler.getUsbDeviceConnection();
    }

    @Override
    public void setCtlRetryFlag(boolean bFlag) {
        ctlRetryFlag = bFlag;
    }
}
