/*
 * Draws orders as a paged grid of display codes, each with an optional channel icon, under a title
 * placed on top or to the left. bind stores the component, starts Glide icon loads and filters the
 * orders into displayItems; setOrders refilters with the same component. onDraw and pageCount both
 * size the grid through calculateGrid, so the page count follows the view size and the current
 * filter. The nextPage runnable runs on the main looper and advances pageIndex; start, pause and
 * release turn it on and off. One Paint is shared by measuring and drawing, so each step sets the
 * size, typeface and spacing it needs.
 */
package com.talvatia.pay.saas.jhp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.jhp.model.OrderType;
import com.talvatia.pay.saas.model.DecorationData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class JhpOrderComponentView extends View {

    /**
     * Default page interval; bind never lets the configured interval go below 2000 ms.
     */
    private static final long DEFAULT_PAGE_INTERVAL_MS = 5000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RequestManager glide;
    private final List<OrderItem> sourceItems = new ArrayList<>();
    private final List<OrderItem> displayItems = new ArrayList<>();
    /**
     * Icons loaded so far, keyed by the two-digit channel type from channelTypeFromIcon; the Glide
     * callbacks fill and empty this map after bind returns.
     */
    private final Map<String, Bitmap> iconBitmaps = new HashMap<>();
    /**
     * Kept so clearIconRequests can cancel every pending or finished Glide target before new loads
     * start or the view is released.
     */
    private final Map<String, CustomTarget<Bitmap>> iconTargets = new HashMap<>();
    private DecorationData.Component component;
    private boolean active = true;
    /**
     * Zero-based page shown by onDraw; bind, setOrders and onSizeChanged reset it to 0.
     */
    private int pageIndex;
    private long pageIntervalMs = DEFAULT_PAGE_INTERVAL_MS;
    /**
     * Recomputes the page count on each tick because orders or size may have changed since it was
     * posted. It wraps around: with 3 pages, index 2 goes to 0. It then reposts itself.
     */
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int pageCount = pageCount();
            if (!active || pageCount <= 1) {
                return;
            }
            pageIndex = (pageIndex + 1) % pageCount;
            invalidate();
            scheduleNextPage();
        }
    };

    JhpOrderComponentView(Context context) {
        super(context);
        glide = Glide.with(context);
    }

    /**
     * component must be set first, because loadComponentIcons and rebuildDisplayItems do nothing
     * while it is null. The interval is clamped: a configured 1500 becomes 2000, and a missing
     * value gives 5000.
     */
    void bind(DecorationData.Component component, List<OrderItem> orders) {
        this.component = component;
        loadComponentIcons();
        sourceItems.clear();
        if (orders != null) {
            sourceItems.addAll(orders);
        }
        rebuildDisplayItems();
        pageIntervalMs = Math.max(2000L, Math.round(DecorationData.number(
                component.content, "autoPageInterval", (float) DEFAULT_PAGE_INTERVAL_MS)));
        pageIndex = 0;
        invalidate();
        scheduleNextPage();
    }

    /**
     * Keeps the current component and its icons, so only the filtering and paging start over.
     */
    void setOrders(List<OrderItem> orders) {
        sourceItems.clear();
        if (orders != null) {
            sourceItems.addAll(orders);
        }
        rebuildDisplayItems();
        pageIndex = 0;
        invalidate();
        scheduleNextPage();
    }

    /**
     * Resumes paging; scheduleNextPage still posts nothing when everything fits on one page.
     */
    void start() {
        active = true;
        scheduleNextPage();
    }

    void pause() {
        active = false;
        handler.removeCallbacks(nextPage);
    }

    /**
     * After this call the view keeps its component but has no items, so it draws an empty grid
     * until bind or setOrders is called again.
     */
    void release() {
        pause();
        clearIconRequests();
        sourceItems.clear();
        displayItems.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing can be laid out before the first bind or before the view has a size.
        if (component == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        JsonObject content = component.content;
        JsonObject style = component.style;
        JsonObject titleStyle = DecorationData.object(style, "titleText");
        JsonObject textStyle = DecorationData.object(style, "text");
        JsonObject iconStyle = DecorationData.object(style, "icon");
        String title = DecorationData.string(content, "title");
        // The count is the number of filtered items, not the number passed in.
        if (DecorationData.bool(content, "showCount", true)) {
            title = title + " (" + displayItems.size() + ")";
        }
        // When the title sits on the left, calculateGrid leaves the paint set to the bold title
        // size, so the title drawn next uses the size it was measured at.
        GridLayout grid = calculateGrid(title);

        if (!TextUtils.isEmpty(title)) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(grid.titleLeft ? Paint.Align.LEFT : Paint.Align.CENTER);
            paint.setTextSize(grid.titleSize);
            paint.setColor(JhpDecorationStyle.color(DecorationData.string(titleStyle, "color"), Color.DKGRAY));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs on a line: the full view
            // height for a left title, or the title band for a top title.
            float titleY = grid.titleLeft
                    ? getHeight() / 2f - (metrics.ascent + metrics.descent) / 2f
                    : grid.titleBandHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
            if (grid.titleLeft) {
                canvas.save();
                // The clip stops a long left title from running into the grid; gridLeft is capped
                // at half the view width.
                canvas.clipRect(0, 0, grid.gridLeft - grid.titleGap, getHeight());
                canvas.drawText(title, 0, titleY, paint);
                canvas.restore();
            } else {
                canvas.drawText(title, getWidth() / 2f, titleY, paint);
            }
        }

        float textSize = Math.max(1f, DecorationData.number(textStyle, "font-size", 50f));
        paint.setTextSize(textSize);
        paint.setColor(JhpDecorationStyle.color(DecorationData.string(textStyle, "color"), Color.BLACK));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, isBold(DecorationData.string(textStyle, "font-weight"))
                ? Typeface.BOLD : Typeface.NORMAL));
        float letterSpacing = DecorationData.number(textStyle, "letter-spacing", 0f);
        // Style letter-spacing is in pixels, but Paint takes ems: 5 px at a 50 px text size gives
        // 0.1.
        paint.setLetterSpacing(textSize <= 0f ? 0f : letterSpacing / textSize);

        boolean showIcon = DecorationData.bool(content, "showIcon", true);
        String numPosition = DecorationData.string(content, "numPosition");
        float iconSize = Math.max(0f, DecorationData.number(iconStyle, "width", 50f));
        float gap = Math.max(0f, DecorationData.number(iconStyle, "gap", 28f));
        boolean topOrder = "top".equalsIgnoreCase(numPosition);
        // Clamped so a stale pageIndex draws nothing instead of reading past the list. With 14
        // items and a page size of 12, page 1 draws items 12 and 13.
        int start = Math.min(displayItems.size(), pageIndex * grid.pageSize);
        int end = Math.min(displayItems.size(), start + grid.pageSize);
        // Icon positions are only aligned per column when icons sit beside the text; in the top
        // layout each cell centres its own icon.
        float[] iconLefts = calculateAlignedIconLeft(grid.columns, grid.columnWidth, grid.gridLeft,
                showIcon && !topOrder, iconSize, gap);
        for (int i = start; i < end; i++) {
            int local = i - start;
            // Cells fill row by row: with 2 columns, local index 3 is row 1, column 1.
            int row = local / grid.columns;
            int col = local % grid.columns;
            float left = grid.gridLeft + col * grid.columnWidth;
            float top = grid.gridTop + row * grid.rowHeight;
            drawOrder(canvas, displayItems.get(i), left, top, grid.columnWidth, grid.rowHeight,
                    showIcon, numPosition, iconSize, gap, iconLefts[col]);
        }
        // Reset so later measuring, such as the left-title width in calculateGrid, is not skewed
        // by the item spacing.
        paint.setLetterSpacing(0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The page size depends on the view size, so paging restarts and the timer is posted again
        // with the new count.
        pageIndex = 0;
        scheduleNextPage();
    }

    private void drawOrder(Canvas canvas, OrderItem order, float left, float top, float width,
                           float height, boolean showIcon, String numPosition, float baseIconSize,
                           float gap, float iconLeft) {
        String text = order.getDisplayCode();
        float textWidth = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        boolean topOrder = "top".equalsIgnoreCase(numPosition);
        String channelType = effectiveChannelType(order);
        Bitmap bitmap = showIcon ? iconBitmaps.get(channelType) : null;
        // When showIcon is on and no bitmap has loaded for the type, the default icon resource for
        // that order type is drawn instead.
        Drawable fallback = showIcon && bitmap == null
                ? getResources().getDrawable(OrderType.fromChannelType(channelType).defaultIconRes,
                getContext().getTheme())
                : null;
        boolean hasIcon = bitmap != null || fallback != null;
        float baseTextSize = paint.getTextSize();
        // In the top layout the icon is stacked above the text, so it adds height; otherwise it
        // sits beside the text and adds width.
        float contentHeight = metrics.descent - metrics.ascent
                + (hasIcon && topOrder ? baseIconSize + gap : 0f);
        float contentWidth = topOrder
                ? Math.max(textWidth, hasIcon ? baseIconSize : 0f)
                : textWidth + (hasIcon ? baseIconSize + gap : 0f);
        // Shrink text and icon together when the content does not fit the cell.
        float fitScale = Math.min(1f, Math.min(height / Math.max(1f, contentHeight),
                width / Math.max(1f, contentWidth)));
        // Example: a 200 px cell holding 400 px of content gives a fitScale of 0.5, so 50 px text
        // becomes 25 px, a 50 px icon 25 px and a 28 px gap 14 px.
        if (fitScale < 1f) {
            paint.setTextSize(Math.max(1f, baseTextSize * fitScale));
            textWidth = paint.measureText(text);
            metrics = paint.getFontMetrics();
            baseIconSize *= fitScale;
            gap *= fitScale;
        }
        // The icon and text are centred as one block, icon first, with the text baseline one gap
        // below the icon.
        if (hasIcon && topOrder) {
            float scaledContentHeight = baseIconSize + gap + (metrics.descent - metrics.ascent);
            float iconTop = top + Math.max(0f, (height - scaledContentHeight) / 2f);
            float iconLeft2 = left + (width - baseIconSize) / 2f;
            drawIcon(canvas, bitmap, fallback, iconLeft2, iconTop, baseIconSize);
            paint.setTextAlign(Paint.Align.CENTER);
            float centerX = left + width / 2f;
            float y = iconTop + baseIconSize + gap - metrics.ascent;
            canvas.drawText(text, centerX, y, paint);
            // The paint is shared by every cell, so the base size is restored before returning.
            paint.setTextSize(baseTextSize);
            return;
        }
        float scaledContentWidth = textWidth + (hasIcon ? baseIconSize + gap : 0f);
        // The column-aligned icon position is only used for cells that were not scaled; a scaled
        // cell centres its own content so it stays inside the cell.
        float x = hasIcon && fitScale == 1f ? iconLeft : left + Math.max(0f, (width - scaledContentWidth) / 2f);
        if (hasIcon) {
            float iconTop = top + (height - baseIconSize) / 2f;
            drawIcon(canvas, bitmap, fallback, x, iconTop, baseIconSize);
            x += baseIconSize + gap;
        }
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = top + height / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, x, baseline, paint);
        paint.setTextSize(baseTextSize);
    }

    /**
     * Finds the widest display code among every item in each column, across all pages, so icons
     * stay in the same place when the page turns. Each page starts at a multiple of the page size,
     * and that is a multiple of columns, so item i always falls in column i % columns. Example:
     * column 300, icon 50, gap 28 and widest code 150 give content of 228 and an offset of 36.
     */
    private float[] calculateAlignedIconLeft(int columns, float columnWidth, float gridLeft,
                                             boolean horizontalLayout, float baseIconSize, float gap) {
        float[] lefts = new float[columns];
        for (int col = 0; col < columns; col++) {
            float maxText = 0f;
            if (horizontalLayout) {
                for (int index = col; index < displayItems.size(); index += columns) {
                    maxText = Math.max(maxText, paint.measureText(displayItems.get(index).getDisplayCode()));
                }
            }
            float contentWidth = horizontalLayout ? baseIconSize + gap + maxText : 0f;
            lefts[col] = gridLeft + col * columnWidth + Math.max(0f, (columnWidth - contentWidth) / 2f);
        }
        return lefts;
    }

    /**
     * An empty selection means no filter, so every source item is shown.
     */
    private void rebuildDisplayItems() {
        displayItems.clear();
        if (component == null) {
            return;
        }
        Set<String> selected = selectedOrderTypes(component);
        for (OrderItem item : sourceItems) {
            if (!selected.isEmpty() && !selected.contains(effectiveChannelType(item))) {
                continue;
            }
            displayItems.add(item);
        }
    }

    /**
     * Configured icons take priority. If none are configured, orderTypes is used, then
     * defaultOrderTypes if orderTypes is not an array. Values in the icon-type range are converted
     * to channel types; others are kept as written. If icons exist but none map to a type, the set
     * is empty and nothing is filtered.
     */
    private Set<String> selectedOrderTypes(DecorationData.Component component) {
        Set<String> result = new HashSet<>();
        if (!component.icons.isEmpty()) {
            for (DecorationData.IconData icon : component.icons) {
                String type = channelTypeFromIcon(icon.iconType);
                if (!TextUtils.isEmpty(type)) {
                    result.add(type);
                }
            }
            return result;
        }
        JsonObject content = component.content;
        JsonElement element = content.get("orderTypes");
        if (element == null || !element.isJsonArray()) {
            element = content.get("defaultOrderTypes");
        }
        if (element == null || !element.isJsonArray()) {
            return result;
        }
        for (JsonElement value : element.getAsJsonArray()) {
            if (!value.isJsonPrimitive()) {
                continue;
            }
            String configured = value.getAsString();
            String normalized = channelTypeFromIcon(configured);
            result.add(TextUtils.isEmpty(normalized) ? configured : normalized);
        }
        return result;
    }

    /**
     * Old requests are cancelled first so a late callback cannot put a stale icon into the map.
     * iconPic is preferred over unSelectedPic. Each result is decoded at 128×128 and triggers a
     * redraw when it arrives.
     */
    private void loadComponentIcons() {
        clearIconRequests();
        if (component == null) {
            return;
        }
        for (DecorationData.IconData item : component.icons) {
            String channelType = channelTypeFromIcon(item.iconType);
            String url = !TextUtils.isEmpty(item.iconPic) ? item.iconPic : item.unSelectedPic;
            if (TextUtils.isEmpty(channelType) || TextUtils.isEmpty(url)) {
                continue;
            }
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(128, 128) {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    iconBitmaps.put(channelType, resource);
                    invalidate();
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    iconBitmaps.remove(channelType);
                    invalidate();
                }
            };
            iconTargets.put(channelType, target);
            glide.asBitmap().load(url).dontAnimate().into(target);
        }
    }

    private void clearIconRequests() {
        for (CustomTarget<Bitmap> target : iconTargets.values()) {
            glide.clear(target);
        }
        iconTargets.clear();
        iconBitmaps.clear();
    }

    // Icon types 11..17 map to channel types "01".."07".
    private static String channelTypeFromIcon(String iconType) {
        if (TextUtils.isEmpty(iconType)) {
            return "";
        }
        try {
            // Non-numeric or out-of-range values fall through to the empty string, which callers
            // treat as no type.
            int value = Integer.parseInt(iconType);
            if (value >= 11 && value <= 17) {
                return String.format(Locale.US, "%02d", value - 10);
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }

    /**
     * Filtering and icon lookup both use this one mapping, so the icon shown always matches the
     * type that passed the filter.
     */
    private static String effectiveChannelType(OrderItem item) {
        return OrderType.fromCashierChannel(item.channelType, item.isTakeOut, item.orderType).channelType;
    }

    /**
     * Returns 1 before layout so the timer is not posted. Ceiling division: 13 items with 12 per
     * page give 2 pages.
     */
    private int pageCount() {
        if (component == null || getWidth() <= 0 || getHeight() <= 0) {
            return 1;
        }
        String title = DecorationData.string(component.content, "title");
        if (DecorationData.bool(component.content, "showCount", true)) {
            title = title + " (" + displayItems.size() + ")";
        }
        int pageSize = calculateGrid(title).pageSize;
        return Math.max(1, (displayItems.size() + pageSize - 1) / pageSize);
    }

    /**
     * The top title band is 1.65 times the title size: size 36 with a gap of 10 puts the grid top
     * at 69.4. Columns come from colNum, then columnCount, then 2, clamped to 1–4; rows are
     * clamped to 1–10 and default to 6.
     */
    private GridLayout calculateGrid(String title) {
        JsonObject content = component.content;
        JsonObject titleStyle = DecorationData.object(component.style, "titleText");
        float titleSize = Math.max(1f, DecorationData.number(titleStyle, "font-size", 36f));
        float titleGap = Math.min(200f, Math.max(0f, DecorationData.number(titleStyle, "gap", 10f)));
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean titleLeft = "left".equalsIgnoreCase(DecorationData.string(content, "titlePosition"));
        float titleBand = hasTitle && !titleLeft ? titleSize * 1.65f : 0f;
        float gridTop = titleBand + (titleBand > 0f ? titleGap : 0f);
        float gridLeft = 0f;
        if (hasTitle && titleLeft) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(titleSize);
            gridLeft = Math.max(0f, Math.min(getWidth() * 0.5f, paint.measureText(title) + titleGap));
        }
        int columns = Math.max(1, Math.min(4, Math.round(DecorationData.number(
                content, "colNum", DecorationData.number(content, "columnCount", 2f)))));
        int rows = Math.max(1, Math.min(10, Math.round(DecorationData.number(content, "rowNum", 6f))));
        float gridWidth = Math.max(1f, getWidth() - gridLeft);
        float gridHeight = Math.max(1f, getHeight() - gridTop);
        return new GridLayout(titleLeft, titleSize, titleGap, titleBand, gridLeft, gridTop,
                columns, rows, gridWidth / columns, gridHeight / rows);
    }

    private void scheduleNextPage() {
        // Removing first keeps at most one pending page turn, however many callers reschedule.
        handler.removeCallbacks(nextPage);
        if (active && pageCount() > 1) {
            handler.postDelayed(nextPage, pageIntervalMs);
        }
    }

    /**
     * "bold" or a numeric weight of 600 or more counts as bold. null, "normal" and other text give
     * false.
     */
    private static boolean isBold(String value) {
        if ("bold".equalsIgnoreCase(value)) {
            return true;
        }
        try {
            return Integer.parseInt(value) >= 600;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private void drawIcon(Canvas canvas, Bitmap bitmap, Drawable fallback,
                          float left, float top, float size) {
        // Rounds to whole pixels and keeps at least 1 px, so bitmaps and drawables get the same
        // bounds.
        int iconSize = Math.max(1, Math.round(size));
        int iconLeft = Math.round(left);
        int iconTop = Math.round(top);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null,
                    new RectF(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize), paint);
        } else if (fallback != null) {
            fallback.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            fallback.draw(canvas);
        }
    }

    /**
     * Result of one layout pass; pageSize is rows times columns.
     */
    private static final class GridLayout {
        final boolean titleLeft;
        final float titleSize;
        final float titleGap;
        final float titleBandHeight;
        final float gridLeft;
        final float gridTop;
        final int columns;
        final int pageSize;
        final float columnWidth;
        final float rowHeight;

        GridLayout(boolean titleLeft, float titleSize, float titleGap, float titleBandHeight,
                   float gridLeft, float gridTop, int columns, int rows,
                   float columnWidth, float rowHeight) {
            this.titleLeft = titleLeft;
            this.titleSize = titleSize;
            this.titleGap = titleGap;
            this.titleBandHeight = titleBandHeight;
            this.gridLeft = gridLeft;
            this.gridTop = gridTop;
            this.columns = columns;
            this.pageSize = rows * columns;
            this.columnWidth = columnWidth;
            this.rowHeight = rowHeight;
        }
    }
}
