/*
 * Drives the test page and the account login screen under Robolectric. Each test starts from
 * ScreenSupport.freshStart with a loopback Wi-Fi address, and ends by shutting shared support down
 * and restoring the system language that the language buttons change. One long test walks the page
 * through login, service checks, template and environment choice, WebSocket connect and scan,
 * printing, cash drawer and language switching, asserting on the page's log text. waitFor
 * alternates real sleeps with main-looper idling so replies from other threads are delivered.
 */
package com.talvatia.pay.saas.test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.pdp.PdpTestSupport;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.LoginActivity;
import com.talvatia.pay.saas.activity.test.TestActivity;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.config.EnvironmentManager;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.standins.StandIns;
import com.talvatia.pay.standins.TicketPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The test page (opened by intent) and its account login screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TestPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ScreenSupport.freshStart();
        ScreenSupport.deviceAddress(app, "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        PdpTestSupport.shutDown();
        // The language buttons change the default Locale, which would otherwise carry into later
        // tests.
        PdpTestSupport.followSystemLanguage();
    }

    @Test
    public void testPageLogsInAndChecksServicesTemplatesLanguagesWebSocketPrintsAndDrawer() throws Exception {
        TestActivity page = open(TestActivity.class);
        page.findViewById(R.id.loginButton).performClick();
        // The login page is built from the intent the test page started, so it keeps that intent's
        // extras.
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.accountEdit)).setText("demo01");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("123456");
        login.findViewById(R.id.loginButton).performClick();
        // Either a confirmation dialog or a finished login ends the wait, because a device not yet
        // bound to the shop shows the dialog first.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || LoginCtrl.getInstance().isLogin(), 5000);
        if (!LoginCtrl.getInstance().isLogin()) {
            // a device not bound to this shop yet asks first
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitFor(() -> LoginCtrl.getInstance().isLogin(), 5000);
        // A successful login goes on to the take-number page.
        assertEquals(PdpTakeNumberActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TestActivity test = open(TestActivity.class);
        for (int id : new int[]{R.id.networkButton, R.id.mqttButton, R.id.decoMchntTempListButton}) {
            test.findViewById(id).performClick();
        }
        // Each check writes a line with result code 000000 to the log, and the wait ends only when
        // all three are there.
        waitFor(() -> log(test).contains("HTTP [000000]") && log(test).contains("MQTT auth [000000]")
                && log(test).contains("Decoration template list [000000]"), 5000);
        // The template list fills the spinner with two entries; saving stores the selected one,
        // T9001, in LoginCtrl.
        assertEquals(2, ((Spinner) test.findViewById(R.id.decorationTemplateSpinner)).getCount());
        test.findViewById(R.id.saveDecorationTemplateButton).performClick();
        assertEquals("T9001", LoginCtrl.getInstance().getTemplateId());
        test.findViewById(R.id.decorationInfoButton).performClick();
        waitFor(() -> log(test).contains("Decoration info [000000]"), 5000);

        ((Spinner) test.findViewById(R.id.environmentSpinner)).setSelection(AppEnvironment.TEST.ordinal());
        // Selecting by ordinal ties the spinner rows to AppEnvironment's declaration order; the
        // wait lets the selection listener run on the looper.
        waitFor(() -> EnvironmentManager.get(app).current() == AppEnvironment.TEST, 1000);
        assertEquals(test.getString(R.string.current_environment, AppEnvironment.TEST.displayName()),
                ((TextView) test.findViewById(R.id.environmentText)).getText().toString());

        test.findViewById(R.id.wsConnectButton).performClick();
        // The connection is confirmed on both sides: the log line, and the LAN cashier having
        // received this device's serial.
        waitFor(() -> log(test).contains("WS CONNECTED") && StandIns.lanCashier().received().contains(LMAppConfig.appSn), 5000);
        test.findViewById(R.id.wsScanButton).performClick();
        // The scan probes the network for the address set in setUp, so it gets a longer wait.
        waitFor(() -> log(test).contains("WS scan found: 127.0.0.1"), 8000);
        test.findViewById(R.id.wsStopButton).performClick();
        waitFor(() -> log(test).contains("WS IDLE"), 2000);

        TicketPrinter printer = StandIns.printer();
        int jobs = printer.jobs().size();
        // With no built-in printer the print test only writes a log line, and the network print
        // then goes to the address saved next.
        test.findViewById(R.id.printTestButton).performClick();
        ((EditText) test.findViewById(R.id.networkAddressInput)).setText("127.0.0.1");
        test.findViewById(R.id.saveNetworkButton).performClick();
        test.findViewById(R.id.networkPrintButton).performClick();
        waitFor(() -> printer.jobs().size() > jobs, 8000);
        assertTrue(log(test), log(test).contains("打印测试：当前设备无内置打印机"));
        // The job is decoded as GB2312, the charset this print path is expected to use.
        assertTrue(TicketPrinter.text(printer.jobs().get(jobs), Charset.forName("GB2312")).contains("打印测试"));
        test.findViewById(R.id.openCashBoxButton).performClick();
        // Opening the cash drawer sends a broadcast, checked in the shadow's list of sent
        // broadcasts.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.CASHBOX".equals(i.getAction())));

        test.findViewById(R.id.englishButton).performClick();
        assertEquals("en", Locale.getDefault().getLanguage());
        test.findViewById(R.id.chineseButton).performClick();
        assertEquals("zh", Locale.getDefault().getLanguage());
    }

    @Test
    public void accountLoginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        TextView message = login.findViewById(R.id.messageText);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.required_fields), message.getText().toString());
        ((EditText) login.findViewById(R.id.accountEdit)).setText("demo01");
        ((EditText) login.findViewById(R.id.passwordEdit)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The wait ends when the button is enabled again with a message shown, meaning the refusal
        // came back from the server.
        waitFor(() -> login.findViewById(R.id.loginButton).isEnabled() && message.length() > 0, 5000);
        // A wrong password neither logs in nor opens the binding dialog.
        assertTrue(!LoginCtrl.getInstance().isLogin() && ShadowDialog.getLatestDialog() == null);
    }

    private <T extends Activity> T open(Class<T> type) {
        // An explicit intent is passed so activities that read their start intent get one.
        return Robolectric.buildActivity(type, new Intent(app, type)).setup().get();
    }

    private static String log(TestActivity page) {
        return ((TextView) page.findViewById(R.id.logText)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition, long maxMs) throws InterruptedException {
        // Checks every 100 ms up to maxMs, then asserts once more so a timeout fails with "timed
        // out"; with maxMs 5000 that is at most 50 steps.
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 100) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
