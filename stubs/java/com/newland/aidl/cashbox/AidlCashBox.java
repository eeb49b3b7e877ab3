// Stand-in for the Newland device service AIDL (com.newland.aidl, not served by a registry): only what NewLandTicketPrint uses.
package com.newland.aidl.cashbox;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlCashBox {

    boolean openCashBox(Bundle options) throws RemoteException;

    abstract class Stub extends Binder implements AidlCashBox {
        /**
         * A binder not implementing AidlCashBox gives null; AIDL-generated code wraps it in a
         * proxy.
         */
        public static AidlCashBox asInterface(IBinder binder) {
            return binder instanceof AidlCashBox ? (AidlCashBox) binder : null;
        }
    }
}
