// Stand-in for the Sunmi inner-printer library (com.sunmi.peripheral.printer, not served by a registry): only what SunmiTicketPrint uses.
package com.sunmi.peripheral.printer;

import android.content.Context;

/**
 * Binds the built-in printer service. Without the vendor's service the printer is a local
 * SunmiPrinterService, handed to the callback at once.
 */
public class InnerPrinterManager {

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private SunmiPrinterService service;

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean bindService(Context context, InnerPrinterCallback callback) {
        if (service == null) {
            service = new SunmiPrinterService();
        }
        callback.onConnected(service);
        return true;
    }

    public synchronized void unBindService(Context context, InnerPrinterCallback callback) {
        callback.onDisconnected();
    }

    /**
     * The service handed to the last bindService, or null.
     */
    public synchronized SunmiPrinterService getService() {
        return service;
    }
}
