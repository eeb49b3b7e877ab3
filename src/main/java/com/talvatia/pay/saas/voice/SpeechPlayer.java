/*
 * Plays spoken announcements one utterance at a time. Each enqueue call captures the items, the UI
 * language and the environment into an Utterance. A worker thread turns every item into clips,
 * then posts the list back to the main thread. The main thread plays the clips in order, using a
 * new MediaPlayer for each clip and holding transient audio focus until the queue is empty. The
 * generation counter, which only stop increments, makes in-flight preparation and posted callbacks
 * from an earlier run drop out. The busy flag keeps preparation and playback serial, and every
 * public method must be called on the main thread.
 */
package com.talvatia.pay.saas.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.config.AppEnvironment;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SpeechPlayer implements AutoCloseable {
    private static final String TAG = "SpeechPlayer";

    private final Context context;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Utterance> queue = new ArrayDeque<>();
    /**
     * Scheduled once per clip for 120 s and cancelled by releasePlayer. It fires only if one clip
     * neither completes nor errors within that time, and fail then drops the rest of that
     * utterance.
     */
    private final Runnable playbackTimeout = () -> fail(new IllegalStateException("Speech playback timeout"));

    private List<Clip> clips;
    private MediaPlayer player;
    /**
     * Volatile because the worker thread reads it while the main thread may increment it in stop.
     */
    private volatile long generation;
    private int clipIndex;
    /**
     * Set from the moment an utterance is taken off the queue until its last clip finishes, it
     * fails, or stop runs; while it is set, nextUtterance does nothing.
     */
    private boolean busy;
    private boolean hasAudioFocus;
    private boolean closed;

    public SpeechPlayer(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = focus -> {
            // Focus-loss codes are negative, so any loss, even a transient one, stops playback and
            // clears the whole queue; the post runs stop on the main looper, which
            // requireMainThread demands.
            if (focus < 0) main.post(this::stop);
        };
    }

    public void enqueue(Context uiContext, List<SpeechItem> items) {
        requireMainThread();
        if (closed) throw new IllegalStateException("SpeechPlayer is closed");
        if (items == null || items.isEmpty()) return;
        // A shallow copy, so later changes to the caller's list do not alter what is queued,
        // though the items themselves are shared.
        List<SpeechItem> copy = new ArrayList<>(items);
        // For example, a locale of en-US gives the tag "en-US", which selects en_sound and
        // en_soundComm.
        String language = uiContext.getResources().getConfiguration().locale.toLanguageTag();
        String pack = soundPackage(language), comm = commPackage(language);
        for (SpeechItem item : copy) {
            if (item == null) throw new IllegalArgumentException("Null speech item");
            // Calling numberAssets here lets any exception it throws reach the caller before
            // anything is queued; the result is discarded and computed again on the worker.
            if (item.type == SpeechItem.Type.NUMBER) item.numberAssets(pack, comm);
        }
        queue.add(new Utterance(copy, language, LMAppConfig.getEnvironment()));
        nextUtterance();
    }

    private void nextUtterance() {
        if (closed || busy) return;
        Utterance utterance = queue.poll();
        // Nothing is left to play, so audio focus is released here rather than after each clip.
        if (utterance == null) {
            abandonFocus();
            return;
        }
        busy = true;
        // Snapshot compared later; if stop runs meanwhile, the values differ and this run's work
        // is discarded.
        long generation = this.generation;
        String pack = soundPackage(utterance.language), comm = commPackage(utterance.language);
        OnlineSpeechCache.WORKER.execute(() -> {
            List<Clip> prepared = new ArrayList<>();
            try {
                for (SpeechItem item : utterance.items) {
                    // Checked before every item so a stopped run ends early; stop has already
                    // reset busy, so no post is needed.
                    if (generation != this.generation) return;
                    if (item.type == SpeechItem.Type.ASSET) prepared.add(asset(item.content));
                    else if (item.type == SpeechItem.Type.NUMBER)
                        for (String asset : item.numberAssets(pack, comm)) prepared.add(asset(asset));
                    else if (item.type == SpeechItem.Type.ONLINE) prepared.add(new Clip(null, OnlineSpeechCache.resolve(
                            context, utterance.environment, utterance.language, item.content)));
                }
                main.post(() -> {
                    // Results are dropped if stop or close ran after preparation began.
                    if (generation != this.generation || closed) return;
                    clips = prepared;
                    clipIndex = 0;
                    playNextClip();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (generation == this.generation && !closed) fail(e);
                });
            }
        });
    }

    /**
     * Opens the descriptor only to check that the asset exists and is not empty, then closes it;
     * the asset is opened again when it is played.
     */
    private Clip asset(String name) throws Exception {
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(name)) {
            if (descriptor.getLength() <= 0) throw new IllegalArgumentException("Empty speech asset");
        }
        return new Clip(name, null);
    }

    private void playNextClip() {
        // Releases the previous clip's player and cancels its timeout before the next clip or the
        // next utterance starts.
        releasePlayer();
        // An empty clip list also ends here on the first call and moves straight on to the next
        // utterance.
        if (clipIndex >= clips.size()) {
            clips = null;
            busy = false;
            nextUtterance();
            return;
        }
        // Focus is requested once and kept across clips and utterances; it is released only when
        // the queue drains, or on stop or close.
        if (!hasAudioFocus) {
            hasAudioFocus = audioManager != null && audioManager.requestAudioFocus(
                    focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!hasAudioFocus) {
                fail(new IllegalStateException("Audio focus unavailable"));
                return;
            }
        }
        // The post-increment makes the completion callback continue with the following clip.
        Clip clip = clips.get(clipIndex++);
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            if (clip.file != null) player.setDataSource(clip.file.getAbsolutePath());
            else try (AssetFileDescriptor fd = context.getAssets().openFd(clip.asset)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            player.setOnPreparedListener(p -> {
                // The listeners compare against the current player, so a callback from a player
                // already replaced is ignored.
                if (player != p) return;
                try {
                    p.start();
                } catch (RuntimeException e) {
                    fail(e);
                }
            });
            player.setOnCompletionListener(p -> {
                if (player == p) playNextClip();
            });
            player.setOnErrorListener((p, what, extra) -> {
                if (player == p) {
                    if (clip.file != null) OnlineSpeechCache.WORKER.execute(clip.file::delete);
                    fail(new IllegalStateException("Speech playback error " + what + '/' + extra));
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // The timeout covers both preparation and playback of this clip.
            main.postDelayed(playbackTimeout, 120_000);
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Fail skips the remaining clips of the current utterance only; queued utterances still play,
     * and focus is kept until nextUtterance finds the queue empty.
     */
    private void fail(Exception e) {
        Log.e(TAG, "Announcement failed", e);
        releasePlayer();
        clips = null;
        busy = false;
        nextUtterance();
    }

    public void stop() {
        requireMainThread();
        ++generation;
        queue.clear();
        clips = null;
        busy = false;
        releasePlayer();
        abandonFocus();
    }

    @Override
    public void close() {
        requireMainThread();
        // Closed is set first so a later enqueue throws and any pending worker post bails out.
        closed = true;
        stop();
    }

    private void releasePlayer() {
        main.removeCallbacks(playbackTimeout);
        if (player == null) return;
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.release();
        player = null;
    }

    private void abandonFocus() {
        if (hasAudioFocus) audioManager.abandonAudioFocus(focusListener);
        hasAudioFocus = false;
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Main thread required");
    }

    /**
     * Cantonese has its own sound package but falls back to the default comm package.
     */
    private static String soundPackage(String language) {
        switch (primaryLanguage(language)) {
            case "en": return "en_sound";
            case "yue": return "yueyu_sound";
            case "ja": return "jp_sound";
            default: return "sound";
        }
    }

    public static String commPackage(String language) {
        switch (primaryLanguage(language)) {
            case "en": return "en_soundComm";
            case "ja": return "jp_soundComm";
            default: return "soundComm";
        }
    }

    /**
     * Returns the lowercased primary subtag, for example "zh-Hant-TW" gives "zh" and "EN" gives
     * "en"; a null or empty value counts as "zh".
     */
    private static String primaryLanguage(String value) {
        if (value == null || value.isEmpty()) return "zh";
        int split = value.indexOf('-');
        String primary = split > 0 ? value.substring(0, split) : value;
        primary = primary.toLowerCase(Locale.ROOT);
        return primary.isEmpty() ? "zh" : primary;
    }

    /**
     * Language and environment are fixed at enqueue time, so a locale change afterwards does not
     * affect utterances already queued.
     */
    private static final class Utterance {
        final List<SpeechItem> items;
        final String language;
        final AppEnvironment environment;

        Utterance(List<SpeechItem> items, String language, AppEnvironment environment) {
            this.items = items;
            this.language = language;
            this.environment = environment;
        }
    }

    /** A playback clip is either bundled (asset non-null) or online/synthesized (file non-null). */
    private static final class Clip {
        final String asset;
        final File file;

        Clip(String asset, File file) {
            this.asset = asset;
            this.file = file;
        }
    }
}
