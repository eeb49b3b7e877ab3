// Stand-in for the Landi finance-kit cash box client (com.landicorp.financekit.cashbox, not served by a registry): only what LiandiTicketPrint uses.
package com.landicorp.financekit.cashbox;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds the cash box service named by the intent. An intent that names no service cannot be bound.
 */
public class CashBoxBinder {

    public static boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        if (intent.getComponent() == null && intent.getPackage() == null) {
            return false;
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
