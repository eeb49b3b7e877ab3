/*
 * Callback that reports whether USB permission was granted for a device.
 */
package com.talvatia.pay.device.listener;

import android.hardware.usb.UsbDevice;

/**
 * USB 权限申请结果
 */
public interface OnUsbPermissionCallback {

    void onUsbPermissionEvent(UsbDevice device, boolean granted);
}
