/*
 * Helpers for peripheral printers. They build identifier strings for Bluetooth and USB devices and
 * select a USB ticket printer in the app config on its own. They also classify the terminal by the
 * model and company strings in SSDeviceManager, compare dotted version strings, and draw text into
 * a bitmap. The Bluetooth string "name Mac:address" is parsed back by getBluetoothMac. The USB key
 * from getDeviceUUID(UsbDevice) is the value initDefaultDevice stores as the ticket printer.
 */
package com.talvatia.pay.device.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.setting.SSAppConfig;

public class DeviceUtils {

    //商米内置打印服务版本
    private static final String SUNMI_PRINTER_PKG_NAME = "woyou.aidlservice.jiuiv5";
    /**
     * Threshold passed to compareVersion; an installed version equal to or above it counts as new.
     */
    private static final String SUNMI_PRINTER_VERSION = "6.5.0";

    /**
     * 获取蓝牙地址
     */
    public static String getBluetoothMac(String uuid) {
        if (TextUtils.isEmpty(uuid)) return "";
        // Takes the text after the last "Mac:", e.g. "P1 Mac: M1" gives "M1"; input without the
        // marker is returned whole, trimmed.
        int macIndex = uuid.lastIndexOf("Mac:");
        if (macIndex >= 0) {
            String mac = uuid.substring(macIndex + 4);
            return mac.trim();
        }
        return uuid.trim();
    }

    /**
     * 获取蓝牙唯一码
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceUUID(Context ctx, BluetoothDevice device) {
        String name = "";
        String mac = "";
        // Without Bluetooth permission these calls can throw SecurityException; the fields that
        // were not read stay "", and an empty name becomes the unknown-device label.
        try {
            name = device.getName();
            mac = device.getAddress();
        } catch (SecurityException ignored) {
        }
        if (TextUtils.isEmpty(name)) name = ctx.getString(R.string.unknown_device);
        // Same layout that getBluetoothMac splits on "Mac:".
        return name + " Mac:" + mac;
    }

    /**
     * 获取usb设备名称
     */
    public static String getUSBName(UsbDevice usbDevice) {
        // Display label: the product name, or the device path name when that is empty, then pid
        // and vid in decimal on a second line. Unlike getDeviceUUID there is no null check.
        StringBuffer strBuf = new StringBuffer();
        if (!TextUtils.isEmpty(usbDevice.getProductName())) {
            strBuf.append(usbDevice.getProductName() + "");
        } else {
            strBuf.append(usbDevice.getDeviceName() + "");
        }
        strBuf.append("\n(pid=" + usbDevice.getProductId() + ",vid=" + usbDevice.getVendorId() + ")");
        return strBuf.toString();
    }

    /**
     * Builds a key of the form name=...&no=...&pid=...&vid=..., with empty name and serial when
     * unavailable, so two identical devices without serials give the same key.
     */
    public static String getDeviceUUID(UsbDevice usbDevice) {
        if (usbDevice == null) return "";
        StringBuffer strBuf = new StringBuffer();
        String name = usbDevice.getProductName();
        if (TextUtils.isEmpty(name)) name = "";
        strBuf.append("name=" + name);
        strBuf.append("&no=" + getSerialNumberSafe(usbDevice));
        strBuf.append("&pid=" + usbDevice.getProductId() + "&vid=" + usbDevice.getVendorId());
        return strBuf.toString();
    }

    @SuppressLint("MissingPermission")
    private static String getSerialNumberSafe(UsbDevice usbDevice) {
        try {
            // Reading the serial can throw SecurityException when USB access has not been granted;
            // "" keeps the key buildable.
            String serialNumber = usbDevice.getSerialNumber();
            return TextUtils.isEmpty(serialNumber) ? "" : serialNumber;
        } catch (SecurityException ignored) {
            return "";
        }
    }

    public static void initDefaultDevice(UsbDevice usbDevice) {
        if (usbDevice == null) return;
        int vendor = usbDevice.getVendorId();
        int product = usbDevice.getProductId();
        String productName = usbDevice.getProductName();
        if (productName == null) {
            productName = "";
        }
        productName = productName.toUpperCase();
        boolean isTicket = false;
        // "BAR" is tested first, so a name containing both BAR and PRINTER is never treated as a
        // ticket printer.
        if (productName.contains("BAR")) {
            isTicket = false;
        } else if (productName.contains("PRINTER")) {
            // A name with PRINTER qualifies only with one of these three vendor/product pairs.
            if (vendor == 1155 && product == 22339) {
                isTicket = true;
            } else if (vendor == 1155 && product == 1803) {
                isTicket = true;
            } else if (vendor == 8137 && product == 8214) {
                isTicket = true;
            }
        } else if (product == 12879 && (productName.equals("NT320") || productName.equals("NT210"))) {
            isTicket = true;
        }
        final String deviceUuid = DeviceUtils.getDeviceUUID(usbDevice);
        // Only sets the printer when no USB ticket printer is saved and the ticket device type is
        // not network, so an existing choice is never overwritten. It also clears the network
        // ticket setting and saves the config.
        if (isTicket && TextUtils.isEmpty(SSAppConfig.getDeviceConfig().getUsbTicket()) && SSAppConfig.getDeviceConfig().getTicketDevice() != DeviceConnectType.NETWORK.getValue()) {
            SSAppConfig.getDeviceConfig().setTicketDevice(DeviceConnectType.USB.getValue());
            SSAppConfig.getDeviceConfig().setUsbTicket(deviceUuid);
            SSAppConfig.getDeviceConfig().setNetTicket("");
            SSAppConfig.saveLocal();
            XLog.d("【自动连接USB小票打印机】检查到设备符合小票打印机=" + usbDevice);
        }
    }


    /**
     * 是否是F1、HD21、F2、F6型号
     */
    public static boolean isHCDModel() {
        // Prefix matching, so any model string starting with one of these prefixes matches,
        // including longer names such as F10.
        return SSDeviceManager.DEVICE_MODEL.startsWith("F1") || SSDeviceManager.DEVICE_MODEL.startsWith("HD21")||SSDeviceManager.DEVICE_MODEL.startsWith("F2")|| SSDeviceManager.DEVICE_MODEL.startsWith("F6");
    }

    /**
     * 是否是FUPOS S1、FUPOS T2、F3型号
     */
    public static boolean isYmModel() {
        return SSDeviceManager.DEVICE_MODEL.startsWith("FUPOS S1") || SSDeviceManager.DEVICE_MODEL.startsWith("FUPOS T2") || SSDeviceManager.DEVICE_MODEL.startsWith("F3");
    }

    /**
     * 是否是T系列
     */
    public static boolean isTLModel() {
        // The T-prefix check applies only when the company string is NORYOX or MX; other companies
        // always give false.
        if ("NORYOX".equals(SSDeviceManager.DEVICE_COMPANY) || "MX".equals(SSDeviceManager.DEVICE_COMPANY)) {
            return SSDeviceManager.DEVICE_MODEL.startsWith("T");
        }
        return false;
    }

    /**
     * 是否是DWP型号
     */
    public static boolean isDWP() {
        return SSDeviceManager.DEVICE_MODEL.startsWith("DWP");
    }


    /**
     * 商米内置打印服务版本是否不低于6.5.0，获取失败时视为是
     */
    public static boolean isNewSunmiPrintVersion(Context context) {
        // Any failure, such as the package not being installed, ends in the catch and returns
        // true. A null versionName also returns true, because compareVersion treats null as equal.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(SUNMI_PRINTER_PKG_NAME, 0);
            String verName = packageInfo.versionName;
            XLog.d("商米内置打印服务版本 verName: " + verName);
            if (compareVersion(verName, SUNMI_PRINTER_VERSION) >= 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * @param version1
     * @param version2
     * @return int 正数大于 0等于 负数小于
     */
    public static int compareVersion(String version1, String version2) {
        // Either argument null gives 0, which callers read as equal.
        if (version1 == null || version2 == null) return 0; // 处理空值情况
        final String[] versionArr1 = version1.split("\\.");
        final String[] versionArr2 = version2.split("\\.");
        // Missing segments count as 0 and non-numeric ones parse to 0: "6.5" equals "6.5.0", and
        // "6.10.1" against "6.5.0" gives 10 - 5 = 5.
        int maxLength = Math.max(versionArr1.length, versionArr2.length);
        for (int i = 0; i < maxLength; i++) {
            int v1 = i < versionArr1.length ? parseInt(versionArr1[i]) : 0;
            int v2 = i < versionArr2.length ? parseInt(versionArr2[i]) : 0;
            if (v1 != v2) {
                // Returns the segment difference, not -1 or 1, so only its sign is meaningful.
                return v1 - v2;
            }
        }
        return 0;
    }

    private static int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 创建文字位图
     */
    public static Bitmap createBitmap(String content, int textsize, int width, int height) {
        // Returns null if drawing fails, for instance when width or height is not positive.
        Bitmap bitmap = null;
        try {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(textsize);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setAntiAlias(true);
            // Wraps the text to the bitmap width and centres each line horizontally, with normal
            // line spacing.
            StaticLayout staticLayout = new StaticLayout(content, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // Centres the text block vertically: height 100 with a layout 40 high shifts down by
            // 30. Taller text gets a negative offset and is cut at top and bottom.
            canvas.translate(0, (height - staticLayout.getHeight()) / 2.0F);
            staticLayout.draw(canvas);
        } catch (Exception e) {
            XLog.d("createPrintBitmap error text=" + content, e);
        }
        return bitmap;
    }
}
