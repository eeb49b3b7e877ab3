/*
 * Resets and drives the app for Robolectric page tests. freshStart starts the StandIns servers and
 * returns the app's singletons to a new process's state, partly through public stop and clear
 * calls and partly by writing private fields by reflection. login then runs the real login chain.
 * run, later and until move real time and the main looper's clock forward together in 50 ms steps,
 * so answers from background threads and main-looper callbacks interleave. follow, requests and
 * texts read back what the app started, sent and showed. shutDown, called after each test, stops
 * the background work freshStart would otherwise meet.
 */
package com.talvatia.pay.pdp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;
import com.talvatia.pay.saas.manager.TermHeartbeatManager;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.mqtt.MqttMakeupManager;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.pay.saas.util.LocaleManager;
import com.talvatia.pay.standins.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * What the login, take-number and settings tests share: the server stand-ins, a clean set of the app's
 * singletons (a real start gets them fresh with the process), time that passes for the app and the servers,
 * a login through the app's own login chain, and the requests the stand-in saw from this device.
 */
public final class PdpTestSupport {

    /**
     * The step used by run and until; until's ten-second limit is 10,000 / 50 = 200 steps.
     */
    private static final long STEP_MS = 50;

    private PdpTestSupport() {
    }

    /**
     * Starts the stand-ins and gives the app's singletons the state a new process has: stops what an earlier
     * test in this JVM left running (QR polling, heartbeat, MQTT and its make-up polling, printers) and forgets
     * its server addresses and key, a key request and an update check.
     */
    public static void freshStart() throws Exception {
        // The servers start before any reset or login, so requests made after this point reach
        // them.
        StandIns.start();
        // The in-memory server addresses and key of an earlier test (its saved copy went with its preferences).
        LMAppConfig.resetUrlInfo();
        TermHeartbeatManager.getInstance().stop();
        MqttMakeupManager.getInstance().setEnableSync(false);
        // MqttManager is reached through its private static instance field: the old client is
        // disconnected before the field is cleared, so no connection keeps running without a
        // reference. The get call below then builds a new client on this test's application.
        Field instance = MqttManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        MqttManager old = (MqttManager) instance.get(null);
        if (old != null) {
            old.disconnect();
            instance.set(null, null);
        }
        MqttManager.get(RuntimeEnvironment.getApplication());
        // A key request of an earlier test whose answer was dropped with that test's looper.
        UserLoginManager.getInstance().release();
        set(UserLoginManager.getInstance(), "isKeyRequesting", false);
        // Pages of earlier tests that LocaleManager would recreate on a language switch.
        Field pages = LocaleManager.class.getDeclaredField("activities");
        pages.setAccessible(true);
        ((Set<?>) pages.get(null)).clear();
        ApkUpdateManager updates = ApkUpdateManager.getInstance();
        // These names must match fields declared on ApkUpdateManager's own class; a renamed field
        // makes getDeclaredField throw and freshStart fails.
        for (String flag : new String[]{"checking", "startupCheckStarted", "startupCheckCompleted",
                "startupUpdateIgnored", "downloadSuccess"}) {
            set(updates, flag, false);
        }
        for (String state : new String[]{"appVersionModel", "pendingInstallApk", "checkCall", "downloadCall",
                "progressDialog", "versionDialog", "downloadDialog"}) {
            set(updates, state, null);
        }
        // Dropping queued tickets and blanking every printer address and the USB device leaves no
        // ticket printer configured, which the cashier-print tests rely on.
        SSDeviceManager printers = SSDeviceManager.getInstance();
        printers.clearTicketTask();
        printers.networkTicketPrintHost("");
        printers.bluetoothTicketPrintAddress("");
        printers.getUsbTicketAction().setUsbDevice(null);
    }

    /**
     * Looks only at fields declared on the runtime class of target, not its superclasses, so an
     * inherited field throws NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Forgets a language an earlier test chose (it lives in LocaleManager for the process), as a new process would. */
    public static void followSystemLanguage() throws Exception {
        Field chosen = LocaleManager.class.getDeclaredField("chosen");
        chosen.setAccessible(true);
        // The field is static, so the null target is ignored.
        chosen.set(null, null);
    }

    /** Moves the app's clock on at once (timers fire), then lets the answers they asked for arrive. */
    public static void later(long millis) throws InterruptedException {
        // idleFor runs every task due within millis at once, with no real waiting; run(300) then
        // adds 300 ms of real time in six steps so network answers can land and be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run(300);
    }

    /** Ends what the test left running, as the end of its process would, so none of it reaches the next test. */
    public static void shutDown() {
        // Only stops work; the field resets are left to the next freshStart.
        TermHeartbeatManager.getInstance().stop();
        MqttMakeupManager.getInstance().setEnableSync(false);
        UserLoginManager.getInstance().release();
        MqttManager.get(RuntimeEnvironment.getApplication()).disconnect();
    }

    /** Lets the app run for the given time: background answers arrive and the main looper works through them. */
    public static void run(long millis) throws InterruptedException {
        // Each step sleeps 50 ms and advances the looper 50 ms, so a partial step rounds up:
        // run(120) makes three steps, 150 ms, and run(0) does nothing.
        for (long t = 0; t < millis; t += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Runs the app until the condition holds (at most ten seconds). */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step; the final assertTrue gives a failure message
        // naming what was awaited.
        for (int i = 0; i < 10_000 / STEP_MS; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            run(STEP_MS);
        }
        assertTrue("timed out: " + what, condition.getAsBoolean());
    }

    /** Logs the device in with the account through the app's login chain (binding it to the shop) as a PDP screen. */
    public static void login(String account, String password) throws InterruptedException {
        UserLoginParams params = new UserLoginParams();
        params.loginWithAccount(account, HttpParams.md5(password));
        params.bindToShop = true;
        // A one-element array lets the callback lambda record the answer; "no answer" marks that
        // none has arrived.
        String[] answer = {"no answer"};
        UserLoginManager.getInstance().login(true, params, status -> answer[0] = status.code + " " + status.msg);
        // Stops at success or at any answer, so a failure ends the wait early and the next line
        // fails with "code msg".
        until("login of " + account, () -> LoginCtrl.getInstance().isLogin() || !"no answer".equals(answer[0]));
        assertTrue(answer[0], LoginCtrl.getInstance().isLogin());
        // Records the screen as PDP once login has succeeded.
        LoginCtrl.getInstance().saveScreenInfo("PDP", "");
    }

    /** Starts, as Android would, the activity the app asked for last; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        Intent last = null;
        // Drains every started-activity intent and keeps the last one; earlier intents are
        // discarded.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            last = next;
        }
        // Null also when the intent has no explicit component or names another class.
        if (last == null || last.getComponent() == null
                || !expected.getName().equals(last.getComponent().getClassName())) {
            return null;
        }
        // setup takes the activity through create, start and resume with that intent.
        return (T) Robolectric.buildActivity(expected, last).setup().get();
    }

    /** The bodies of the requests of this device to the endpoint, oldest first. */
    public static List<JsonObject> requests(String endpoint) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject request : StandIns.saas().requests()) {
            JsonObject body = request.getAsJsonObject("body");
            // A request counts only if its path ends with the endpoint and its body's appSn equals
            // this device's; a body without appSn is compared as an empty string.
            if (request.get("path").getAsString().endsWith(endpoint)
                    && LMAppConfig.appSn.equals(body.has("appSn") ? body.get("appSn").getAsString() : "")) {
                out.add(body);
            }
        }
        return out;
    }

    /** Every text shown under a view, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view's own text comes before its children's, so Buttons and EditTexts, which are
        // TextViews, appear in layout order.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
