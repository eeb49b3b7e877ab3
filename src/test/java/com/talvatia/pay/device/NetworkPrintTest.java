package com.talvatia.pay.device;

import static com.talvatia.pay.device.DeviceTestSupport.LOCALHOST;
import static com.talvatia.pay.device.DeviceTestSupport.bytes;
import static com.talvatia.pay.device.DeviceTestSupport.configureNetworkPrinter;
import static com.talvatia.pay.device.DeviceTestSupport.contains;
import static com.talvatia.pay.device.DeviceTestSupport.indexOf;
import static com.talvatia.pay.device.DeviceTestSupport.netPrinter;
import static com.talvatia.pay.device.DeviceTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonParser;
import com.talvatia.pay.device.DeviceTestSupport.Results;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.ticket.company.NetworkTicketPrint;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.print.PrintManager;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.standins.TicketPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;

/**
 * Tickets on a network receipt printer at the IP saved in Settings (ESC/POS over TCP 9100).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {

    /**
     * Expected text is encoded with this charset before it is searched for inside a job, so the
     * bytes compare like for like.
     */
    private static final Charset GB2312 = Charset.forName("GB2312");
    /**
     * Ready feedback (buzzer) and left alignment close every ESC ticket.
     */
    private static final byte[] TICKET_END = bytes(0x1b, 0x43, 0x03, 0x02, 0x03, 0x1b, 0x61, 0x00);

    @Rule
    public final TestRule devices = DeviceTestSupport.freshDevices();

    @Test
    public void queueTicketPrintsOnTheNetworkPrinter() throws Exception {
        // The saved shop name becomes the ticket header, which the order check below expects
        // before the queue line.
        LoginCtrl.getInstance().saveUserInfo(JsonParser.parseString("{\"shopName\":\"Tea House\"}"));
        configureNetworkPrinter(LOCALHOST);
        // Listening starts before the print call, so no result reported while the job runs can be
        // missed.
        Results results = new Results().listen();
        ShopQueuePrintModel model = new ShopQueuePrintModel();
        model.setQueueSetName("Table for 2");
        model.setQueueCd("A012");
        model.setGuestsNum("2");
        model.setQueueNum("3");
        model.setQrCode("https://queue.example/A012");

        TicketPrinter printer = netPrinter();
        assertTrue(PrintManager.getInstance().printShopSortTicket(model));
        // launched, written, and the link closed after the queue ran empty
        assertTrue(waitFor(() -> results.count(0) == 2 && printer.jobs().size() == 1, 10000));

        byte[] job = printer.jobs().get(0);
        assertTrue(contains(job, TICKET_END));
        // The job must open with the two bytes 1b 40 at offset 0, which is why the shop name is
        // required at an index above 0.
        assertEquals(0, indexOf(job, bytes(0x1b, 0x40), 0));
        int shop = indexOf(job, "Tea House".getBytes(GB2312), 0);
        // The queue set name and the queue code share one line, joined by a single space.
        int queue = indexOf(job, "Table for 2 A012".getBytes(GB2312), 0);
        // the QR code as a 320 x 320 raster image: GS v 0, 40 bytes a row, 320 rows
        int qr = indexOf(job, bytes(0x1d, 0x76, 0x30, 0x00, 40, 0, 0x40, 0x01), 0);
        int feed = indexOf(job, bytes(0x1b, 0x64, 0x05), 0);
        int cut = indexOf(job, bytes(0x1d, 0x56, 0x42, 0x00), 0);
        // Each index must be strictly greater than the one before it: header, queue line, QR
        // image, feed, then cut.
        assertTrue(shop > 0 && queue > shop && qr > queue && feed > qr && cut > feed);
        // shop name and queue number in double size
        assertTrue(contains(job, bytes(0x1b, 0x61, 0x01, 0x1d, 0x21, 0x11)));
        // The raster data begins 8 bytes after the start of the header. It spans 40 × 320 = 12800
        // bytes, or 102400 dots. More than 10000 set bits means a real code was drawn rather than
        // a blank image.
        int black = 0;
        for (int i = qr + 8; i < qr + 8 + 40 * 320; i++) {
            black += Integer.bitCount(job[i] & 0xff);
        }
        assertTrue(black > 10000);
    }

    @Test
    public void aCentredColumnIsPaddedEvenlyOnBothSides() throws Exception {
        configureNetworkPrinter(LOCALHOST);
        TicketPrinter printer = netPrinter();
        TicketPrintBean bean = new TicketPrintBean();
        bean.addLineBean(new ColumnLineBean(TicketTextSize.FONT_SIZE_NORMAL,
                new String[]{"Tea", "x2", "5.00"},
                new TicketAlign[]{TicketAlign.LEFT, TicketAlign.CENTER, TicketAlign.RIGHT},
                new int[]{1, 1, 1}));
        SSDeviceManager.getInstance().printTicket(bean);
        assertTrue(waitFor(() -> printer.jobs().size() == 1, 5000));
        // 80 mm paper: 46 characters, three columns of (46 - 2) / 3 = 14
        String row = "Tea" + " ".repeat(11) + " ".repeat(6) + "x2" + " ".repeat(6);
        assertTrue(contains(printer.jobs().get(0), row.getBytes(GB2312)));
    }

    @Test
    public void cashDrawerOpensThroughTheNetworkPrinter() throws Exception {
        configureNetworkPrinter(LOCALHOST);
        TicketPrinter printer = netPrinter();
        SSDeviceManager.getInstance().openCashBox();
        assertTrue(waitFor(() -> printer.jobs().size() == 1, 5000));
        // The drawer command must be the whole job, with no ticket framing around it.
        assertArrayEquals(bytes(0x1b, 0x70, 0x00, 0x19, 0xfa), printer.jobs().get(0));
        // without a built-in drawer the system cash box broadcast is sent as well
        Application app = RuntimeEnvironment.getApplication();
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // OR-ing over all recorded broadcasts accepts a match anywhere in the list, whatever
            // else was sent.
            broadcast |= "android.intent.action.CASHBOX".equals(intent.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void afterAFailedWriteTicketsAreRefusedFor15Seconds() throws Exception {
        configureNetworkPrinter(LOCALHOST);
        Results results = new Results().listen();
        TicketPrinter printer = netPrinter();
        printer.stop();
        try {
            SSDeviceManager.getInstance().printTicket(ticket("first"));
            assertTrue(waitFor(() -> results.count(4) == 1, 5000));
        } finally {
            // Restarting in finally keeps the printer listening for the rest of the test, even if
            // the wait above fails.
            printer.start(StandIns.PRINTER_PORT, StandIns.PRINTER_STATUS_PORT);
        }

        SSDeviceManager.getInstance().printTicket(ticket("second"));
        // The printer is back up, yet the second ticket is still refused: code 4 reaches 2 and no
        // job is written.
        assertTrue(waitFor(() -> results.count(4) == 2, 5000));

        // 15 s later (the printer keeps the time of the failure on the wall clock)
        NetworkTicketPrint network = SSDeviceManager.getInstance().getNetworkTicketPrint();
        long failedAt = ReflectionHelpers.getField(network, "lastConnectErrorTime");
        // Moving the recorded failure 15000 ms into the past ends the refusal window without
        // sleeping for 15 s.
        ReflectionHelpers.setField(network, "lastConnectErrorTime", failedAt - 15_000);
        SSDeviceManager.getInstance().printTicket(ticket("third"));
        // each ticket launched; only the third written
        assertTrue(waitFor(() -> results.count(0) == 4 && printer.jobs().size() == 1, 5000));
        assertTrue(contains(printer.jobs().get(0), "third".getBytes(GB2312)));
        // Only the third ticket's text is in the single job, so the second was dropped rather than
        // held back and sent later.
        assertFalse(contains(printer.jobs().get(0), "second".getBytes(GB2312)));
    }

    /**
     * Builds a one-line, left-aligned ticket whose text the tests can search for in a job.
     */
    static TicketPrintBean ticket(String text) {
        TicketPrintBean bean = new TicketPrintBean();
        bean.addLineBean(new SimpleLineBean(TicketAlign.LEFT, text));
        return bean;
    }
}
