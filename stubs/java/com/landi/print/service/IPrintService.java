// Stand-in for the Landi print service client (com.landi.print.service, not served by a registry): only what LiandiTicketPrint uses.
package com.landi.print.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IPrintService {

    void printerInit() throws RemoteException;

    void enterPrinterBuffer(boolean clean) throws RemoteException;

    void exitPrinterBufferWithCallback(boolean commit, ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void setFontSize(float size, ICallback callback) throws RemoteException;

    void setAlignment(int alignment, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void printColumnsString(String[] texts, int[] widths, int[] aligns, ICallback callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, ICallback callback) throws RemoteException;

    void printBarCode(String data, int symbology, int height, int width, int textPosition, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    String getPrinterVersion() throws RemoteException;

    String getPrinterSerialNo() throws RemoteException;

    /**
     * The service side; asInterface gives the binder itself when it is one.
     */
    abstract class Stub extends Binder implements IPrintService {
        /**
         * Unlike a generated AIDL stub, which wraps a binder from another process in a proxy, this
         * gives null for any binder that is not itself an IPrintService.
         */
        public static IPrintService asInterface(IBinder binder) {
            return binder instanceof IPrintService ? (IPrintService) binder : null;
        }
    }
}
