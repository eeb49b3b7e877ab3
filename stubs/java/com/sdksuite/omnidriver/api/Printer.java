// Stand-in for the OmniDriver device SDK (com.sdksuite.omnidriver, not served by a registry): only what LandiOmniTicketPrint uses.
package com.sdksuite.omnidriver.api;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in printer. Added lines form a job that startPrint prints; printed lines are kept.
 */
public class Printer {

    /**
     * onFail code: device not opened
     */
    public static final int ERROR_NOT_OPEN = 1;

    private final List<String> job = new ArrayList<>();
    private final List<String> printed = new ArrayList<>();
    private boolean open;

    public synchronized void openDevice(int type) {
        open = true;
        job.clear();
    }

    public synchronized void setGray(int gray) {
    }

    public synchronized void addText(String text, int align, int mode) {
        job.add("TEXT " + text);
    }

    public synchronized void addMixText(List<Bundle> texts, int align, int mode) {
        StringBuilder line = new StringBuilder();
        for (Bundle b : texts) {
            line.append(b.getString("text"));
        }
        job.add("TEXT " + line);
    }

    public synchronized void addQrCode(int width, int offset, String content, int align, int mode) {
        job.add("QR " + content);
    }

    public synchronized void addBarCode(int width, int height, String content, int align, int mode) {
        job.add("BARCODE " + content);
    }

    public synchronized void feedLine(int lines) {
    }

    public synchronized void cutPaper() {
        job.add("CUT");
    }

    public void startPrint(OnPrintListener listener) {
        boolean ok;
        synchronized (this) {
            ok = open;
            if (ok) {
                printed.addAll(job);
            }
            job.clear();
        }
        if (ok) {
            listener.onSuccess();
        } else {
            listener.onFail(ERROR_NOT_OPEN);
        }
    }

    public synchronized void closeDevice() {
        open = false;
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }
}
