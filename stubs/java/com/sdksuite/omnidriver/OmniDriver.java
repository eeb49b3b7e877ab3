// Stand-in for the OmniDriver device SDK (com.sdksuite.omnidriver, not served by a registry): only what LandiOmniTicketPrint uses.
package com.sdksuite.omnidriver;

import android.content.Context;
import android.os.Bundle;

import com.sdksuite.omnidriver.api.CashBox;
import com.sdksuite.omnidriver.api.Printer;

/**
 * Device driver entry. Without the vendor's driver service the modules are local objects and the
 * connection is reported at once.
 */
public class OmniDriver {

    private static OmniDriver instance;

    private final Printer printer = new Printer();
    private final CashBox cashBox = new CashBox();

    public static synchronized OmniDriver me(Context context) {
        if (instance == null) {
            instance = new OmniDriver();
        }
        return instance;
    }

    public void init(OmniConnection connection) {
        connection.onConnected();
    }

    public Printer getPrinter(Bundle extras) {
        return printer;
    }

    public CashBox getCashBox(Bundle extras) {
        return cashBox;
    }
}
