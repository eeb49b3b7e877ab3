/*
 * Backs a list view of settings menu titles given as string resource IDs, and draws the row at
 * selectedIndex with the selected colour and view states. setItems replaces the whole array
 * together with the selection, while setSelectedIndex moves only the highlight. Both trigger a
 * full redraw through notifyDataSetChanged.
 */
package com.talvatia.pay.saas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.databinding.ItemSettingsMenuBinding;

/**
 * 设置页左侧菜单：按字符串资源 ID 列出菜单项，选中项高亮。
 */
public class SettingsMenuAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Starts empty, so getCount is 0 until setItems is called.
     */
    private int[] titleResIds = new int[0];
    /**
     * Not range-checked; a value outside 0..count−1 leaves every row unhighlighted.
     */
    private int selectedIndex;

    public SettingsMenuAdapter(Context context) {
        this.context = context;
    }

    public void setItems(int[] titleResIds, int selectedIndex) {
        // A null array is treated as an empty menu.
        this.titleResIds = titleResIds == null ? new int[0] : titleResIds;
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titleResIds.length;
    }

    @Override
    public Integer getItem(int position) {
        // The item and the item ID are both the string resource ID itself.
        return titleResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return titleResIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new row is inflated
        // from the item layout.
        TextView view = convertView instanceof TextView
                ? (TextView) convertView
                : ItemSettingsMenuBinding.inflate(LayoutInflater.from(context), parent, false).getRoot();
        // Every bind resets the selected state, the activated state and the colour, so a recycled
        // row never keeps an old highlight.
        boolean selected = position == selectedIndex;
        view.setText(titleResIds[position]);
        view.setSelected(selected);
        view.setActivated(selected);
        view.setTextColor(ContextCompat.getColor(context,
                selected ? R.color.settings_menu_selected : R.color.settings_menu_text));
        return view;
    }
}
