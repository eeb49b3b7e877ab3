/*
 * Runs the app for a fixed time and saves its screens as pictures. The runner's listener keeps the
 * newest activity in pendingShot; after each 500 ms step of the loop, start() hands that activity
 * to save and clears it. When two screens open within one step, only the later is drawn, though
 * both are printed. save and layout share the shots counter and the screens folder, so the end
 * picture continues the loop's numbering.
 */
package com.talvatia.pay.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import com.talvatia.pay.saas.config.EnvironmentManager;
import com.talvatia.pay.saas.test.ScreenSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the program under Robolectric, its host here: the Application the manifest names (Robolectric creates
 * it and runs its onCreate), then the launcher activity from the launcher intent, with the server stand-ins of
 * stubs/server running when they are on the class path. The app runs for {@code -Dstart.seconds} (default 30);
 * each screen that opens is printed and drawn into target/screens/NN-Name.png, and the screen in front at the
 * end once more as NN-Name-end.png.
 * <p>Run: {@code mvn -q test -Dtest=AppStart -Dstart.seconds=30}. Not run by a plain {@code mvn test} (its
 * name does not end in Test).</p>
 * <p>Every address of the app points at this machine through {@link EnvironmentManager#LOCAL_HOST_PROPERTY}: the
 * stand-ins' {@code start()} returns the value; without stand-ins it is {@code 127.0.0.1:18080:1883} (nothing
 * answers there), unless given on the command line.</p>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Class of the server stand-ins: {@code public static String start()} (returns the local-host setting). */
    private static final String STAND_INS = System.getProperty("start.standins", "com.talvatia.pay.standins.StandIns");

    private final File screens = new File(System.getProperty("start.screens", "target/screens"));
    /**
     * save increments it just before naming a file, so the first picture is 01.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // Long.getLong gives 30 when the property is missing or is not a number.
        long seconds = Long.getLong("start.seconds", 30);
        startStandIns();
        System.out.println("[start] " + EnvironmentManager.LOCAL_HOST_PROPERTY + "="
                + System.getProperty(EnvironmentManager.LOCAL_HOST_PROPERTY));
        Application app = RuntimeEnvironment.getApplication();
        // The address Android reports for the device is on this machine's loopback: a LAN scan probes nothing else.
        ScreenSupport.deviceAddress(app, "127.0.0.1");
        System.out.println("[start] application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        screens.mkdirs();
        AppRunner runner = new AppRunner(app, activity -> {
            System.out.println("[start] screen: " + activity.getClass().getSimpleName());
            pendingShot = activity;
        });
        runner.launch();
        // t counts milliseconds: 30 seconds make 60 calls of run(500), with t going from 0 to
        // 29500.
        for (long t = 0; t < seconds * 1000; t += 500) {
            runner.run(500);
            // A new screen is drawn half a second after it opened, once its first work has run.
            if (pendingShot != null) {
                save(pendingShot, "");
                pendingShot = null;
            }
        }
        // Null when no screen is left, and then no end picture is written.
        Activity top = runner.top();
        if (top != null) {
            save(top, "-end");
        }
        // Called only after the end picture, since save skips a destroyed activity.
        runner.finishAll();
        System.out.println("[start] pictures in " + screens.getAbsolutePath());
    }

    private Activity pendingShot;

    private static void startStandIns() {
        String setting = null;
        try {
            // getMethod finds only a public method; an exception thrown inside start() arrives
            // wrapped as InvocationTargetException and fails the run below.
            Object value = Class.forName(STAND_INS).getMethod("start").invoke(null);
            setting = value == null ? null : value.toString();
            System.out.println("[start] stand-ins started: " + STAND_INS);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] no server stand-ins on the class path (" + STAND_INS + ")");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Stand-ins failed to start", e);
        }
        // A value given on the command line is kept. An unset or empty property takes start()'s
        // non-null result, or else the fixed loopback setting.
        if (System.getProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, "").isEmpty()) {
            System.setProperty(EnvironmentManager.LOCAL_HOST_PROPERTY, setting != null ? setting : "127.0.0.1:18080:1883");
        }
    }

    /** Draws the activity's window, and a dialog shown over it, into a PNG. */
    private void save(Activity activity, String suffix) throws IOException {
        // Returns before shots is incremented, so a skipped screen leaves no gap in the file
        // numbers.
        if (activity.isDestroyed()) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Lays out only a decor that has no size yet, so a decor the app has already laid out is
        // drawn as it is.
        layout(decor, metrics);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        // This is the most recently shown dialog of the whole app, whichever activity it belongs
        // to; it is drawn only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            layout(dialogDecor, metrics);
            canvas.drawColor(0x80000000);
            canvas.save();
            // With a 1280 × 800 display and a 600 × 400 dialog the shift is (340, 200); restore
            // removes it afterwards.
            canvas.translate((metrics.widthPixels - dialogDecor.getWidth()) / 2f,
                    (metrics.heightPixels - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        // Shot 3 of WelcomeActivity with suffix -end gives 03-WelcomeActivity-end.png; from shot
        // 100 on, the number has three digits.
        File file = new File(screens, String.format("%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), suffix));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + file.getPath());
    }

    private static void layout(View view, DisplayMetrics metrics) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            return;
        }
        // AT_MOST lets a wrap_content window such as a dialog keep its own size, up to the display
        // size, which the centring in save needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
