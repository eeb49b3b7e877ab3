/*
 * A modal dialog for choosing how tickets are printed: a channel (built-in, USB, Bluetooth or
 * network), a manufacturer key and, for the external channels, the device. initPrintSettings loads
 * the saved DeviceConfig into the fields and wires the buttons. Picking a channel only changes
 * local state and which device row is visible. Save and test print both go through confirm, which
 * for USB waits on a permission request and then calls savePrintSettings. savePrintSettings
 * validates the input, writes the config, pushes the chosen target into SSDeviceManager, persists
 * it and, for a test, prints a sample ticket.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.BluetoothType;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.listener.OnPrintListener;
import com.talvatia.pay.device.ticket.company.USBTicketPrint;
import com.talvatia.pay.device.usb.USBController;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;
import com.talvatia.pay.saas.views.IPEditView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class InputDeviceDialog extends Dialog {

    private final BaseActivity baseActivity;
    /**
     * Kept so dismiss can close any child picker that is still open, and so a second tap does not
     * stack a duplicate picker.
     */
    private SelectListDialog<DeviceConnectType> channelSelectDialog;
    private SelectListDialog<String> companySelectDialog;
    private ScanBluetoothDialog scanBluetoothDialog;
    private final List<DeviceConnectType> channelTypes = new ArrayList<>();
    private final List<String> companyKeys = new ArrayList<>();
    /**
     * Snapshot of attached USB devices. It is refilled each time the picker opens, so the index
     * chosen in the picker maps into the list built by that same call.
     */
    private final List<UsbDevice> usbDevices = new ArrayList<>();
    /**
     * Current, unsaved choices. They reach DeviceConfig only through savePrintSettings or
     * unbindPrinter.
     */
    private DeviceConnectType selectedChannel;
    private UsbDevice selectedUsbDevice;
    private String selectedCompanyKey;
    private TextView channelValueTv;
    private TextView companyValueTv;
    private TextView usbDeviceText;
    private View usbRow;
    private View bluetoothRow;
    private View networkRow;
    private TextView blDeviceText;
    private IPEditView settingsNetworkInput;
    /**
     * True while confirm waits on a USB permission callback. Further save or test taps are ignored
     * until it clears.
     */
    private boolean usbPermissionPending;
    /**
     * May be null. It runs after a successful save or unbind so the caller can refresh, and it
     * also runs after a test print.
     */
    private final Runnable onSaved;

    public InputDeviceDialog(BaseActivity baseActivity, Runnable onSaved) {
        super(baseActivity);
        this.baseActivity = baseActivity;
        this.onSaved = onSaved;
        // Taps outside do not close the dialog, so pending edits are only dropped through the
        // close button.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_device_layout);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background and corners show
            // instead of the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Resizing for the keyboard keeps the IP input and buttons visible while typing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        initPrintSettings();
        findViewById(R.id.closePrinterDialogButton).setOnClickListener(v -> dismiss());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            float density = getContext().getResources().getDisplayMetrics().density;
            // Width is capped at 450dp and leaves 16dp on each side. With density 2 on a
            // 720px-wide screen, min(900, 720 - 64) gives 656px. On a 1080px screen the result is
            // the 900px cap.
            int maxWidth = (int) (450 * density);
            int edgeMargin = (int) (16 * 2 * density);
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int width = Math.min(maxWidth, screenWidth - edgeMargin);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void dismiss() {
        // Child dialogs are closed first so none of them stays on screen after its parent is gone.
        if (channelSelectDialog != null && channelSelectDialog.isShowing()) {
            channelSelectDialog.dismiss();
        }
        if (companySelectDialog != null && companySelectDialog.isShowing()) {
            companySelectDialog.dismiss();
        }
        if (scanBluetoothDialog != null && scanBluetoothDialog.isShowing()) {
            scanBluetoothDialog.dismiss();
        }
        super.dismiss();
    }

    /**
     * Dialog has no getString, so this forwards to the context for formatted resource strings.
     */
    private String getString(int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }

    /**
     * Saves the settings. With testPrint true it also test prints and keeps the dialog open; with
     * false it closes after saving. For USB, permission is requested first, and the save waits for
     * the callback only if the request actually started.
     */
    private void confirm(boolean testPrint) {
        if (usbPermissionPending) {
            return;
        }
        if (selectedChannel == DeviceConnectType.USB && selectedUsbDevice != null) {
            UsbDevice device = selectedUsbDevice;
            // Set before the request so a tap arriving before the callback hits the guard above.
            usbPermissionPending = true;
            // requestPermission returns true when permission is already held; false means a request
            // was started and the callback brings the answer.
            boolean started = !USBController.getInstance().requestPermission(device, (returnDevice, granted) ->
                    baseActivity.runOnUiThread(() -> {
                        usbPermissionPending = false;
                        // The answer is dropped if it is stale: the dialog closed, the channel
                        // changed, another device was picked, or the callback names a different
                        // device.
                        if (!isShowing() || selectedChannel != DeviceConnectType.USB
                                || selectedUsbDevice != device || returnDevice == null
                                || !device.getDeviceName().equals(returnDevice.getDeviceName())) {
                            return;
                        }
                        if (granted) {
                            updateUsbText();
                            // Re-entering confirm asks for permission again. Now that it is held,
                            // started comes out false and the flow falls through to the save.
                            confirm(testPrint);
                        } else {
                            Toast.makeText(getContext(), R.string.settings_usb_permission_denied, Toast.LENGTH_SHORT).show();
                        }
                    }));
            if (started) {
                return;
            }
            // Permission was already held, so nothing is pending and the save goes ahead at once.
            usbPermissionPending = false;
        }
        // False means validation failed and a toast was shown. onSaved is skipped and the dialog
        // stays open.
        if (!savePrintSettings(testPrint)) {
            return;
        }
        if (onSaved != null) {
            onSaved.run();
        }
        // After a test print the dialog stays open so the user can adjust the settings and try
        // again.
        if (!testPrint) {
            dismiss();
        }
    }

    private void unbindPrinter() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_unbind_printer)
                .setMessage(R.string.settings_unbind_printer_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    DeviceConfig config = SSAppConfig.getDeviceConfig();
                    // Unbinding keeps the currently selected channel as the ticket device and
                    // leaves the company untouched. Only the three device addresses are cleared,
                    // in both the config and the live manager.
                    config.setTicketDevice(selectedChannel.getValue());
                    config.setUsbTicket("");
                    config.setNetTicket("");
                    config.setBlTicket("");
                    SSDeviceManager manager = SSDeviceManager.getInstance();
                    if (manager.getUsbTicketAction() != null) {
                        manager.getUsbTicketAction().setUsbDevice(null);
                    }
                    manager.networkTicketPrintHost("");
                    manager.bluetoothTicketPrintAddress("");
                    SSAppConfig.saveLocal();
                    // The visible fields are reset as well, so the dialog's state matches the
                    // cleared config.
                    selectedUsbDevice = null;
                    updateUsbText();
                    blDeviceText.setText("");
                    settingsNetworkInput.setIpContent("");
                    if (onSaved != null) {
                        onSaved.run();
                    }
                    dismiss();
                })
                .show();
    }

    private boolean isValidIp(String value) {
        // The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts, the last
        // empty, and fails the regex instead of passing as three.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private void initPrintSettings() {
        channelValueTv = findViewById(R.id.channelValueTv);
        companyValueTv = findViewById(R.id.companyValueTv);
        usbDeviceText = findViewById(R.id.usbDeviceText);
        usbRow = findViewById(R.id.usbRow);
        bluetoothRow = findViewById(R.id.bluetoothRow);
        networkRow = findViewById(R.id.networkRow);
        blDeviceText = findViewById(R.id.blDeviceText);
        // The network row is itself the IP input view, so both names refer to one view.
        settingsNetworkInput = (IPEditView) networkRow;

        DeviceConfig deviceConfig = SSAppConfig.getDeviceConfig();

        // 渠道列表。
        if (SSDeviceManager.getInstance().getInTicketAction() != null) {
            // The built-in channel is offered only when the device manager exposes a built-in
            // ticket action. Otherwise USB is first in the list.
            channelTypes.add(DeviceConnectType.IN_DEVICE);
        }
        channelTypes.add(DeviceConnectType.USB);
        channelTypes.add(DeviceConnectType.BLTTOCH);
        channelTypes.add(DeviceConnectType.NETWORK);
        selectedChannel = DeviceConnectType.getDeviceConnectType(deviceConfig.getTicketDevice());
        // An unknown saved value, or IN_DEVICE on hardware without a built-in printer, falls back
        // to the first entry in the list.
        if (selectedChannel == null || !channelTypes.contains(selectedChannel)) {
            selectedChannel = channelTypes.get(0);
        }
        updateChannelText();
        channelValueTv.setOnClickListener(v -> showChannelSelectDialog());

        // 厂商列表。
        companyKeys.addAll(DataConstants.TmModelType.DEVICE_TYPE_MAP.keySet());
        selectedCompanyKey = deviceConfig.getTicketCompany();
        // An empty or unknown saved company falls back to the first map key.
        if (TextUtils.isEmpty(selectedCompanyKey) || !companyKeys.contains(selectedCompanyKey)) {
            selectedCompanyKey = companyKeys.get(0);
        }
        updateCompanyText();
        companyValueTv.setOnClickListener(v -> showCompanySelectDialog());

        // USB 设备选择：USB 模式使用专门行。
        usbDeviceText.setOnClickListener(v -> showUsbSelectDialog());
        // Fills usbDevices and preselects the saved USB device when it is still attached.
        resolveDisplayUsbDevice();

        // 蓝牙设备选择：BLTTOCH 模式使用专门行。
        blDeviceText.setText(deviceConfig.getBlTicket());
        blDeviceText.setOnClickListener(v -> showBluetoothSelectDialog());

        // 网络设备选择：NETWORK 模式使用专门行。
        settingsNetworkInput.setIpContent(deviceConfig.getNetTicket());

        // Runs after all rows are filled, so only the row for the restored channel is shown.
        updateChannelRows();

        findViewById(R.id.savePrintSettingsButton).setOnClickListener(v -> confirm(false));
        findViewById(R.id.settingsTestPrintButton).setOnClickListener(v -> confirm(true));

        TextView unbindButton = findViewById(R.id.unbindPrinterButton);
        unbindButton.setPaintFlags(unbindButton.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        unbindButton.setOnClickListener(v -> unbindPrinter());
    }

    /**
     * 根据当前选中的渠道，只展示对应的设备行。
     */
    private void updateChannelRows() {
        DeviceConnectType channel = selectedChannel;
        // IN_DEVICE matches none of these, so all three device rows are hidden.
        usbRow.setVisibility(channel == DeviceConnectType.USB ? View.VISIBLE : View.GONE);
        bluetoothRow.setVisibility(channel == DeviceConnectType.BLTTOCH ? View.VISIBLE : View.GONE);
        networkRow.setVisibility(channel == DeviceConnectType.NETWORK ? View.VISIBLE : View.GONE);
    }

    private void showChannelSelectDialog() {
        if (channelSelectDialog != null && channelSelectDialog.isShowing()) {
            return;
        }
        // The picker opens on the current channel. Confirming only updates local state and
        // visibility, and nothing is saved until confirm runs.
        channelSelectDialog = new SelectListDialog<>(baseActivity, getString(R.string.please_select_channel),
                channelTypes.indexOf(selectedChannel), channelTypes, new SelectListDialog.OnSelectListListener<DeviceConnectType>() {
            @Override
            public String getItemText(DeviceConnectType item) {
                return item.getTitle();
            }

            @Override
            public void onSelectConfirm(int position, DeviceConnectType item) {
                selectedChannel = item;
                updateChannelText();
                updateChannelRows();
            }
        });
        channelSelectDialog.show();
    }

    private void updateChannelText() {
        channelValueTv.setText(selectedChannel.getTitle());
    }

    private void showCompanySelectDialog() {
        if (companySelectDialog != null && companySelectDialog.isShowing()) {
            return;
        }
        // List items are company keys. Their visible labels come from DEVICE_TYPE_MAP through
        // getItemText.
        companySelectDialog = new SelectListDialog<>(baseActivity, getString(R.string.please_select_company),
                companyKeys.indexOf(selectedCompanyKey), companyKeys, new SelectListDialog.OnSelectListListener<String>() {
            @Override
            public String getItemText(String item) {
                return DataConstants.TmModelType.DEVICE_TYPE_MAP.get(item);
            }

            @Override
            public void onSelectConfirm(int position, String item) {
                selectedCompanyKey = item;
                updateCompanyText();
            }
        });
        companySelectDialog.show();
    }

    private void updateCompanyText() {
        companyValueTv.setText(DataConstants.TmModelType.DEVICE_TYPE_MAP.get(selectedCompanyKey));
    }

    private void resolveDisplayUsbDevice() {
        List<UsbDevice> devices = SSDeviceManager.getInstance().findUSBDeviceList();
        usbDevices.clear();
        if (devices != null) {
            usbDevices.addAll(devices);
        }
        String savedDeviceId = SSAppConfig.getDeviceConfig().getUsbTicket();
        if (!TextUtils.isEmpty(savedDeviceId)) {
            // The first attached device whose UUID equals the saved id wins. If none matches,
            // selectedUsbDevice keeps its value, which is null on first load, and the row stays
            // blank.
            for (UsbDevice device : usbDevices) {
                if (savedDeviceId.equals(DeviceUtils.getDeviceUUID(device))) {
                    selectedUsbDevice = device;
                    break;
                }
            }
        }
        updateUsbText();
    }

    private void updateUsbText() {
        if (selectedUsbDevice != null) {
            usbDeviceText.setText(DeviceUtils.getUSBName(selectedUsbDevice));
        } else {
            // Clears the row whenever no device is selected, for example after an unbind.
            usbDeviceText.setText(null);
        }
    }

    private void showUsbSelectDialog() {
        List<UsbDevice> devices = SSDeviceManager.getInstance().findUSBDeviceList();
        usbDevices.clear();
        if (devices != null) {
            usbDevices.addAll(devices);
        }
        // Nothing is attached, so a toast is shown and the current selection is left unchanged.
        if (usbDevices.isEmpty()) {
            Toast.makeText(getContext(), R.string.no_usb_devices, Toast.LENGTH_SHORT).show();
            return;
        }
        String savedDeviceId = SSAppConfig.getDeviceConfig().getUsbTicket();
        String[] names = new String[usbDevices.size()];
        int checked = 0;
        for (int i = 0; i < usbDevices.size(); i++) {
            UsbDevice device = usbDevices.get(i);
            String name = DeviceUtils.getUSBName(device);
            String deviceId = DeviceUtils.getDeviceUUID(device);
            if (!TextUtils.isEmpty(savedDeviceId) && savedDeviceId.equals(deviceId)) {
                // The device stored in the config is marked with a suffix, even when it is not the
                // current selection.
                name += getString(R.string.usb_bound_ticket);
            }
            names[i] = name;
            // The check mark starts on the current selection and falls back to the first entry
            // when there is none or it is no longer attached.
            if (selectedUsbDevice != null && DeviceUtils.getDeviceUUID(selectedUsbDevice).equals(deviceId)) {
                checked = i;
            }
        }
        // A one-element array holds the choice, because the lambdas can only capture effectively
        // final variables but need to update it.
        final int[] selected = {checked};
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.please_select_usb_device)
                .setSingleChoiceItems(names, checked, (dialog, which) -> selected[0] = which)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    selectedUsbDevice = usbDevices.get(selected[0]);
                    updateUsbText();
                    // Asks for permission as soon as a device is picked, with no callback. confirm
                    // repeats the request later and waits for its answer.
                    USBController.getInstance().requestPermission(selectedUsbDevice, null);
                })
                .show();
    }

    private void showBluetoothSelectDialog() {
        // The MAC is pulled out of the stored display text so the scan dialog can highlight the
        // current device.
        String selectedAddress = DeviceUtils.getBluetoothMac(blDeviceText.getText() != null
                ? blDeviceText.getText().toString().trim() : "");
        // Each call replaces the field, so dismiss and onBluetoothPermissionGranted act on the
        // latest scan dialog.
        scanBluetoothDialog = new ScanBluetoothDialog(baseActivity, BluetoothType.BT_TICKET_PRINT,
                selectedAddress, new ScanBluetoothDialog.OnBluetoothSelectedListener() {
            @Override
            public void onSelected(BluetoothDevice device) {
                // The display text, not a bare address, is written into the row. That is what gets
                // saved.
                blDeviceText.setText(ScanBluetoothDialog.getDisplayText(baseActivity, device));
            }
        });
        scanBluetoothDialog.show();
    }

    /**
     * Forwards a granted Bluetooth permission to the open scan dialog, if any.
     */
    public void onBluetoothPermissionGranted() {
        // Does nothing when no scan dialog is open.
        if (scanBluetoothDialog != null && scanBluetoothDialog.isShowing()) {
            scanBluetoothDialog.onPermissionGranted();
        }
    }

    private boolean savePrintSettings(boolean testPrint) {
        DeviceConnectType deviceConnectType = selectedChannel;
        String tmModel = selectedCompanyKey;
        DeviceConfig deviceConfig = SSAppConfig.getDeviceConfig();
        SSDeviceManager ssDeviceManager = SSDeviceManager.getInstance();
        USBTicketPrint usbTicketAction = ssDeviceManager.getUsbTicketAction();

        // Each external channel requires its own input: a selected USB device, non-blank Bluetooth
        // text, or a valid IPv4 address. IN_DEVICE needs none.
        if (deviceConnectType == DeviceConnectType.USB && selectedUsbDevice == null) {
            Toast.makeText(getContext(), R.string.please_select_usb_device, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (deviceConnectType == DeviceConnectType.BLTTOCH
                && TextUtils.isEmpty(blDeviceText.getText().toString().trim())) {
            Toast.makeText(getContext(), R.string.please_select_bt_device, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (deviceConnectType == DeviceConnectType.NETWORK
                && !isValidIp(settingsNetworkInput.getText().toString().trim())) {
            Toast.makeText(getContext(), R.string.settings_invalid_printer_ip, Toast.LENGTH_SHORT).show();
            return false;
        }

        deviceConfig.setTicketCompany(tmModel);
        deviceConfig.setTicketDevice(deviceConnectType.getValue());
        // Every branch clears the addresses of the other transports, in both the config and the
        // manager, so only the chosen channel keeps a target.
        switch (deviceConnectType) {
            case IN_DEVICE:
                deviceConfig.setUsbTicket("");
                deviceConfig.setNetTicket("");
                deviceConfig.setBlTicket("");
                if (usbTicketAction != null) {
                    usbTicketAction.setUsbDevice(null);
                }
                ssDeviceManager.networkTicketPrintHost("");
                ssDeviceManager.bluetoothTicketPrintAddress("");
                break;
            case USB:
                deviceConfig.setUsbTicket(DeviceUtils.getDeviceUUID(selectedUsbDevice));
                deviceConfig.setNetTicket("");
                deviceConfig.setBlTicket("");
                if (usbTicketAction != null) {
                    // The USB printer is bound to the chosen device and opened right away, before
                    // a test print uses it.
                    usbTicketAction.setUsbDevice(selectedUsbDevice);
                    usbTicketAction.open();
                }
                ssDeviceManager.networkTicketPrintHost("");
                ssDeviceManager.bluetoothTicketPrintAddress("");
                break;
            case BLTTOCH: {
                String bluetoothDeviceText = blDeviceText.getText() != null
                        ? blDeviceText.getText().toString().trim() : "";
                deviceConfig.setUsbTicket("");
                deviceConfig.setNetTicket("");
                deviceConfig.setBlTicket(bluetoothDeviceText);
                if (usbTicketAction != null) {
                    usbTicketAction.setUsbDevice(null);
                }
                ssDeviceManager.networkTicketPrintHost("");
                ssDeviceManager.bluetoothTicketPrintAddress(bluetoothDeviceText);
                break;
            }
            case NETWORK: {
                String networkText = settingsNetworkInput.getText().toString().trim();
                deviceConfig.setUsbTicket("");
                deviceConfig.setNetTicket(networkText);
                deviceConfig.setBlTicket("");
                if (usbTicketAction != null) {
                    usbTicketAction.setUsbDevice(null);
                }
                ssDeviceManager.networkTicketPrintHost(networkText);
                ssDeviceManager.bluetoothTicketPrintAddress("");
                break;
            }
        }
        // Persisted only after all config fields are set, so a rejected input leaves the stored
        // config untouched.
        SSAppConfig.saveLocal();
        if (testPrint) {
            printTestTicket(deviceConnectType);
        } else {
            Toast.makeText(getContext(), R.string.print_settings_saved, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void printTestTicket(DeviceConnectType deviceConnectType) {
        // The listener is set on the shared ticket task before printing, replacing any earlier
        // one. Results arrive off the UI thread.
        SSDeviceManager.getInstance().getTicketTask().setOnPrintListener(new OnPrintListener() {
            @Override
            public void onPrintResult(int code, String desc) {
                baseActivity.runOnUiThread(() -> {
                    // The toast is skipped once the activity is finishing or destroyed, since
                    // results can arrive late.
                    if (baseActivity.isFinishing() || baseActivity.isDestroyed()) {
                        return;
                    }
                    Toast.makeText(baseActivity, getString(R.string.settings_test_print) + " [" + code + "] " + desc, Toast.LENGTH_LONG).show();
                });
            }
        });

        TicketPrintBean printBean = new TicketPrintBean();
        printBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_MAX_BIG, TicketAlign.CENTER,
                getString(R.string.settings_test_print)));
        printBean.addLineBean(new SimpleLineBean(TicketAlign.LEFT, getString(R.string.ticket_channel) + ": " + deviceConnectType.getTitle()));
        printBean.addLineBean(new SimpleLineBean(TicketAlign.LEFT,
                getString(R.string.settings_print_time) + ": " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())));
        printBean.addEmptyLine();
        printBean.addLineBean(new SimpleLineBean(TicketAlign.CENTER, getString(R.string.settings_print_complete)));
        // Tells the manager which channel should print this ticket, matching the channel just
        // saved.
        printBean.deviceType = deviceConnectType;
        SSDeviceManager.getInstance().printTicket(printBean);
    }
}
