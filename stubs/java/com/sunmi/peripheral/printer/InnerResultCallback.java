// Stand-in for the Sunmi inner-printer library (com.sunmi.peripheral.printer, not served by a registry): only what SunmiTicketPrint uses.
package com.sunmi.peripheral.printer;

/**
 * Result of one printer call; the app always passes null.
 */
public abstract class InnerResultCallback {

    public abstract void onRunResult(boolean isSuccess);
}
