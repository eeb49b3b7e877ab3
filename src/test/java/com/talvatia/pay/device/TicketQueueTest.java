/*
 * Checks how SSDeviceManager holds tickets that arrive while no printer is usable. The first test
 * shows such a ticket is reported with the not-connected message and kept. Once a network printer
 * at LOCALHOST is configured, the next printTicket sends the kept ticket and the new one together
 * in one job. The second test shows a queued ticket created more than 25 minutes earlier is left
 * out of that job. Both tests listen through Results and poll with waitFor until the expected
 * results and printer jobs appear.
 */
package com.talvatia.pay.device;

import static com.talvatia.pay.device.DeviceTestSupport.LOCALHOST;
import static com.talvatia.pay.device.DeviceTestSupport.configureNetworkPrinter;
import static com.talvatia.pay.device.DeviceTestSupport.contains;
import static com.talvatia.pay.device.DeviceTestSupport.indexOf;
import static com.talvatia.pay.device.DeviceTestSupport.netPrinter;
import static com.talvatia.pay.device.DeviceTestSupport.waitFor;
import static com.talvatia.pay.device.NetworkPrintTest.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvatia.pay.device.DeviceTestSupport.Results;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.standins.TicketPrinter;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The ticket queue of SSDeviceManager: tickets wait while no printer is usable and expire.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketQueueTest {

    /**
     * Each test starts from the devices freshDevices builds, so it begins with no usable printer
     * and an empty queue, as the first assertions expect.
     */
    @Rule
    public final TestRule devices = DeviceTestSupport.freshDevices();

    @Test
    public void withoutUsablePrinterTicketIsReportedNotConnectedAndStaysQueued() throws Exception {
        Results results = new Results().listen();
        SSDeviceManager.getInstance().printTicket(ticket("kept"));
        // Waits up to 2000 ms for exactly one result counted under 3; that single result carries
        // the message checked next.
        assertTrue(waitFor(() -> results.count(3) == 1, 2000));
        assertEquals(I18nUtils.getString(R.string.xiao_piao_da_yin_ji_wei_lian_jie_dzan_shi_wu_fa_da_yin), results.messages.get(0));
        // isCanTask stays false while the ticket waits, so nothing is being sent yet.
        assertFalse(SSDeviceManager.getInstance().getTicketTask().isCanTask());

        configureNetworkPrinter(LOCALHOST);
        TicketPrinter printer = netPrinter();
        // Configuring the printer alone sends nothing; this second print is what lets the queue
        // run.
        SSDeviceManager.getInstance().printTicket(ticket("next"));
        // both launched and both written, on one link
        assertTrue(waitFor(() -> results.count(0) == 4 && printer.jobs().size() == 1, 8000));
        byte[] job = printer.jobs().get(0);
        int kept = indexOf(job, "kept".getBytes(), 0);
        // The kept ticket's bytes come before the new one's in the same job, so queued tickets go
        // out oldest first.
        assertTrue(kept >= 0 && kept < indexOf(job, "next".getBytes(), 0));
    }

    @Test
    public void ticketOlderThan25MinutesIsDropped() throws Exception {
        // queued while no printer is usable, made 26 minutes ago (the bean keeps its creation time)
        TicketPrintBean stale = ticket("stale");
        // Sets the private time field to now minus 1,560,000 ms (26 minutes), one minute past the
        // 25-minute limit the test name gives.
        ReflectionHelpers.setField(stale, "time", System.currentTimeMillis() - Duration.ofMinutes(26).toMillis());
        Results results = new Results().listen();
        SSDeviceManager.getInstance().printTicket(stale);

        configureNetworkPrinter(LOCALHOST);
        TicketPrinter printer = netPrinter();
        SSDeviceManager.getInstance().printTicket(ticket("fresh"));
        // Two results under 0 here against four for two tickets in the first test, so only the
        // fresh ticket was processed.
        assertTrue(waitFor(() -> results.count(0) == 2 && printer.jobs().size() == 1, 5000));
        assertTrue(contains(printer.jobs().get(0), "fresh".getBytes()));
        assertFalse(contains(printer.jobs().get(0), "stale".getBytes()));
    }
}
