// Stand-in for the Newland device service AIDL (com.newland.aidl, not served by a registry): only what NewLandTicketPrint uses.
package com.newland.aidl.printer;

import android.os.Binder;
import android.os.RemoteException;

public interface AidlPrinterListener {

    void onError(int code, String msg) throws RemoteException;

    void onFinish() throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinterListener {
    }
}
