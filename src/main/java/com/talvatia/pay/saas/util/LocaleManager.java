/*
 * Keeps the chosen UI language across runs. restore reads the saved tag at startup and
 * switchLanguage saves a new one; both go through apply, which sets the default Locale and the
 * application Resources configuration. A lifecycle tracker registered by restore applies the
 * chosen Locale to each activity before onCreate and keeps a weak set of live activities, which
 * switchLanguage recreates. restore must run first, since appContext stays null until then and
 * switchLanguage returns early.
 */
package com.talvatia.pay.saas.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 界面语言管理：保存所选语言标签，设置默认 Locale（HTTP 的 language 参数随之变化），更新应用与各页面的资源配置，
 * 并重建已打开的页面。未选择过语言时跟随系统。
 */
public final class LocaleManager {

    private static final String PREFS = "mxi_locale";
    private static final String KEY_LANGUAGE_TAG = "languageTag";

    /**
     * Set by restore; prefs and apply read it without a null check.
     */
    private static Context appContext;
    /** 用户选择的语言；null 表示跟随系统。 */
    private static volatile Locale chosen;
    /**
     * Weak keys keep the set from holding activities alive; onActivityDestroyed also removes them
     * explicitly.
     */
    private static final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LocaleManager() {
    }

    /**
     * 启动时（I18nUtils.init）恢复保存的语言，并让之后创建的页面使用它。
     */
    public static void restore(Context context) {
        Context app = context.getApplicationContext();
        // The tracker is registered only when the application context changes, so repeated restore
        // calls do not add duplicate callbacks.
        if (app != appContext && app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(new PageTracker());
        }
        appContext = app;
        String tag = prefs().getString(KEY_LANGUAGE_TAG, "");
        // An empty tag means follow the system: chosen stays null, so PageTracker leaves new
        // activities unchanged.
        if (TextUtils.isEmpty(tag)) {
            chosen = null;
        } else {
            apply(Locale.forLanguageTag(tag));
        }
    }

    /**
     * 切换界面语言，例如 "zh-CN"、"en"。
     */
    public static void switchLanguage(String languageTag) {
        if (appContext == null || TextUtils.isEmpty(languageTag)) {
            return;
        }
        prefs().edit().putString(KEY_LANGUAGE_TAG, languageTag).apply();
        Locale locale = Locale.forLanguageTag(languageTag);
        apply(locale);
        // 已打开的页面在当前调用结束后重建；调用方自己已重建的旧页面此时已销毁，跳过
        for (Activity activity : new ArrayList<>(activities)) {
            mainHandler.post(() -> {
                // Runs after the current call returns; an activity already on the new Locale, such
                // as one PageTracker set up meanwhile, is left alone.
                if (!activity.isFinishing() && !activity.isDestroyed() && !matches(activity.getResources(), locale)) {
                    activity.recreate();
                }
            });
        }
    }

    private static SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void apply(Locale locale) {
        chosen = locale;
        Locale.setDefault(locale);
        applyTo(appContext.getResources(), locale);
    }

    private static boolean matches(Resources resources, Locale locale) {
        // Compares only the first configured Locale and needs an exact match: forLanguageTag("en")
        // does not equal en-US, so an en-US activity would still be updated.
        return locale.equals(resources.getConfiguration().getLocales().get(0));
    }

    @SuppressWarnings("deprecation")
    private static void applyTo(Resources resources, Locale locale) {
        // Skips updateConfiguration when nothing would change.
        if (matches(resources, locale)) {
            return;
        }
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** 记录已创建的页面，并在页面 onCreate 之前套用所选语言。 */
    private static final class PageTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            // chosen is read once so the null check and the use see the same value.
            Locale locale = chosen;
            if (locale != null) {
                applyTo(activity.getResources(), locale);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }
}
