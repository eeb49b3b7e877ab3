// Stand-in for the Sunmi inner-printer library (com.sunmi.peripheral.printer, not served by a registry): only what SunmiTicketPrint uses.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in printer and customer display. Buffered lines are committed by
 * exitPrinterBufferWithCallback(true); everything committed is kept in the printed list.
 */
public class SunmiPrinterService {

    /**
     * updatePrinterState: printer working normally
     */
    public static final int STATE_NORMAL = 1;

    private final List<String> buffer = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private final ByteArrayOutputStream raw = new ByteArrayOutputStream();
    private boolean buffering;
    private float fontSize = 24;
    private int alignment;
    private int drawerOpenCount;
    private String lcdText = "";

    public synchronized void printerInit(InnerResultCallback cb) throws RemoteException {
        buffer.clear();
        fontSize = 24;
        alignment = 0;
    }

    public synchronized void enterPrinterBuffer(boolean clean) throws RemoteException {
        if (clean) {
            buffer.clear();
        }
        buffering = true;
    }

    public synchronized void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback cb) throws RemoteException {
        if (commit) {
            printed.addAll(buffer);
        }
        buffer.clear();
        buffering = false;
        if (cb != null) {
            cb.onRunResult(commit);
        }
    }

    /**
     * This and the other print calls never invoke their callback, while the real service reports
     * each result to a non-null callback.
     */
    public synchronized void sendRAWData(byte[] data, InnerResultCallback cb) throws RemoteException {
        raw.write(data, 0, data.length);
    }

    public synchronized void setFontSize(float size, InnerResultCallback cb) throws RemoteException {
        fontSize = size;
    }

    public synchronized void setAlignment(int alignment, InnerResultCallback cb) throws RemoteException {
        this.alignment = alignment;
    }

    /**
     * Trims the text before keeping it, while the real service prints it as given and ends a line
     * on a newline in the text.
     */
    public synchronized void printText(String text, InnerResultCallback cb) throws RemoteException {
        add("TEXT " + text.trim());
    }

    public synchronized void printColumnsString(String[] texts, int[] widths, int[] aligns, InnerResultCallback cb) throws RemoteException {
        add("TEXTS " + Arrays.toString(texts));
    }

    public synchronized void printBitmap(Bitmap bitmap, InnerResultCallback cb) throws RemoteException {
        add("BITMAP " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public synchronized void printBarCode(String data, int symbology, int height, int width, int textPosition, InnerResultCallback cb) throws RemoteException {
        add("BARCODE " + data);
    }

    public synchronized void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback cb) throws RemoteException {
        add("QR " + data);
    }

    /**
     * Keeps nothing here, while the real service feeds the paper by n lines.
     */
    public synchronized void lineWrap(int n, InnerResultCallback cb) throws RemoteException {
    }

    public synchronized void cutPaper(InnerResultCallback cb) throws RemoteException {
        add("CUT");
    }

    public synchronized void autoOutPaper(InnerResultCallback cb) throws RemoteException {
        add("CUT");
    }

    public synchronized void openDrawer(InnerResultCallback cb) throws RemoteException {
        drawerOpenCount++;
    }

    public synchronized void sendLCDCommand(int flag) throws RemoteException {
        // 4: clear the display
        if (flag == 4) {
            lcdText = "";
        }
    }

    public synchronized void sendLCDFillString(String text, int size, boolean fill, InnerResultCallback cb) throws RemoteException {
        lcdText = text;
    }

    public synchronized void sendLCDBitmap(Bitmap bitmap, InnerResultCallback cb) throws RemoteException {
        lcdText = "";
    }

    /**
     * Always reports the normal state, whatever the printer is doing.
     */
    public int updatePrinterState() throws RemoteException {
        return STATE_NORMAL;
    }

    public String getPrinterSerialNo() throws RemoteException {
        return "local";
    }

    public String getPrinterVersion() throws RemoteException {
        return "1.0";
    }

    private void add(String line) {
        if (buffering) {
            buffer.add(line);
        } else {
            printed.add(line);
        }
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    public synchronized byte[] getRawData() {
        return raw.toByteArray();
    }

    public synchronized int getDrawerOpenCount() {
        return drawerOpenCount;
    }

    public synchronized String getLcdText() {
        return lcdText;
    }
}
