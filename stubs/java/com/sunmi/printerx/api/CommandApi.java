// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.api;

import java.io.ByteArrayOutputStream;

/**
 * Raw ESC/POS commands; keeps every byte sent.
 */
public class CommandApi {

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public synchronized void sendEscCommand(byte[] data) {
        sent.write(data, 0, data.length);
    }

    public synchronized byte[] getSentBytes() {
        return sent.toByteArray();
    }
}
