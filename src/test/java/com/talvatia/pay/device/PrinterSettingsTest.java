/*
 * Drives the Settings page's printer dialog in a landscape tablet configuration. With a permitted
 * USB printer already in the config, saving closes the dialog, shows the saved toast and opens the
 * printer. For Bluetooth, the scan list stays empty until the permission request is answered and
 * then shows the bonded printer; a rescan asks for nothing, and choosing, confirming and saving
 * stores the displayed text in both the config and the manager.
 */
package com.talvatia.pay.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ListView;

import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.SettingsActivity;
import com.talvatia.pay.saas.setting.SSAppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The printer dialog of the Settings page with a USB printer and with a Bluetooth printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrinterSettingsTest {

    @Rule
    public final TestRule devices = DeviceTestSupport.freshDevices();

    @Test
    public void savingAPermittedUsbPrinterOpensItAtOnce() {
        UsbDevice device = LocalPrinterTest.usbPrinter();
        // Permission is granted up front, so saving can open the printer without asking.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        // Set before the activity starts, so the dialog has USB and this device as the saved
        // choice.
        SSAppConfig.getDeviceConfig().setTicketDevice(DeviceConnectType.USB.getValue());
        SSAppConfig.getDeviceConfig().setUsbTicket(DeviceUtils.getDeviceUUID(device));

        // setup takes the activity through create, start and resume.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.configurePrinterButton).performClick();
        // The latest dialog is the printer dialog the button just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.savePrintSettingsButton).performClick();
        // Runs work posted on the main looper during the save before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(settings.getString(R.string.print_settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(SSDeviceManager.getInstance().getUsbTicketAction().isCanTask());
    }

    @Test
    public void bluetoothScanAsksForMissingPermissionsThenListsThePrinter() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The bonded set is what the scan lists, and the device has the name that appears in the
        // stored text.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Receipt Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        SSAppConfig.getDeviceConfig().setTicketDevice(DeviceConnectType.BLTTOCH.getValue());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.configurePrinterButton).performClick();
        Dialog printerDialog = ShadowDialog.getLatestDialog();
        printerDialog.findViewById(R.id.blDeviceText).performClick();
        Dialog scanDialog = ShadowDialog.getLatestDialog();
        ListView list = scanDialog.findViewById(R.id.listView);
        // Empty while the Bluetooth permissions are still missing.
        assertEquals(0, list.getAdapter().getCount());

        // the user allows the missing permissions
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        // This is the activity's request code; the result must come back with it for the scan to
        // go on.
        assertEquals(2001, request.requestCode);
        // Granted in the shadow so that later checks pass, and the result callback is then called
        // by hand with every permission granted.
        shadowOf(settings).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // with the permissions held, a new scan asks for nothing
        scanDialog.findViewById(R.id.refreshBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same request object means no new permission request was made.
        assertSame(request, shadowOf(settings).getLastRequestedPermission());
        assertEquals(1, list.getAdapter().getCount());

        // Selects the only entry, confirms it into the printer dialog and saves.
        shadowOf(list).performItemClick(0);
        scanDialog.findViewById(R.id.confirmBtn).performClick();
        printerDialog.findViewById(R.id.savePrintSettingsButton).performClick();
        // Saved as the text shown in the list: the name, then Mac: and the address.
        assertEquals("Receipt Printer Mac:00:11:22:33:44:55", SSAppConfig.getDeviceConfig().getBlTicket());
        assertEquals("Receipt Printer Mac:00:11:22:33:44:55",
                SSDeviceManager.getInstance().getBluetoothTicketAction().getBluetoothAddress());
    }
}
