/*
 * Process-wide singleton that keeps the amount-log switch in memory and mirrors it to private
 * preferences. init must run first to load the saved value; before that, isEnableLog returns false
 * and setEnableLog changes only the in-memory value.
 */
package com.talvatia.pay.saas.calc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 金额计算管理：保存"金额日志"开关。
 */
public final class AppCalcManager {

    private static final String PREFS = "mxi_calc";
    private static final String KEY_ENABLE_LOG = "enableLog";

    private static final AppCalcManager INSTANCE = new AppCalcManager();

    private SharedPreferences preferences;
    /**
     * volatile so that a change is seen by readers on other threads.
     */
    private volatile boolean enableLog;

    private AppCalcManager() {
    }

    public static AppCalcManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is used, so the singleton holds no activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        enableLog = preferences.getBoolean(KEY_ENABLE_LOG, false);
    }

    /** 是否开启金额日志。 */
    public boolean isEnableLog() {
        return enableLog;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
        if (preferences != null) {
            // apply() writes asynchronously; the in-memory value is already updated.
            preferences.edit().putBoolean(KEY_ENABLE_LOG, enableLog).apply();
        }
    }
}
