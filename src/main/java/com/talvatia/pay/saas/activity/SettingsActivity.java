/*
 * Runs a two-pane settings screen. A category list sits on the left, a page list for the chosen
 * category in the middle, and one content area whose panels are shown or hidden for the selected
 * page. SettingPage ties each page to its category index, title and optional description.
 * selectedPage holds the visible page and is kept across recreation by its ordinal. Print settings
 * edit the ticket charset and printer shown from SSAppConfig, while the system pages check for
 * updates, upload logs and log out after confirmation through MainActivityRouter.
 */
package com.talvatia.pay.saas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.test.TestActivity;
import com.talvatia.pay.saas.adapter.SettingsMenuAdapter;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.dialog.InputDeviceDialog;
import com.talvatia.pay.saas.dialog.SelectListDialog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;
import com.talvatia.pay.saas.manager.BluetoothScanManager;
import com.talvatia.pay.saas.manager.LogUploadManager;
import com.talvatia.pay.saas.model.UserModel;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 设置页面；打印设置在当前页面内配置。 */
public final class SettingsActivity extends BaseActivity {

    /**
     * Bundle key for the selected page's ordinal.
     */
    private static final String STATE_SETTINGS_PAGE = "settings_page";

    /**
     * category is an index into the category list: 0 is the device category and 1 the system
     * category. A descriptionId of 0 means the page has no tool panel. Declaration order matters
     * because the ordinal is what gets saved.
     */
    private enum SettingPage {
        PRINT(0, R.string.print_settings, 0),
        DEVICE_INFO(0, R.string.settings_device_info, 0),
        ACCOUNT(1, R.string.settings_account_info, 0),
        UPDATE(1, R.string.settings_app_update, R.string.settings_update_description),
        LOGS(1, R.string.upload_log, R.string.settings_logs_description),
        TEST(1, R.string.test_page, R.string.settings_test_description);

        final int category;
        final int titleId;
        final int descriptionId;

        SettingPage(int category, int titleId, int descriptionId) {
            this.category = category;
            this.titleId = titleId;
            this.descriptionId = descriptionId;
        }
    }

    /**
     * The pages shown in the section list, in list order, so a list position indexes straight into
     * this list.
     */
    private final List<SettingPage> sectionPages = new ArrayList<>();
    private SettingsMenuAdapter categoryAdapter;
    private SettingsMenuAdapter sectionAdapter;
    private SettingPage selectedPage = SettingPage.PRINT;
    /**
     * The dialogs are kept so a second click does not open a duplicate and onDestroy can dismiss
     * them.
     */
    private InputDeviceDialog inputDeviceDialog;
    private SelectListDialog<String> charsetSelectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((TextView) findViewById(R.id.userInfoText)).setText(buildUserInfo());
        ((TextView) findViewById(R.id.deviceInfoText)).setText(buildDeviceInfo());
        initPrintSettings();

        findViewById(R.id.settingsBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.testPageButton).setOnClickListener(v ->
                startActivity(new Intent(this, TestActivity.class)));

        findViewById(R.id.checkUpdateButton).setOnClickListener(
                v -> ApkUpdateManager.getInstance().checkAppVersion(true));
        View uploadLogButton = findViewById(R.id.uploadLogButton);
        uploadLogButton.setOnClickListener(v -> {
            // The button stays disabled while an upload runs. If appLogUpload reports that it did
            // not start, the button is re-enabled at once. A null status in the callback shows the
            // generic failure text.
            uploadLogButton.setEnabled(false);
            boolean started = LogUploadManager.getInstance().appLogUpload(status -> {
                uploadLogButton.setEnabled(true);
                String message = status == null
                        ? getString(R.string.log_upload_failed)
                        : status.msg;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
            if (!started) {
                uploadLogButton.setEnabled(true);
            }
        });
        findViewById(R.id.logoutButton).setOnClickListener(v -> confirmLogout());
        initSettingsMenu(savedInstanceState);
    }

    private void initSettingsMenu(Bundle savedInstanceState) {
        ListView categoryList = findViewById(R.id.settingsCategoryList);
        ListView sectionList = findViewById(R.id.settingsSectionList);
        categoryAdapter = new SettingsMenuAdapter(this);
        sectionAdapter = new SettingsMenuAdapter(this);
        categoryList.setAdapter(categoryAdapter);
        sectionList.setAdapter(sectionAdapter);

        // Item order must match SettingPage.category: position 0 is the device category and
        // position 1 the system category.
        categoryAdapter.setItems(new int[]{
                R.string.settings_device_category,
                R.string.settings_system_category
        }, 0);
        categoryList.setOnItemClickListener((parent, view, position, id) -> {
            // Tapping the current category does nothing, which keeps the selected page. Another
            // category opens on its first page because preferredPage is null.
            if (position != selectedPage.category) {
                selectCategory(position, null);
            }
        });
        sectionList.setOnItemClickListener((parent, view, position, id) -> {
            sectionAdapter.setSelectedIndex(position);
            showSettingPage(sectionPages.get(position));
        });

        // The saved ordinal is restored, and any out-of-range value falls back to PRINT. For
        // example, a saved 3 gives UPDATE, so the system category opens with UPDATE selected.
        int savedPage = savedInstanceState == null
                ? 0
                : savedInstanceState.getInt(STATE_SETTINGS_PAGE, 0);
        SettingPage[] pages = SettingPage.values();
        SettingPage initialPage = savedPage >= 0 && savedPage < pages.length
                ? pages[savedPage]
                : SettingPage.PRINT;
        selectCategory(initialPage.category, initialPage);
    }

    private void selectCategory(int category, SettingPage preferredPage) {
        categoryAdapter.setSelectedIndex(category);
        // The section list is rebuilt on each category change, and TEST is always left out.
        // Category 0 lists PRINT and DEVICE_INFO, and category 1 lists ACCOUNT, UPDATE and LOGS.
        sectionPages.clear();
        for (SettingPage page : SettingPage.values()) {
            if (page.category == category && page != SettingPage.TEST) {
                sectionPages.add(page);
            }
        }
        int[] titleIds = new int[sectionPages.size()];
        for (int i = 0; i < titleIds.length; i++) {
            titleIds[i] = sectionPages.get(i).titleId;
        }
        // indexOf returns -1 for a page not in the list, and Math.max turns that into 0. A
        // restored TEST (ordinal 5) therefore opens category 1 at ACCOUNT.
        int selectedIndex = preferredPage == null
                ? 0
                : Math.max(0, sectionPages.indexOf(preferredPage));
        sectionAdapter.setItems(titleIds, selectedIndex);
        // This relies on every category having at least one page other than TEST, which both do.
        showSettingPage(sectionPages.get(selectedIndex));
    }

    private void showSettingPage(SettingPage page) {
        // The keyboard is hidden and focus cleared, so an input on the panel being hidden does not
        // keep the keyboard open.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            focusedView.clearFocus();
        }
        // Every page change goes through here, so the state saved in onSaveInstanceState always
        // matches the visible page.
        selectedPage = page;
        ((TextView) findViewById(R.id.settingsContentTitle)).setText(page.titleId);
        findViewById(R.id.printSettingsPanel)
                .setVisibility(page == SettingPage.PRINT ? View.VISIBLE : View.GONE);
        findViewById(R.id.accountSettingsPanel)
                .setVisibility(page == SettingPage.ACCOUNT ? View.VISIBLE : View.GONE);
        findViewById(R.id.deviceInfoText)
                .setVisibility(page == SettingPage.DEVICE_INFO ? View.VISIBLE : View.GONE);
        // The tool panel shows for every page with a description: UPDATE, LOGS and TEST.
        findViewById(R.id.systemToolsPanel)
                .setVisibility(page.descriptionId != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.checkUpdateButton)
                .setVisibility(page == SettingPage.UPDATE ? View.VISIBLE : View.GONE);
        findViewById(R.id.uploadLogButton)
                .setVisibility(page == SettingPage.LOGS ? View.VISIBLE : View.GONE);
        findViewById(R.id.testPageButton)
                .setVisibility(View.GONE);
        // The description text is only replaced when one exists; otherwise the panel is hidden
        // anyway.
        if (page.descriptionId != 0) {
            ((TextView) findViewById(R.id.settingsToolDescription))
                    .setText(page.descriptionId);
        }
        ScrollView contentScroll = findViewById(R.id.settingsContentScroll);
        // The scroll reset is posted so it runs after the visibility changes have been laid out.
        contentScroll.post(() -> contentScroll.scrollTo(0, 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving by ordinal means reordering the enum changes which page a saved state restores.
        outState.putInt(STATE_SETTINGS_PAGE, selectedPage.ordinal());
        super.onSaveInstanceState(outState);
    }

    private void initPrintSettings() {
        updatePrinterSummary();
        updateCharsetText();
        findViewById(R.id.printerCharsetRow).setOnClickListener(v -> showCharsetSelectDialog());
        findViewById(R.id.configurePrinterButton).setOnClickListener(v -> {
            if (inputDeviceDialog != null && inputDeviceDialog.isShowing()) {
                return;
            }
            // The dialog's callback refreshes the printer summary after the printer is configured.
            inputDeviceDialog = new InputDeviceDialog(this, this::updatePrinterSummary);
            inputDeviceDialog.show();
        });
    }

    private void updateCharsetText() {
        ((TextView) findViewById(R.id.printerCharsetValue))
                .setText(SSAppConfig.getTicketConfig().getTicketCharsetName());
    }

    private void showCharsetSelectDialog() {
        if (charsetSelectDialog != null && charsetSelectDialog.isShowing()) {
            return;
        }
        // indexOf gives -1 when the stored charset is not one of these four names.
        List<String> charsetNames = Arrays.asList("GB2312", "UTF-8", "Shift_JIS", "Big5");
        charsetSelectDialog = new SelectListDialog<>(this,
                getString(R.string.settings_printer_charset),
                charsetNames.indexOf(SSAppConfig.getTicketConfig().getTicketCharsetName()),
                charsetNames,
                new SelectListDialog.OnSelectListListener<String>() {
                    @Override
                    public void onSelectConfirm(int selectIndex, String item) {
                        // The chosen charset is written to the ticket config and saved locally
                        // before the label is refreshed from it.
                        SSAppConfig.getTicketConfig().setTicketCharsetName(item);
                        SSAppConfig.saveLocal();
                        updateCharsetText();
                    }

                    @Override
                    public String getItemText(String item) {
                        return item;
                    }
                });
        charsetSelectDialog.show();
    }

    private void updatePrinterSummary() {
        DeviceConfig deviceConfig = SSAppConfig.getDeviceConfig();
        // A null connection type leaves the "not configured" text in place.
        DeviceConnectType connectType =
                DeviceConnectType.getDeviceConnectType(deviceConfig.getTicketDevice());
        String address = getString(R.string.settings_printer_not_configured);
        if (connectType != null) {
            switch (connectType) {
                case BLTTOCH:
                    address = printerAddress(deviceConfig.getBlTicket());
                    break;
                case NETWORK:
                    address = printerAddress(deviceConfig.getNetTicket());
                    break;
                case USB:
                    address = printerAddress(deviceConfig.getUsbTicket());
                    break;
                case IN_DEVICE:
                    // The built-in printer counts as configured only when SSDeviceManager has an
                    // in-device ticket action; its address is then the connection title.
                    address = SSDeviceManager.getInstance().getInTicketAction() == null
                            ? getString(R.string.settings_printer_not_configured)
                            : connectType.getTitle();
                    break;
                default:
                    break;
            }
        }
        // The model is looked up by ticket company; a missing entry shows as not available through
        // display.
        String model = DataConstants.TmModelType.DEVICE_TYPE_MAP
                .get(deviceConfig.getTicketCompany());
        TextView summaryText = findViewById(R.id.printerSummaryText);
        // The "not configured" string acts as a marker for several cases: no connection type, a
        // blank address, no built-in printer, or an unhandled type. Any of these shows only that
        // text instead of the full summary.
        if (getString(R.string.settings_printer_not_configured).equals(address)) {
            summaryText.setText(R.string.settings_printer_not_configured);
            return;
        }
        summaryText.setText(getString(R.string.settings_printer_summary,
                connectType == null ? getString(R.string.not_available) : connectType.getTitle(),
                display(model),
                address));
    }

    private String printerAddress(String address) {
        // Null, empty or whitespace-only addresses count as not configured.
        return address == null || address.trim().isEmpty()
                ? getString(R.string.settings_printer_not_configured)
                : address;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // A Bluetooth permission grant is passed on only to a printer dialog that is still
        // showing.
        if (requestCode == BluetoothScanManager.REQUEST_CODE_BLUETOOTH && inputDeviceDialog != null
                && inputDeviceDialog.isShowing()) {
            inputDeviceDialog.onBluetoothPermissionGranted();
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before destruction so their windows are not leaked from a
        // finished activity.
        if (charsetSelectDialog != null && charsetSelectDialog.isShowing()) {
            charsetSelectDialog.dismiss();
        }
        if (inputDeviceDialog != null && inputDeviceDialog.isShowing()) {
            inputDeviceDialog.dismiss();
        }
        super.onDestroy();
    }

    private String buildUserInfo() {
        UserModel model = LoginCtrl.getInstance().getUserModel();
        // Builds three lines: cashier, merchant and shop, each as name plus id, with missing
        // values shown as not available.
        return getString(R.string.cashier_info, display(model.getCashierName()),
                display(model.getCashierId())) + "\n"
                + getString(R.string.merchant_info, display(model.getMchntName()),
                display(model.getMchntCd())) + "\n"
                + getString(R.string.shop_info, display(model.getShopName()),
                display(model.getShopId()));
    }

    private String buildDeviceInfo() {
        LoginCtrl loginCtrl = LoginCtrl.getInstance();
        // Builds four lines: screen type, template id, device serial and environment name.
        return getString(R.string.current_screen_type, loginCtrl.getScreenType()) + "\n"
                + getString(R.string.current_template_id, loginCtrl.getTemplateId()) + "\n"
                + getString(R.string.device_serial, LMAppConfig.appSn) + "\n"
                + getString(R.string.current_environment, LMAppConfig.getEnvironmentName());
    }

    private String display(String value) {
        // Null or empty values become the "not available" text.
        return value == null || value.isEmpty() ? getString(R.string.not_available) : value;
    }

    private void confirmLogout() {
        // Logout runs only from the confirm button; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_confirm_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> logout())
                .show();
    }

    private void logout() {
        MainActivityRouter.logoutToQrLogin(this);
    }
}
