/*
 * Exercises the settings screen end to end under Robolectric. Every test starts from a fresh
 * process state logged in to the demo account, and ends by resetting the SaaS release and shutting
 * the shared support down. Tests drive real activities and dialogs by clicking views, then poll
 * with until() or advance time with run() and later() so background network replies reach the main
 * looper. The private page() and pick() helpers navigate the two-level settings menu and list
 * dialogs, and installIntent() drains Robolectric's queue of started activities to find the
 * installer intent.
 */
package com.talvatia.pay.saas.settings;

import static com.talvatia.pay.pdp.PdpTestSupport.follow;
import static com.talvatia.pay.pdp.PdpTestSupport.requests;
import static com.talvatia.pay.pdp.PdpTestSupport.run;
import static com.talvatia.pay.pdp.PdpTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PdpLoginActivity;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.SettingsActivity;
import com.talvatia.pay.saas.activity.WelcomeActivity;
import com.talvatia.pay.saas.dialog.AppDownloadDialog;
import com.talvatia.pay.saas.dialog.AppUpdateDialog;
import com.talvatia.pay.saas.dialog.InputDeviceDialog;
import com.talvatia.pay.saas.dialog.ShopVerifyDialog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.views.IPEditView;
import com.talvatia.pay.standins.SaasStandIn;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.standins.TicketPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Settings behind the shop password, and what it offers, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SettingsTest {

    /**
     * Shared Robolectric application; its shadow records started activities and holds the package
     * manager and app-op state the tests adjust.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test needs a logged-in session, since settings show the account and shop taken from it;
     * freshStart must run first so the login begins from no leftover state.
     */
    @Before
    public void loggedIn() throws Exception {
        PdpTestSupport.freshStart();
        PdpTestSupport.login("demo01", "123456");
    }

    @After
    public void shutDown() {
        // The update tests raise the release, so it goes back to the current version before
        // shutdown, or a later test would see an update prompt, possibly a forced one, on start.
        StandIns.saas().setRelease("1.0.0", "01", "Current release.");
        PdpTestSupport.shutDown();
    }

    @Test
    public void settingsOpenOnlyWithTheShopPassword() throws Exception {
        PdpTakeNumberActivity page = Robolectric.buildActivity(PdpTakeNumberActivity.class).setup().get();
        ArrayList<View> entry = new ArrayList<>();
        // The settings entry is found by its content description, not by id, so the lookup depends
        // on that string resource, and index 0 takes the first match as the entry.
        page.getWindow().getDecorView().findViewsWithText(entry, page.getString(R.string.settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        entry.get(0).performClick();
        ShopVerifyDialog dialog = (ShopVerifyDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.pwdEt);

        // A wrong shop password must leave the dialog open with an error on the field and start no
        // settings activity; follow returns null when nothing was started.
        password.setText("0000");
        dialog.findViewById(R.id.confirmBtn).performClick();
        until("refusal on the field", () -> password.getError() != null);
        assertTrue(dialog.isShowing());
        assertNull(follow(SettingsActivity.class));

        // Only the accepted password closes the dialog, and only then is SettingsActivity started.
        password.setText("8888");
        dialog.findViewById(R.id.confirmBtn).performClick();
        until("dialog closed", () -> !dialog.isShowing());
        assertNotNull(follow(SettingsActivity.class));
    }

    @Test
    public void settingsShowTheAccountAndDeviceAndSetUpCharsetAndPrinter() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String user = ((TextView) settings.findViewById(R.id.userInfoText)).getText().toString();
        assertTrue(user, user.contains("Harbour Noodle House Pier Road") && user.contains("demo01"));
        assertTrue(((TextView) settings.findViewById(R.id.deviceInfoText)).getText().toString().contains(LMAppConfig.appSn));

        settings.findViewById(R.id.printerCharsetRow).performClick();
        // Row 1 of the charset list is UTF-8, checked both in the saved ticket config and in the
        // value shown on the row.
        pick(ShadowDialog.getLatestDialog(), 1);
        assertEquals("UTF-8", SSAppConfig.getTicketConfig().getTicketCharsetName());
        assertEquals("UTF-8", ((TextView) settings.findViewById(R.id.printerCharsetValue)).getText().toString());

        settings.findViewById(R.id.configurePrinterButton).performClick();
        InputDeviceDialog printer = (InputDeviceDialog) ShadowDialog.getLatestDialog();
        printer.findViewById(R.id.channelValueTv).performClick();
        // The channel chosen at row 2 is the one the test print sends over the network, to the
        // address typed into the IP row below.
        pick(ShadowDialog.getLatestDialog(), 2);
        ((IPEditView) printer.findViewById(R.id.networkRow)).setIpContent("127.0.0.1");
        TicketPrinter stand = StandIns.printer();
        // Clearing the printer's job list makes the size check count only the test ticket.
        stand.clear();
        printer.findViewById(R.id.settingsTestPrintButton).performClick();
        until("test ticket", () -> stand.jobs().size() == 1);
        TextView summary = settings.findViewById(R.id.printerSummaryText);
        assertTrue(summary.getText().toString(), summary.getText().toString().contains("127.0.0.1"));
        // The test print also saves the address: it shows in the summary and in the device config
        // while the dialog is still open.
        assertEquals("127.0.0.1", SSAppConfig.getDeviceConfig().getNetTicket());

        assertTrue(printer.isShowing());   // a test print keeps the set-up open
        printer.findViewById(R.id.unbindPrinterButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The unbind confirmation updates the summary through the main looper, so 100 ms are run
        // before the check.
        run(100);
        assertEquals(settings.getString(R.string.settings_printer_not_configured), summary.getText().toString());
    }

    @Test
    public void updateIsDownloadedWithProgressCheckedAndHandedToTheInstaller() throws Exception {
        // Release 1.0.1 with type 01 makes the check offer an optional update, whose secondary
        // button stays visible; type 02 in the forced test hides it.
        StandIns.saas().setRelease("1.0.1", "01", "Faster calls");
        // Lets the shadow package manager report that this app may request package installs, a
        // precondition for the flow to reach the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Category 1, section 1 is the page that holds the update check button.
        page(settings, 1, 1);
        settings.findViewById(R.id.checkUpdateButton).performClick();
        until("update prompt", () -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.updateDialogSecondaryButton).getVisibility());
        prompt.findViewById(R.id.updateDialogPrimaryButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AppDownloadDialog);

        // A one-element array lets the lambda passed to until store the intent it found, since a
        // lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        until("installer", () -> (started[0] = installIntent()) != null);
        Intent install = started[0];
        // The APK is handed over as a content URI of the app's file provider, not as a file path.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString(), install.getData().toString()
                .startsWith("content://com.talvatia.pay.selfqueue.fileProvider/"));
    }

    @Test
    public void forcedUpdateKeepsTheAppOnTheWelcomePage() throws Exception {
        // Type 02 marks the release as forced: the prompt then offers no secondary button to skip
        // it.
        StandIns.saas().setRelease("1.0.1", "02", "Required");
        // External storage and the all-files access app-op are granted before WelcomeActivity
        // starts, the same state AppRunner sets after a user switches access on.
        ShadowEnvironment.addExternalDir("sdcard");
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        until("forced update prompt", () -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.updateDialogSecondaryButton).getVisibility());
        // Three seconds pass with no activity started, showing the forced prompt holds the app on
        // the welcome page instead of moving on.
        run(3_000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logsAreUploadedAsAZip() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Category 1, section 2 is the page holding the log upload button.
        page(settings, 1, 2);
        // The count before the click locates the new upload, since uploads from earlier tests may
        // remain in the list.
        int uploads = StandIns.uploads().size();
        settings.findViewById(R.id.uploadLogButton).performClick();
        until("upload", () -> StandIns.uploads().size() > uploads);
        SaasStandIn.Recorded upload = StandIns.uploads().get(uploads);
        assertTrue(upload.file.getName(), upload.file.getName().endsWith(".zip") && upload.file.length() > 0);
        assertEquals(LMAppConfig.appSn, upload.appSn);
        // The upload carries the device serial and the logged-in shop's id.
        assertEquals("S100101", upload.shopId);
        // The button is enabled again once the upload ends, and a toast reports the result.
        until("result shown", () -> settings.findViewById(R.id.uploadLogButton).isEnabled());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutReportsOfflineStopsMqttAndReturnsToAccountLogin() throws Exception {
        ActivityController<PdpTakeNumberActivity> page = Robolectric.buildActivity(PdpTakeNumberActivity.class).setup();
        // MQTT must be connected first so the test can show that logout disconnects it.
        until("MQTT connected", () -> MqttManager.getInstance().isConnected());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        page(settings, 1, 0);
        settings.findViewById(R.id.logoutButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // Logout starts the account login page, which follow returns.
        assertNotNull(follow(PdpLoginActivity.class));
        page.pause().stop().destroy();   // the login page was started with CLEAR_TASK
        assertTrue(!LoginCtrl.getInstance().isLogin() && !MqttManager.getInstance().isConnected());
        // The newest heartbeat must report status 0; it is polled because the report is sent in
        // the background after logout.
        until("offline heartbeat", () -> {
            List<JsonObject> beats = requests("termHeartbeat.action");
            return "0".equals(beats.get(beats.size() - 1).get("status").getAsString());
        });
        // Two simulated minutes with no new reply-list queries show that the take-number page's
        // polling stopped with the logout.
        int polls = requests("queryWaitReplyList.action").size();
        PdpTestSupport.later(120_000);
        assertEquals(polls, requests("queryWaitReplyList.action").size());
    }

    /**
     * Drains started activities until the first ACTION_VIEW intent, taken as the installer; other
     * intents read on the way are consumed, and null means none yet, so until() calls it again.
     */
    private Intent installIntent() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Opens a page of the settings menu: category row, then section row. */
    private static void page(SettingsActivity settings, int category, int section) {
        ListView categories = settings.findViewById(R.id.settingsCategoryList);
        // performItemClick with a null view calls the list's item-click listener directly, with
        // the position also passed as the row id; the category is clicked before the section list
        // is read.
        categories.performItemClick(null, category, category);
        ListView sections = settings.findViewById(R.id.settingsSectionList);
        sections.performItemClick(null, section, section);
    }

    /** Taps a row of a list dialog (SelectListDialog). */
    private static void pick(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.selectListView);
        // Unlike page(), a real row view is built from the adapter and passed in, for listeners
        // that read the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
