/*
 * Shows a titled single-choice list whose row text comes from the listener, with a search box only
 * when there are more than five items. allItems is a private copy of the items. filteredIndices
 * holds the positions in that copy that match the current search, and the adapter reads through
 * this indirection so that selectedIndex always refers to allItems. A row tap reports the original
 * index and item, then closes the dialog. onStart sizes the list and the window from the screen in
 * dp.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvatia.pay.saas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SelectListDialog<T> extends Dialog {

    private final String title;
    private final List<T> allItems;
    /**
     * Positions into allItems in their original order; the adapter's positions index this list,
     * not allItems.
     */
    private final List<Integer> filteredIndices = new ArrayList<>();
    private final OnSelectListListener<T> listener;
    /**
     * An index into allItems; a value that matches no item, such as -1, just leaves every row
     * unhighlighted.
     */
    private int selectedIndex;
    private BaseAdapter adapter;

    public SelectListDialog(Context context, String title, int selectedIndex,
                            List<T> items, OnSelectListListener<T> listener) {
        super(context);
        this.title = title;
        this.selectedIndex = selectedIndex;
        // Copied, so later changes to the caller's list do not affect what is shown or what an
        // index points to.
        this.allItems = new ArrayList<>(items);
        this.listener = listener;
        // Only the close button or a selection ends the dialog; tapping outside it does not.
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_list_layout);
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The keyboard starts hidden, and the window resizes if it later opens for the search
            // box.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        final ListView listView = findViewById(R.id.selectListView);
        ((TextView) findViewById(R.id.selectListTitle)).setText(title);
        findViewById(R.id.closeSelectListButton).setOnClickListener(view -> dismiss());
        findViewById(R.id.selectListSearchContainer)
                .setVisibility(allItems.size() > 5 ? View.VISIBLE : View.GONE);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return filteredIndices.size();
            }

            @Override
            public T getItem(int position) {
                return allItems.get(filteredIndices.get(position));
            }

            @Override
            public long getItemId(int position) {
                // The item id is the original index in allItems.
                return filteredIndices.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView textView = convertView instanceof TextView
                        ? (TextView) convertView
                        : (TextView) inflater.inflate(R.layout.item_select_list, parent, false);
                // Highlighting compares the original index, so the selected item stays marked
                // while the filter moves its row.
                final boolean selected = filteredIndices.get(position) == selectedIndex;
                textView.setText(listener.getItemText(getItem(position)));
                textView.setTextColor(ContextCompat.getColor(getContext(),
                        selected ? R.color.brand : R.color.text_secondary));
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                        selected ? R.drawable.round_brand_bg : R.mipmap.od_arrow_right_black, 0);
                return textView;
            }
        });
        // Must run after adapter is assigned, because filterItems calls
        // adapter.notifyDataSetChanged; an empty query fills in every index.
        filterItems("");
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The filtered position is mapped back to the allItems index before it is stored and
            // reported.
            selectedIndex = filteredIndices.get(position);
            listener.onSelectConfirm(selectedIndex, allItems.get(selectedIndex));
            dismiss();
        });
        ((EditText) findViewById(R.id.selectListSearchInput)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The list is re-filtered on every text change, not only when editing finishes.
                filterItems(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Window window = getWindow();
        if (window == null) {
            return;
        }
        final int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        final int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        final View listView = findViewById(R.id.selectListView);
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example with density 2, a 1600 px screen height and the search box shown: the available
        // height is 1600 - dp(141) = 1318, which is clamped to between dp(80) = 160 and dp(300) =
        // 600, giving 600.
        final int currentSearchHeight = allItems.size() > 5 ? 64 : 0;
        final int availableListHeight = screenHeight - dp(currentSearchHeight + 77);
        params.height = Math.max(dp(80), Math.min(dp(300), availableListHeight));
        listView.setLayoutParams(params);
        // The width is at most 450 dp, and otherwise the screen width less 16 dp on each side.
        window.setLayout(Math.min(dp(450), screenWidth - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 77 at density 1.5 gives 116.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void filterItems(String keyword) {
        filteredIndices.clear();
        // The query is trimmed and lower-cased with Locale.ROOT, so "  Ab " matches "cab" and
        // "ABC". Items whose text is null appear only when the query is empty.
        final String query = keyword.trim().toLowerCase(Locale.ROOT);
        for (int index = 0; index < allItems.size(); index++) {
            final String itemText = listener.getItemText(allItems.get(index));
            if (query.isEmpty()
                    || itemText != null && itemText.toLowerCase(Locale.ROOT).contains(query)) {
                filteredIndices.add(index);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public interface OnSelectListListener<T> {
        void onSelectConfirm(int selectedIndex, T selectedItem);
        String getItemText(T item);
    }
}
