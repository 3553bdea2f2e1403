package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 交互设备实现接口， 重写的时候不用重写所有方法，只需要实现需要的方法即可。
 *
 */
public abstract class TransportDevice implements TransportInterface, ConfigurationInterface {

    /**
     * Set once by the constructor and never replaced here; subclasses keep whatever context the
     * caller passed, including null.
     */
    protected Context context = null;
    /**
     * Shared configuration read by subclasses in init(); keys are transport specific, such as
     * "param.key.BHT.mac" or "param.key.baudrate".
     */
    protected Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Initial interface transport provider with context
     *
     * @param context
     *            Application context
     */
    public TransportDevice(Context context) {
        this.context = context;
    }

    /**
     * Initial interface transport provider with params
     *
     * @return 1 success Other is false
     */
    public int init() throws BiometricTransportException {

        // The base transport never reports success: 0 means not initialised, and subclasses return
        // 1 only once their required parameters are present.
        return 0;
    }

    /**
     * Open interface transport
     *
     * @param idx
     *            Port ID of lower device
     * @throws BiometricTransportException
     */
    public void open(int idx) throws BiometricTransportException {

    }


    /**
     * Send control command
     *
     * @param idx
     *            Port ID of lower
     * @param buffer
     *            interactive data
     * @param length
     *            interactive data length
     * @param timeout
     *            interaction timeout
     * @throws BiometricTransportException
     */
    public void control(int idx, byte[] buffer, int length, int timeout) throws BiometricTransportException {

    }

    /**
     * Extended control functions
     *
     * @param idx
     *            Port ID of lower layer
     * @param request
     *            command
     * @param value
     *            command data
     * @param index
     *            command parameter
     * @param buffer
     *            command return value
     * @param length
     *            return value length
     * @param timeout
     *            command timeout
     * @throws BiometricTransportException
     */
    public void controlEx(int idx, int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) throws BiometricTransportException {

    }

    /**
     * Get data function
     *
     * @param idx
     *            Port ID of lower layer
     * @param buffer
     *            See the results back
     * @param length
     *            See return to length
     * @param timeout
     *            command timeout
     * @return The actual receipt length
     * @throws BiometricTransportException
     */
    public int read(int idx, byte[] buffer, int length, int timeout) throws BiometricTransportException {
        // Default reports zero bytes received, the same result a subclass gives when its timeout
        // passes with no data.
        return 0;
    }

    /**
     * Write data, the driver layer of the data written to the lower
     *
     * @param idx
     *            Port ID of lower layer
     * @param buffer
     *            preparation has been written to the data
     * @param length
     *            preparation has been written to data length
     * @param timeout
     *            command timeout
     * @throws BiometricTransportException
     */
    public void write(int idx, byte[] buffer, int length, int timeout) throws BiometricTransportException {

    }

    /**
     * Close interaction transit module provider
     *
     * @param idx
     *            Port ID of lower layer
     * @throws BiometricTransportException
     */
    public void close(int idx) throws BiometricTransportException {

    }

    /**
     * Release transit module resources, such as socket resources.
     *
     * @param usbId
     *            usb device id
     * @throws BiometricTransportException
     */
    public void free(int usbId) throws BiometricTransportException {
    }


    @Override
    public void addParameters(Map<String, Object> parameters) {
        // Merges rather than replaces: keys absent from the argument stay, and equal keys take the
        // new value. A null map throws from putAll.
        this.parameters.putAll(parameters);
        // Logs every stored value, so anything placed in the map appears in the log.
        LogHelper.i("Set parameters: " + this.parameters.toString());
    }

    @Override
    public void addParameter(String key, Object parameter) {
        this.parameters.put(key, parameter);
        LogHelper.i("Transport device add a parameter: [key=" + key + ", parameter=" + parameter + "]");
    }

    @Override
    public void removeParameter(String key) {
        parameters.remove(key);
        LogHelper.i("Transport device remove a parameter: [key=" + key + "]");
    }

    @Override
    public void clearParameters() {
        parameters.clear();
        LogHelper.i("Transport device has clear");
    }

    @Override
    public void destroy() {

    }

    @Override
    public TransportType getType() {
        // Subclasses for other links override this; anything not overriding it is treated as USB.
        return TransportType.USB;
    }

    /**
     * true: unplugging will callback;
     * false: unplugging will not callback;
     */
    public boolean isConnectExcepted() {
        // Default asks for a callback on unplugging; override to return false to suppress it.
        return true;
    }

    /**
     *
     * @param id  usb设备序号
     * @param fd   usb上下文
     * 配置相应的fd值
     * 供上层使用
     */
    public boolean SetConfigUsb(int id, int fd) {
        // Accepts any id and fd without storing them and always reports success.
        return true;
    }

    /**
     *
     * @param id   usb设备序号
     * @param VendorId   厂商ID
     * @param ProductId   产品ID
     * @param fd   usb 上下文
     * @param InPoint  接收端点，读
     * @param OutPoint 发送端点，写
     * 获取相应的上下文信息
     * 供三方使用
     */
    public void getUsbConnectionConfig(int id, int[] VendorId, int[] ProductId, int[] fd, int[] InPoint, int[] OutPoint) {

    }
}
