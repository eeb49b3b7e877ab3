// Stand-in for the iMin printer SDK (com.imin.printer, not served by a registry): only what NeostraTicketPrint uses.
package com.imin.printer;

import android.content.Context;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

/**
 * Built-in printer. Without the vendor's printer service the printer is local: initPrinterService
 * connects at once, and every raw job sent is kept.
 */
public class PrinterHelper {

    /**
     * getPrinterStatus: ready / service not connected
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_NOT_CONNECTED = -1;

    private static final PrinterHelper INSTANCE = new PrinterHelper();

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private InitPrinterCallback initCallback;
    private boolean connected;
    private int drawerOpenCount;

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public void initPrinterService(Context context, InitPrinterCallback callback) {
        synchronized (this) {
            initCallback = callback;
            connected = true;
        }
        if (callback != null) {
            callback.onConnected();
        }
    }

    public void deInitPrinterService(Context context) {
        InitPrinterCallback callback;
        synchronized (this) {
            connected = false;
            callback = initCallback;
            initCallback = null;
        }
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    /**
     * Reports only ready or not connected, while the real helper also reports printer conditions
     * such as running out of paper.
     */
    public synchronized int getPrinterStatus() {
        return connected ? STATUS_READY : STATUS_NOT_CONNECTED;
    }

    /**
     * A fixed value here, while the real helper reports the version of the installed printer
     * service.
     */
    public String getServiceVersion() {
        return "1.0";
    }

    public void sendRAWData(byte[] data, INeoPrinterCallback callback) {
        boolean ok;
        synchronized (this) {
            ok = connected;
            if (ok) {
                printed.write(data, 0, data.length);
            }
        }
        if (callback != null) {
            try {
                callback.onPrintResult(ok ? 1 : STATUS_NOT_CONNECTED, ok ? "" : "not connected");
            } catch (RemoteException ignored) {
            }
        }
    }

    public synchronized void openDrawer() {
        if (connected) {
            drawerOpenCount++;
        }
    }

    public synchronized byte[] getPrintedBytes() {
        return printed.toByteArray();
    }

    public synchronized int getDrawerOpenCount() {
        return drawerOpenCount;
    }
}
