// Stand-in for the Landi finance-kit cash box client (com.landicorp.financekit.cashbox, not served by a registry): only what LiandiTicketPrint uses.
package com.landicorp.financekit.cashbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface ICashBox {

    void openBox() throws RemoteException;

    abstract class Stub extends Binder implements ICashBox {
        public static ICashBox asInterface(IBinder binder) {
            return binder instanceof ICashBox ? (ICashBox) binder : null;
        }
    }
}
