/*
 * Checks that on the maker and model set in setup the device manager picks the built-in ticket
 * printer and sends tickets, the drawer and the customer display to the printerx SDK. The app is
 * created lazily, so setting the maker before the first getApplication call is what lets its
 * startup see that device. One test prints a text and QR ticket, then opens the drawer and shows
 * an amount, checking what the SDK's default printer recorded for each.
 */
package com.talvatia.pay.device;

import static com.talvatia.pay.device.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sunmi.printerx.PrinterSdk;
import com.talvatia.pay.device.DeviceTestSupport.Results;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.ticket.company.SunmiTicketPrintNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/**
 * A device whose maker has a built-in printer, drawer and customer display (Build.MANUFACTURER
 * SUNMI). SSDeviceManager reads the maker once per class loader, so this class runs in its own
 * Robolectric sandbox (its instrumentation config differs) and the app starts only once the maker is set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sunmi.printerx")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BuiltInPrinterTest {

    @Before
    public void startOnTheSunmiDevice() {
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("T2");
        // the app starts (CustomApplicaiton.onCreate) now, on that device
        RuntimeEnvironment.getApplication();
    }

    @Test
    public void ticketDrawerAndDisplayUseTheBuiltInDevice() throws Exception {
        SSDeviceManager manager = SSDeviceManager.getInstance();
        assertTrue(manager.getInTicketAction() instanceof SunmiTicketPrintNew);
        Results results = new Results().listen();
        TicketPrintBean bean = NetworkPrintTest.ticket("Built-in ticket");
        bean.addLineBean(new QrcodeBean(TicketAlign.CENTER, "https://queue.example/B7"));

        manager.printTicket(bean);
        // A ticket reports code 0 twice, once when launched and once when written, so two means
        // this one finished.
        assertTrue(waitFor(() -> results.count(0) == 2, 3000));
        PrinterSdk.Printer printer = PrinterSdk.getInstance().getDefaultPrinter();
        // The ticket's lines arrive in order, and the printing path adds the cut itself.
        assertEquals(Arrays.asList("TEXT Built-in ticket", "QR https://queue.example/B7", "CUT"), printer.lineApi().getPrinted());

        manager.openCashBox();
        assertEquals(1, printer.cashDrawerApi().getOpenCount());

        assertTrue(manager.hasLCDImage());
        manager.showLCDText("12");
        // The amount is shown with two decimals, so 12 becomes 12.00.
        assertEquals("12.00", printer.lcdApi().getText());
    }
}
