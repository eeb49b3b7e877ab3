// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx;

import android.content.Context;

import com.sunmi.printerx.api.CashDrawerApi;
import com.sunmi.printerx.api.CommandApi;
import com.sunmi.printerx.api.LcdApi;
import com.sunmi.printerx.api.LineApi;
import com.sunmi.printerx.api.QueryApi;

import java.util.Collections;
import java.util.List;

/**
 * Entry point. Without the vendor's printer service, the built-in printer is a local object that
 * keeps everything it is asked to print, show or open; getPrinter reports it at once.
 */
public class PrinterSdk {

    private static final PrinterSdk INSTANCE = new PrinterSdk();

    private Printer printer;

    public static PrinterSdk getInstance() {
        return INSTANCE;
    }

    public interface PrinterListen {
        void onDefPrinter(Printer printer);

        void onPrinters(List<Printer> printers);
    }

    public synchronized void getPrinter(Context context, PrinterListen listen) {
        if (printer == null) {
            printer = new Printer();
        }
        listen.onDefPrinter(printer);
        listen.onPrinters(Collections.singletonList(printer));
    }

    /**
     * The printer handed out by getPrinter, or null before that or after destroy.
     */
    public synchronized Printer getDefaultPrinter() {
        return printer;
    }

    public synchronized void destroy() {
        printer = null;
    }

    public static class Printer {
        private final QueryApi queryApi = new QueryApi();
        private final CommandApi commandApi = new CommandApi();
        private final LineApi lineApi = new LineApi();
        private final CashDrawerApi cashDrawerApi = new CashDrawerApi();
        private final LcdApi lcdApi = new LcdApi();

        public QueryApi queryApi() {
            return queryApi;
        }

        public CommandApi commandApi() {
            return commandApi;
        }

        public LineApi lineApi() {
            return lineApi;
        }

        public CashDrawerApi cashDrawerApi() {
            return cashDrawerApi;
        }

        public LcdApi lcdApi() {
            return lcdApi;
        }

        @Override
        public String toString() {
            return "Printer{builtin}";
        }
    }
}
