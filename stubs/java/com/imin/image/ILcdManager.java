// Stand-in for the iMin customer display SDK (com.imin.image, not served by a registry): only what NeostraTicketPrint uses.
package com.imin.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Customer display; keeps what it currently shows.
 */
public class ILcdManager {

    private static ILcdManager instance;

    private String text = "";
    private Bitmap bitmap;

    public static synchronized ILcdManager getInstance(Context context) {
        if (instance == null) {
            instance = new ILcdManager();
        }
        return instance;
    }

    public synchronized void sendLCDString(String text) {
        this.text = text;
        this.bitmap = null;
    }

    public synchronized void sendLCDFillString(String text, int size, boolean fill) {
        this.text = text;
        this.bitmap = null;
    }

    public synchronized void sendLCDBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.text = "";
    }

    public synchronized String getText() {
        return text;
    }
}
