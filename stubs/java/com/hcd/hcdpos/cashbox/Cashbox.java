// Stand-in for the HCD POS cash box library (com.hcd.hcdpos.cashbox, not served by a registry): only what HechengdongPrint uses.
package com.hcd.hcdpos.cashbox;

/**
 * Cash drawer of the device; counts how often it was opened.
 */
public class Cashbox {

    private static int openCount;

    public static synchronized void doOpenCashBox() {
        openCount++;
    }

    public static synchronized int getOpenCount() {
        return openCount;
    }
}
