/*
 * Shows a picture carousel: bind collects image URLs from a decoration component, shows the first
 * and, when there are at least two, posts a timer on the main-thread handler that loads the next
 * image into the hidden view and slides it in from the right. One load or slide runs at a time,
 * guarded by transitioning, and each asynchronous callback compares its captured bindGeneration
 * with the current one, so results from an earlier bind or a release are dropped. start and pause
 * toggle active, which gates scheduling.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talvatia.pay.saas.model.DecorationData;

import java.util.ArrayList;
import java.util.List;

/**
 * Carousel component renderer.
 *
 * Multiple images slide horizontally. The second image view is reused as
 * the incoming image for each transition.
 */
final class JhpCarouselComponentView extends FrameLayout {

    /** Carousel cadence used when the content omits {@code interval}. */
    private static final long DEFAULT_INTERVAL_MS = 5_000L;
    private static final long SLIDE_DURATION_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RequestManager glide;
    private final List<String> urls = new ArrayList<>();
    private ImageView currentImage;
    private ImageView incomingImage;
    private int index;
    private int bindGeneration;
    private boolean active = true;
    /**
     * True from the start of a load until finishSlide or a failure, so the timer never starts a
     * second transition on top of one in progress.
     */
    private boolean transitioning;
    private long intervalMs = DEFAULT_INTERVAL_MS;

    private final Runnable nextImage = new Runnable() {
        @Override public void run() {
            if (!active || urls.size() <= 1 || transitioning) {
                return;
            }
            // Wraps to the first picture, e.g. with three URLs index 2 moves to (2 + 1) % 3 = 0.
            loadAndSlide((index + 1) % urls.size());
        }
    };

    JhpCarouselComponentView(Context context) {
        super(context);
        glide = Glide.with(context);
        setClipChildren(true);
        currentImage = createImageView(context);
        incomingImage = createImageView(context);
        incomingImage.setVisibility(INVISIBLE);
        addView(currentImage, matchParentParams());
        addView(incomingImage, matchParentParams());
    }

    void bind(DecorationData.Component component) {
        bindGeneration++;
        handler.removeCallbacks(nextImage);
        cancelTransitions();
        urls.clear();
        for (DecorationData.PicData picture : component.pictures) {
            if (!TextUtils.isEmpty(picture.picUrl)) {
                urls.add(picture.picUrl);
            }
        }
        // Only when no picture has a URL does the component's media URL serve as a one-image
        // carousel, which never schedules a slide.
        if (urls.isEmpty()) {
            String fallback = JhpImageComponentView.mediaUrl(component);
            if (!TextUtils.isEmpty(fallback)) {
                urls.add(fallback);
            }
        }
        ImageView.ScaleType scaleType = "normal".equalsIgnoreCase(
                DecorationData.string(component.content, "picShowType"))
                ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
        currentImage.setScaleType(scaleType);
        incomingImage.setScaleType(scaleType);
        // Clamped to at least one second, e.g. 300 becomes 1000. The delay counts from the end of
        // each slide, so one cycle is the interval plus load time plus the 500 ms slide.
        intervalMs = Math.max(1_000L, Math.round(DecorationData.number(
                component.content, "interval", (float) DEFAULT_INTERVAL_MS)));
        index = 0;
        showCurrent();
        // Does not post while paused, since bind leaves active unchanged; start must be called to
        // resume.
        scheduleNext();
    }

    /**
     * scheduleNext removes any pending post first, so calling start repeatedly never queues the
     * timer twice.
     */
    void start() {
        active = true;
        scheduleNext();
    }

    /**
     * An image already loading is not cancelled; its ready callback sees active false and clears
     * transitioning without sliding.
     */
    void pause() {
        active = false;
        handler.removeCallbacks(nextImage);
    }

    void release() {
        pause();
        // Bumping the generation makes pending load callbacks and slide end actions from this
        // binding do nothing.
        bindGeneration++;
        cancelTransitions();
        urls.clear();
        glide.clear(currentImage);
        glide.clear(incomingImage);
    }

    private void showCurrent() {
        if (urls.isEmpty()) {
            glide.clear(currentImage);
            return;
        }
        String url = urls.get(Math.min(index, urls.size() - 1));
        glide.load(url)
                .dontAnimate()
                .into(currentImage);
    }

    private void loadAndSlide(int nextIndex) {
        transitioning = true;
        int generation = bindGeneration;
        incomingImage.setVisibility(INVISIBLE);
        // Clearing the hidden view cancels any earlier request into it before the new load starts.
        glide.clear(incomingImage);
        glide.load(urls.get(nextIndex))
                .dontAnimate()
                .listener(new RequestListener<Drawable>() {
                    @Override public boolean onLoadFailed(GlideException e, Object model,
                                                          Target<Drawable> target,
                                                          boolean isFirstResource) {
                        // On failure the carousel stays on the current image; index was not
                        // advanced, so the next tick tries the same picture again.
                        if (generation == bindGeneration) {
                            transitioning = false;
                            scheduleNext();
                        }
                        return false;
                    }

                    @Override public boolean onResourceReady(Drawable resource, Object model,
                                                              Target<Drawable> target,
                                                              DataSource dataSource,
                                                              boolean isFirstResource) {
                        // Returning false lets Glide set the drawable on the view; posting defers
                        // the slide until after that, and the check drops results from an old bind
                        // or a paused view.
                        incomingImage.post(() -> {
                            if (generation != bindGeneration || !active) {
                                if (generation == bindGeneration) {
                                    transitioning = false;
                                }
                                return;
                            }
                            startSlide(nextIndex, generation);
                        });
                        return false;
                    }
                })
                .into(incomingImage);
    }

    private void startSlide(int nextIndex, int generation) {
        float width = getWidth();
        // A view that has not been laid out has zero width, so the images swap immediately with no
        // animation.
        if (width <= 0f) {
            finishSlide(nextIndex, generation);
            return;
        }
        ImageView outgoing = currentImage;
        ImageView incoming = incomingImage;
        // Brought to the front so the incoming image draws over the outgoing one while both move
        // left by one view width.
        incoming.bringToFront();
        incoming.setTranslationX(width);
        incoming.setVisibility(VISIBLE);
        outgoing.animate().translationX(-width)
                .setDuration(SLIDE_DURATION_MS).start();
        // Only the incoming animation ends the slide; both run for the same 500 ms.
        incoming.animate().translationX(0f).setDuration(SLIDE_DURATION_MS)
                .withEndAction(() -> finishSlide(nextIndex, generation)).start();
    }

    private void finishSlide(int nextIndex, int generation) {
        if (generation != bindGeneration) {
            return;
        }
        // Swaps the two views so the shown image becomes currentImage and the old one is hidden
        // and reset, ready to be moved offscreen by the next slide.
        ImageView previous = currentImage;
        currentImage = incomingImage;
        incomingImage = previous;
        incomingImage.setVisibility(INVISIBLE);
        incomingImage.setTranslationX(0f);
        currentImage.setVisibility(VISIBLE);
        currentImage.setTranslationX(0f);
        index = nextIndex;
        transitioning = false;
        scheduleNext();
    }

    private void cancelTransitions() {
        currentImage.animate().cancel();
        incomingImage.animate().cancel();
        currentImage.setTranslationX(0f);
        currentImage.setVisibility(VISIBLE);
        incomingImage.setTranslationX(0f);
        incomingImage.setVisibility(INVISIBLE);
        transitioning = false;
    }

    private void scheduleNext() {
        handler.removeCallbacks(nextImage);
        if (active && urls.size() > 1) {
            handler.postDelayed(nextImage, intervalMs);
        }
    }

    private static ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        // bind replaces this scale type, picking FIT_CENTER when picShowType is "normal" and
        // CENTER_CROP otherwise.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    private static LayoutParams matchParentParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }
}
