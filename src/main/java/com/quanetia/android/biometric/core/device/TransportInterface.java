package com.quanetia.android.biometric.core.device;

/**
 * What every transport reports about its link, beside the transfers in TransportDevice.
 *
 */
public interface TransportInterface {

    /**
     * Serial number of the lower device at idx, "" when the link has none.
     */
    String getSerialNumber(int idx);

    /**
     * The link's own connection object (UsbDeviceConnection for USB), or null.
     */
    Object getConnectionService();

    /**
     * true: a failed control transfer is tried once more.
     */
    void setCtlRetryFlag(boolean bFlag);

    TransportType getType();

    /**
     * Release everything the transport holds.
     */
    void destroy();
}
