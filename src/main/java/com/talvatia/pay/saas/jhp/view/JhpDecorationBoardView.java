/*
 * Renders a decoration layout as native views. setDecoration reads the canvas-type component for
 * the design size and background color, then builds one framed child view for each other component
 * and places it at its design coordinates. Non-video frames sit in canvasLayer, which is laid out
 * at design size and scaled to this view's size by updateCanvasTransform. Video frames are added
 * directly to this view and resized by hand with the same scale factors. Typed lists keep the
 * carousel, video and order views so startMedia, pauseMedia, setOrders and releaseComponents can
 * reach them, and the active flag carries the start or pause state over to views built by a later
 * setDecoration.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 聚合屏装修看板：按装修数据在原生层级内渲染画布背景、图片、轮播、文字、视频和订单组件。
 */
public final class JhpDecorationBoardView extends FrameLayout {

    private static final String TAG = "JhpDecorationBoard";

    /**
     * Codes compared with componentType to pick a renderer. The canvas code is read only for size
     * and background and gets no view, and createComponentView drops any code not listed here.
     */
    private static final String TYPE_CANVAS = "000";
    private static final String TYPE_IMAGE = "001";
    private static final String TYPE_CAROUSEL = "002";
    private static final String TYPE_TEXT = "003";
    private static final String TYPE_VIDEO = "028";
    private static final String TYPE_MAKING = "047";
    private static final String TYPE_PICKUP = "048";

    /**
     * Child of this view whose layout params stay at canvasWidth x canvasHeight in design pixels;
     * its scale, not its size, fits it to the screen.
     */
    private final FrameLayout canvasLayer;
    private final List<JhpCarouselComponentView> carouselViews = new ArrayList<>();
    private final List<JhpVideoComponentView> videoViews = new ArrayList<>();
    private final List<JhpOrderComponentView> makingViews = new ArrayList<>();
    private final List<JhpOrderComponentView> pickupViews = new ArrayList<>();
    private final List<VideoPlacement> videoPlacements = new ArrayList<>();
    private final List<ComponentPlacement> componentPlacements = new ArrayList<>();
    /**
     * Own copies of the latest order lists. Order views are bound to these same list objects, so a
     * view built after setOrders still receives the current orders.
     */
    private final List<OrderItem> makingOrders = new ArrayList<>();
    private final List<OrderItem> pickupOrders = new ArrayList<>();
    private DecorationData.Component canvasComponent;
    /**
     * Incremented on each setDecoration so that logScaleProcess logs once per decoration and
     * screen size. The logged fields start at -1, so the first transform always logs.
     */
    private int decorationRevision;
    private float canvasWidth = DecorationData.DESIGN_WIDTH;
    private float canvasHeight = DecorationData.DESIGN_HEIGHT;
    /**
     * Last requested media state; setDecoration replays it on the newly built views.
     */
    private boolean active;
    private int loggedRevision = -1;
    private int loggedScreenWidth = -1;
    private int loggedScreenHeight = -1;

    public JhpDecorationBoardView(Context context) {
        this(context, null);
    }

    public JhpDecorationBoardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JhpDecorationBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(true);
        canvasLayer = new FrameLayout(context);
        canvasLayer.setClipChildren(true);
        // A top-left pivot makes scaling map design point (x, y) to screen point (x*scaleX,
        // y*scaleY) with no extra offset.
        canvasLayer.setPivotX(0f);
        canvasLayer.setPivotY(0f);
        addView(canvasLayer, new LayoutParams(Math.round(canvasWidth), Math.round(canvasHeight)));
    }

    /**
     * Rebuilds everything from scratch: it releases the old media views, clears the canvas layer,
     * resets the size to the design defaults and then applies the first canvas component. A null
     * decoration leaves a blank white canvas at design size. It changes the view tree, so it must
     * run on the UI thread.
     */
    public void setDecoration(DecorationData decoration) {
        decorationRevision++;
        // releaseComponents also removes the video frames, which live on this view rather than in
        // canvasLayer and so are not cleared by removeAllViews.
        releaseComponents();
        canvasLayer.removeAllViews();
        canvasWidth = DecorationData.DESIGN_WIDTH;
        canvasHeight = DecorationData.DESIGN_HEIGHT;
        canvasComponent = null;

        int backgroundColor = Color.WHITE;
        if (decoration != null) {
            // Only the first canvas component is used. Width and height are floored at 1 so the
            // scale division never sees zero.
            for (DecorationData.Component component : decoration.components) {
                if (!TYPE_CANVAS.equals(component.componentType)) {
                  continue;
                }
                canvasComponent = component;
                JsonObject canvasSize = DecorationData.object(component.content, "canvasSize");
                canvasWidth = Math.max(1f, DecorationData.number(canvasSize, "width", DecorationData.DESIGN_WIDTH));
                canvasHeight = Math.max(1f, DecorationData.number(canvasSize, "height", DecorationData.DESIGN_HEIGHT));
                backgroundColor = JhpDecorationStyle.color(DecorationData.string(canvasSize, "backgroundColor"), Color.WHITE);
                break;
            }
        }
        setBackgroundColor(backgroundColor);
        canvasLayer.setBackgroundColor(backgroundColor);
        LayoutParams canvasParams = (LayoutParams) canvasLayer.getLayoutParams();
        canvasParams.width = Math.round(canvasWidth);
        canvasParams.height = Math.round(canvasHeight);
        canvasLayer.setLayoutParams(canvasParams);

        // At most one video is flagged primary: the first video that is visible by opacity, has a
        // picture or a direct url, and has a non-empty size.
        boolean primaryVideoCreated = false;
        if (decoration != null) {
            for (DecorationData.Component component : decoration.components) {
                if (TYPE_CANVAS.equals(component.componentType)) {
                    continue;
                }
                // The whole sub-object is preferred when it is non-empty, the same fallback
                // applyWhole uses, so this opacity agrees with the alpha the frame gets later.
                JsonObject componentStyle = DecorationData.object(component.style, "whole");
                if (componentStyle.size() <= 0) {
                    componentStyle = component.style;
                }
                boolean suppressedComponent = !(JhpDecorationStyle.opacity(componentStyle) > 0f);
                boolean primaryVideo = !primaryVideoCreated && !suppressedComponent && TYPE_VIDEO.equals(component.componentType)
                        && hasMediaSource(component);
                // A component with zero or negative size is dropped before its view is built.
                if (component.width() <= 0f || component.height() <= 0f) {
                    continue;
                }
                View view = createComponentView(component, primaryVideo);
                // Unknown types return null and are dropped.
                if (view == null) {
                    continue;
                }
                // Set only after the view exists, so a dropped component cannot use up the primary
                // slot.
                primaryVideoCreated = primaryVideoCreated || primaryVideo;
                FrameLayout componentFrame = new FrameLayout(getContext());
                JhpDecorationStyle.applyWhole(componentFrame, component.style);
                // A fully transparent frame is made INVISIBLE but is still added and placed, so it
                // keeps its slot and still appears in the scale log.
                boolean suppressed = componentFrame.getAlpha() <= 0f;
                if (suppressed) {
                    componentFrame.setVisibility(View.INVISIBLE);
                }
                boolean videoView = view instanceof JhpVideoComponentView;
                if (videoView) {
                    // applyWhole enables outline clipping when a corner radius is set; video
                    // frames switch it back off.
                    componentFrame.setClipToOutline(false);
                }
                componentFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                componentPlacements.add(new ComponentPlacement(componentFrame, component, videoView));
                if (videoView) {
                    // 视频容器直接挂在本 View 上，不进入画布层，按缩放比例单独布局。
                    addView(componentFrame, new LayoutParams(1, 1));
                    videoPlacements.add(new VideoPlacement(componentFrame, component));
                } else {
                    // Canvas children use design pixels. Size rounds to at least 1 and x/y become
                    // margins, e.g. a rect at x=10.6 gives leftMargin 11.
                    LayoutParams params = new LayoutParams(
                            Math.max(1, Math.round(component.width())),
                            Math.max(1, Math.round(component.height())));
                    params.leftMargin = Math.round(component.x());
                    params.topMargin = Math.round(component.y());
                    canvasLayer.addView(componentFrame, params);
                }
            }
        }
        // Applies the current scale to the new layer size and the new video frames. If this view
        // has not been measured yet, it returns early and onSizeChanged applies the scale later.
        updateCanvasTransform();

        if (active) {
            startMedia();
        } else {
            pauseMedia();
        }
    }

    /**
     * Copies both lists so later changes by the caller do not reach the views. A null list counts
     * as empty. The copies are then pushed to every bound making or pickup view.
     */
    public void setOrders(List<OrderItem> makingList, List<OrderItem> pickupList) {
        makingOrders.clear();
        pickupOrders.clear();
        if (makingList != null) {
            makingOrders.addAll(makingList);
        }
        if (pickupList != null) {
            pickupOrders.addAll(pickupList);
        }
        for (JhpOrderComponentView view : makingViews) {
            view.setOrders(makingOrders);
        }
        for (JhpOrderComponentView view : pickupViews) {
            view.setOrders(pickupOrders);
        }
    }

    /**
     * Records the active state before starting, so a call made before setDecoration is enough for
     * views built later to start.
     */
    public void startMedia() {
        active = true;
        for (JhpCarouselComponentView view : carouselViews) {
            view.start();
        }
        for (JhpVideoComponentView view : videoViews) {
            view.start();
        }
        for (JhpOrderComponentView view : makingViews) {
            view.start();
        }
        for (JhpOrderComponentView view : pickupViews) {
            view.start();
        }
    }

    /**
     * Records the inactive state too, so views built by a later setDecoration start paused.
     */
    public void pauseMedia() {
        active = false;
        for (JhpCarouselComponentView view : carouselViews) {
            view.pause();
        }
        for (JhpVideoComponentView view : videoViews) {
            view.pause();
        }
        for (JhpOrderComponentView view : makingViews) {
            view.pause();
        }
        for (JhpOrderComponentView view : pickupViews) {
            view.pause();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateCanvasTransform();
    }

    /**
     * Releases the media views and removes the video frames on detach. Canvas-layer children stay
     * until the next setDecoration clears them.
     */
    @Override
    protected void onDetachedFromWindow() {
        releaseComponents();
        super.onDetachedFromWindow();
    }

    /**
     * Builds and binds the renderer for a type and registers it in the matching list. Text and
     * image views are kept in no list, so they get no start, pause, release or order calls.
     */
    private View createComponentView(DecorationData.Component component, boolean primaryVideo) {
        switch (component.componentType) {
            case TYPE_CAROUSEL:
                JhpCarouselComponentView carousel = new JhpCarouselComponentView(getContext());
                carousel.bind(component);
                carouselViews.add(carousel);
                return carousel;
            case TYPE_VIDEO:
                JhpVideoComponentView video = new JhpVideoComponentView(getContext());
                video.bind(component, primaryVideo);
                videoViews.add(video);
                return video;
            case TYPE_MAKING:
            case TYPE_PICKUP:
                JhpOrderComponentView orders = new JhpOrderComponentView(getContext());
                // Making views are bound to makingOrders; every other order type here is pickup
                // and is bound to pickupOrders.
                boolean makingList = TYPE_MAKING.equals(component.componentType);
                orders.bind(component, makingList ? makingOrders : pickupOrders);
                (makingList ? makingViews : pickupViews).add(orders);
                return orders;
            case TYPE_TEXT:
                JhpTextComponentView text = new JhpTextComponentView(getContext());
                text.bind(component);
                return text;
            case TYPE_IMAGE:
                JhpImageComponentView image = new JhpImageComponentView(getContext());
                image.bind(component);
                return image;
            default:
                return null;
        }
    }

    /**
     * Scales X and Y independently, so a canvas whose aspect ratio differs from the view's is
     * stretched rather than letterboxed. For example, a 960x540 canvas in a 1920x1080 view gives
     * scale 2 on both axes. It does nothing until both this view and the canvas have a positive
     * size.
     */
    private void updateCanvasTransform() {
        if (getWidth() <= 0 || getHeight() <= 0 || canvasWidth <= 0f || canvasHeight <= 0f) {
            return;
        }
        float scaleX = getWidth() / canvasWidth;
        float scaleY = getHeight() / canvasHeight;
        canvasLayer.setScaleX(scaleX);
        canvasLayer.setScaleY(scaleY);
        canvasLayer.setX(0f);
        canvasLayer.setY(0f);

        // Video frames sit outside the scaled layer, so their rect is multiplied by the scale and
        // set as the real layout size. For example, x=100, y=50, 300x200 at scale 2 gives margins
        // 200,100 and a size of 600x400.
        for (VideoPlacement placement : videoPlacements) {
            LayoutParams params = (LayoutParams) placement.container.getLayoutParams();
            params.width = Math.max(1, Math.round(placement.component.width() * scaleX));
            params.height = Math.max(1, Math.round(placement.component.height() * scaleY));
            params.leftMargin = Math.round(placement.component.x() * scaleX);
            params.topMargin = Math.round(placement.component.y() * scaleY);
            placement.container.setLayoutParams(params);
        }
        logScaleProcess(scaleX, scaleY, 0f, 0f);
    }

    /**
     * Calls release on every tracked media and order view, removes the video frames from this view
     * and empties every tracking list. The order data lists themselves are kept.
     */
    private void releaseComponents() {
        for (JhpCarouselComponentView view : carouselViews) {
            view.release();
        }
        for (JhpVideoComponentView view : videoViews) {
            view.release();
        }
        for (VideoPlacement placement : videoPlacements) {
            removeView(placement.container);
        }
        for (JhpOrderComponentView view : makingViews) {
            view.release();
        }
        for (JhpOrderComponentView view : pickupViews) {
            view.release();
        }
        carouselViews.clear();
        videoViews.clear();
        videoPlacements.clear();
        componentPlacements.clear();
        makingViews.clear();
        pickupViews.clear();
    }

    /**
     * True when the component has any picture entry or a non-empty direct url under videoUrl, url
     * or src.
     */
    private static boolean hasMediaSource(DecorationData.Component component) {
        if (!component.pictures.isEmpty()) {
            return true;
        }
        String directUrl = DecorationData.string(component.content, "videoUrl", "url", "src");
        return !TextUtils.isEmpty(directUrl);
    }

    /**
     * Logs once per pair of decoration revision and view size: first the canvas line, then each
     * placed component with its raw rect, logical rect and computed screen rect. Its only caller
     * passes zero offsets.
     */
    private void logScaleProcess(float scaleX, float scaleY, float offsetX, float offsetY) {
        if (loggedRevision == decorationRevision
                && loggedScreenWidth == getWidth()
                && loggedScreenHeight == getHeight()) {
            return;
        }
        loggedRevision = decorationRevision;
        loggedScreenWidth = getWidth();
        loggedScreenHeight = getHeight();
        // The count adds one for the canvas component, which has no placement of its own.
        XLog.tag(TAG).i("画布缩放 screen=" + getWidth() + "x" + getHeight()
                + ", canvas=" + canvasWidth + "x" + canvasHeight
                + ", scaleX=" + scaleX
                + ", scaleY=" + scaleY
                + ", offsetX=" + offsetX
                + ", offsetY=" + offsetY
                + ", componentCount=" + (componentPlacements.size() + (canvasComponent == null ? 0 : 1)));
        if (canvasComponent != null) {
            XLog.tag(TAG).i("组件缩放 id=" + canvasComponent.id
                    + ", type=" + canvasComponent.componentType
                    + ", sort=" + canvasComponent.sort
                    + ", renderer=canvas-background"
                    + ", logical={x=0.0, y=0.0, width=" + canvasWidth + ", height=" + canvasHeight + "}"
                    + ", screen={x=" + offsetX + ", y=" + offsetY
                    + ", width=" + (canvasWidth * scaleX) + ", height=" + (canvasHeight * scaleY) + "}");
        }
        for (ComponentPlacement placement : componentPlacements) {
            DecorationData.Component component = placement.component;
            // Raw rect fields default to 0 when absent, and scale defaults to 1.
            JsonObject rect = component.rect();
            float rawX = DecorationData.number(rect, "x", 0f);
            float rawY = DecorationData.number(rect, "y", 0f);
            float rawWidth = DecorationData.number(rect, "width", 0f);
            float rawHeight = DecorationData.number(rect, "height", 0f);
            float scale = DecorationData.number(rect, "scale", 1f);
            float logicalWidth = component.width();
            float logicalHeight = component.height();
            XLog.tag(TAG).i("组件缩放 id=" + component.id
                    + ", type=" + component.componentType
                    + ", sort=" + component.sort
                    + ", renderer=" + (placement.video ? "surface-video" : "canvas-layer")
                    + ", rawRect={x=" + rawX
                    + ", y=" + rawY
                    + ", width=" + rawWidth
                    + ", height=" + rawHeight
                    + ", scale=" + scale + "}"
                    + ", logical={x=" + component.x()
                    + ", y=" + component.y()
                    + ", width=" + logicalWidth
                    + ", height=" + logicalHeight + "}"
                    + ", screen={x=" + (offsetX + component.x() * scaleX)
                    + ", y=" + (offsetY + component.y() * scaleY)
                    + ", width=" + (logicalWidth * scaleX)
                    + ", height=" + (logicalHeight * scaleY) + "}");
        }
    }

    /**
     * Pairs a frame with its component for logging. The video flag marks frames hosted on this
     * view rather than in canvasLayer.
     */
    private static final class ComponentPlacement {
        final FrameLayout container;
        final DecorationData.Component component;
        final boolean video;

        ComponentPlacement(FrameLayout container, DecorationData.Component component, boolean video) {
            this.container = container;
            this.component = component;
            this.video = video;
        }
    }

    /**
     * Video frames with their design rects. They are laid out again on each scale change and
     * removed on release.
     */
    private static final class VideoPlacement {
        final FrameLayout container;
        final DecorationData.Component component;

        VideoPlacement(FrameLayout container, DecorationData.Component component) {
            this.container = container;
            this.component = component;
        }
    }
}
