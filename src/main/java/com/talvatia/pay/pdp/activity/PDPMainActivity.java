/*
 * Runs a full-screen queue board that shows the shop name and logo, a clock that updates every
 * second, and queue areas that rotate on a timer. Queue updates arrive through the
 * QueueDisplayStore callbacks. They are folded into QueueDisplayController and then drawn by
 * render(). QueueDataManager runs only between onStart and onStop, and it hands numbers to
 * announceNumber to be spoken. All timers share one main-looper Handler, so onStop can cancel
 * every pending tick with a single call.
 */
package com.talvatia.pay.pdp.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.pdp.queue.QueueDataManager;
import com.talvatia.pay.pdp.queue.QueueDisplayController;
import com.talvatia.pay.pdp.queue.QueueDisplayStore;
import com.talvatia.pay.pdp.queue.QueueLogoLoader;
import com.talvatia.pay.pdp.view.QueueBoardView;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseMainActivity;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.voice.SpeechItem;
import com.talvatia.pay.saas.voice.SpeechPlayer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PDPMainActivity extends BaseMainActivity implements QueueDisplayStore.Listener {
    private static final long CLOCK_INTERVAL_MS = 1000L;

    /**
     * Posts to the main looper, so both runnables update views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QueueDisplayController controller = new QueueDisplayController();
    /**
     * The data manager passes numbers to be spoken to announceNumber. They are dropped while
     * speechPlayer is null, that is, outside onStart..onStop.
     */
    private final QueueDataManager dataManager =
            new QueueDataManager(this::announceNumber);
    private QueueBoardView board;
    private SpeechPlayer speechPlayer;
    /**
     * Reschedules itself on every run, so the single call in onStart keeps the clock going until
     * onStop removes the callbacks.
     */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            Date now = new Date();
            Locale locale = getResources().getConfiguration().locale;
            // Both formats are rebuilt on each tick with the current locale, so a locale change
            // shows up within a second.
            board.setClock(
                    new SimpleDateFormat("HH:mm:ss", locale).format(now),
                    new SimpleDateFormat(getString(R.string.queue_date_pattern), locale)
                            .format(now));
            // Schedule the next tick at the start of the next full second.
            handler.postDelayed(this, CLOCK_INTERVAL_MS - System.currentTimeMillis() % CLOCK_INTERVAL_MS);
        }
    };
    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            // tick reports whether anything visible changed. The board is redrawn only then, but
            // restartRotation always runs and decides whether rotation continues.
            if (controller.tick(SystemClock.uptimeMillis())) render();
            restartRotation();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdp_main);
        board = findViewById(R.id.queueBoardView);
        LoginCtrl session = LoginCtrl.getInstance();
        String shopName = session.getUserModel().getShopName();
        // Shows the app icon at once, as a placeholder until the logo load below completes.
        board.setShop(shopName, getApplicationInfo().loadIcon(getPackageManager()));
        board.setPoweredBy(getString(
                R.string.pdp_powered_by,
                "1.0.0",
                LMAppConfig.appSn));
        // Every outcome of the load replaces the logo shown next to shopName. On failure or clear,
        // Glide's error or placeholder drawable is passed on, and either may be null.
        QueueLogoLoader.load(this,
                        session.getUserModel().getShopLogo(),
                        session.getUserModel().getMerLogo())
                .into(new CustomViewTarget<QueueBoardView, Drawable>(board) {
                    @Override
                    public void onResourceReady(
                            Drawable resource, Transition<? super Drawable> transition) {
                        board.setShop(shopName, resource);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        board.setShop(shopName, errorDrawable);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        board.setShop(shopName, placeholder);
                    }
                });
        MainActivityRouter.startLoginServices();
    }

    @Override protected void onStart() {
        super.onStart();
        // A new player is created on each start and closed in onStop, so announcements can only
        // play while the activity is visible.
        speechPlayer = new SpeechPlayer(this);
        // Subscribing before starting the data manager means the listener is already registered
        // when data work begins.
        QueueDisplayStore.getInstance().subscribe(this);
        dataManager.start(this);
        // Runs the first tick directly. After that it reschedules itself.
        clockTick.run();
    }

    @Override protected void onStop() {
        // Teardown runs in reverse order of onStart. Removing all Handler messages last cancels
        // both the clock and the rotation runnables.
        dataManager.stop();
        QueueDisplayStore.getInstance().unsubscribe(this);
        if (speechPlayer != null) { speechPlayer.close(); speechPlayer = null; }
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override public void onAreas(List<QueueArea> areas) {
        // A new area list resets the controller against the current time. The board is then
        // redrawn at once, and rotation is re-armed or cancelled.
        controller.replaceAreas(areas, SystemClock.uptimeMillis());
        render(); restartRotation();
    }

    @Override public void onCalled(String areaId, String number) {
        showCalled(areaId, number);
    }

    private void announceNumber(String number) {
        if (speechPlayer == null) return;
        // commPackage turns the locale's language tag into the folder prefix for the opening clip.
        try {
            String language = SpeechPlayer.commPackage(
                    getResources().getConfiguration().locale.toLanguageTag());
            speechPlayer.enqueue(this, Arrays.asList(
                    SpeechItem.asset(language + "/tran_start.mp3"),
                    SpeechItem.number(number),
                    SpeechItem.online(getString(R.string.queue_please_dine))));
        } catch (IllegalArgumentException exception) {
            // A rejected number is only logged, so a failed announcement never stops the board.
            Log.w("PDPMainActivity", "Unsupported announcement number", exception);
        }
    }

    @Override
    public void onCallRestored(String areaId, String number) {
        // A restored call is displayed exactly like a fresh one. Neither path speaks, because
        // speech comes only through the data manager's callback.
        showCalled(areaId, number);
    }

    /**
     * Redraws and re-times rotation only when the controller accepts the call, and returns whether
     * it did.
     */
    private boolean showCalled(String areaId, String number) {
        if (controller.onCalled(areaId, number, SystemClock.uptimeMillis())) {
            render(); restartRotation(); return true;
        }
        return false;
    }

    private void render() {
        board.setQueue(controller.getAreas(), controller.getSelectedIndex(),
                controller.getDisplayedNumber());
    }

    private void restartRotation() {
        // Any pending rotation is dropped first, so at most one is ever queued. It is posted again
        // only when a pushed number is showing or at least MIN_ROTATING_AREA_COUNT areas have
        // data. Otherwise rotation stops until the next update.
        handler.removeCallbacks(rotate);
        if (controller.hasPushedNumber() || controller.countAreasWithData() >= QueueDisplayController.MIN_ROTATING_AREA_COUNT) {
            handler.postDelayed(rotate, controller.rotationDelay(SystemClock.uptimeMillis()));
        }
    }
    /**
     * Blocking the back key keeps the board on screen.
     */
    @Override protected boolean blockBackKey() { return true; }
}
