/*
 * Draws a decoration board. It places the components of a DecorationData on a fixed design board,
 * scales the board evenly to fit the view and centers it, then paints each component on a Canvas
 * as an image, carousel, text, box, QR code, goods list or video poster. The setters replace state
 * and invalidate; onDraw walks the components in order and picks a drawing helper by component
 * type. Remote bitmaps come from Glide without blocking: a draw that misses requests the bitmap
 * and paints a placeholder, and a finished load stores the bitmap and schedules another draw.
 * Video components also get real VideoView children over their poster area, rebuilt with the
 * decoration and on window attach. All helpers share one Paint, RectF and Path, so each sets the
 * paint attributes it relies on before drawing.
 */
package com.talvatia.pay.saas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.translate.I18nUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DecorationBoardView extends FrameLayout {
    /**
     * Codes compared against component.componentType in drawComponent; a code not listed here is
     * drawn as a plain styled box.
     */
    private static final String TYPE_IMAGE = "001";
    private static final String TYPE_CAROUSEL = "002";
    private static final String TYPE_TEXT = "003";
    private static final String TYPE_LINE = "006";
    private static final String TYPE_VIDEO = "028";
    private static final String TYPE_GOODS = "043";
    private static final String TYPE_QR = "044";
    private static final String TYPE_RECTANGLE = "045";
    /**
     * Values of the goods component's layoutStyle content key; an empty value is treated as
     * GOODS_LAYOUT_NO_IMAGE, and only the other two draw goods images.
     */
    private static final String GOODS_LAYOUT_NO_IMAGE = "01";
    private static final String GOODS_LAYOUT_TOP_IMAGE = "02";
    private static final String GOODS_LAYOUT_LEFT_IMAGE = "03";

    /**
     * Shared by every draw helper, so style, alpha, typeface, size, alignment and flags carry over
     * from one call to the next unless a helper sets or restores them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * drawComponent sets this to the component's local bounds before dispatch; border drawing
     * insets it for the stroke and then sets it back to the full bounds, which later code in the
     * same component expects.
     */
    private final RectF rect = new RectF();
    /**
     * Source rectangle reused by drawBitmapCenterCrop to pick the part of the bitmap to draw.
     */
    private final Rect bitmapSource = new Rect();
    /**
     * Reused for the rounded clip, the play icon and the image placeholder; each user resets it
     * first.
     */
    private final Path path = new Path();
    /**
     * One Glide target per key of url, pixel size and crop mode. A key that is present means the
     * request is in flight or finished, so later draws do not issue it again; callbacks compare
     * themselves against this map to ignore targets that were replaced or cleared.
     */
    private final Map<String, CustomTarget<Bitmap>> imageTargets = new HashMap<>();
    /**
     * Bitmaps delivered by Glide under the same keys as imageTargets; a draw reads from here, and
     * clearImageRequests or onLoadCleared drops entries.
     */
    private final Map<String, Bitmap> loadedImages = new HashMap<>();
    // Sized in kilobytes.
    private final LruCache<String, Bitmap> qrBitmapCache = new LruCache<String, Bitmap>(8 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Each QR bitmap counts its allocation in kilobytes, at least 1, against the 8 * 1024
            // KB budget; for example a bitmap of 1,000,000 bytes costs 976, so about eight of that
            // size fit before the least recently used one is evicted.
            return Math.max(1, bitmap.getAllocationByteCount() / 1024);
        }
    };

    /**
     * Starts as an empty object and setDecoration replaces a null argument with an empty one, so
     * onDraw never has to test for null.
     */
    private DecorationData decoration = new DecorationData();
    /**
     * Empty until setGoodsData supplies live goods; goodsDataLoaded tells whether this holds real
     * data.
     */
    private EmenuGoodsData goodsData = new EmenuGoodsData();
    /**
     * Uptime of the last setDecoration call; pictureUrl turns the time elapsed since then into the
     * carousel picture index.
     */
    private long carouselStartedAt;
    /**
     * Gates autoplay in each VideoView's prepared listener; pauseVideos clears it and startVideos
     * sets it, so a video that finishes preparing while paused stays stopped.
     */
    private boolean videosActive = true;
    /**
     * True only after setGoodsData received a non-null value. When true, goods lists are filtered
     * to live goods and names, logos and prices come from goodsData; when false the values stored
     * in the component are used.
     */
    private boolean goodsDataLoaded;
    /**
     * Used only by formatAmount, and only when the component asks for a currency prefix.
     */
    private String currencySign = "";
    private String currencyPosition = "";

    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending carousel redraw before
     * a new one is posted and again on detach.
     */
    private final Runnable carouselRefresh = this::invalidate;

    public DecorationBoardView(Context context) {
        super(context);
        init();
    }

    public DecorationBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecorationBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A FrameLayout, as a ViewGroup, skips onDraw by default; clearing that flag is required
        // or the board is never painted.
        setWillNotDraw(false);
    }

    /**
     * Order matters: image requests and video children of the old decoration are released before
     * the swap, the carousel clock restarts, then new video children are created and positioned.
     * Positioning does nothing until the view has a size; onSizeChanged repeats it.
     */
    public void setDecoration(DecorationData decoration) {
        // Without this, requests from the previous decoration could still deliver bitmaps into
        // loadedImages and be kept for nothing.
        clearImageRequests();
        removeVideoViews();
        this.decoration = decoration == null ? new DecorationData() : decoration;
        carouselStartedAt = SystemClock.uptimeMillis();
        addVideoViews();
        layoutVideoViews();
        invalidate();
    }

    /**
     * All image requests, not only goods images, are cleared; the next draw requests them again
     * under the new data.
     */
    public void setGoodsData(EmenuGoodsData goodsData) {
        clearImageRequests();
        this.goodsData = goodsData == null ? new EmenuGoodsData() : goodsData;
        // Tests the argument, not the field, so passing null reverts the goods list to the values
        // stored in the decoration components.
        goodsDataLoaded = goodsData != null;
        invalidate();
    }

    public void setCurrencyConfig(String currencySign, String currencyPosition) {
        // Null becomes empty; with an empty sign formatAmount prints the bare amount.
        this.currencySign = currencySign == null ? "" : currencySign;
        this.currencyPosition = currencyPosition == null ? "" : currencyPosition;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background covers the whole view, including the margins left around the scaled
        // board, and is painted even before the view has a size.
        canvas.drawColor(parseColor(decoration.canvasBackgroundColor, Color.WHITE));
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // The decoration is designed on a 1920x1080 board, scaled to fit and centered.
        float scale = Math.min(getWidth() / DecorationData.DESIGN_WIDTH, getHeight() / DecorationData.DESIGN_HEIGHT);
        // The leftover space is split on both sides. Example: a 1280x800 view gives scale
        // min(0.667, 0.741) = 0.667, so the board is 1280x720, dx is 0 and dy is (800 - 720) / 2 =
        // 40.
        float dx = (getWidth() - DecorationData.DESIGN_WIDTH * scale) / 2F;
        float dy = (getHeight() - DecorationData.DESIGN_HEIGHT * scale) / 2F;

        // The translate and scale apply to every component and are undone after the loop; from
        // here on all coordinates are design units.
        int saveCount = canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);

        // Components are painted in list order, so later ones cover earlier ones where they
        // overlap.
        for (DecorationData.Component component : decoration.components) {
            drawComponent(canvas, component);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Video children are real views placed in view pixels, so their position and size must be
        // recomputed for the new size; canvas drawing rescales itself on every frame.
        layoutVideoViews();
    }

    /**
     * Moves the canvas to the component's origin so each helper draws in local coordinates from
     * 0,0 to width,height in design units.
     */
    private void drawComponent(Canvas canvas, DecorationData.Component component) {
        float width = component.width();
        float height = component.height();
        // A component with zero or negative width or height is skipped entirely, so no helper sees
        // an empty box.
        if (width <= 0 || height <= 0) {
            return;
        }

        int save = canvas.save();
        canvas.translate(component.x(), component.y());
        rect.set(0, 0, width, height);

        // TYPE_LINE is drawn as a styled box like TYPE_RECTANGLE, so a line appears through its
        // background or border.
        switch (component.componentType) {
            case TYPE_IMAGE:
            case TYPE_CAROUSEL:
                drawImage(canvas, component, width, height);
                break;
            case TYPE_TEXT:
                drawText(canvas, component, width, height);
                break;
            case TYPE_RECTANGLE:
            case TYPE_LINE:
                drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
                break;
            case TYPE_QR:
                drawQr(canvas, component, width, height);
                break;
            case TYPE_GOODS:
                drawGoodsList(canvas, component, width, height);
                break;
            case TYPE_VIDEO:
                drawVideo(canvas, component, width, height);
                break;
            default:
                drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
                break;
        }
        canvas.restoreToCount(save);
    }

    /**
     * Draws a styled box, then the text as one or more lines that are scaled down together to fit
     * the width, aligned horizontally and centered vertically as a block.
     */
    private void drawText(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
        String text = DecorationData.string(component.content, "text", "content", "value");
        if (TextUtils.isEmpty(text)) {
            return;
        }

        int color = parseColor(DecorationData.string(component.style, "color"), Color.BLACK);
        float textSize = DecorationData.number(component.style, "font-size", 18F);
        // Bold when font-weight is the word bold in any case or a number of at least 600; for
        // example "700" is bold and "500" is not.
        boolean bold = "bold".equalsIgnoreCase(DecorationData.string(component.style, "font-weight"))
                || numberWeight(component.style) >= 600;
        boolean italic = "italic".equalsIgnoreCase(DecorationData.string(component.style, "font-style"));
        int style = bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        // This local shadows the decoration field; it holds the text-decoration style, and
        // contains lets a combined value such as "underline line-through" turn on both flags.
        String decoration = DecorationData.string(component.style, "text-decoration");
        paint.setUnderlineText(decoration.contains("underline"));
        paint.setStrikeThruText(decoration.contains("line-through"));
        paint.setTextSize(textSize);
        paint.setColor(applyOpacity(color, DecorationData.number(component.style, "opacity", 1F)));

        // Backslash-r-backslash-n and backslash-n typed as literal characters become real line
        // breaks, as do bare carriage returns. The combined pair is replaced first so it yields
        // one break instead of two. The -1 limit keeps trailing empty strings, which the loop
        // below trims; "A\nB\n" written with literal backslashes gives A, B and an empty string,
        // so two lines are drawn.
        String[] lines = text.replace("\\r\\n", "\n")
                .replace('\r', '\n')
                .replace("\\n", "\n")
                .split("\n", -1);
        int visibleLineCount = lines.length;
        // Drops trailing empty lines but always keeps at least one, so a text ending in a break
        // does not push the block upward.
        while (visibleLineCount > 1 && TextUtils.isEmpty(lines[visibleLineCount - 1])) {
            visibleLineCount--;
        }
        // Measured at the requested size; the widest visible line decides the shrink factor for
        // all lines.
        float measuredWidth = 0;
        for (int index = 0; index < visibleLineCount; index++) {
            measuredWidth = Math.max(measuredWidth, paint.measureText(lines[index]));
        }
        // Shrink the text so the widest line fits the box.
        if (width > 0 && measuredWidth > width) {
            // Scales the size in proportion to the overflow, never below 1; for example size 18
            // with a widest line of 300 in a 200 wide box becomes 12.
            paint.setTextSize(Math.max(1F, textSize * width / measuredWidth));
        }
        String align = DecorationData.string(component.style, "text-align");
        // The drawing x is the anchor for the chosen alignment: the right edge, the middle, or 0
        // for left and any other value.
        float x = 0;
        if ("right".equalsIgnoreCase(align)) {
            paint.setTextAlign(Paint.Align.RIGHT);
            x = width;
        } else if ("center".equalsIgnoreCase(align)) {
            paint.setTextAlign(Paint.Align.CENTER);
            x = width / 2F;
        } else {
            paint.setTextAlign(Paint.Align.LEFT);
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The style's line-height is used as an absolute step between baselines; zero or missing
        // falls back to the font's own spacing at the final text size.
        float lineHeight = DecorationData.number(component.style, "line-height", 0F);
        if (lineHeight <= 0) {
            lineHeight = paint.getFontSpacing();
        }
        // One line's full height plus one line step per extra line.
        float blockHeight = metrics.descent - metrics.ascent + Math.max(0, visibleLineCount - 1) * lineHeight;
        // Centers the block vertically; ascent is negative, so subtracting it moves the first
        // baseline down. Example: height 100, ascent -16, descent 4 and one line give a block of
        // 20 and a baseline at 40 + 16 = 56.
        float baseline = (height - blockHeight) / 2F - metrics.ascent;
        for (int i = 0; i < visibleLineCount; i++) {
            // After the shrink the widest line normally fits; ellipsizing covers lines that still
            // exceed the width, such as when the size stops at 1.
            String line = ellipsize(lines[i], width);
            canvas.drawText(line, x, baseline + i * lineHeight, paint);
        }
        // Underline, strike-through and typeface are reset because the paint is shared; other
        // helpers set text size and alignment themselves.
        paint.setUnderlineText(false);
        paint.setStrikeThruText(false);
        paint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Fills and outlines the component box. Styles may nest their box properties under a "whole"
     * object; when it is empty the top-level style is used instead. Radius, border width, border
     * style and border color prefer a top-level key over the one in whole, while opacity and
     * background come from whole or the fallback only.
     */
    private void drawStyledBox(Canvas canvas, JsonObject style, float width, float height, int defaultBackground) {
        JsonObject whole = DecorationData.object(style, "whole");
        // An empty whole object means the flat style format, so the top-level keys take its place.
        if (whole.size() <= 0) {
            whole = style;
        }
        float opacity = DecorationData.number(whole, "opacity", 1F);
        int background = parseColor(DecorationData.string(whole, "background-color"), defaultBackground);
        float radius = styleNumber(style, whole, "border-radius", 0F);
        // A fully transparent background, the result when background-color is missing and the
        // default is transparent, skips the fill.
        if (Color.alpha(background) > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(applyOpacity(background, opacity));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        float borderWidth = styleNumber(style, whole, "border-width", 0F);
        String borderStyle = styleString(style, whole, "border-style");
        // A border needs a positive width; a missing border-style counts as solid, and only none
        // turns it off.
        if (borderWidth > 0 && !"none".equalsIgnoreCase(borderStyle)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            // Dashes scale with the border: a 4 wide border gives 8 on and 6 off.
            paint.setPathEffect("dashed".equalsIgnoreCase(borderStyle)
                    ? new DashPathEffect(new float[]{borderWidth * 2F, borderWidth * 1.5F}, 0)
                    : null);
            paint.setColor(applyOpacity(parseColor(styleString(style, whole, "border-color"), Color.BLACK), opacity));
            // The stroke is centered on the path, so insetting by half its width keeps the whole
            // border inside the box.
            rect.inset(borderWidth / 2F, borderWidth / 2F);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // Restores the full bounds and fill style that later drawing in this component
            // expects.
            rect.set(0, 0, width, height);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Draws only the border with the same rules as drawStyledBox; media helpers call it after
     * painting the bitmap so the picture does not cover the border.
     */
    private void drawBorderOnly(Canvas canvas, JsonObject style, float width, float height) {
        JsonObject whole = DecorationData.object(style, "whole");
        if (whole.size() <= 0) {
            whole = style;
        }
        float borderWidth = styleNumber(style, whole, "border-width", 0F);
        String borderStyle = styleString(style, whole, "border-style");
        if (borderWidth <= 0 || "none".equalsIgnoreCase(borderStyle)) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setPathEffect("dashed".equalsIgnoreCase(borderStyle)
                ? new DashPathEffect(new float[]{borderWidth * 2F, borderWidth * 1.5F}, 0)
                : null);
        paint.setColor(applyOpacity(parseColor(styleString(style, whole, "border-color"), Color.BLACK),
                DecorationData.number(whole, "opacity", 1F)));
        float radius = styleNumber(style, whole, "border-radius", 0F);
        // Sets rect inset by half the stroke directly instead of insetting the current rect, so
        // the result does not depend on its earlier value.
        rect.set(borderWidth / 2F, borderWidth / 2F, width - borderWidth / 2F, height - borderWidth / 2F);
        canvas.drawRoundRect(rect, radius, radius, paint);
        rect.set(0, 0, width, height);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the save count from before any clip, so the caller must restore to it whether or not
     * a radius applied; a zero radius leaves the canvas unclipped.
     */
    private int clipToRadius(Canvas canvas, JsonObject style, float width, float height) {
        int save = canvas.save();
        JsonObject whole = DecorationData.object(style, "whole");
        // The radius follows styleNumber: a top-level key wins, otherwise whole, otherwise the
        // style itself.
        float radius = styleNumber(style, whole.size() > 0 ? whole : style, "border-radius", 0F);
        if (radius > 0) {
            path.reset();
            path.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        return save;
    }

    /**
     * Turns the style opacity into a paint alpha from 0 to 255.
     */
    private int mediaAlpha(JsonObject style) {
        JsonObject whole = DecorationData.object(style, "whole");
        float opacity = DecorationData.number(whole.size() > 0 ? whole : style, "opacity", 1F);
        // Opacity may be given as a percentage.
        if (opacity > 1F) {
            opacity /= 100F;
        }
        opacity = Math.max(0F, Math.min(1F, opacity));
        // Example: 80 becomes 0.8 and alpha 204; 0.5 gives round(127.5) = 128; a value of exactly
        // 1 is full opacity, not one percent.
        return Math.round(255F * opacity);
    }

    /**
     * Draws a grid of recommended goods in columnCount columns, filled row by row. Layouts with
     * images give each row its own height and stack name, attributes and price under or beside the
     * picture; the text-only layout puts the name in a left column and prices in a right one, with
     * rows of equal height. Sold-out markers, sales tags and attribute lines are fitted into each
     * cell.
     */
    private void drawGoodsList(Canvas canvas, DecorationData.Component component, float width, float height) {
        JsonObject content = component.content;
        JsonObject style = component.style;
        JsonObject whole = DecorationData.object(style, "whole");
        JsonObject columns = DecorationData.object(style, "columns");
        JsonObject goodsStyle = DecorationData.object(style, "goods");
        JsonObject priceStyle = DecorationData.object(style, "price");
        JsonObject specStyle = DecorationData.object(style, "spec");
        JsonObject practiceStyle = DecorationData.object(style, "practice");
        // Components with a whole style use the shared box drawing; others keep fill, opacity and
        // border in content keys handled by drawLegacyGoodsBox.
        if (whole.size() > 0) {
            drawStyledBox(canvas, style, width, height, Color.TRANSPARENT);
        } else {
            drawLegacyGoodsBox(canvas, content, width, height);
        }
        // Clipped so long text and images never spill outside the component; restored at the end
        // of the method.
        int clip = canvas.save();
        canvas.clipRect(0, 0, width, height);

        // Each size is looked up first in its part style, then in the older content key, then
        // falls back to the goods font size, which defaults to 26.
        float goodsFontSize = DecorationData.number(goodsStyle, "font-size",
                DecorationData.number(content, "goodsFontSize", 26F));
        float priceFontSize = DecorationData.number(priceStyle, "font-size",
                DecorationData.number(content, "priceFontSize", goodsFontSize));
        float specFontSize = DecorationData.number(specStyle, "font-size",
                DecorationData.number(content, "specFontSize", goodsFontSize));
        float practiceFontSize = DecorationData.number(practiceStyle, "font-size",
                DecorationData.number(content, "practiceFontSize", goodsFontSize));
        float goodsLineHeight = DecorationData.number(goodsStyle, "line-height",
                DecorationData.number(content, "goodsLineHeight", 10F));
        float goodsBottomMargin = DecorationData.number(goodsStyle, "margin-bottom", 0F);
        float goodsRightMargin = DecorationData.number(goodsStyle, "margin-right", 0F);
        float goodsSize = DecorationData.number(goodsStyle, "width", DecorationData.number(style, "goods-width", 0F));
        // The largest of the four sizes, so one line step fits any part.
        float textSize = Math.max(Math.max(goodsFontSize, priceFontSize), Math.max(specFontSize, practiceFontSize));
        // Example without a goods style: sizes 26 and goodsLineHeight 10 give 26 + max(12, 10) =
        // 38. With a goods style whose line-height is 40 and margin-bottom 6, the step is max(26,
        // 40) + 6 = 46.
        float lineHeight = goodsStyle.size() > 0
                ? Math.max(textSize, goodsLineHeight) + goodsBottomMargin
                : textSize + Math.max(12F, goodsLineHeight);
        boolean showGoodsName = DecorationData.bool(content, "showGoodsName", true);
        boolean showGoodsPrice = DecorationData.bool(content, "showGoodsPrice", true);
        boolean showSpec = DecorationData.bool(content, "showSpecName", true);
        boolean showPractice = DecorationData.bool(content, "showPracticeName", true);
        int goodsColor = parseColor(DecorationData.string(goodsStyle, "color"),
                parseColor(DecorationData.string(content, "goodsFontColor"), Color.BLACK));
        int priceColor = parseColor(DecorationData.string(priceStyle, "color"),
                parseColor(DecorationData.string(content, "priceFontColor"), Color.BLACK));
        int specColor = parseColor(DecorationData.string(specStyle, "color"), goodsColor);
        int practiceColor = parseColor(DecorationData.string(practiceStyle, "color"), goodsColor);
        boolean goodsBold = isBold(goodsStyle, DecorationData.string(content, "goodsFontWeight"));
        boolean priceBold = isBold(priceStyle, DecorationData.string(content, "priceFontWeight"));
        boolean specBold = isBold(specStyle, DecorationData.string(content, "specFontWeight"));
        boolean practiceBold = isBold(practiceStyle, DecorationData.string(content, "practiceFontWeight"));
        // Gap between the name column and the price, never below 4.
        float priceLineGap = Math.max(4F, DecorationData.number(style, "goods-price-gap",
                DecorationData.number(content, "goodsPriceGap", 10F)));
        float boxLeft = DecorationData.number(columns, "margin-left", 0F);
        float boxRight = DecorationData.number(columns, "margin-right", 0F);
        float boxTop = DecorationData.number(columns, "margin-top", 0F);
        float boxBottom = DecorationData.number(columns, "margin-bottom", 0F);
        float leftPadding = DecorationData.number(columns, "padding-left", 5F);
        float columnRightPadding = DecorationData.number(columns, "padding-right", 5F);
        float topPadding = DecorationData.number(columns, "padding-top", 0F);
        float bottomPadding = DecorationData.number(columns, "padding-bottom", 0F);
        // Rounded and kept at least 1, so 2.6 gives 3 columns and 0 gives 1.
        int columnCount = Math.max(1, Math.round(DecorationData.number(content, "columnCount", 1F)));
        String layoutStyle = DecorationData.string(content, "layoutStyle");
        if (TextUtils.isEmpty(layoutStyle)) {
            layoutStyle = GOODS_LAYOUT_NO_IMAGE;
        }
        // Only the top-image and left-image layouts show pictures; any other layoutStyle value
        // draws text only.
        boolean showGoodsImage = GOODS_LAYOUT_TOP_IMAGE.equals(layoutStyle)
                || GOODS_LAYOUT_LEFT_IMAGE.equals(layoutStyle);
        boolean verticalGoodsImage = GOODS_LAYOUT_TOP_IMAGE.equals(layoutStyle);
        // Kept at least 1 so margins wider than the component cannot yield zero or negative
        // columns; for example width 600 with no margins and 2 columns gives columns 300 wide.
        float gridWidth = Math.max(1F, width - boxLeft - boxRight);
        float columnWidth = gridWidth / columnCount;
        List<DecorationData.RecommendGoods> list = visibleGoods(component);
        // Both flags scan the whole list, so in the text-only layout every row gets a second line
        // when any item needs one.
        boolean hasAttr = showPractice && hasLiveAttributes(list);
        boolean multiPrice = showGoodsPrice && showSpec && hasLiveMultiPrices(list);
        // Example: a 300 wide column with the default paddings of 5 and no margin leaves 290 for
        // text.
        float textColumnWidth = Math.max(1F, columnWidth - leftPadding - columnRightPadding - goodsRightMargin);
        // At least 52 or three times the goods font, capped by the text column for the top layout
        // or by 32 percent of it for the left layout. With font 26 and a 290 column: top layout
        // min(78, 290) = 78, left layout min(78, 92.8) = 78.
        float imageSize = showGoodsImage
                ? Math.min(Math.max(52F, goodsFontSize * 3F), Math.max(1F, verticalGoodsImage
                ? textColumnWidth : textColumnWidth * 0.32F))
                : 0F;
        // Space between a picture and the text, never below 8.
        float imageGap = Math.max(8F, priceLineGap);
        // Name, optional price and optional attribute line; used for the uniform row height.
        int lineCount = 1 + (showGoodsPrice ? 1 : 0) + (hasAttr ? 1 : 0);
        // Only the text-only layout uses this uniform height; image layouts replace it per row
        // below. Example: lineHeight 38 with an attribute line anywhere gives rows 76 tall.
        float rowHeight = verticalGoodsImage
                ? imageSize + imageGap + lineCount * lineHeight
                : GOODS_LAYOUT_LEFT_IMAGE.equals(layoutStyle)
                ? Math.max(imageSize, lineCount * lineHeight) + goodsBottomMargin
                : lineHeight * ((hasAttr || multiPrice) ? 2F : 1F);
        List<Float> rowTops = new ArrayList<>();
        List<Float> rowHeights = new ArrayList<>();
        // With images, each row gets its natural height and the leftover space is shared between rows.
        if (showGoodsImage && !list.isEmpty()) {
            // Rounds up: 5 items in 2 columns make 3 rows.
            int rowCount = (list.size() + columnCount - 1) / columnCount;
            float availableHeight = height - boxTop - boxBottom - topPadding - bottomPadding;
            float naturalHeight = 0F;
            for (int row = 0; row < rowCount; row++) {
                // Each row reserves name and price lines, plus one more if any item in that row
                // resolves to a non-empty attribute line.
                int rowLines = 1 + (showGoodsPrice ? 1 : 0);
                for (int col = 0; col < columnCount; col++) {
                    int index = row * columnCount + col;
                    if (index >= list.size()) {
                        break;
                    }
                    DecorationData.RecommendGoods item = list.get(index);
                    EmenuGoodsData.Goods candidate = goodsData.findGoods(item.goodsId, item.goodsName);
                    String attr = showPractice ? buildAttributeLine(item, candidate) : "";
                    if (!TextUtils.isEmpty(attr)) {
                        rowLines = Math.max(rowLines, 2 + (showGoodsPrice ? 1 : 0));
                    }
                }
                float naturalRowHeight = verticalGoodsImage
                        ? imageSize + imageGap + rowLines * lineHeight
                        : Math.max(imageSize, rowLines * lineHeight) + goodsBottomMargin;
                rowHeights.add(naturalRowHeight);
                naturalHeight += naturalRowHeight;
            }
            // Spare height is shared evenly, none when the rows already overflow. Example: 600
            // available and three natural rows of 150 give extra 50, so every row becomes 200
            // tall.
            float extra = availableHeight > naturalHeight
                    ? (availableHeight - naturalHeight) / rowCount : 0F;
            // Row tops are accumulated so a tall row pushes all later rows down.
            float rowTop = boxTop + topPadding;
            for (int row = 0; row < rowCount; row++) {
                rowTops.add(rowTop);
                float rowHeightWithContentGap = rowHeights.get(row) + extra;
                rowHeights.set(row, rowHeightWithContentGap);
                rowTop += rowHeightWithContentGap;
            }
        }
        // Index to cell is row-major: item 5 with 2 columns sits in row 2, column 1.
        for (int index = 0; index < list.size(); index++) {
            DecorationData.RecommendGoods item = list.get(index);
            int col = index % columnCount;
            int row = index / columnCount;
            // The left edge is kept at 0 or more and the right edge at the component width or
            // less.
            float left = Math.max(0F, boxLeft + col * columnWidth + leftPadding);
            float right = Math.min(width, boxLeft + (col + 1) * columnWidth
                    - columnRightPadding - goodsRightMargin);
            // Image layouts take the row's measured height; the text-only layout uses the uniform
            // height.
            float cellRowHeight = showGoodsImage ? rowHeights.get(row) : rowHeight;
            float top = showGoodsImage
                    ? rowTops.get(row) : boxTop + topPadding + row * rowHeight;
            // Stops at the first item whose first baseline falls below the component; later items
            // sit in the same or lower rows.
            float nameBaseline = top + Math.max(goodsFontSize, priceFontSize);
            if (nameBaseline > height) {
                break;
            }
            if (right <= left) {
                break;
            }
            // Sold-out state comes only from live goods; without a match the item is never marked
            // sold out.
            EmenuGoodsData.Goods goods = goodsData.findGoods(item.goodsId, item.goodsName);
            boolean soldOut = goods != null && goods.soldOut;
            // When goods data is loaded, visibleGoods has already kept only items that findGoods
            // resolved, so the live name is used; otherwise the live name wins when present and
            // the name stored in the component is the fallback.
            String name = goodsDataLoaded
                    ? goods.name
                    : goods != null && !TextUtils.isEmpty(goods.name)
                    ? goods.name : item.goodsName;
            String attributeLine = showPractice ? buildAttributeLine(item, goods) : "";
            if (showGoodsImage) {
                String imageUrl = goodsDataLoaded
                        ? goods.logoUrl
                        : goods != null && !TextUtils.isEmpty(goods.logoUrl)
                        ? goods.logoUrl : item.logoUrl;
                // The top layout centers the picture in the cell; the left layout puts it at the
                // cell's left and shifts the text start past it.
                float imageLeft = verticalGoodsImage
                        ? left + (right - left - imageSize) / 2F : left;
                drawGoodsImage(canvas, imageUrl, imageLeft, top, imageSize, false);
                if (GOODS_LAYOUT_LEFT_IMAGE.equals(layoutStyle)) {
                    left += imageSize + imageGap;
                }
                // The first baseline lies under the picture for the top layout, or one font size
                // below the row top beside it.
                float y = verticalGoodsImage
                        ? top + imageSize + imageGap + goodsFontSize : top + goodsFontSize;
                if (y > height || right <= left) {
                    continue;
                }
                // The marker goes before the name for position left, over the name for cover, and
                // otherwise to the right: on the name line when there is no price line, or on the
                // price line further down.
                boolean drawSoldOut = soldOut && shouldDrawSoldOut(content);
                boolean soldOutAtLeft = drawSoldOut && isSoldOutAtLeft(content);
                boolean soldOutCover = drawSoldOut && isSoldOutCover(content);
                if (soldOutAtLeft) {
                    left += drawSoldOut(canvas, content, left, right, y, goodsFontSize) + 4F;
                } else if (drawSoldOut && !soldOutCover && !showGoodsPrice) {
                    right -= drawSoldOut(canvas, content, left, right, y, goodsFontSize) + 4F;
                }
                // Front tags start at the text's left edge; the returned x is where the name
                // begins.
                float endX = drawSalesTags(canvas, component, item.frontSalesTags,
                        left, y, goodsFontSize, false);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, goodsBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(goodsFontSize);
                paint.setColor(goodsColor);
                // Width reserved for the back tags, so the name is ellipsized before them instead
                // of under them.
                float tagRight = salesTagsWidth(component, item.backSalesTags, goodsFontSize);
                String displayName = showGoodsName
                        ? ellipsize(name, Math.max(0F, right - endX - tagRight))
                        : "";
                if (showGoodsName) {
                    canvas.drawText(displayName, endX, y, paint);
                }
                float nameEndX = endX + paint.measureText(displayName);
                // Back tags follow the name with a 4 gap; the second bound keeps them inside the
                // space reserved at the right.
                drawSalesTags(canvas, component, item.backSalesTags,
                        Math.min(nameEndX + 4F, Math.max(endX, right - tagRight + 4F)),
                        y, goodsFontSize, false);
                // The cover marker spans from the name's start to its end, at least one marker
                // wide and no further than the cell's right edge; drawSoldOut centers it in that
                // range.
                if (soldOutCover && showGoodsName) {
                    drawSoldOut(canvas, content, endX,
                            Math.min(right, Math.max(nameEndX, endX + soldOutSize(goodsFontSize))), y, goodsFontSize);
                }
                // Every line advances by the shared lineHeight whatever that line's font size.
                y += lineHeight;
                if (!TextUtils.isEmpty(attributeLine)) {
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, practiceBold ? Typeface.BOLD : Typeface.NORMAL));
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTextSize(practiceFontSize);
                    paint.setColor(practiceColor);
                    canvas.drawText(ellipsize(attributeLine, right - left), left, y, paint);
                    y += lineHeight;
                }
                if (showGoodsPrice) {
                    if (y <= height) {
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, priceBold ? Typeface.BOLD : Typeface.NORMAL));
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setTextSize(priceFontSize);
                        paint.setColor(priceColor);
                        // drawSoldOut changes typeface, alignment, size and color, so the price
                        // paint is set again after it.
                        if (drawSoldOut && !soldOutAtLeft && !soldOutCover) {
                            right -= drawSoldOut(canvas, content, left, right, y, priceFontSize) + 4F;
                            paint.setTypeface(Typeface.create(Typeface.DEFAULT, priceBold ? Typeface.BOLD : Typeface.NORMAL));
                            paint.setTextAlign(Paint.Align.LEFT);
                            paint.setTextSize(priceFontSize);
                            paint.setColor(priceColor);
                        }
                        // The prefix code from the content decides whether the currency sign is
                        // added, see formatAmount.
                        String priceText = buildPriceLine(item, goods,
                                DecorationData.string(content, "pricePrefix"), showSpec);
                        if (drawSoldOut && !soldOutAtLeft && !soldOutCover) {
                            // With a marker on the price line the price may wrap over the cell's
                            // remaining lines: floor((cell bottom - y) / lineHeight) + 1, at least
                            // 1. Example: bottom 200, y 130, lineHeight 38 give 2 lines.
                            int priceLineCount = Math.max(1, (int) ((top + cellRowHeight - y) / lineHeight) + 1);
                            drawWrappedText(canvas, priceText, left, y, right - left, lineHeight, priceLineCount);
                        } else {
                            canvas.drawText(ellipsize(priceText, right - left), left, y, paint);
                        }
                    }
                }
                // Skips the text-only layout that follows.
                continue;
            }
            // The name column width comes from the goods width style when positive, otherwise half
            // of the cell.
            float nameColumnWidth = goodsSize > 0 ? goodsSize
                    : Math.max(1F, (right - left) * 0.5F);
            float nameRight = showGoodsPrice ? Math.min(right, left + nameColumnWidth) : right;
            float priceLeft = nameRight + priceLineGap;
            // When the price would start at or past the right edge, the cell is split in half.
            // Example: cell 0 to 300, goods width 320 and gap 10 give priceLeft 310, so nameRight
            // becomes 145 and the price starts at 155.
            if (showGoodsPrice && priceLeft >= right) {
                nameRight = Math.max(1F, (right - left - priceLineGap) * 0.5F) + left;
                priceLeft = nameRight + priceLineGap;
            }
            boolean drawSoldOut = soldOut && shouldDrawSoldOut(content);
            boolean soldOutAtLeft = drawSoldOut && isSoldOutAtLeft(content);
            boolean soldOutCover = drawSoldOut && isSoldOutCover(content);
            String priceText = showGoodsPrice
                    ? buildPriceLine(item, goods, DecorationData.string(content, "pricePrefix"), showSpec)
                    : "";
            float priceX;
            // With a marker beside the price, price plus marker is right-aligned; if that reaches
            // into the name column, the name column shrinks, otherwise the price stays at
            // priceLeft. Example: right 300, price 80 wide, font 26 so marker 35.1: priceX would
            // be 180.9, which is past a priceLeft of 155, so priceX stays 155.
            if (showGoodsPrice && drawSoldOut && !soldOutAtLeft && !soldOutCover) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, priceBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextSize(priceFontSize);
                float priceNeeded = paint.measureText(priceText) + soldOutSize(priceFontSize) + 4F;
                priceX = Math.max(left, right - priceNeeded);
                if (priceX < priceLeft) {
                    nameRight = Math.min(nameRight, Math.max(left, priceX - priceLineGap));
                } else {
                    priceX = priceLeft;
                }
            } else {
                priceX = priceLeft;
            }
            float nameLeft = left;
            float priceRight = right;
            // Left markers push the name start; right markers shrink the price range when prices
            // show, or the name range when they do not.
            if (soldOutAtLeft) {
                nameLeft = drawSoldOut(canvas, content, left, nameRight, nameBaseline, goodsFontSize) + 4F + left;
            } else if (drawSoldOut && !soldOutCover) {
                if (showGoodsPrice) {
                    priceRight = right - (drawSoldOut(canvas, content, priceX, right, nameBaseline,
                            priceFontSize) + 4F);
                } else {
                    nameRight -= drawSoldOut(canvas, content, left, nameRight, nameBaseline, goodsFontSize) + 4F;
                }
            }
            float endX = drawSalesTags(canvas, component, item.frontSalesTags,
                    nameLeft, nameBaseline, goodsFontSize, false);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, goodsBold ? Typeface.BOLD : Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(goodsFontSize);
            paint.setColor(goodsColor);
            // Measured on the full name and used only to size the cover marker, which is kept
            // within nameRight.
            float nameEndX = endX + paint.measureText(name);
            float soldOutRight = Math.min(nameRight, Math.max(nameEndX, endX + soldOutSize(goodsFontSize)));
            int nameLines = 1;
            if (showGoodsName) {
                // A second name line is allowed only when the item has no attribute line and the
                // cell is at least two lines tall.
                boolean canUseSecondLine = TextUtils.isEmpty(attributeLine)
                        && cellRowHeight >= lineHeight * 2F;
                nameLines = drawWrappedGoodsName(canvas, component, item, name, nameLeft,
                        endX, nameRight, nameBaseline, lineHeight, canUseSecondLine ? 2 : 1, false);
            }
            if (soldOutCover && showGoodsName) {
                drawSoldOut(canvas, content, endX, soldOutRight, nameBaseline, goodsFontSize);
            }
            if (showGoodsPrice) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, priceBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(priceFontSize);
                paint.setColor(priceColor);
                // Prices may wrap onto a second line when the cell is two lines tall.
                int priceMaxLines = cellRowHeight >= lineHeight * 2F ? 2 : 1;
                drawWrappedText(canvas, priceText, priceX, nameBaseline, priceRight - priceX, lineHeight, priceMaxLines);
            }
            // The attribute line starts below all name lines and wraps over what remains of the
            // cell; it is skipped when even one line below the name would leave the component.
            if (!TextUtils.isEmpty(attributeLine) && nameBaseline + lineHeight <= height) {
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, practiceBold ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(practiceFontSize);
                paint.setColor(practiceColor);
                // Math.max guards the case where no name was drawn and nameLines stayed 1.
                float attrY = nameBaseline + Math.max(1, nameLines) * lineHeight;
                float cellBottom = top + cellRowHeight;
                if (attrY <= cellBottom) {
                    int attrLines = Math.max(1, (int) ((cellBottom - attrY) / lineHeight) + 1);
                    drawWrappedText(canvas, attributeLine, left, attrY, right - left, lineHeight, attrLines);
                }
            }
        }
        // Resets the typeface shared with later components, then drops the clip set for this list.
        paint.setTypeface(Typeface.DEFAULT);
        canvas.restoreToCount(clip);
    }

    /**
     * Draws a square goods picture, or a light rounded square while the bitmap is loading or after
     * a failed load.
     */
    private void drawGoodsImage(Canvas canvas, String url, float left, float top, float size, boolean grayscale) {
        RectF dst = new RectF(left, top, left + size, top + size);
        Bitmap bitmap = loadBoardImage(url, size, size, true);
        if (bitmap == null) {
            // The grayscale flag only picks a darker placeholder and a lower bitmap alpha; it does
            // not desaturate the picture.
            paint.setColor(grayscale ? Color.rgb(224, 224, 224) : Color.rgb(242, 242, 242));
            float radius = size * 0.05F;
            canvas.drawRoundRect(dst, Math.max(3F, radius), Math.max(3F, radius), paint);
            return;
        }
        // The old alpha is put back because the paint is shared.
        int oldAlpha = paint.getAlpha();
        paint.setAlpha(grayscale ? 100 : 255);
        drawBitmapCenterCrop(canvas, bitmap, dst, true);
        paint.setAlpha(oldAlpha);
    }

    /**
     * Builds the price text. With live data, variant goods found by name each add their first
     * price, labelled by the variant name with the base name and brackets stripped; without
     * variants, the goods' own prices add one entry per spec. Example: 1500 Large and 1200 Small
     * give "15(Large) 12(Small)".
     */
    private String buildPriceLine(DecorationData.RecommendGoods item, EmenuGoodsData.Goods goods,
                                  String pricePrefix, boolean showSpec) {
        StringBuilder builder = new StringBuilder();
        // When no goods data has been loaded, a match can still list prices, which are used the
        // same way without variant lookup.
        if (goodsDataLoaded && goods != null) {
            List<EmenuGoodsData.Goods> variants = goodsData.findVariantGoods(goods.name);
            if (!variants.isEmpty()) {
                for (EmenuGoodsData.Goods variant : variants) {
                    appendPrice(builder, firstPrice(variant, 0), pricePrefix,
                            showSpec ? shortSpecName(goods.name, variant.name) : "");
                }
            } else {
                for (EmenuGoodsData.Price price : goods.prices) {
                    appendPrice(builder, price.amount, pricePrefix, showSpec ? price.specName : "");
                }
            }
        } else if (goods != null && !goods.prices.isEmpty()) {
            for (EmenuGoodsData.Price price : goods.prices) {
                appendPrice(builder, price.amount, pricePrefix, showSpec ? price.specName : "");
            }
        }
        // With live data and no price, the item shows no price; otherwise one price is built from
        // the goods' first price or the item's discountPrice, labelled with the standard spec
        // name.
        if (builder.length() == 0) {
            if (goodsDataLoaded) {
                return "";
            }
            long fallback = goods == null ? item.discountPrice : firstPrice(goods, item.discountPrice);
            appendPrice(builder, fallback, pricePrefix, showSpec ? standardSpecName() : "");
        } else if (showSpec && builder.indexOf("(") < 0 && builder.indexOf("（") < 0) {
            builder.append('(').append(standardSpecName()).append(')');
        }
        return builder.toString();
    }

    /**
     * Entries are separated by single spaces; a spec name, when present, follows the amount in
     * brackets.
     */
    private void appendPrice(StringBuilder builder, long amount, String pricePrefix, String specName) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(formatAmount(amount, pricePrefix));
        if (!TextUtils.isEmpty(specName)) {
            builder.append('(').append(specName).append(')');
        }
    }

    /**
     * Label used when a price has no spec of its own.
     */
    private String standardSpecName() {
        return getResources().getString(com.talvatia.pay.saas.R.string.menu_standard_spec);
    }

    /**
     * Example: goods "Latte" and variant "Latte[Large]" leave "[Large]", and the matching brackets
     * are then removed to give "Large". Half-width and full-width round brackets and the two
     * square bracket styles are handled; mismatched pairs stay.
     */
    private String shortSpecName(String goodsName, String specName) {
        if (TextUtils.isEmpty(specName)) {
            return "";
        }
        String shortName = specName;
        if (!TextUtils.isEmpty(goodsName) && shortName.startsWith(goodsName)) {
            shortName = shortName.substring(goodsName.length());
        }
        // Two characters are needed so a lone bracket is not stripped into an empty string.
        if (shortName.length() >= 2) {
            char first = shortName.charAt(0);
            char last = shortName.charAt(shortName.length() - 1);
            if ((first == '[' && last == ']')
                    || (first == '(' && last == ')')
                    || (first == '【' && last == '】')
                    || (first == '（' && last == '）')) {
                shortName = shortName.substring(1, shortName.length() - 1);
            }
        }
        return shortName;
    }

    /**
     * Draws the name from endX, after the front tags, up to the space left before the back tags;
     * the rest goes on a second line starting at the cell's left edge and is ellipsized. Back tags
     * follow whichever line ended the name. Returns the number of lines used, which the caller
     * uses to place the attribute line; an empty name still returns 1.
     */
    private int drawWrappedGoodsName(Canvas canvas, DecorationData.Component component,
                                     DecorationData.RecommendGoods item, String name,
                                     float left, float endX, float right,
                                     float top, float lineHeight,
                                     int maxLines, boolean soldOut) {
        if (TextUtils.isEmpty(name) || right <= left || maxLines <= 0) {
            return 1;
        }
        int lineCount = 1;
        // Measured with the current text size, so the caller must set the goods font before
        // calling.
        float tagRight = salesTagsWidth(component, item.backSalesTags, paint.getTextSize());
        float textRight = right - tagRight;
        // Kept at endX or more so the first line's width is never negative.
        float firstLineWidth = Math.max(endX, textRight);
        int count = paint.breakText(name, true, Math.max(0F, firstLineWidth - endX), null);
        String firstLine = count <= 0 ? "" : name.substring(0, count);
        if (!TextUtils.isEmpty(firstLine)) {
            canvas.drawText(firstLine, endX, top, paint);
        }
        float backTagY = top;
        float backTagLeft = endX + paint.measureText(firstLine) + 4F;
        // Whatever breakText did not fit; it is dropped when only one line is allowed.
        String rest = name.substring(Math.max(0, count));
        if (!TextUtils.isEmpty(rest) && maxLines > 1) {
            float secondLineWidth = Math.max(left, textRight);
            String secondLine = ellipsize(rest, secondLineWidth - left);
            canvas.drawText(secondLine, left, top + lineHeight, paint);
            lineCount = 2;
            backTagY = top + lineHeight;
            backTagLeft = left + paint.measureText(secondLine) + 4F;
        }
        // The tag position is capped at the reserved tail, as on the image layout path.
        drawSalesTags(canvas, component, item.backSalesTags,
                Math.min(backTagLeft, Math.max(left, textRight + 4F)),
                backTagY, paint.getTextSize(), soldOut);
        return lineCount;
    }

    /**
     * Older goods components store the box in content keys: fill color, opacity as a percentage
     * defaulting to 100, radius and a one pixel border.
     */
    private void drawLegacyGoodsBox(Canvas canvas, JsonObject content, float width, float height) {
        int fillColor = parseColor(DecorationData.string(content, "fillColor"), Color.TRANSPARENT);
        // Divided here as a percentage; applyOpacity would treat a value of 1 or less as a
        // fraction anyway.
        float opacity = DecorationData.number(content, "opacity", 100F) / 100F;
        float radius = DecorationData.number(content, "borderRadius", 0F);
        if (Color.alpha(fillColor) > 0) {
            paint.setColor(applyOpacity(fillColor, opacity));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        String borderType = DecorationData.string(content, "borderType");
        // Any border type other than none or empty draws the same solid one pixel outline.
        if (!TextUtils.isEmpty(borderType) && !"none".equalsIgnoreCase(borderType)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1F);
            paint.setColor(parseColor(DecorationData.string(content, "borderColor"), Color.BLACK));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Before goods data loads, the component's own list is returned as is; afterwards only items
     * that resolve to live goods remain, in their configured order.
     */
    private List<DecorationData.RecommendGoods> visibleGoods(DecorationData.Component component) {
        if (!goodsDataLoaded) {
            return component.goods;
        }
        List<DecorationData.RecommendGoods> list = new ArrayList<>();
        for (DecorationData.RecommendGoods item : component.goods) {
            if (goodsData.findGoods(item.goodsId, item.goodsName) != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Before data loads, any configured attribute ids count, so rows reserve room; after loading,
     * an item counts only when its attribute line is not empty.
     */
    private boolean hasLiveAttributes(List<DecorationData.RecommendGoods> list) {
        for (DecorationData.RecommendGoods item : list) {
            if (!goodsDataLoaded && !item.attributeIds.isEmpty()) {
                return true;
            }
            if (!item.attributeIds.isEmpty()
                    && !TextUtils.isEmpty(buildAttributeLine(item,
                    goodsData.findGoods(item.goodsId, item.goodsName)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before data loads, price-bound goods ids signal multiple prices; after loading, a goods with
     * more than one price or with variants does.
     */
    private boolean hasLiveMultiPrices(List<DecorationData.RecommendGoods> list) {
        if (!goodsDataLoaded) {
            for (DecorationData.RecommendGoods item : list) {
                if (!item.priceBindGoodsIds.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        for (DecorationData.RecommendGoods item : list) {
            EmenuGoodsData.Goods goods = goodsData.findGoods(item.goodsId, item.goodsName);
            if (goods == null) {
                continue;
            }
            if (goods.prices.size() > 1 || !goodsData.findVariantGoods(goods.name).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Greedy wrapping: each line takes as much as fits, moved back to the last space that fits,
     * and the last allowed line takes all remaining text and is ellipsized.
     */
    private void drawWrappedText(Canvas canvas, String text, float left, float top,
                                 float maxWidth, float lineHeight, int maxLines) {
        if (TextUtils.isEmpty(text) || maxWidth <= 0 || maxLines <= 0) {
            return;
        }
        String remaining = text;
        for (int line = 0; line < maxLines && !TextUtils.isEmpty(remaining); line++) {
            int count = paint.breakText(remaining, true, maxWidth, null);
            // Zero means not even one character fits, so nothing more is drawn.
            if (count <= 0) {
                return;
            }
            // Prefer breaking at the last space that fits.
            if (count < remaining.length()) {
                // The search starts at the last character that fit; a space at index 0 is ignored
                // so a line is never empty.
                int space = remaining.lastIndexOf(' ', count - 1);
                if (space > 0) {
                    count = space;
                }
            }
            String currentLine = remaining.substring(0, count).trim();
            remaining = remaining.substring(count).trim();
            // On the last allowed line the rest is joined back and ellipsized instead of being
            // dropped silently.
            if (line == maxLines - 1 && !TextUtils.isEmpty(remaining)) {
                currentLine = ellipsize(currentLine + " " + remaining, maxWidth);
                remaining = "";
            }
            canvas.drawText(currentLine, left, top + line * lineHeight, paint);
        }
    }

    /**
     * The style's font-weight wins over the older content weight; bold is the word bold in any
     * case or a number of 600 or more.
     */
    private boolean isBold(JsonObject style, String attrWeight) {
        String weight = DecorationData.string(style, "font-weight");
        if (TextUtils.isEmpty(weight)) {
            weight = attrWeight;
        }
        if ("bold".equalsIgnoreCase(weight)) {
            return true;
        }
        // A missing or non-numeric weight makes Integer.parseInt throw NumberFormatException,
        // which counts as not bold.
        try {
            return Integer.parseInt(weight) >= 600;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Draws the sales tags picked by the given indexes into component.salesTags, left to right
     * from startX, and returns the x after the last tag plus a 4 gap. Nothing is drawn, and startX
     * is returned, unless the salesTagEnabled content value equals "01" and indexes is not empty.
     */
    private float drawSalesTags(Canvas canvas, DecorationData.Component component, List<Integer> indexes,
                                float startX, float baseline, float textSize, boolean grayscale) {
        if (!"01".equals(DecorationData.string(component.content, "salesTagEnabled"))
                || indexes.isEmpty()) {
            return startX;
        }
        float x = startX;
        // Tag height follows the text size, clamped to 16 through 28.
        float height = Math.max(16F, Math.min(28F, textSize));
        for (Integer index : indexes) {
            // Null, negative or out-of-range indexes are skipped without reserving space.
            if (index == null || index < 0 || index >= component.salesTags.size()) {
                continue;
            }
            DecorationData.SalesTag tag = component.salesTags.get(index);
            Bitmap bitmap = loadBoardImage(tag.picUrl, height, height, false);
            float tagWidth;
            // A loaded picture is drawn as a square; a picture still loading, or one that failed,
            // shows a square badge with the name; a tag without a picture URL becomes a text badge
            // at least as wide as it is tall.
            if (bitmap != null) {
                RectF dst = new RectF(x, baseline - height, x + height, baseline);
                drawBitmapCenterCrop(canvas, bitmap, dst, false);
                tagWidth = height;
            } else if (!TextUtils.isEmpty(tag.picUrl)) {
                drawTagFallback(canvas, tag.name, x, baseline, height, height, grayscale);
                tagWidth = height;
            } else {
                paint.setTextSize(Math.max(11F, height * 0.55F));
                tagWidth = Math.max(height, paint.measureText(tag.name) + 8F);
                drawTagFallback(canvas, tag.name, x, baseline, tagWidth, height, grayscale);
            }
            x += tagWidth + 4F;
        }
        return x;
    }

    /**
     * Reserves a square of the tag height plus a 4 gap for each valid index, using the same clamp
     * as drawSalesTags; with text size 26 each tag reserves 30.
     */
    private float salesTagsWidth(DecorationData.Component component, List<Integer> indexes,
                                 float textSize) {
        if (!"01".equals(DecorationData.string(component.content, "salesTagEnabled"))
                || indexes.isEmpty()) {
            return 0F;
        }
        float total = 0F;
        float height = Math.max(16F, Math.min(28F, textSize));
        for (Integer index : indexes) {
            if (index == null || index < 0 || index >= component.salesTags.size()) {
                continue;
            }
            // Text badges are measured only when drawn; here every valid tag counts as square.
            total += 4F + height;
        }
        return total;
    }

    /**
     * Draws a rounded badge, blue or light gray, with the name in white bold text centered on it;
     * it leaves alignment centered and typeface bold, so callers set their own afterwards.
     */
    private void drawTagFallback(Canvas canvas, String name, float x, float baseline,
                                 float width, float height, boolean grayscale) {
        paint.setColor(grayscale ? Color.LTGRAY : Color.rgb(51, 112, 235));
        RectF rect = new RectF(x, baseline - height, x + width, baseline);
        float radius = height * 0.2F;
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (TextUtils.isEmpty(name)) {
            return;
        }
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(Math.max(10F, height * 0.5F));
        // The baseline sits 27 percent of the badge height above its bottom edge.
        canvas.drawText(ellipsize(name, width - 4F), x + width / 2F, baseline - height * 0.27F, paint);
    }

    /**
     * Draws the sold-out marker on the given baseline and returns the width it takes, or 0 when
     * the range is empty. The marker is a square of max(24, 1.35 times the font size), narrowed to
     * the available range: font 26 gives 35.1, and a range 20 wide narrows it to 20.
     */
    private float drawSoldOut(Canvas canvas, JsonObject content, float left, float right,
                              float baseline, float titleFontSize) {
        boolean atLeft = isSoldOutAtLeft(content);
        boolean cover = isSoldOutCover(content);
        String url = DecorationData.string(content, "soldOutPicUrl");
        float size = soldOutSize(titleFontSize);
        if (right - left <= 0) {
            return 0F;
        }
        // The range is known to be positive here.
        size = Math.min(size, Math.max(0F, right - left));
        // Placed at the range's left for position left, centered for cover, and at the right edge
        // otherwise.
        float startX = atLeft ? left : cover ? left + (right - left - size) / 2F : right - size;
        Bitmap bitmap = loadBoardImage(url, size, size, false);
        if (bitmap != null) {
            RectF dst = new RectF(startX, baseline - size, startX + size, baseline);
            drawBitmapCenterCrop(canvas, bitmap, dst, false);
            return size;
        }
        // Without a loaded picture, red bold text is drawn, using the configured soldOutText or a
        // translated default.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(10F, titleFontSize * 0.45F));
        paint.setColor(Color.rgb(180, 35, 35));
        String text = DecorationData.string(content, "soldOutText");
        if (TextUtils.isEmpty(text)) {
            text = I18nUtils.getString(com.talvatia.translateLib.R.string.yi_shou_qing);
        }
        canvas.drawText(ellipsize(text, size), startX + size / 2F, baseline - size * 0.28F, paint);
        return size;
    }

    /**
     * Markers are off for the styles hide and none; otherwise a non-empty style or a picture URL
     * turns them on.
     */
    private boolean shouldDrawSoldOut(JsonObject content) {
        String style = DecorationData.string(content, "soldOutStyle");
        return !"hide".equalsIgnoreCase(style)
                && !"none".equalsIgnoreCase(style)
                && (!TextUtils.isEmpty(style)
                || !TextUtils.isEmpty(DecorationData.string(content, "soldOutPicUrl")));
    }

    private boolean isSoldOutAtLeft(JsonObject content) {
        return "left".equalsIgnoreCase(DecorationData.string(content, "soldOutPosition"));
    }

    private boolean isSoldOutCover(JsonObject content) {
        return "cover".equalsIgnoreCase(DecorationData.string(content, "soldOutPosition"));
    }

    /**
     * Never below 24, so markers stay visible with small fonts.
     */
    private float soldOutSize(float titleFontSize) {
        return Math.max(24F, titleFontSize * 1.35F);
    }

    /**
     * Joins the live values for the configured attribute ids with '/' in id order, skipping ids
     * with no value; ids 3 and 7 with values Hot and Less sugar give "Hot/Less sugar". Empty when
     * no ids are set or the goods is unknown.
     */
    private String buildAttributeLine(DecorationData.RecommendGoods item, EmenuGoodsData.Goods goods) {
        if (item.attributeIds.isEmpty() || goods == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Long attributeId : item.attributeIds) {
            String value = goods.attributeValues.get(attributeId);
            if (!TextUtils.isEmpty(value)) {
                if (builder.length() > 0) {
                    builder.append('/');
                }
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Draws the box, then a QR code for the first usable content value, fitted inside the box and
     * keeping its aspect, then the border over it.
     */
    private void drawQr(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
        String text = DecorationData.string(component.content, "tableQrUrl",
                "qrUrl", "url", "content");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The cache is keyed by the encoded text only, so the first generated size is reused for
        // later boxes with the same text.
        Bitmap qr = qrBitmapCache.get(text);
        if (qr == null) {
            // Generated at the larger design dimension but at least 120 pixels; a 200 by 150 box
            // asks for 200. A null result is not cached, so the next draw tries again.
            qr = QrCodeUtil.bitmap(text, Math.max(120, Math.round(Math.max(width, height))));
            if (qr != null) {
                qrBitmapCache.put(text, qr);
            }
        }
        if (qr != null) {
            // Alpha is set for the bitmap draw and put back to full before the border, which uses
            // its own opacity.
            paint.setAlpha(mediaAlpha(component.style));
            drawBitmapCenterCrop(canvas, qr, width, height, false);
            paint.setAlpha(255);
            drawBorderOnly(canvas, component.style, width, height);
        }
    }

    /**
     * Order: box background, rounded clip, picture or placeholder at the media alpha, clip
     * removed, then the border on top.
     */
    private void drawImage(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.TRANSPARENT);
        String imageUrl = pictureUrl(component);
        // Pictures fill and crop unless picShowType is normal, which fits the whole picture inside
        // the box.
        boolean stretch = !"normal".equalsIgnoreCase(
                DecorationData.string(component.content, "picShowType"));
        Bitmap bitmap = loadBoardImage(imageUrl, width, height, stretch);
        // The same crop flag goes to Glide and to drawing, and is part of the cache key.
        int clip = clipToRadius(canvas, component.style, width, height);
        paint.setAlpha(mediaAlpha(component.style));
        if (bitmap != null) {
            drawBitmapCenterCrop(canvas, bitmap, width, height, stretch);
        } else {
            drawImagePlaceholder(canvas, width, height);
        }
        paint.setAlpha(255);
        canvas.restoreToCount(clip);
        drawBorderOnly(canvas, component.style, width, height);
    }

    /**
     * Paints the poster frame for a video component: black fill, optional poster and a play
     * triangle. The VideoView child from addVideoViews is placed over the inner area, so this
     * shows until the video draws, or alone when no child exists.
     */
    private void drawVideo(Canvas canvas, DecorationData.Component component, float width, float height) {
        drawStyledBox(canvas, component.style, width, height, Color.BLACK);
        // The whole style's border width wins, falling back to the top-level style;
        // layoutVideoViews uses the same rule to inset the child.
        float borderWidth = DecorationData.number(component.wholeStyle(), "border-width",
                DecorationData.number(component.style, "border-width", 0F));
        paint.setColor(Color.BLACK);
        // Black inside the border so the area under the video is dark whatever background the
        // style sets.
        canvas.drawRect(borderWidth, borderWidth, width - borderWidth, height - borderWidth, paint);
        String posterUrl = DecorationData.string(component.content,
                "posterUrl", "imageUrl", "picUrl");
        Bitmap poster = loadBoardImage(posterUrl, width, height, true);
        if (poster != null) {
            drawBitmapCenterCrop(canvas, poster, width, height, true);
        }

        // Play icon.
        paint.setColor(0xCCFFFFFF);
        path.reset();
        // The triangle is scaled to 13 percent of the shorter side; a 400 by 300 box gives 39.
        float iconSize = Math.min(width, height) * 0.13F;
        path.moveTo(width / 2F - iconSize * 0.35F, height / 2F - iconSize);
        path.lineTo(width / 2F - iconSize * 0.35F, height / 2F + iconSize);
        path.lineTo(width / 2F + iconSize, height / 2F);
        path.close();
        canvas.drawPath(path, paint);
        drawBorderOnly(canvas, component.style, width, height);
    }

    /**
     * Picks the picture to draw: a carousel advances every 5 seconds from the time setDecoration
     * ran, other types use the first picture, and components without pictures fall back to content
     * URL keys.
     */
    private String pictureUrl(DecorationData.Component component) {
        if (!component.pictures.isEmpty()) {
            int index = 0;
            // Carousels switch picture every 5 seconds.
            if (TYPE_CAROUSEL.equals(component.componentType)) {
                long elapsed = SystemClock.uptimeMillis() - carouselStartedAt;
                // Example: 12 seconds elapsed with 3 pictures gives index 2.
                index = (int) ((elapsed / 5000L) % component.pictures.size());
            }
            if (TYPE_CAROUSEL.equals(component.componentType) && component.pictures.size() > 1) {
                // Every carousel draw reposts a redraw in 5 seconds; removing first keeps a single
                // pending callback across all carousels.
                removeCallbacks(carouselRefresh);
                postDelayed(carouselRefresh, 5000L);
            }
            return component.pictures.get(index).picUrl;
        }
        return DecorationData.string(component.content, "imageUrl", "picUrl", "url", "src", "posterUrl");
    }

    /**
     * Adds one VideoView per video component that has a non-empty first picture URL. Each is
     * tagged with its component, which layoutVideoViews and startVideos read back.
     */
    private void addVideoViews() {
        for (DecorationData.Component component : decoration.components) {
            if (!TYPE_VIDEO.equals(component.componentType) || component.pictures.isEmpty()) {
                continue;
            }
            String videoUrl = component.pictures.get(0).picUrl;
            if (TextUtils.isEmpty(videoUrl)) {
                continue;
            }
            // autoplay, muted and loop all default to true when missing from the content.
            VideoView videoView = new VideoView(getContext());
            videoView.setTag(component);
            videoView.setAlpha(mediaAlpha(component.style) / 255F);
            videoView.setVideoURI(Uri.parse(videoUrl));
            boolean autoplay = DecorationData.bool(component.content, "autoplay", true);
            boolean muted = DecorationData.bool(component.content, "muted", true);
            boolean loop = DecorationData.bool(component.content, "loop", true);
            // Playback starts only when prepared and only if videos are active at that moment.
            videoView.setOnPreparedListener(mediaPlayer -> {
                mediaPlayer.setLooping(loop);
                if (muted) {
                    mediaPlayer.setVolume(0F, 0F);
                }
                if (videosActive && autoplay) {
                    videoView.start();
                }
            });
            // Returning true marks the error handled, so VideoView shows no error dialog; the
            // board keeps its poster frame.
            videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
                XLog.e("装修视频播放失败 url=" + videoUrl + ", what=" + what + ", extra=" + extra);
                return true;
            });
            // A 1 by 1 placeholder size until layoutVideoViews sets the real one.
            addView(videoView, new LayoutParams(1, 1));
        }
    }

    /**
     * Places each video child over its component using the same scale and centering as onDraw,
     * inset by the scaled border. Example: scale 0.667, a 600 by 300 component at 100,50 with a 3
     * border gives a 2 pixel inset, a 396 by 196 child and x 66.7 + 2 = 68.7 when the board starts
     * at 0.
     */
    private void layoutVideoViews() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float scale = Math.min(getWidth() / DecorationData.DESIGN_WIDTH, getHeight() / DecorationData.DESIGN_HEIGHT);
        float originX = (getWidth() - DecorationData.DESIGN_WIDTH * scale) / 2F;
        float originY = (getHeight() - DecorationData.DESIGN_HEIGHT * scale) / 2F;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (!(child instanceof VideoView) || !(tag instanceof DecorationData.Component)) {
                continue;
            }
            DecorationData.Component component = (DecorationData.Component) tag;
            // The border width is in design units and is scaled to pixels here.
            float borderWidth = Math.max(0F, DecorationData.number(component.wholeStyle(),
                    "border-width", DecorationData.number(component.style, "border-width", 0F)) * scale);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Kept at least 1 pixel so a border thicker than the component cannot give a zero or
            // negative size.
            params.width = Math.max(1, Math.round(component.width() * scale - borderWidth * 2F));
            params.height = Math.max(1, Math.round(component.height() * scale - borderWidth * 2F));
            child.setLayoutParams(params);
            child.setX(originX + component.x() * scale + borderWidth);
            child.setY(originY + component.y() * scale + borderWidth);
        }
    }

    /**
     * Marks videos active and starts every child whose component allows autoplay; children that
     * are not yet prepared start from their prepared listener.
     */
    public void startVideos() {
        videosActive = true;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (child instanceof VideoView && tag instanceof DecorationData.Component
                    && DecorationData.bool(((DecorationData.Component) tag).content, "autoplay", true)) {
                ((VideoView) child).start();
            }
        }
    }

    /**
     * Pauses every video child and stops later-prepared ones from starting.
     */
    public void pauseVideos() {
        videosActive = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof VideoView) {
                ((VideoView) child).pause();
            }
        }
    }

    /**
     * Walks backwards because removeViewAt shifts the indexes of later children; playback is
     * stopped before each removal.
     */
    private void removeVideoViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof VideoView) {
                ((VideoView) child).stopPlayback();
                removeViewAt(i);
            }
        }
    }

    /**
     * Light gray panel with a mountain and sun shape, drawn in proportion to the box.
     */
    private void drawImagePlaceholder(Canvas canvas, float width, float height) {
        paint.setColor(Color.rgb(245, 247, 250));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(Color.rgb(190, 198, 210));
        path.reset();
        path.moveTo(width * 0.12F, height * 0.8F);
        path.lineTo(width * 0.40F, height * 0.4F);
        path.lineTo(width * 0.58F, height * 0.63F);
        path.lineTo(width * 0.72F, height * 0.46F);
        path.lineTo(width * 0.91F, height * 0.8F);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawCircle(width * 0.75F, height * 0.25F, Math.min(width, height) * 0.08F, paint);
    }

    /**
     * Draws into the component's local box from 0,0.
     */
    private void drawBitmapCenterCrop(Canvas canvas, Bitmap bitmap, float width, float height, boolean fill) {
        drawBitmapCenterCrop(canvas, bitmap, new RectF(0, 0, width, height), fill);
    }

    /**
     * With fill, crops the source to the destination's aspect and stretches it over the whole
     * destination; without fill, shrinks the destination to the bitmap's aspect and centers it,
     * which changes the passed rect.
     */
    private void drawBitmapCenterCrop(Canvas canvas, Bitmap bitmap, RectF dst, boolean fill) {
        bitmapSource.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float dstWidth = dst.width();
        float dstHeight = dst.height();
        // Example: a 1000 by 500 bitmap into 300 by 300 gives scale min(0.3, 0.6) = 0.3, so it is
        // drawn 300 by 150 and centered vertically.
        if (!fill) {
            // Fit inside the destination, centered.
            float scale = Math.min(dstWidth / bitmap.getWidth(), dstHeight / bitmap.getHeight());
            float fitWidth = bitmap.getWidth() * scale;
            float fitHeight = bitmap.getHeight() * scale;
            float fitLeft = dst.centerX() - fitWidth / 2F;
            float fitTop = dst.centerY() - fitHeight / 2F;
            dst.set(fitLeft, fitTop, fitLeft + fitWidth, fitTop + fitHeight);
        } else {
            // Crop the source to the destination aspect ratio.
            float bitmapRatio = bitmap.getWidth() / (float) bitmap.getHeight();
            float dstRatio = dstWidth / dstHeight;
            // Example: a 1000 by 500 bitmap into a square has ratio 2 against 1, so the middle 500
            // by 500 of the source is used, starting at x 250.
            if (bitmapRatio > dstRatio) {
                int sourceWidth = Math.round(bitmap.getHeight() * dstRatio);
                int left = (bitmap.getWidth() - sourceWidth) / 2;
                bitmapSource.set(left, 0, left + sourceWidth, bitmap.getHeight());
            } else {
                int sourceHeight = Math.round(bitmap.getWidth() / dstRatio);
                int top = (bitmap.getHeight() - sourceHeight) / 2;
                bitmapSource.set(0, top, bitmap.getWidth(), top + sourceHeight);
            }
        }
        canvas.drawBitmap(bitmap, bitmapSource, dst, paint);
    }

    /**
     * Converts a size in design units to view pixels with the current board scale, so Glide
     * decodes near the size drawn; before layout the scale is 1. A new view size makes new keys
     * and so new requests.
     */
    private Bitmap loadBoardImage(String url, float width, float height, boolean centerCrop) {
        float scale = getWidth() > 0 && getHeight() > 0
                ? Math.min(getWidth() / DecorationData.DESIGN_WIDTH, getHeight() / DecorationData.DESIGN_HEIGHT) : 1F;
        return loadImage(url, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), centerCrop);
    }

    /**
     * Returns the bitmap when it has arrived, otherwise null. The first miss for a key starts a
     * Glide request; later misses while it is in flight, or after it failed, return null without a
     * new request until clearImageRequests runs.
     */
    private Bitmap loadImage(String url, int width, int height, boolean centerCrop) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int requestWidth = Math.max(1, width);
        int requestHeight = Math.max(1, height);
        // The key includes size and crop mode, so the same URL drawn at two sizes is loaded twice.
        String key = url + '|' + requestWidth + 'x' + requestHeight
                + (centerCrop ? "|crop" : "|fit");
        // A loaded bitmap is returned even while its target is still registered.
        Bitmap cached = loadedImages.get(key);
        if (cached != null) {
            return cached;
        }
        // Also true after a failed load, because onLoadFailed leaves the target registered.
        if (imageTargets.containsKey(key)) {
            return null;
        }

        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(requestWidth, requestHeight) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // Ignores callbacks from targets that were cleared or replaced for this key.
                if (imageTargets.get(key) != this) {
                    return;
                }
                loadedImages.put(key, resource);
                // The redraw finds the bitmap in loadedImages and draws it in place of the
                // placeholder.
                postInvalidateOnAnimation();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (imageTargets.get(key) != this) {
                    return;
                }
                XLog.e("装修图片加载失败 url=" + url);
                postInvalidateOnAnimation();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // Glide calls this when it releases the bitmap; the entry is dropped so the bitmap
                // is not drawn after release.
                if (imageTargets.get(key) == this) {
                    imageTargets.remove(key);
                    loadedImages.remove(key);
                }
            }
        };
        // Registered before into() because Glide can deliver a memory-cached bitmap at once, and
        // the identity check would otherwise drop it.
        imageTargets.put(key, target);
        if (centerCrop) {
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(target);
        } else {
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .fitCenter()
                    .into(target);
        }
        return null;
    }

    /**
     * Cancels every outstanding or finished image request and forgets all loaded bitmaps; the next
     * draw requests what it needs again.
     */
    private void clearImageRequests() {
        List<CustomTarget<Bitmap>> targets = new ArrayList<>(imageTargets.values());
        // The maps are emptied before the Glide clears, so the onLoadCleared callbacks they
        // trigger find no matching entry and leave the maps alone.
        imageTargets.clear();
        loadedImages.clear();
        for (CustomTarget<Bitmap> target : targets) {
            // Cleared through the application context, so this works even after the view has left
            // its window.
            Glide.with(getContext().getApplicationContext()).clear(target);
        }
    }

    /**
     * Videos, the queued carousel redraw and image requests are released on detach.
     * onAttachedToWindow recreates the videos and redraws, which requests the images again.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeVideoViews();
        removeCallbacks(carouselRefresh);
        clearImageRequests();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Video children are removed on detach, so they are created again unless they still exist.
        boolean hasVideoViews = false;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof VideoView) {
                hasVideoViews = true;
                break;
            }
        }
        if (!hasVideoViews) {
            addVideoViews();
            layoutVideoViews();
        }
        invalidate();
    }

    /**
     * Returns the first listed price, or the fallback when the goods is null or has no prices.
     */
    private long firstPrice(EmenuGoodsData.Goods goods, long fallback) {
        return goods == null || goods.prices.isEmpty() ? fallback : goods.prices.get(0).amount;
    }

    /**
     * The currency sign is added only for the "02" prefix code and a non-empty sign: position "0"
     * puts it in front, "1" behind, any other position leaves it out. Example: 1250 with sign $
     * and position 0 gives "$12.50".
     */
    private String formatAmount(long amount, String pricePrefix) {
        String text = simpleAmount(amount);
        if ("02".equals(pricePrefix) && !TextUtils.isEmpty(currencySign)) {
            if ("0".equals(currencyPosition)) {
                return currencySign + text;
            }
            if ("1".equals(currencyPosition)) {
                return text + currencySign;
            }
        }
        return text;
    }

    /**
     * Amounts are in hundredths: 1500 gives "15" and 1250 gives "12.50". The China locale fixes
     * the decimal separator as a dot.
     */
    private String simpleAmount(long amount) {
        if (amount % 100L == 0L) {
            return String.valueOf(amount / 100L);
        }
        return String.format(Locale.CHINA, "%.2f", amount / 100.0D);
    }

    /**
     * Keeps the text after the first full-width colon, or the whole value when there is none;
     * "Size：L" gives "L".
     */
    private String compactAttribute(String value) {
        int index = value.indexOf('：');
        return index >= 0 ? value.substring(index + 1) : value;
    }

    /**
     * Returns an empty string for empty text or a non-positive width, the text unchanged when it
     * fits, otherwise the longest prefix that fits with room for the ellipsis character.
     */
    private String ellipsize(String text, float maxWidth) {
        if (TextUtils.isEmpty(text) || maxWidth <= 0) {
            return "";
        }
        if (paint.measureText(text) <= maxWidth) {
            return text;
        }
        // Measured with the current paint, so the caller's text size must already be set.
        float ellipsisWidth = paint.measureText("…");
        int count = paint.breakText(text, true, Math.max(0F, maxWidth - ellipsisWidth), null);
        return count <= 0 ? "" : text.substring(0, count) + "…";
    }

    /**
     * A top-level key with a non-null value wins; otherwise the value comes from whole, with the
     * default when whole lacks it too.
     */
    private float styleNumber(JsonObject style, JsonObject whole, String key, float defaultValue) {
        if (style != null && style.has(key) && !style.get(key).isJsonNull()) {
            return DecorationData.number(style, key, defaultValue);
        }
        return DecorationData.number(whole, key, defaultValue);
    }

    private String styleString(JsonObject style, JsonObject whole, String key) {
        if (style != null && style.has(key) && !style.get(key).isJsonNull()) {
            return DecorationData.string(style, key);
        }
        return DecorationData.string(whole, key);
    }

    /**
     * A missing or non-numeric weight gives 0, which is never bold.
     */
    private int numberWeight(JsonObject style) {
        String value = DecorationData.string(style, "font-weight");
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Accepts transparent, rgba() with a fractional alpha, rgb(), and anything Color.parseColor
     * reads such as #RRGGBB, #AARRGGBB or color names. An empty value or any parse failure gives
     * the default color.
     */
    private int parseColor(String value, int defaultColor) {
        if (TextUtils.isEmpty(value) || "transparent".equalsIgnoreCase(value)) {
            return "transparent".equalsIgnoreCase(value) ? Color.TRANSPARENT : defaultColor;
        }
        try {
            // Alpha is a fraction scaled to 0 to 255; 0.5 gives 128.
            if (value.startsWith("rgba(")) {
                String[] parts = value.substring(5, value.length() - 1).split(",");
                if (parts.length == 4) {
                    int alpha = Math.round(Float.parseFloat(parts[3].trim()) * 255F);
                    return Color.argb(alpha,
                            Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()));
                }
            }
            if (value.startsWith("rgb(")) {
                String[] parts = value.substring(4, value.length() - 1).split(",");
                if (parts.length == 3) {
                    return Color.rgb(Integer.parseInt(parts[0].trim()),
                            Integer.parseInt(parts[1].trim()),
                            Integer.parseInt(parts[2].trim()));
                }
            }
            // Color.parseColor throws IllegalArgumentException for unknown strings; the catch
            // turns that, and number format errors above, into the default.
            return Color.parseColor(value);
        } catch (RuntimeException ignored) {
            return defaultColor;
        }
    }

    /**
     * Scales the color's existing alpha by the opacity; values above 1 are read as percentages.
     */
    private int applyOpacity(int color, float opacity) {
        // Opacity may be given as a percentage.
        if (opacity > 1F) {
            opacity /= 100F;
        }
        // Example: an opaque color with opacity 30 gives 0.3 and alpha round(76.5) = 77; opacity 1
        // keeps the alpha unchanged.
        int alpha = Math.round(Color.alpha(color) * Math.max(0F, Math.min(1F, opacity)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
