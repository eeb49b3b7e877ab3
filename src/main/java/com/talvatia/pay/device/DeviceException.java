/*
 * Checked exception for a failed device operation that carries an integer error code, set at
 * construction, for print listeners.
 */
package com.talvatia.pay.device;

/**
 * 设备操作异常，携带返回给打印监听的错误码
 */
public class DeviceException extends Exception {

    private final int errorCode;

    public DeviceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
