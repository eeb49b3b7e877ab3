/*
 * Static checks sort an Android UsbDevice by its product name and by vendor and product IDs, so
 * callers can treat a device as a printer, skip it, or pick a command variant. Two checks also
 * read global settings from SSDeviceManager: the device company string and the model deny list.
 * Most checks return false for a null device, but isErrorDevice returns true. isGpLabel,
 * isInUSBPrint and isIgnore read the device without a null check.
 */
package com.talvatia.pay.device.usb;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.talvatia.pay.device.SSDeviceManager;

public class USBSupper {
    /**
     * 判断打印设备
     */
    public static boolean isGpLabel(UsbDevice usbDevice) {
        boolean isLabelPrint = false;

        // A product name containing "PRINTER" in any letter case returns true before any ID is
        // read; for example, "Thermal Printer" upper-cases to "THERMAL PRINTER". TextUtils.isEmpty
        // also covers a null name.
        if (!TextUtils.isEmpty(usbDevice.getProductName()) && usbDevice.getProductName().toUpperCase().contains("PRINTER")) {
            return true;
        }

        int vendorId = usbDevice.getVendorId();
        // Only the vendor ID is compared, so any product from a listed vendor counts, whatever its
        // product ID.
        isLabelPrint = vendorId == 34918//IR203中速打印机
                || vendorId == 1137 //新北洋打印机
                || vendorId == 1659  //汉邦打印机
                || vendorId == 1137  //添拓打印机
                || vendorId == 1155  // 商米打印机
                || vendorId == 26728  // 佳博打印机
                || vendorId == 17224
                || vendorId == 8401  //晶灵
                || vendorId == 7358  //晶灵
        ;

        // The three OR-ed groups add to one flag, so a match in any group gives true.
        isLabelPrint = isLabelPrint || (vendorId == 8137 //汉印打印机 1fc9 佳博打印机,14d6
                || vendorId == 1046  // 极萌科技
        );

        isLabelPrint = isLabelPrint || (vendorId == 1659
                || vendorId == 10473
                || vendorId == 2245
                || vendorId == 4070
                || vendorId == 7746
                || vendorId == 2501
                || vendorId == 5455
                || vendorId == 12879
                || vendorId == 11652
                || vendorId == 19267
        );

        return isLabelPrint;
    }

    /**
     * Equality ignores serial number and bus location, so two units of the same model compare
     * equal. Two null product names count as equal under TextUtils.equals.
     */
    public static boolean isDeviceEquals(UsbDevice dev1, UsbDevice dev2) {
        if (dev1 == null || dev2 == null) {
            return false;
        }
        return TextUtils.equals(dev1.getProductName(), dev2.getProductName())
                && dev1.getVendorId() == dev2.getVendorId() && dev1.getProductId() == dev2.getProductId();
    }

    public static boolean isInUSBPrint(UsbDevice dev) {
        // Unlike isGpLabel, each case here needs both the vendor ID and the product ID to match.
        return (dev.getVendorId() == 19267 && dev.getProductId() == 13624)//飞天诚信
                || (dev.getVendorId() == 19267 && dev.getProductId() == 13624)//飞天诚信
                || (dev.getVendorId() == 1155 && dev.getProductId() == 30016)//华夏安信
                || (dev.getVendorId() == 1305 && dev.getProductId() == 8211) //智能 23,佳博打印机
                || (dev.getVendorId() == 13306 && dev.getProductId() == 25992)//智能  佳博打印机
                ;
    }

    public static boolean isSummiTicket(UsbDevice dev) {
        if (dev == null) {
            return false;
        }
        return dev.getVendorId() == 12879;
    }

    public static boolean isLandiUsb(UsbDevice dev) {
        if (dev == null) {
            return false;
        }
        return dev.getVendorId() == 2245; //联迪
    }

    public static boolean isNewCutCMD(UsbDevice dev) {
        if (dev == null) {
            return false;
        }

        return dev.getVendorId() == 4070 || dev.getVendorId() == 1155; //佳博 USB\VID_0FE6&PID_811E&REV_0601
    }


    //忽略虚拟打印
    public static boolean isIgnore(UsbDevice usbDevice) {
        // The device is ignored only when the configured company matches this code
        // case-insensitively and both its vendor and product IDs are 5455.
        if (SSDeviceManager.DEVICE_COMPANY.equalsIgnoreCase("MTDP")
                && usbDevice.getVendorId() == 5455 && usbDevice.getProductId() == 5455) {
            return true;
        }
        return false;
    }

    public static boolean isLCDUSB(UsbDevice device) {

        // The model deny list is checked before the null check, so on a listed model every device,
        // even a null one, is not an LCD.
        if (SSDeviceManager.LCD_ERROR_LIST.contains(SSDeviceManager.DEVICE_MODEL)) {
            return false;
        }

        if (device == null) {
            return false;
        }
        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        return (vendorId == 10182 && productId == 2072)
                || (vendorId == 10176 && productId == 2072)
                || (vendorId == 8746 && productId == 1);
    }

    public static boolean isErrorDevice(UsbDevice device) {
        if (device == null) {
            return true;
        }

        // Any device that isLCDUSB accepts also counts as an error device, so LCDs are excluded on
        // models outside the deny list.
        if (isLCDUSB(device)) {
            return true;
        }

        int vendorId = device.getVendorId();
        int productId = device.getProductId();

        return vendorId == 0x346D && productId == 0x5678;
    }
}
