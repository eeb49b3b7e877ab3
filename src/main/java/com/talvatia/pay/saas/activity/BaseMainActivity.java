/*
 * Adds an invisible, focusable, clickable square to the top-left corner of every subclass screen
 * once its content exists; a click opens SettingsActivity unless a subclass overrides
 * onSettingsEntryClick.
 */
package com.talvatia.pay.saas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.talvatia.pay.saas.R;

/**
 * 主界面共用的基础 Activity。
 *
 * <p>在屏幕左上角添加一个透明的占位控件，点击后进入设置页。
 */
public abstract class BaseMainActivity extends BaseActivity {

    /** 设置入口热区边长（dp），按运行时设备密度换算为像素 */
    private static final int SETTINGS_ENTRY_SIZE_540DP = 88;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skips adding the entry when the activity is already finishing, for example if a subclass
        // finished during onCreate.
        if (isFinishing()) {
            return;
        }
        View settingsEntry = new View(this);
        settingsEntry.setContentDescription(getString(R.string.settings));
        settingsEntry.setFocusable(true);
        settingsEntry.setOnClickListener(v -> onSettingsEntryClick());
        // Example: 88 dp at density 2.0 gives 176 px; rounding avoids truncating fractional
        // densities.
        int sizePx = Math.round(SETTINGS_ENTRY_SIZE_540DP * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx, Gravity.TOP | Gravity.LEFT);
        // Added to the content frame after the layout from setContentView, so it sits above that
        // layout in the top-left corner.
        addContentView(settingsEntry, params);
    }

    /**
     * 设置入口点击回调，默认打开设置页；子类可覆盖。
     */
    protected void onSettingsEntryClick() {
        openSettings();
    }

    /**
     * 页面未结束时跳转到设置页。
     */
    protected final void openSettings() {
        // Guarded so a click arriving while the page is finishing or destroyed starts nothing.
        if (!isFinishing() && !isDestroyed()) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }
}
