// Stand-in for the Landi print service client (com.landi.print.service, not served by a registry): only what LiandiTicketPrint uses.
package com.landi.print.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds the print service named by the intent; the service hands out an IPrintService binder.
 */
public class PrintBinder {

    public static boolean bindPrintService(Context context, Intent intent, ServiceConnection connection, int flags) {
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
