// Stand-in for the iMin printer SDK (com.imin.printer, not served by a registry): only what NeostraTicketPrint uses.
package com.imin.printer;

import android.os.RemoteException;

/**
 * Result of one print job.
 */
public abstract class INeoPrinterCallback {

    public abstract void onRunResult(boolean isSuccess) throws RemoteException;

    public abstract void onReturnString(String result) throws RemoteException;

    public abstract void onRaiseException(int code, String msg) throws RemoteException;

    /**
     * @param code 1 printed
     */
    public abstract void onPrintResult(int code, String msg) throws RemoteException;
}
