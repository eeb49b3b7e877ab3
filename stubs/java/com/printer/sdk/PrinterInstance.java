// Stand-in for the USB printer SDK (com.printer.sdk, not served by a registry): only what TianZhiHeTicketPrint uses.
package com.printer.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

/**
 * One USB printer. openConnection opens the device through UsbManager and reports on the handler
 * (101 connected, 102 failed); every byte sent is kept.
 */
public class PrinterInstance {

    public static final int CONNECT_SUCCESS = 101;
    public static final int CONNECT_FAILED = 102;

    private final Context context;
    private final UsbDevice device;
    private final Handler handler;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private boolean connected;

    private PrinterInstance(Context context, UsbDevice device, Handler handler) {
        this.context = context;
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(Context context, UsbDevice device, Handler handler) {
        return new PrinterInstance(context, device, handler);
    }

    public void openConnection() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        connected = manager != null && device != null && manager.hasPermission(device) && manager.openDevice(device) != null;
        if (handler != null) {
            handler.obtainMessage(connected ? CONNECT_SUCCESS : CONNECT_FAILED).sendToTarget();
        }
    }

    public void closeConnection() {
        connected = false;
    }

    public synchronized int sendBytesData(byte[] data) {
        if (!connected) {
            return -1;
        }
        sent.write(data, 0, data.length);
        return data.length;
    }

    public synchronized byte[] getSentBytes() {
        return sent.toByteArray();
    }
}
