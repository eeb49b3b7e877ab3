/*
 * Callback for USB devices being attached or detached.
 */
package com.talvatia.pay.device.usb;

import android.hardware.usb.UsbDevice;

/**
 * USB 插拔监听
 */
public interface OnUsbListener {

    void onUsbAttached(UsbDevice usbDevice);

    void onUsbDetached(UsbDevice usbDevice);
}
