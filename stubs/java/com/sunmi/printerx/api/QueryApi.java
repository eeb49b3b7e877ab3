// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.api;

import com.sunmi.printerx.enums.PrinterInfo;
import com.sunmi.printerx.enums.Status;

/**
 * Printer information. The local printer reports its own fixed identity and is always ready.
 */
public class QueryApi {

    public String getInfo(PrinterInfo info) {
        switch (info) {
            case PAPER:
                return "80mm";
            case TYPE:
                return "thermal";
            case ID:
                return "local";
            default:
                return "1.0";
        }
    }

    public Status getStatus() {
        return Status.READY;
    }
}
