/*
 * Shows a list of adverts one at a time inside a rounded 16:9 slot. Videos play through a
 * MediaPlayer on a TextureView, and images load with Glide into an ImageView. submitAdverts resets
 * the list and calls showCurrent, which clears the previous playback, checks the advert's local
 * file and passes it to showLocal. Images advance after their interval once loaded and videos
 * advance on completion; a load error, player error or the 30-second watchdog calls failCurrent,
 * which drops the advert and shows the next one. Every callback carries the playback token taken
 * when it was scheduled, so callbacks from an earlier advert do nothing.
 */
package com.talvatia.pay.pdp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talvatia.pay.pdp.model.QueueAdvert;
import com.talvatia.pay.pdp.queue.QueueAdvertCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rotating image/video advert slot.
 */
public final class QueueAdvertView extends FrameLayout {
    /**
     * One main-thread handler holds the watchdog, the rotation timer and posted failures, so
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<QueueAdvert> adverts = new ArrayList<>();
    private final RequestManager images;
    private final ImageView picture;
    /**
     * Twelve dp in pixels, used for both the slot outline and the image's RoundedCorners; for
     * example, at density 2.0 it is 24 px.
     */
    private final int cornerRadius;
    /**
     * The video view, player and surface exist only while a video advert is current; clearPlayback
     * and releasePlayer set them back to null.
     */
    private TextureView video;
    private MediaPlayer player;
    private Surface videoSurface;
    private File mediaFile;
    /**
     * Position in adverts of the advert on screen, kept in range by the wrap in scheduleNext and
     * the reset in failCurrent.
     */
    private int index;
    /**
     * Playback token, incremented by clearPlayback; a callback counts as current only while its
     * captured copy still equals this value.
     */
    private int playback;
    /**
     * True from submitAdverts until stop; isCurrent requires it, so nothing advances once stopped.
     */
    private boolean started;

    public QueueAdvertView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Stays hidden with a transparent background until an advert is shown.
        setVisibility(View.GONE);
        images = Glide.with(context);
        cornerRadius = Math.round(12 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.TRANSPARENT);
        // Rounds the slot's own bounds, and setClipToOutline below clips the picture and video
        // children to those corners.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // -1 is MATCH_PARENT in both directions, so the picture fills the slot.
        addView(picture, new LayoutParams(-1, -1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the given width and forces a 16:9 height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 1280 gives a height of 720, which is passed on as an exact size.
        int height = Math.round(width * 9f / 16f);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Copies the given elements, treating null as an empty list (which hides the view), and
     * restarts from the first advert.
     */
    public void submitAdverts(List<QueueAdvert> source) {
        adverts.clear();
        if (source != null) adverts.addAll(source);
        started = true;
        index = 0;
        showCurrent();
    }

    private void showCurrent() {
        // Runs first, so the old player, timers and views are gone and the token is bumped before
        // anything new is scheduled.
        clearPlayback();
        if (!started || adverts.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        QueueAdvert advert = adverts.get(index);
        setContentDescription(advert.advertDesc);
        // This token is captured after clearPlayback's increment, so it identifies this advert's
        // attempt only.
        int playbackToken = playback;
        mediaFile = advert.localMediaFile;
        // A missing file, a path that is not a regular file, or an empty file counts as a failure.
        // The failure is posted rather than called directly, so a run of bad entries is dropped
        // one message at a time instead of recursing through showCurrent.
        if (mediaFile == null || !mediaFile.isFile() || mediaFile.length() == 0) {
            main.post(() -> failCurrent(playbackToken));
            return;
        }
        showLocal(advert, mediaFile, playbackToken);
    }

    private void showLocal(QueueAdvert advert, File file, int token) {
        // Watchdog: fails the advert if it never reaches playback or display.
        main.postDelayed(() -> failCurrent(token), 30000L);
        // Videos get a fresh TextureView on a black background; playback can only start once its
        // surface texture becomes available.
        if (advert.isVideo()) {
            picture.setVisibility(GONE);
            setBackgroundColor(Color.BLACK);
            video = new TextureView(getContext());
            video.setOpaque(false);
            addView(video, new LayoutParams(-1, -1, Gravity.CENTER));
            video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // The surface can arrive after the slot has moved on, so a stale token is
                    // ignored.
                    if (!isCurrent(token)) return;
                    prepareVideo(surface, file, token);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // the player is freed.
                    releasePlayer();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            return;
        }

        // Images are fitted inside the slot with rounded corners.
        setBackgroundColor(Color.TRANSPARENT);
        picture.setVisibility(VISIBLE);
        images.load(file)
                .transform(new FitCenter(), new RoundedCorners(cornerRadius))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // The failure is handled on the handler; returning false leaves Glide's
                        // own handling of the target unchanged.
                        main.post(() -> failCurrent(token));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // scheduleNext clears the pending watchdog and shows the next advert after
                        // this advert's interval.
                        scheduleNext(token, advert.intervalMillis());
                        return false;
                    }
                }).into(picture);
    }

    private void prepareVideo(SurfaceTexture surface, File file, int token) {
        // Frees any player from an earlier surface before a new one is bound.
        releasePlayer();
        videoSurface = new Surface(surface);
        player = new MediaPlayer();
        player.setSurface(videoSurface);
        player.setOnPreparedListener(value -> {
            if (!isCurrent(token)) return;
            // Preparation succeeded, so the watchdog is cancelled; after this point only
            // completion or an error moves the slot on.
            main.removeCallbacksAndMessages(null);
            fitVideo(value.getVideoWidth(), value.getVideoHeight());
            value.setLooping(false);
            value.start();
        });
        player.setOnVideoSizeChangedListener((value, width, height) -> {
            if (isCurrent(token)) fitVideo(width, height);
        });
        // A finished video advances at once, with zero delay.
        player.setOnCompletionListener(value -> scheduleNext(token, 0));
        player.setOnErrorListener((value, what, extra) -> {
            main.post(() -> failCurrent(token));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            main.post(() -> failCurrent(token));
        }
    }

    private void fitVideo(int width, int height) {
        // Sizes are unknown before layout or before the video reports them, and the method does
        // nothing until both are known.
        if (video == null || width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
        // The video is fitted inside the slot and keeps its aspect ratio. For example, a 1280x720
        // slot with a 1080x1920 video gives a scale of min(1.185, 0.375) = 0.375, so the view is
        // 405x720.
        float scale = Math.min(getWidth() / (float) width, getHeight() / (float) height);
        int targetWidth = Math.round(width * scale);
        int targetHeight = Math.round(height * scale);
        LayoutParams params = new LayoutParams(targetWidth, targetHeight, Gravity.CENTER);
        video.setLayoutParams(params);
        // The TextureView can be smaller than the slot; keep the slot's rounded clip on it too.
        video.setOutlineProvider(getOutlineProvider());
        video.setClipToOutline(true);
    }

    private void releasePlayer() {
        // The listeners are detached before release, so the player cannot call back into this view
        // afterwards.
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
    }

    private boolean isCurrent(int token) {
        return started && token == playback;
    }

    /**
     * Does nothing for a stale token; otherwise drops all pending messages, including the
     * watchdog, before posting the advance.
     */
    private void scheduleNext(int token, long delay) {
        if (!isCurrent(token)) return;
        main.removeCallbacksAndMessages(null);
        main.postDelayed(() -> {
            if (!isCurrent(token) || adverts.isEmpty()) return;
            // Wraps around; for example, with 3 adverts, index 2 moves to 0.
            index = (index + 1) % adverts.size();
            showCurrent();
        }, delay);
    }

    private void failCurrent(int token) {
        // A matching token means mediaFile still holds this advert's file, because showCurrent set
        // it after the last clearPlayback.
        if (!isCurrent(token) || adverts.isEmpty()) return;
        // A file that cannot be shown is dropped from the cache and from the playlist.
        QueueAdvertCache.invalidate(mediaFile);
        adverts.remove(index);
        // Removal leaves index on the following advert. If the removed advert was last, index
        // wraps to 0; for example, removing index 2 of 3 leaves 2 adverts and index 0.
        if (index >= adverts.size()) index = 0;
        // If no adverts remain, showCurrent hides the view.
        showCurrent();
    }

    private void clearPlayback() {
        // Bumping the token makes callbacks from earlier playback ignored.
        playback++;
        mediaFile = null;
        main.removeCallbacksAndMessages(null);
        releasePlayer();
        if (video != null) {
            video.setSurfaceTextureListener(null);
            removeView(video);
            video = null;
        }
        // Cancels any pending Glide request, so its listener cannot fire for the old advert.
        images.clear(picture);
        picture.setImageDrawable(null);
    }

    public void stop() {
        // Cleared before clearPlayback, so any queued or in-flight callback fails isCurrent.
        started = false;
        clearPlayback();
        adverts.clear();
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops rotation and frees the player and surface.
        stop();
        super.onDetachedFromWindow();
    }
}
