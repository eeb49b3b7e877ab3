/*
 * Helpers shared by the device tests. freshDevices is the JUnit rule each test class installs: it
 * resets the test servers and singletons, then wipes the printer settings before and after the
 * test. Tests then pick a channel, register a Results recorder, print, and poll with waitFor while
 * the main looper runs; the byte helpers find ESC/POS sequences in what a printer received.
 */
package com.talvatia.pay.device;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.socket.SocketClientManager;
import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.standins.TicketPrinter;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the device tests: the stand-ins and a new process's state with no printer set up,
 * the network printer setup the Settings page saves, a recorder for print results, waiting with the
 * main looper and the network printer stand-in.
 */
final class DeviceTestSupport {

    static final String LOCALHOST = "127.0.0.1";

    private DeviceTestSupport() {
    }

    /**
     * Around each test: the stand-ins and the app's singletons as a new process has them
     * (PdpTestSupport), with no printer configured; afterwards no printer is left to the next test.
     */
    static TestRule freshDevices() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                PdpTestSupport.freshStart();
                // Runs after freshStart, on the manager and config that outlive it, so each test
                // starts on the built-in channel with no printer addresses.
                resetPrinters();
            }

            @Override
            protected void after() {
                resetPrinters();
                PdpTestSupport.shutDown();
            }
        };
    }

    /**
     * Forgets printers configured by earlier tests (the configs and the manager are app-lifetime
     * singletons) and drops queued tickets.
     */
    static void resetPrinters() {
        SSDeviceManager manager = SSDeviceManager.getInstance();
        // Drops tickets still queued by a previous test, which would otherwise be printed or
        // reported during the next one.
        manager.clearTicketTask();
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        config.setTicketDevice(DeviceConnectType.IN_DEVICE.getValue());
        config.setTicketCompany("");
        config.setUsbTicket("");
        config.setNetTicket("");
        config.setBlTicket("");
        // The manager keeps its live USB device, host and Bluetooth address apart from the config,
        // so both are cleared.
        manager.getUsbTicketAction().setUsbDevice(null);
        manager.networkTicketPrintHost("");
        manager.bluetoothTicketPrintAddress("");
        // Removes the cached connection to the network printer port so the next test opens a new
        // one.
        SocketClientManager.getInstance().removeClient(LOCALHOST, StandIns.PRINTER_PORT);
    }

    /**
     * What the Settings page's printer dialog saves for a network printer: the first (generic)
     * vendor key, channel network, the IP, and the live host of the network printer.
     */
    static void configureNetworkPrinter(String ip) {
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        config.setTicketCompany(DataConstants.TmModelType.DEVICE_TYPE_MAP.keySet().iterator().next());
        config.setTicketDevice(DeviceConnectType.NETWORK.getValue());
        config.setUsbTicket("");
        config.setNetTicket(ip);
        config.setBlTicket("");
        // The config alone is not enough: the manager is given the host directly as well.
        SSDeviceManager.getInstance().networkTicketPrintHost(ip);
        SSDeviceManager.getInstance().bluetoothTicketPrintAddress("");
        SSAppConfig.saveLocal();
    }

    /**
     * Runs the main looper while waiting; the looper clock runs five times faster than real time.
     */
    static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Deadline on the monotonic clock; for example, 3000 ms becomes 3,000,000,000 ns after
        // now.
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (System.nanoTime() < end) {
            // Each round moves the looper clock 50 ms and runs what falls due, so posted and
            // delayed main-thread work can bring about the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // After the deadline, everything already queued on the looper runs and the condition gets
        // one last check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    static boolean contains(byte[] data, byte... part) {
        return indexOf(data, part, 0) >= 0;
    }

    /**
     * Returns the first position at or after from where part occurs, or -1. For data {1,2,3,2,3},
     * part {2,3} and from 2, the match at 1 is skipped and 3 is returned; a part longer than data
     * never enters the loop.
     */
    static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so callers can write unsigned values: 0xfa becomes
            // the byte -6.
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * The codes and messages the print listener got, in order.
     */
    static final class Results {
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        Results listen() {
            // Only callbacks after this registration are recorded, so a new Results counts from
            // zero.
            SSDeviceManager.getInstance().getTicketTask().setOnPrintListener((code, msg) -> {
                codes.add(code);
                messages.add(msg);
            });
            return this;
        }

        int count(int code) {
            // Counting iterates the list, and a synchronized list must be iterated under its own
            // lock.
            synchronized (codes) {
                return Collections.frequency(codes, code);
            }
        }
    }

    /**
     * The network printer stand-in on 127.0.0.1:9100 (stubs/server), started with the other
     * stand-ins by freshDevices() and emptied here. It keeps one job per connection, when the app
     * closes it.
     */
    static TicketPrinter netPrinter() {
        TicketPrinter printer = StandIns.printer();
        assertNotNull("network printer stand-in on port " + StandIns.PRINTER_PORT, printer);
        // Empties jobs kept from earlier tests, so jobs().get(0) is this test's first job.
        printer.clear();
        return printer;
    }
}
