// Stand-in for the Newland device service AIDL (com.newland.aidl, not served by a registry): only what NewLandTicketPrint uses.
package com.newland.aidl.deviceService;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlDeviceService {

    IBinder getCashBox() throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceService {
        /**
         * A binder not implementing AidlDeviceService gives null; AIDL-generated code returns a
         * proxy for it.
         */
        public static AidlDeviceService asInterface(IBinder binder) {
            return binder instanceof AidlDeviceService ? (AidlDeviceService) binder : null;
        }
    }
}
