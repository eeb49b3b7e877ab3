// Stand-in for the OmniDriver device SDK (com.sdksuite.omnidriver, not served by a registry): only what LandiOmniTicketPrint uses.
package com.sdksuite.omnidriver.api;

/**
 * Cash drawer; counts how often it was opened.
 */
public class CashBox {
    private int openCount;

    public synchronized void openBox() {
        openCount++;
    }

    public synchronized int getOpenCount() {
        return openCount;
    }
}
