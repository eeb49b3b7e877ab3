// Stand-in for the iMin printer SDK (com.imin.printer, not served by a registry): only what NeostraTicketPrint uses.
package com.imin.printer;

public interface InitPrinterCallback {
    void onConnected();

    void onDisconnected();
}
