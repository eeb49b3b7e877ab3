// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.api;

import android.graphics.Bitmap;

import com.sunmi.printerx.enums.Command;

/**
 * Customer display; keeps what it currently shows.
 */
public class LcdApi {

    private String text = "";
    private Bitmap bitmap;

    public synchronized void config(Command command) {
        if (command == Command.CLEAR) {
            text = "";
            bitmap = null;
        }
    }

    public synchronized void showText(String text, int size, boolean fill) {
        this.text = text;
        this.bitmap = null;
    }

    public synchronized void showBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.text = "";
    }

    public synchronized String getText() {
        return text;
    }

    public synchronized Bitmap getBitmap() {
        return bitmap;
    }
}
