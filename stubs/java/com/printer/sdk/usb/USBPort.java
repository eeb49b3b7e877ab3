// Stand-in for the USB printer SDK (com.printer.sdk, not served by a registry): only what TianZhiHeTicketPrint uses.
package com.printer.sdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

public class USBPort {

    /**
     * A device with an interface of the USB printer class.
     */
    public static boolean isUsbPrinter(UsbDevice device) {
        if (device == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}
