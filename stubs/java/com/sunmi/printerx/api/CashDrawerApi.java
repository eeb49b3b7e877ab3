// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.api;

/**
 * Cash drawer; counts how often it was opened.
 */
public class CashDrawerApi {

    private int openCount;

    public synchronized void open(PrintResult result) {
        openCount++;
        if (result != null) {
            result.onResult(0, "open");
        }
    }

    public synchronized int getOpenCount() {
        return openCount;
    }
}
