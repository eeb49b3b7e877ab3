// Stand-in for the Newland device service AIDL (com.newland.aidl, not served by a registry): only what NewLandTicketPrint uses.
package com.newland.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlPrinter {

    void addText(Bundle format, String text) throws RemoteException;

    void addQrCode(Bundle format, String content) throws RemoteException;

    void addPicture(Bundle format, Bitmap bitmap) throws RemoteException;

    void addBarCode(Bundle format, String content) throws RemoteException;

    void startPrinter(AidlPrinterListener listener) throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        /**
         * A binder not implementing AidlPrinter gives null here, unlike AIDL-generated code, which
         * wraps a remote binder in a proxy.
         */
        public static AidlPrinter asInterface(IBinder binder) {
            return binder instanceof AidlPrinter ? (AidlPrinter) binder : null;
        }
    }
}
