/*
 * Shows a title-less dialog that lists the queue page's languages, filters them by the search box
 * text and applies the picked one when the user confirms. onCreateView sets selectedTag from the
 * current language or from the saved state, wires the search watcher and the two buttons, and
 * calls renderOptions. renderOptions rebuilds every row from QueueLanguages.offered() on each edit
 * and each row tap. selectedTag is the only state, and it is written to the saved-instance bundle
 * so a recreated dialog keeps a pick that was not yet confirmed. Confirm dismisses the dialog
 * first and then passes the tag to QueueLanguages.apply.
 */
package com.talvatia.pay.pdp.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.databinding.DialogQueueLanguageBinding;

import java.util.Locale;

/**
 * 取号页语言选择弹窗：搜索框过滤，点选一项后确认切换，取消直接关闭。
 */
public final class QueueLanguageDialog extends DialogFragment {

    /**
     * Bundle key under which the unconfirmed pick survives recreation of the fragment.
     */
    private static final String STATE_SELECTED = "selected_tag";

    private DialogQueueLanguageBinding binding;
    /**
     * Tag of the highlighted row; it changes only in memory until confirm hands it to
     * QueueLanguages.apply.
     */
    private String selectedTag;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog gets its content, so this is done
        // here rather than in onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A fresh dialog starts on the language the resources use now, while a recreated one
        // restores the earlier pick even if it differs from the current language.
        selectedTag = savedInstanceState == null
                ? QueueLanguages.current(requireContext()).tag
                : savedInstanceState.getString(STATE_SELECTED);
        binding = DialogQueueLanguageBinding.inflate(inflater, container, false);
        binding.queueLanguageSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including clearing the box, which brings back the full
                // list.
                renderOptions();
            }
        });
        binding.queueLanguageCancel.setOnClickListener(v -> dismiss());
        binding.queueLanguageConfirm.setOnClickListener(v -> {
            // The tag and the activity are read before dismiss(), so the apply call does not
            // depend on the fragment still being attached.
            String tag = selectedTag;
            Activity activity = requireActivity();
            dismiss();
            // apply returns without doing anything when the tag equals the current language, so
            // confirming an unchanged choice only closes the dialog.
            QueueLanguages.apply(activity, tag);
        });
        // The first fill runs with an empty query and therefore lists every option.
        renderOptions();
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            // Clears the window's default background so that only the inflated layout draws
            // anything.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 420 dp wide, but never wider than the screen less 32 dp.
            int width = Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(32));
            // Example at density 2 on a 720 px wide screen: min(840, 720 − 64) = 656 px. The
            // height wraps the content.
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the possibly unconfirmed pick so that onCreateView can restore it.
        outState.putString(STATE_SELECTED, selectedTag);
    }

    @Override
    public void onDestroyView() {
        // Drops the view binding; renderOptions dereferences binding, so it must not run after
        // this point.
        binding = null;
        super.onDestroyView();
    }

    /** 按搜索词（名称或语言标签，不分大小写）重建选项；无匹配时显示提示。 */
    private void renderOptions() {
        // Rows are rebuilt from scratch on every call rather than updated, so the highlight always
        // matches selectedTag.
        LinearLayout options = binding.queueLanguageOptions;
        options.removeAllViews();
        // Trimming and lower-casing with Locale.ROOT makes matching independent of the device
        // locale. For example, " EN " matches tag "en" and "cn" matches "zh-CN".
        String query = binding.queueLanguageSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (QueueLanguages.Option option : QueueLanguages.offered()) {
            String name = option.name(requireContext());
            // An empty query keeps every option. Otherwise an option stays if its localized name
            // or its tag contains the query.
            if (!query.isEmpty() && !name.toLowerCase(Locale.ROOT).contains(query)
                    && !option.tag.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            TextView row = newRow(name);
            row.setBackgroundResource(R.drawable.bg_queue_language_option);
            // Both the selected and the activated state are set, so the row background can react
            // to either one.
            row.setSelected(option.tag.equals(selectedTag));
            row.setActivated(row.isSelected());
            row.setClickable(true);
            row.setOnClickListener(v -> {
                // A tap only records the choice and redraws; nothing is applied until confirm.
                selectedTag = option.tag;
                renderOptions();
            });
            options.addView(row);
        }
        // When no option survives the filter, a hint row is added. It has no option background and
        // no click listener.
        if (options.getChildCount() == 0) {
            options.addView(newRow(getString(R.string.pdp_language_no_results)));
        }
    }

    /**
     * Builds one full-width row with 18 sp text, a minimum height of 52 dp, 16 dp side padding and
     * an 8 dp gap below.
     */
    private TextView newRow(String text) {
        TextView row = new TextView(requireContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(52));
        row.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, at density 1.5, dp(52) = 78.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
