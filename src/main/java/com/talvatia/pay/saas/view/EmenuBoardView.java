/*
 * Renders a menu board onto a Canvas from an EmenuGoodsData snapshot, and scales every size by the
 * view width divided by 960. onDraw chooses one of two layouts from the aspect ratio. It then
 * draws the advertisement panel, the attribute footer and the category grid, and the grid draws
 * each category card and its goods rows. All draw methods share one Paint and one RectF, so each
 * step sets its own colour, size and alignment, and restores FILL style or the default typeface
 * where later steps expect them. setData replaces the snapshot and requests a redraw.
 */
package com.talvatia.pay.saas.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 用 Canvas 绘制点单屏，尺寸与字号随 View 实际宽度等比例缩放。
 */
public final class EmenuBoardView extends View {

    /**
     * Shared by every draw method, so its state carries over between calls; a method that switches
     * to STROKE sets FILL again before returning, and bold or serif typefaces are reset to DEFAULT
     * after use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every rectangle; each method sets its bounds right before drawing, so no method
     * depends on an earlier value.
     */
    private final RectF rect = new RectF();
    /**
     * Never null, since it starts empty and setData replaces null with an empty instance; the draw
     * methods read its lists without null checks.
     */
    private EmenuGoodsData data = new EmenuGoodsData();

    public EmenuBoardView(Context context) {
        super(context);
    }

    public EmenuBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmenuBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null argument gives an empty board, which shows the placeholder texts; invalidate
     * schedules onDraw with the new data.
     */
    public void setData(EmenuGoodsData data) {
        this.data = data == null ? new EmenuGoodsData() : data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Returns before layout has sized the view, which also avoids dividing by a zero height in
        // the aspect-ratio test.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Design units are based on a 960-wide board: at width 1920, k is 2, so the outer margin
        // is 32 and the left panel 680.
        float k = width / 960f;
        float outer = 16f * k;
        float gap = 10f * k;
        // A 1920x1080 view (ratio 1.78) is classic, with a 74k footer under the category grid on
        // the right; a 1280x1024 view (1.25) puts a 166k footer under the advertisement on the
        // left.
        boolean classicInfo = width / height >= 1.55f;
        float leftWidth = 340f * k;
        float infoHeight = (classicInfo ? 74f : 166f) * k;
        float rightX = outer + leftWidth + gap;
        // At width 960 (k = 1), rightX is 16 + 340 + 10 = 366, so rightWidth is 960 - 16 - 366 =
        // 578.
        float rightWidth = width - outer - rightX;
        // In the classic layout the footer shares the right column with the grid, so the grid
        // loses infoHeight plus a gap; otherwise the advertisement column gives up that height.
        float categoryHeight = classicInfo
                ? height - outer * 2f - infoHeight - gap
                : height - outer * 2f;
        float advertisementHeight = classicInfo
                ? height - outer * 2f
                : height - outer * 2f - infoHeight - gap;

        drawAdvertisement(canvas, outer, outer, leftWidth, advertisementHeight, k);
        if (classicInfo) {
            drawFooter(canvas, rightX, outer + categoryHeight + gap, rightWidth, infoHeight, k, true);
        } else {
            drawFooter(canvas, outer, height - outer - infoHeight, leftWidth, infoHeight, k, false);
        }
        // classicInfo is passed as compactFooter, which limits the grid to 2 rows when the footer
        // sits below it and allows 3 when it does not.
        drawCategoryGrid(canvas, rightX, outer, rightWidth, categoryHeight, k, classicInfo);
    }

    private void drawAdvertisement(Canvas canvas, float x, float y, float width, float height, float k) {
        rect.set(x, y, x + width, y + height);
        paint.setShader(new LinearGradient(x, y, x + width, y + height,
                new int[]{Color.rgb(5, 5, 5), Color.rgb(22, 17, 10), Color.BLACK},
                null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 10f * k, 10f * k, paint);
        // Cleared because a shader on the Paint overrides its colour, and every later draw relies
        // on setColor.
        paint.setShader(null);

        paint.setColor(Color.rgb(226, 184, 111));
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(36f * k);
        // Text positions are fractions of the panel height, so the slogan keeps its relative place
        // in both layouts.
        canvas.drawText(I18nUtils.getString(R.string.yi_bei_hao_cha), x + width / 2f, y + height * 0.22f, paint);
        canvas.drawText(I18nUtils.getString(R.string.zhi_yu_mei_yi_tian), x + width / 2f, y + height * 0.31f, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(11f * k);
        canvas.drawText(I18nUtils.getString(R.string.jiang_xin_hao_cha_zi_ran_hao_wei), x + width / 2f, y + height * 0.36f, paint);

        // Decorative shapes placed as fractions of the panel; nothing here reads the board data.
        float dx = x + width * 0.52f;
        float dy = y + height * 0.50f;
        paint.setColor(Color.rgb(238, 171, 73));
        rect.set(dx, dy, x + width * 0.78f, y + height * 0.88f);
        canvas.drawRoundRect(rect, 16f * k, 16f * k, paint);
        paint.setColor(Color.rgb(204, 72, 52));
        canvas.drawCircle(x + width * 0.65f, dy + 8f * k, 35f * k, paint);
        paint.setColor(Color.rgb(40, 37, 32));
        rect.set(x + width * 0.20f, dy - 10f * k, x + width * 0.44f, y + height * 0.87f);
        canvas.drawRoundRect(rect, 14f * k, 14f * k, paint);
        paint.setColor(Color.rgb(230, 230, 225));
        paint.setStrokeWidth(5f * k);
        canvas.drawLine(x + width * 0.31f, dy - 25f * k, x + width * 0.31f, dy + 12f * k, paint);
    }

    private void drawCategoryGrid(Canvas canvas, float x, float y, float width, float height, float k, boolean compactFooter) {
        // With 2 columns, at most 4 or 6 categories are shown, and any further categories are not
        // drawn.
        int rows = compactFooter ? 2 : 3;
        int columns = 2;
        float gap = 10f * k;
        // One gap separates the two columns: a 578-wide area gives two 284-wide cards.
        float cardWidth = (width - gap) / columns;
        float cardHeight = (height - gap * (rows - 1)) / rows;
        int visibleCategories = Math.min(data.categories.size(), rows * columns);

        for (int index = 0; index < visibleCategories; index++) {
            // Row-major placement: index 3 lands in row 1, column 1.
            int row = index / columns;
            int column = index % columns;
            drawCategory(canvas, data.categories.get(index),
                    x + column * (cardWidth + gap),
                    y + row * (cardHeight + gap),
                    cardWidth, cardHeight, k);
        }
        // Shown only when there are no categories at all.
        if (visibleCategories == 0) {
            paint.setColor(Color.rgb(105, 112, 137));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(18f * k);
            canvas.drawText(I18nUtils.getString(R.string.zan_wu_cai_dan_shang_pin), x + width / 2f, y + height / 2f, paint);
        }
    }

    private void drawCategory(Canvas canvas, EmenuGoodsData.Category category, float x, float y,
                              float width, float height, float k) {
        // Fill then stroke on the same bounds gives a white card with a dark outline; FILL is
        // restored for the title pill.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        rect.set(x, y, x + width, y + height);
        canvas.drawRoundRect(rect, 9f * k, 9f * k, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * k);
        paint.setColor(Color.rgb(24, 24, 24));
        canvas.drawRoundRect(rect, 9f * k, 9f * k, paint);
        paint.setStyle(Paint.Style.FILL);

        float padding = 11f * k;
        float titleTop = y + 14f * k;
        float titleHeight = 31f * k;
        paint.setTextSize(16f * k);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The pill hugs the name plus 26k of padding but is capped at 52% of the card, and the
        // name is then ellipsized to the pill width less 18k.
        float titleWidth = Math.min(width * 0.52f, paint.measureText(category.name) + 26f * k);
        paint.setColor(Color.rgb(20, 20, 20));
        rect.set(x + padding, titleTop, x + padding + titleWidth, titleTop + titleHeight);
        canvas.drawRoundRect(rect, titleHeight / 2f, titleHeight / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(ellipsize(category.name, titleWidth - 18f * k),
                x + padding + titleWidth / 2f, titleTop + 21f * k, paint);
        paint.setTypeface(Typeface.DEFAULT);

        // priceX1 and priceX2 are column centres also handed to drawGoods, so each goods price
        // lines up under its header.
        List<String> priceHeaders = priceHeaders(category);
        paint.setColor(Color.rgb(25, 25, 25));
        paint.setTextSize(12f * k);
        paint.setTextAlign(Paint.Align.CENTER);
        float priceX1 = x + width - 68f * k;
        float priceX2 = x + width - 20f * k;
        if (!priceHeaders.isEmpty()) {
            canvas.drawText(priceHeaders.get(0), priceX1, y + titleHeight, paint);
        }
        if (priceHeaders.size() > 1) {
            canvas.drawText("/", x + width - 44f * k, y + titleHeight, paint);
            canvas.drawText(priceHeaders.get(1), priceX2, y + titleHeight, paint);
        }

        float contentTop = y + 60f * k;
        float goodsGap = 35f * k;
        // For a 300-high card at k = 1, (300 - 66) / 35 is 6.68, so 6 goods fit; Math.max keeps at
        // least one row even when the card is shorter than that.
        int maxGoods = Math.max(1, (int) ((height - 66f * k) / goodsGap));
        int visibleGoods = Math.min(category.goods.size(), maxGoods);
        for (int index = 0; index < visibleGoods; index++) {
            drawGoods(canvas, category.goods.get(index), x + 28f * k, contentTop + index * goodsGap,
                    width, priceX1, priceX2, k);
        }
    }

    private void drawGoods(Canvas canvas, EmenuGoodsData.Goods goods, float x, float y, float width,
                           float priceX1, float priceX2, float k) {
        // Sold-out goods draw their name, prices and strike line in grey.
        int primary = goods.soldOut ? Color.rgb(185, 185, 185) : Color.rgb(28, 28, 28);
        paint.setColor(primary);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(16f * k);
        // Leaves 142k for the two price columns on the right.
        float nameMaxWidth = width - 142f * k;
        String name = ellipsize(goods.name, nameMaxWidth);
        canvas.drawText(name, x, y, paint);
        // Measured after ellipsizing, so the attribute tag or sold-out label starts right after
        // the visible name.
        float nameWidth = paint.measureText(name);

        // Only the first attribute is shown, and it is skipped for sold-out goods because the
        // sold-out label takes that spot.
        if (!goods.attributes.isEmpty() && !goods.soldOut) {
            String attribute = compactAttribute(goods.attributes.get(0));
            float attrX = x + nameWidth + 5f * k;
            paint.setTextSize(9f * k);
            // Blue when the attribute contains the localized R.string.bing text, orange otherwise.
            paint.setColor(attribute.contains(I18nUtils.getString(R.string.bing))
                    ? Color.rgb(52, 105, 221) : Color.rgb(236, 109, 27));
            // Limited to the space before the first price column less 10k; when there is no room,
            // ellipsize returns an empty string.
            canvas.drawText(ellipsize(attribute, Math.max(0, priceX1 - attrX - 10f * k)), attrX, y, paint);
        }

        // Colour and size are set again because the attribute branch changed them.
        paint.setColor(primary);
        paint.setTextSize(15f * k);
        paint.setTextAlign(Paint.Align.CENTER);
        if (!goods.prices.isEmpty()) {
            canvas.drawText(formatPrice(goods.prices.get(0)), priceX1, y, paint);
        }
        if (goods.prices.size() > 1) {
            canvas.drawText(formatPrice(goods.prices.get(1)), priceX2, y, paint);
        }
        if (goods.soldOut) {
            paint.setStrokeWidth(1f * k);
            // Strike line runs from the name start to 12k past the second price column, 2k below
            // the baseline.
            canvas.drawLine(x, y + 2f * k, priceX2 + 12f * k, y + 2f * k, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(10f * k);
            canvas.drawText(I18nUtils.getString(R.string.shou_qing), x + nameWidth + 7f * k, y, paint);
        }
    }

    private void drawFooter(Canvas canvas, float x, float y, float width, float height, float k,
                            boolean classicInfo) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        rect.set(x, y, x + width, y + height);
        canvas.drawRoundRect(rect, 9f * k, 9f * k, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * k);
        paint.setColor(Color.rgb(24, 24, 24));
        canvas.drawRoundRect(rect, 9f * k, 9f * k, paint);
        paint.setStyle(Paint.Style.FILL);

        // Placeholder text shown when the data has no attribute groups.
        if (data.attributeGroups.isEmpty()) {
            paint.setColor(Color.rgb(105, 112, 137));
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(13f * k);
            canvas.drawText(I18nUtils.getString(R.string.shang_pin_shu_xing_xin_xi_yi_jie_kou_fan_hui_wei_zhun),
                    x + 14f * k, y + height / 2f + 5f * k, paint);
        } else {
            float currentY = y + 25f * k;
            float currentX = x + 12f * k;
            // The classic footer fits at most 2 groups side by side on one line; the taller footer
            // stacks up to 3 groups, 37k apart.
            int rows = classicInfo ? Math.min(2, data.attributeGroups.size())
                    : Math.min(3, data.attributeGroups.size());
            for (int index = 0; index < rows; index++) {
                EmenuGoodsData.AttributeGroup group = data.attributeGroups.get(index);
                if (classicInfo && index == 1) {
                    // The second classic group starts at 38% of the footer width.
                    currentX = x + width * 0.38f;
                }
                if (!classicInfo && index > 0) {
                    currentY += 37f * k;
                }
                // Worked example with a 578-wide footer: the first classic row starts 12k in and
                // ends at 219.64, so its maxWidth is 207.64; a single row, or any later one, runs
                // to the footer's right edge.
                float rowEnd = classicInfo && index == 0 && rows > 1 ? width * 0.38f : width;
                drawAttributeRow(canvas, group, currentX, currentY, rowEnd - (currentX - x), k);
            }
        }
        // Sits 58k from the right edge, inside the 65k that drawAttributeRow leaves free at the
        // end of each row.
        drawQrDecoration(canvas, x + width - 58f * k, y + height / 2f, k);
    }

    private void drawAttributeRow(Canvas canvas, EmenuGoodsData.AttributeGroup group, float x, float y,
                                  float maxWidth, float k) {
        paint.setTextSize(11f * k);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The label pill is at least 42k wide, so short group names still get a readable pill.
        float labelWidth = Math.max(42f * k, paint.measureText(group.name) + 18f * k);
        paint.setColor(Color.rgb(24, 24, 24));
        rect.set(x, y - 16f * k, x + labelWidth, y + 6f * k);
        canvas.drawRoundRect(rect, 12f * k, 12f * k, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(group.name, x + labelWidth / 2f, y, paint);
        paint.setTypeface(Typeface.DEFAULT);

        float currentX = x + labelWidth + 8f * k;
        // At most 5 values; the loop stops at the first value that would enter the 65k reserved at
        // the row end, so later, shorter values are not tried.
        int visibleValues = Math.min(5, group.values.size());
        for (int index = 0; index < visibleValues; index++) {
            String value = group.values.get(index);
            // Set before measuring, since the label above used 11k bold text.
            paint.setTextSize(10f * k);
            float valueWidth = paint.measureText(value) + 18f * k;
            if (currentX + valueWidth > x + maxWidth - 65f * k) {
                break;
            }
            paint.setColor(Color.rgb(245, 245, 245));
            rect.set(currentX, y - 16f * k, currentX + valueWidth, y + 6f * k);
            canvas.drawRoundRect(rect, 12f * k, 12f * k, paint);
            paint.setColor(Color.rgb(50, 50, 50));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(value, currentX + valueWidth / 2f, y, paint);
            currentX += valueWidth + 5f * k;
        }
    }

    private void drawQrDecoration(Canvas canvas, float centerX, float centerY, float k) {
        paint.setColor(Color.rgb(246, 246, 246));
        // 68k square backing for the label and pattern.
        rect.set(centerX - 34f * k, centerY - 34f * k, centerX + 34f * k, centerY + 34f * k);
        canvas.drawRect(rect, paint);
        paint.setColor(Color.rgb(35, 35, 35));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(9f * k);
        canvas.drawText(I18nUtils.getString(R.string.sao_ma_dian_dan), centerX, centerY - 22f * k, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f * k);
        // Strokes the cells where row + col is even, 5 of the 9, as 8k squares on a 13k pitch.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if ((row + col) % 2 == 0) {
                    canvas.drawRect(centerX - 18f * k + col * 13f * k,
                            centerY - 9f * k + row * 13f * k,
                            centerX - 10f * k + col * 13f * k,
                            centerY - 1f * k + row * 13f * k, paint);
                }
            }
        }
        // Restores FILL for the draw methods that follow.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Collects distinct non-empty spec names in order of first appearance across the category's
     * goods, stopping at two; prices with specs "", "A", "A", "B" give ["A", "B"], and if none has
     * a spec name a single localized default header is used.
     */
    private List<String> priceHeaders(EmenuGoodsData.Category category) {
        List<String> headers = new ArrayList<>();
        for (EmenuGoodsData.Goods goods : category.goods) {
            for (EmenuGoodsData.Price price : goods.prices) {
                if (!TextUtils.isEmpty(price.specName) && !headers.contains(price.specName)) {
                    headers.add(price.specName);
                }
                if (headers.size() == 2) {
                    return headers;
                }
            }
        }
        if (headers.isEmpty()) {
            headers.add(I18nUtils.getString(R.string.jia_ge));
        }
        return headers;
    }

    private String formatPrice(EmenuGoodsData.Price price) {
        if (price.soldOut) {
            return I18nUtils.getString(R.string.shou_qing);
        }
        // Amounts are in hundredths: 1250 goes to the second branch and prints ¥12.50, while
        // multiples of 100 use the first branch without two-place formatting.
        if (price.amount % 100 == 0) {
            return "¥" + price.amount / 100;
        }
        // A fixed locale keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.CHINA, "¥%.2f", price.amount / 100.0);
    }

    private String compactAttribute(String value) {
        // Keeps only the text after the first full-width colon, so "X：Y" becomes "Y"; without that
        // colon the value is returned unchanged.
        int colon = value.indexOf('：');
        return colon >= 0 ? value.substring(colon + 1) : value;
    }

    private String ellipsize(String value, float maxWidth) {
        if (TextUtils.isEmpty(value) || maxWidth <= 0) {
            return "";
        }
        // Measures with the paint's current text size and typeface, so callers must set those
        // before calling.
        if (paint.measureText(value) <= maxWidth) {
            return value;
        }
        int length = value.length();
        // Drops one character at a time and measures again with the ellipsis added, until the
        // result fits.
        while (length > 0 && paint.measureText(value.substring(0, length) + "…") > maxWidth) {
            length--;
        }
        // Length 0 means even one character plus the ellipsis is too wide, so nothing is drawn.
        return length == 0 ? "" : value.substring(0, length) + "…";
    }
}
