/*
 * Builds a full-screen queue board entirely in code. It has a header with logo, shop name,
 * subtitle and clock, a large block with the current call number and its area, a summary list with
 * one row per queue area, and a footer line. All views are created once in the constructor, and
 * afterwards only their contents change. setClock, setShop, setPoweredBy and setQueue each update
 * their own views, and setQueue rebuilds the area rows on every call. Sizes are given in dp and sp
 * and converted through the display density.
 */
package com.talvatia.pay.pdp.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.saas.R;

import java.util.List;

/**
 * 排队叫号大屏：顶部门店与时钟，中部当前叫号，下方各排队区域列表（当前区域高亮），底部技术支持。
 * 子控件均在代码中创建，由 PDPMainActivity 驱动。
 */
public final class QueueBoardView extends LinearLayout {

    /**
     * TEXT_COLOR is used for main text and SUB_COLOR for secondary text. ACCENT colours the
     * selected area's number, and SELECTED_BG sits behind the selected row.
     */
    private static final int TEXT_COLOR = Color.parseColor("#1F2329");
    private static final int SUB_COLOR = Color.parseColor("#646A73");
    private static final int ACCENT = Color.parseColor("#E8552D");
    private static final int SELECTED_BG = Color.parseColor("#FFF1EC");

    private final ImageView logoView;
    private final TextView shopNameView;
    private final TextView timeView;
    private final TextView dateView;
    private final TextView currentNumberView;
    private final TextView currentAreaView;
    private final LinearLayout areaList;
    private final TextView poweredByView;

    public QueueBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_queue_page);
        // The same 24 dp value pads the view, pads the current-call block and separates the
        // sections, while the bottom edge uses 12 dp.
        int pad = dp(24);
        setPadding(pad, pad, pad, dp(12));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        logoView = new ImageView(context);
        logoView.setContentDescription(context.getString(R.string.pdp_shop_logo));
        logoView.setBackgroundResource(R.drawable.bg_queue_header_icon);
        logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The logo is a fixed 72 dp square.
        header.addView(logoView, new LayoutParams(dp(72), dp(72)));
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.setPadding(dp(16), 0, 0, 0);
        shopNameView = text(context, 30, TEXT_COLOR, true);
        titles.addView(shopNameView);
        TextView subtitle = text(context, 18, SUB_COLOR, false);
        subtitle.setText(R.string.queue_display_subtitle);
        titles.addView(subtitle);
        // Zero width with weight 1 lets the titles take all the width left between the logo and
        // the clock, which pushes the clock to the right edge.
        header.addView(titles, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout clock = new LinearLayout(context);
        clock.setOrientation(VERTICAL);
        clock.setGravity(Gravity.END);
        timeView = text(context, 34, TEXT_COLOR, true);
        dateView = text(context, 16, SUB_COLOR, false);
        clock.addView(timeView);
        clock.addView(dateView);
        header.addView(clock);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout current = new LinearLayout(context);
        current.setOrientation(VERTICAL);
        current.setGravity(Gravity.CENTER);
        current.setBackgroundResource(R.drawable.bg_queue_primary);
        current.setPadding(pad, pad, pad, pad);
        TextView currentLabel = text(context, 24, Color.WHITE, false);
        currentLabel.setText(R.string.queue_current_call);
        current.addView(currentLabel);
        currentNumberView = text(context, 96, Color.WHITE, true);
        current.addView(currentNumberView);
        currentAreaView = text(context, 26, Color.WHITE, false);
        current.addView(currentAreaView);
        currentLabel.setGravity(Gravity.CENTER);
        currentNumberView.setGravity(Gravity.CENTER);
        currentAreaView.setGravity(Gravity.CENTER);
        // Zero height with weight 1 makes the current-call block take all the vertical space that
        // the header, summary and footer leave free.
        LayoutParams currentParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        currentParams.topMargin = pad;
        addView(current, currentParams);

        LinearLayout summary = new LinearLayout(context);
        summary.setOrientation(VERTICAL);
        summary.setBackgroundResource(R.drawable.bg_queue_summary);
        summary.setPadding(pad, dp(12), pad, dp(12));
        TextView summaryTitle = text(context, 20, TEXT_COLOR, true);
        summaryTitle.setText(R.string.pdp_queue_summary);
        summary.addView(summaryTitle);
        // setQueue fills this row container. The summary keeps its wrap-content height, so more
        // areas make it taller and shrink the current-call block.
        areaList = new LinearLayout(context);
        areaList.setOrientation(VERTICAL);
        summary.addView(areaList);
        LayoutParams summaryParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = pad;
        addView(summary, summaryParams);

        // The footer sits 8 dp below the summary and is filled by setPoweredBy.
        poweredByView = text(context, 12, SUB_COLOR, false);
        poweredByView.setGravity(Gravity.CENTER);
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.topMargin = dp(8);
        addView(poweredByView, footerParams);
        // Starting with no areas makes the number show the "--" placeholder and leaves the area
        // name blank until data arrives.
        setQueue(null, -1, "");
    }

    public void setClock(String time, String date) {
        // Both strings are shown as given; the caller formats them and decides how often to update
        // them.
        timeView.setText(time);
        dateView.setText(date);
    }

    /** logo 为空时隐藏图标位 */
    public void setShop(String shopName, Drawable logo) {
        // A null shop name shows as empty text. Hiding the logo with GONE frees its 72 dp for the
        // titles.
        shopNameView.setText(shopName == null ? "" : shopName);
        logoView.setImageDrawable(logo);
        logoView.setVisibility(logo == null ? GONE : VISIBLE);
    }

    public void setPoweredBy(String text) {
        poweredByView.setText(text);
    }

    /**
     * @param selectedIndex   当前叫号区域，列表为空时为 -1
     * @param displayedNumber 当前显示的叫号，可为空
     */
    public void setQueue(List<QueueArea> areas, int selectedIndex, String displayedNumber) {
        // The index is bounds-checked. An index of -1 or past the end shows no area name and
        // highlights no row, but every area is still listed.
        boolean hasSelection = areas != null && selectedIndex >= 0 && selectedIndex < areas.size();
        currentNumberView.setText(displayedNumber == null || displayedNumber.isEmpty() ? "--" : displayedNumber);
        currentAreaView.setText(hasSelection ? areas.get(selectedIndex).name : "");
        // All rows are dropped and rebuilt on each call, so callers pass the full list every time.
        // A null list leaves the summary empty.
        areaList.removeAllViews();
        if (areas == null) return;
        for (int i = 0; i < areas.size(); i++) {
            areaList.addView(areaRow(areas.get(i), i == selectedIndex));
        }
    }

    private View areaRow(QueueArea area, boolean selected) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        // The selected row gets the highlight background and its number gets the accent colour,
        // while other rows keep the main text colour.
        if (selected) row.setBackgroundColor(SELECTED_BG);
        TextView name = text(context, 20, TEXT_COLOR, true);
        name.setText(area.name);
        // The five cells all have zero width and weight 2, so they split the row width equally.
        row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        TextView number = text(context, 24, selected ? ACCENT : TEXT_COLOR, true);
        // area.number must not be null, and an empty number shows "--".
        number.setText(area.number.isEmpty() ? "--" : area.number);
        row.addView(number, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        TextView waiting = text(context, 18, SUB_COLOR, false);
        waiting.setText(context.getString(R.string.pdp_area_calling_status, area.waitingCount));
        row.addView(waiting, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        TextView range = text(context, 18, SUB_COLOR, false);
        // A maxGuests of Integer.MAX_VALUE marks an open-ended range, which uses the string that
        // takes only the minimum.
        range.setText(area.maxGuests == Integer.MAX_VALUE
                ? context.getString(R.string.pdp_area_guest_range_open, area.minGuests)
                : context.getString(R.string.pdp_area_guest_range, area.minGuests, area.maxGuests));
        row.addView(range, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        TextView estimate = text(context, 18, SUB_COLOR, false);
        // The estimate is the waiting count times the average minutes, so 3 waiting at 5 minutes
        // each shows 15.
        estimate.setText(context.getString(R.string.pdp_area_estimate_time,
                area.waitingCount * area.averageWaitMinutes));
        row.addView(estimate, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f));
        return row;
    }

    private static TextView text(Context context, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        // Sizes in sp follow the user's font scale, unlike the dp paddings.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private int dp(int value) {
        // The result is rounded to whole pixels, so 24 dp at density 1.5 gives 36 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
