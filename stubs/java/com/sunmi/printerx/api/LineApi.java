// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.api;

import android.graphics.Bitmap;

import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Line-mode printing. Lines are collected into the current job; autoOut ends the job and moves it
 * to the printed list.
 */
public class LineApi {

    private final List<String> job = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();

    public synchronized void initLine(BaseStyle style) {
    }

    public synchronized void enableTransMode(boolean enable) {
    }

    public synchronized void printText(String text, TextStyle style) {
        job.add("TEXT " + text);
    }

    public synchronized void printTexts(String[] texts, int[] widths, TextStyle[] styles) {
        job.add("TEXTS " + Arrays.toString(texts));
    }

    public synchronized void printBitmap(Bitmap bitmap, BitmapStyle style) {
        job.add("BITMAP " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public synchronized void printBarCode(String content, BarcodeStyle style) {
        job.add("BARCODE " + content);
    }

    public synchronized void printQrCode(String content, QrStyle style) {
        job.add("QR " + content);
    }

    public synchronized void autoOut() {
        printed.addAll(job);
        printed.add("CUT");
        job.clear();
    }

    /**
     * Everything printed so far, one entry per line, "CUT" after each finished job.
     */
    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }
}
