/*
 * Feeds a grid of queue numbers, each cell a horizontal row with an order-type icon followed by
 * the display code. setItems copies the list and refreshes; setConfig supplies icon size and
 * number style from the decoration config, with defaults when absent. getView reuses recycled
 * rows, creating a bare row when none is given; bindView adds the row's two children once and
 * restyles both on every bind.
 */
package com.talvatia.pay.saas.jhp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatia.pay.saas.jhp.model.JhpDecorateConfig;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.jhp.model.OrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * JHP 叫号 App — 正在叫号 GridView 适配器
 * 每个格子：图标（左）+ 排队号码（右）
 */
public class OrderGridAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The adapter's own copy: setItems replaces its contents, so later changes to the caller's
     * list do not show until setItems is called again.
     */
    private final List<OrderItem> items = new ArrayList<>();

    // 装修配置
    private JhpDecorateConfig.NumberStyleConfig numberStyle;
    private JhpDecorateConfig.IconConfig iconConfig;

    public OrderGridAdapter(Context context) {
        this.context = context;
    }

    /** 更新装修配置 */
    public void setConfig(JhpDecorateConfig.NumberStyleConfig numberStyle,
                          JhpDecorateConfig.IconConfig iconConfig) {
        // Null configs are replaced with defaults, so after setConfig bindView never falls back to
        // its own defaults.
        this.numberStyle = numberStyle != null ? numberStyle : new JhpDecorateConfig.NumberStyleConfig();
        this.iconConfig = iconConfig != null ? iconConfig : new JhpDecorateConfig.IconConfig();
    }

    /** 设置数据列表并刷新 */
    public void setItems(List<OrderItem> newItems) {
        items.clear();
        // A null list just empties the grid.
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change when setItems reorders or replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderItem item = getItem(position);

        if (convertView == null) {
            convertView = createItemView();
        }
        // Recycled rows are fully rebound, since icon size, image, text, size, colour and style
        // are all set on each call.
        bindView((LinearLayout) convertView, item);
        return convertView;
    }

    /**
     * 创建格子视图：LinearLayout[图标(左) + 号码(右)]
     */
    private LinearLayout createItemView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = dp(4);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    /**
     * 绑定数据到视图
     */
    private void bindView(LinearLayout container, OrderItem item) {
        // 确保容器有子 View
        if (container.getChildCount() == 0) {
            // Children are added once per row; index 0 is always the icon and 1 the number, which
            // the casts below rely on.
            ImageView icon = new ImageView(context);
            icon.setId(View.generateViewId());
            TextView number = new TextView(context);
            number.setId(View.generateViewId());
            container.addView(icon);
            container.addView(number);
        }

        ImageView iconView = (ImageView) container.getChildAt(0);
        TextView numberView = (TextView) container.getChildAt(1);

        // The icon comes from the order type derived from channel, take-out flag and order type.
        OrderType orderType = OrderType.fromCashierChannel(item.channelType, item.isTakeOut, item.orderType);

        // 图标
        int iconSize = iconConfig != null ? iconConfig.size : 24;
        int iconPx = dp(iconSize);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconPx, iconPx);
        iconLp.rightMargin = dp(4);
        iconView.setLayoutParams(iconLp);
        iconView.setImageResource(orderType.defaultIconRes);

        JhpDecorateConfig.NumberStyleConfig ns = numberStyle != null ? numberStyle : new JhpDecorateConfig.NumberStyleConfig();

        // 文本（排队号）
        numberView.setText(item.getDisplayCode());
        numberView.setTextSize(ns.fontSize);
        // A null or unparseable configured colour falls back to #333333 instead of throwing.
        numberView.setTextColor(Color.parseColor(tryColor(ns.color, "#333333")));
        numberView.setTypeface(numberView.getTypeface(), ns.bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    private int dp(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 24 dp at density 1.5 gives 36 + 0.5 = 36.5, truncated to
        // 36.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Parses only to test; the colour string is returned unchanged when Color.parseColor accepts
     * it, and any exception selects the fallback.
     */
    private static String tryColor(String color, String fallback) {
        try {
            Color.parseColor(color);
            return color;
        } catch (Exception e) {
            return fallback;
        }
    }
}
