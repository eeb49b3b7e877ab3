// Stand-in for the Landi print service client (com.landi.print.service, not served by a registry): only what LiandiTicketPrint uses.
package com.landi.print.service;

import android.os.Binder;
import android.os.RemoteException;

public interface ICallback {

    void onPrintResult(boolean isSuccess, int count, String errorMsg) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {
    }
}
