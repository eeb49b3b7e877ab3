// Stand-in for the Landi finance-kit cash box client (com.landicorp.financekit.cashbox, not served by a registry): only what LiandiTicketPrint uses.
package com.landicorp.financekit.cashbox;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds the device's cash box service. As the client library does, it names that service itself when the
 * caller's intent names none (the action and package here are this stand-in's own names for it).
 */
public class CashBoxBinder {

    static final String SERVICE_ACTION = "com.landicorp.financekit.cashbox.CASH_BOX_SERVICE";
    static final String SERVICE_PACKAGE = "com.landicorp.financekit";

    public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() == null && intent.getPackage() == null) {
            intent.setAction(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        }
        try {
            return context.bindService(intent, connection, flags);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void unBindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }
}
