// Stand-in for the Sunmi inner-printer library (com.sunmi.peripheral.printer, not served by a registry): only what SunmiTicketPrint uses.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
