/*
 * Plays one configured video in a frame of three stacked layers: the video surface, a poster image
 * over it and a loading caption on top. bind reads the component's settings, margins and URLs, and
 * drops the current player when the source changes or playback is not allowed. A MediaPlayer is
 * built only once the surface exists, so bind, start and surfaceCreated each try to prepare, and
 * surfaceDestroyed releases it. When rendering begins, the poster and caption are hidden. On an
 * error the poster returns and preparation is retried after a growing delay.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.model.DecorationData;

// 使用 MediaPlayer + SurfaceView 播放视频组件。
final class JhpVideoComponentView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * With the delay of 1500 ms times retryCount, errors retry after 1.5 s and then 3 s, and a
     * third error stops retrying.
     */
    private static final int MAX_RETRY_COUNT = 2;

    /**
     * Runs delayed retries on the main thread; pause and release clear it so a pending retry
     * cannot rebuild the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RequestManager glide;
    private final SurfaceView surfaceView;
    private final ImageView posterView;
    private final TextView loadingView;

    /**
     * Listeners compare their player with this field, so callbacks from a player that was already
     * released are ignored.
     */
    private MediaPlayer mediaPlayer;
    private String sourceUrl = "";
    private String posterUrl = "";
    private boolean autoplay = true;
    private boolean playbackAllowed = true;
    private boolean muted = true;
    private boolean loop = true;
    /**
     * Set to false by pause and release and to true by start; it gates autostart after prepare and
     * any error retry.
     */
    private boolean active = true;
    /**
     * True only between onPrepared and releasePlayer; start and pause touch the player only when
     * it is set.
     */
    private boolean prepared;
    private boolean surfaceReady;
    /**
     * Reset only by bind, so retries are counted across pause and start calls.
     */
    private int retryCount;

    JhpVideoComponentView(Context context) {
        super(context);
        glide = Glide.with(context);
        surfaceView = new SurfaceView(context);
        surfaceView.setZOrderOnTop(false);
        surfaceView.getHolder().addCallback(this);
        posterView = new ImageView(context);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        loadingView = new TextView(context);
        loadingView.setBackgroundColor(0xCC1E2433);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setText(R.string.jhp_video_loading);
        loadingView.setTextColor(Color.WHITE);
        loadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Insertion order sets drawing order: the caption is drawn over the poster, which covers
        // the surface until rendering starts.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(posterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClipToOutline(false);
    }

    void bind(DecorationData.Component component, boolean playbackAllowed) {
        String nextSource = videoUrl(component);
        String nextPoster = DecorationData.string(component.content, "posterUrl", "imageUrl", "picUrl");
        this.playbackAllowed = playbackAllowed;
        autoplay = DecorationData.bool(component.content, "autoplay", true);
        muted = DecorationData.bool(component.content, "muted", true);
        loop = DecorationData.bool(component.content, "loop", true);
        active = playbackAllowed;
        retryCount = 0;
        int leftMargin = JhpDecorationStyle.margin(component.style, "left");
        int topMargin = JhpDecorationStyle.margin(component.style, "top");
        int rightMargin = JhpDecorationStyle.margin(component.style, "right");
        int bottomMargin = JhpDecorationStyle.margin(component.style, "bottom");
        applyMargins(surfaceView, leftMargin, topMargin, rightMargin, bottomMargin);
        applyMargins(posterView, leftMargin, topMargin, rightMargin, bottomMargin);
        applyMargins(loadingView, leftMargin, topMargin, rightMargin, bottomMargin);

        // The image is reloaded only when the URL changes, so a rebind with the same poster skips
        // Glide.
        if (!nextPoster.equals(posterUrl)) {
            posterUrl = nextPoster;
            glide.load(nextPoster).dontAnimate().into(posterView);
        }
        // The poster is shown again on every bind and hidden only on
        // MEDIA_INFO_VIDEO_RENDERING_START.
        posterView.setVisibility(VISIBLE);
        loadingView.setVisibility(playbackAllowed && autoplay && !TextUtils.isEmpty(nextSource) ? VISIBLE : GONE);

        // A disallowed bind always drops the player, even with the same source, so nothing keeps
        // playing.
        if (!nextSource.equals(sourceUrl) || !playbackAllowed) {
            sourceUrl = nextSource;
            releasePlayer();
        }
        // If the surface is not ready yet, surfaceCreated starts preparation later instead.
        if (playbackAllowed && surfaceReady && !TextUtils.isEmpty(sourceUrl)) {
            preparePlayer();
        }
    }

    void start() {
        if (!playbackAllowed) {
            return;
        }
        active = true;
        // A prepared player is resumed in place. If it is prepared but autoplay is off, nothing
        // happens, because the check below needs a null player.
        if (prepared && autoplay && mediaPlayer != null) {
            try {
                mediaPlayer.start();
            } catch (IllegalStateException ignored) {
                // 忽略播放器状态异常。
            }
            return;
        }
        // A null player here follows an error with no retry left or an earlier release, so start
        // builds a new one.
        if (surfaceReady && mediaPlayer == null && !TextUtils.isEmpty(sourceUrl)) {
            preparePlayer();
        }
    }

    void pause() {
        active = false;
        // Cancels any scheduled retry so a paused view does not rebuild its player.
        handler.removeCallbacksAndMessages(null);
        MediaPlayer player = mediaPlayer;
        if (player != null && prepared) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (IllegalStateException ignored) {
                // 忽略播放器状态异常。
            }
        }
    }

    void release() {
        active = false;
        // Clearing both URLs makes the next bind reload the poster and the source, even when they
        // are unchanged.
        sourceUrl = "";
        posterUrl = "";
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        glide.clear(posterView);
        loadingView.setVisibility(GONE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (playbackAllowed && !TextUtils.isEmpty(sourceUrl)) {
            preparePlayer();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The player's display surface is gone; surfaceCreated builds a fresh player.
        releasePlayer();
    }

    private void preparePlayer() {
        if (!surfaceReady || TextUtils.isEmpty(sourceUrl)) {
            return;
        }
        // Always starts from a fresh player, so callers may call this while one already exists.
        releasePlayer();
        loadingView.setVisibility(autoplay ? VISIBLE : GONE);
        try {
            MediaPlayer player = new MediaPlayer();
            mediaPlayer = player;
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDisplay(surfaceView.getHolder());
            player.setLooping(loop);
            player.setDataSource(getContext(), Uri.parse(sourceUrl));
            player.setOnPreparedListener(mp -> {
                if (mp != mediaPlayer) {
                    return;
                }
                prepared = true;
                mp.setLooping(loop);
                // muted picks volume 0 or 1 for both channels.
                mp.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
                if (active && autoplay) {
                    mp.start();
                }
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (mp == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    posterView.setVisibility(GONE);
                    loadingView.setVisibility(GONE);
                }
                // Returning false marks the info event as not handled.
                return false;
            });
            player.setOnErrorListener(this::onPlayerError);
            player.prepareAsync();
        } catch (Exception exception) {
            XLog.e("叫号屏装修视频初始化失败 url=" + sourceUrl, exception);
            releasePlayer();
            posterView.setVisibility(VISIBLE);
            loadingView.setVisibility(autoplay ? VISIBLE : GONE);
        }
    }

    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        XLog.e("叫号屏装修视频播放失败 url=" + sourceUrl + ", what=" + what + ", extra=" + extra);
        posterView.setVisibility(VISIBLE);
        loadingView.setVisibility(autoplay ? VISIBLE : GONE);
        releasePlayer();
        // Example: first error, count 0 to 1, retry after 1500 ms; second, count 1 to 2, retry
        // after 3000 ms; third, 2 is not below 2, so no retry.
        if (active && surfaceReady && retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            handler.postDelayed(this::preparePlayer, 1500L * retryCount);
        }
        // Returning true tells MediaPlayer the error is handled, so no completion callback
        // follows.
        return true;
    }

    private void releasePlayer() {
        // The field is cleared before release so callbacks already queued fail the identity check.
        prepared = false;
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player == null) {
            return;
        }
        try {
            // Each step has its own try so that a failure in one still lets release run.
            player.setOnPreparedListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.setOnInfoListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.setOnErrorListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    private static String videoUrl(DecorationData.Component component) {
        String src = DecorationData.string(component.content, "videoUrl", "url", "src");
        if (!TextUtils.isEmpty(src)) {
            return src;
        }
        // Falls back to the first picture's URL, then to an empty string, which blocks
        // preparation.
        return component.pictures.isEmpty() ? "" : component.pictures.get(0).picUrl;
    }

    private static void applyMargins(View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // The cast relies on the FrameLayout params given by addView in the constructor.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        params.bottomMargin = bottomMargin;
        view.setLayoutParams(params);
    }
}
