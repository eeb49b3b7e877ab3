/*
 * Models the activity back stack for whole-app runs: launch resolves and starts the launcher
 * activity, run advances time in steps, and follow drains the intents the app started after each
 * step. stack keeps controllers in start order with the front last, and stopped marks those sent
 * to the background, so they are restarted when uncovered and only destroyed when finished. The
 * constructor must run before launch, since it sets up external storage and resets the all-files
 * access app-op.
 */
package com.talvatia.pay.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Drives the app under Robolectric the way Android does: starts the launcher activity resolved from the
 * manifest, lets the main looper run in steps (real time passes too, so network answers arrive), and starts
 * each activity the app asks for, pausing, stopping or destroying the others as the intent flags say, and
 * resuming the one that a closed activity uncovers. The
 * all-files access screen of system settings is answered the way a user would: access is switched on for the
 * app (its app-op) and the user comes back.
 */
public final class AppRunner {

    /**
     * Each step of run sleeps this long in real time and advances the looper by the same amount,
     * so run(150) takes two steps, at t = 0 and t = 100.
     */
    private static final long STEP_MS = 100;

    private final Application app;
    /**
     * Called with each activity that comes to the front, whether newly started or resumed when
     * uncovered.
     */
    private final Consumer<Activity> onScreen;
    /**
     * Controllers in start order; the last one is the front activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers paused and stopped by a later start; membership decides how finish and follow
     * handle them.
     */
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

    public AppRunner(Application app, Consumer<Activity> onScreen) {
        this.app = app;
        this.onScreen = onScreen;
        // The device's shared storage volume, which a real device always has; a fresh install has no
        // all-files access to it until the user switches it on in settings.
        ShadowEnvironment.addExternalDir("sdcard");
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
    }

    /** Starts the activity of the launcher intent, as the home screen does. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves against the launcher intent filter declared in the manifest.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        if (info == null) {
            throw new IllegalStateException("No launcher activity in the manifest");
        }
        // NEW_TASK matches how a home screen starts an app.
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main);
        follow();
        return top();
    }

    /** Lets the app run for the given time, following every activity it starts. */
    public void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            follow();
        }
    }

    /** Closes every screen still open, as when the app's task is removed. */
    public void finishAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            finish(stack.get(i));
        }
    }

    /** The activity in front, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // The system settings screen is never started; access is granted and the front
            // activity brought back instead.
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction())
                    || Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction())) {
                grantAllFilesAccessInSettings();
                continue;
            }
            ComponentName component = next.getComponent();
            // Implicit intents and those for another package are only logged and dropped.
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                System.out.println("[start] outside the app: " + next);
                continue;
            }
            start(next);
        }
        // Iterates over a copy because finish removes entries from stack.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                finish(controller);
            }
        }
        // As Android does, the screen that a closed one uncovers is restarted and resumed.
        ActivityController<? extends Activity> front = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Only a stopped front is restarted, so an activity that was never stopped is left alone.
        if (front != null && stopped.remove(front)) {
            front.restart().resume();
            onScreen.accept(front.get());
        }
    }

    private void start(Intent intent) {
        Class<? extends Activity> type;
        try {
            // An intent reaching here must name a class loadable in this process; a missing class
            // fails the run with IllegalStateException.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // A previous activity that is already finishing is not paused again; follow finishes it
        // later.
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        // The new activity is created and resumed before the old one is stopped, following
        // Android's order: pause the old, resume the new, stop the old.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // CLEAR_TASK finishes every activity below, the previous one included; otherwise the
        // previous one is stopped and remembered.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> old : new ArrayList<>(stack)) {
                finish(old);
            }
        } else if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
            stopped.add(previous);
        }
        stack.add(controller);
        onScreen.accept(controller.get());
    }

    private void finish(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        stack.remove(controller);
        // A stopped activity is already paused and stopped, so only destroy remains; a running one
        // goes through pause and stop first, and one already destroyed is skipped.
        if (stopped.remove(controller)) {
            controller.destroy();
        } else if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** What a user does on the all-files access screen: switches access on for this app and goes back. */
    private void grantAllFilesAccessInSettings() {
        System.out.println("[start] system settings: all-files access switched on for " + app.getPackageName());
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            // The front activity leaves and comes back as it would around the settings screen, so
            // its resume can see the new access mode.
            top.pause().stop().restart().resume();
        }
    }

    private void setAllFilesAccess(int mode) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }
}
