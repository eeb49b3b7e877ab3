/*
 * Prints tickets on a USB printer and on a Bluetooth printer set up through the same config fields
 * Settings writes, and checks the bytes each connection received. For USB, a printer device built
 * here is registered with permission, configured by its device key and announced with an attach
 * broadcast, after which the manager opens it. For Bluetooth the config holds the displayed device
 * text; a print with the adapter off must fail, and one with it on must send initialise, text and
 * an ESC/POS QR sequence in that order.
 */
package com.talvatia.pay.device;

import static com.talvatia.pay.device.DeviceTestSupport.bytes;
import static com.talvatia.pay.device.DeviceTestSupport.contains;
import static com.talvatia.pay.device.DeviceTestSupport.waitFor;
import static com.talvatia.pay.device.NetworkPrintTest.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.talvatia.pay.device.DeviceTestSupport.Results;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.bluetooth.SSBluetoothManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.ticket.company.USBTicketPrint;
import com.talvatia.pay.device.usb.UsbPrinter;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * Tickets on a USB printer and on a Bluetooth printer, chosen as the Settings page stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPrinterTest {

    @Rule
    public final TestRule devices = DeviceTestSupport.freshDevices();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void ticketPrintsOnTheUsbPrinterOnceItIsAttached() throws Exception {
        UsbDevice device = usbPrinter();
        // Passing true grants the app permission for the device, so opening it needs no permission
        // prompt.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        config.setTicketDevice(DeviceConnectType.USB.getValue());
        // The key is computed from the same device, so the attached device matches the configured
        // one.
        config.setUsbTicket(DeviceUtils.getDeviceUUID(device));
        SSAppConfig.saveLocal();

        // The attach broadcast is what makes the app open the printer; idling the main looper runs
        // the receiver.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        USBTicketPrint usbPrint = SSDeviceManager.getInstance().getUsbTicketAction();
        assertTrue(usbPrint.isCanTask());

        Results results = new Results().listen();
        SSDeviceManager.getInstance().printTicket(ticket(DeviceConnectType.USB, "USB ticket"));
        assertTrue(waitFor(() -> results.count(0) == 2, 5000));

        // Reads private fields by name; renaming usbPrinter or mConnection breaks this test.
        UsbPrinter printer = ReflectionHelpers.getField(usbPrint, "usbPrinter");
        UsbDeviceConnection connection = ReflectionHelpers.getField(printer, "mConnection");
        // The shadow connection keeps every byte written to it, from opening through the ticket.
        byte[] sent = readAvailable(shadowOf(connection).getOutgoingDataStream());
        // the status query written when the printer was opened, then the ticket
        assertEquals(0, DeviceTestSupport.indexOf(sent, bytes(0x10, 0x04, 0x03, 0x1b, 0x40), 0));
        assertTrue(contains(sent, "USB ticket".getBytes()));
    }

    @Test
    public void ticketPrintsOnTheBluetoothPrinterChosenInSettings() throws Exception {
        // Granted so that permission checks for connecting and scanning pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // the Settings page stores the text shown for the device, not the bare address
        String stored = "Receipt Printer Mac:00:11:22:33:44:55";
        DeviceConfig config = SSAppConfig.getDeviceConfig();
        config.setTicketDevice(DeviceConnectType.BLTTOCH.getValue());
        config.setBlTicket(stored);
        SSAppConfig.saveLocal();
        // The manager's live address is set apart from the config, here with the same stored text.
        SSDeviceManager.getInstance().bluetoothTicketPrintAddress(stored);

        // a printer that cannot be reached reports the ticket as failed
        shadowOf(adapter).setEnabled(false);
        // Registered while the adapter is off, so this recorder hears the failed ticket.
        Results offline = new Results().listen();
        SSDeviceManager.getInstance().printTicket(ticket(DeviceConnectType.BLTTOCH, "BT offline"));
        // Code 5 is the result reported when the Bluetooth printer cannot be reached.
        assertTrue(waitFor(() -> offline.count(5) == 1, 5000));
        shadowOf(adapter).setEnabled(true);

        // A new recorder, so the offline ticket's result does not count here.
        Results results = new Results().listen();
        TicketPrintBean bean = ticket(DeviceConnectType.BLTTOCH, "BT ticket");
        bean.addLineBean(new QrcodeBean(TicketAlign.CENTER, "https://queue.example/C3"));
        SSDeviceManager.getInstance().printTicket(bean);
        // Two code-0 results mean the ticket was launched and then written.
        assertTrue(waitFor(() -> results.count(0) == 2, 5000));

        // Connections are looked up by the stored text, the same key the manager was given.
        Object work = SSBluetoothManager.getInstance().get(stored);
        BluetoothSocket socket = ReflectionHelpers.getField(work, "socket");
        byte[] sent = readAvailable(shadowOf(socket).getOutputStreamSink());
        // ESC @, initialise, opens the output at position 0.
        assertEquals(0, DeviceTestSupport.indexOf(sent, bytes(0x1b, 0x40), 0));
        assertTrue(contains(sent, "BT ticket".getBytes()));
        // QR code by ESC/POS commands: module size, error level, store, print
        int size = DeviceTestSupport.indexOf(sent, bytes(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08), 0);
        // The stored data is found by the URL bytes themselves, which lie between the size and
        // print commands.
        int store = DeviceTestSupport.indexOf(sent, "https://queue.example/C3".getBytes(), 0);
        // Function 0x51 with 0x30 prints the stored symbol; in the size command above, 0x43 with 8
        // sets module size 8.
        int print = DeviceTestSupport.indexOf(sent, bytes(0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30), 0);
        // size > 0 also rules out a match at the start, where ESC @ sits.
        assertTrue(size > 0 && store > size && print > store);
    }

    private static TicketPrintBean ticket(DeviceConnectType type, String text) {
        TicketPrintBean bean = NetworkPrintTest.ticket(text);
        // Marks the ticket for the channel under test.
        bean.deviceType = type;
        return bean;
    }

    private static byte[] readAvailable(InputStream in) throws Exception {
        // Reads exactly the bytes available now; read may return fewer than asked, so it loops
        // until the array is full.
        byte[] data = new byte[in.available()];
        int read = 0;
        while (read < data.length) {
            read += in.read(data, read, data.length - read);
        }
        return data;
    }

    /**
     * A USB receipt printer: printer-class interface with a bulk OUT and a bulk IN endpoint.
     */
    static UsbDevice usbPrinter() {
        // Interface 0 of class printer with subclass 1 and protocol 2; the constructor takes id,
        // alternate setting, name, class, subclass and protocol.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // 0x01 is an OUT endpoint and 0x81 an IN one, since bit 7 of the address gives the
        // direction; both are bulk with 64-byte packets.
        printerInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printerInterface});
        // Answers serial number queries with the same serial given to the builder.
        IUsbSerialReader serial = new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN42";
            }
        };
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1137, 0x0202, 0, 0, 0, "Acme", "Receipt Printer",
                "1.0", new UsbConfiguration[]{configuration}, "SN42", false, false, false, false, false).build(serial);
    }
}
