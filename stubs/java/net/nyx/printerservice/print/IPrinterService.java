// Stand-in for the printer service AIDL of net.nyx.printerservice (not served by a registry): only what TongLiangTicketPrint uses.
package net.nyx.printerservice.print;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IPrinterService {

    int printEscposData(byte[] data) throws RemoteException;

    int configLcd(int type) throws RemoteException;

    int showLcdBitmap(Bitmap bitmap) throws RemoteException;

    int setLcdLogo(Bitmap bitmap) throws RemoteException;

    int openCashBox() throws RemoteException;

    void triggerQscScan() throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        public static IPrinterService asInterface(IBinder binder) {
            return binder instanceof IPrinterService ? (IPrinterService) binder : null;
        }
    }
}
