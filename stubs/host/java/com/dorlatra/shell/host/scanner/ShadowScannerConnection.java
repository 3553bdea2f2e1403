/*
 * Stand-in part of the USB fingerprint scanner: a Robolectric shadow of UsbDeviceConnection
 * (registered in src/test/resources/robolectric.properties) that hands claims and transfers to
 * ScannerStandIn, where Robolectric's own shadow answers every control transfer with its length.
 */
package com.dorlatra.shell.host.scanner;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowScannerConnection {

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return ScannerStandIn.isPlugged();
    }

    @Implementation
    protected String getSerial() {
        return ScannerStandIn.isPlugged() ? ScannerStandIn.SERIAL : null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return ScannerStandIn.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return ScannerStandIn.bulkIn(buffer, length);
        }
        return ScannerStandIn.bulkOut(length);
    }
}
