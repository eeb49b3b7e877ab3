/*
 * Returns the app's string resources in the language of Locale.getDefault(), reading them through
 * a configuration context built for that locale and cached until the default locale changes. init
 * must run first: it keeps the application context, drops any cached context and restores the
 * saved language; before that, and on a missing resource or bad format arguments, getString
 * returns an empty string.
 */
package com.talvatia.pay.translate;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.talvatia.pay.saas.util.LocaleManager;

import java.util.Locale;

/**
 * 多语言文本工具：按当前语言（Locale.getDefault，由 LocaleManager 设置）读取应用字符串资源。
 * <p>枚举与字段初始化器也会调用，所以 init 之前或资源缺失时返回 ""，从不抛出，也不写 XLog
 * （XLog 在 FULog.init 之后才可用）。</p>
 */
public final class I18nUtils {

    private static volatile Context appContext;
    /** 按语言缓存的资源上下文，语言变化时重建。 */
    private static volatile Context localized;

    private I18nUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        // A context cached under an earlier init would otherwise keep answering for the old
        // application context.
        localized = null;
        // 启动时恢复上次选择的界面语言
        LocaleManager.restore(appContext);
    }

    public static String getString(int resId, Object... args) {
        Context context = localizedContext();
        if (context == null) {
            return "";
        }
        try {
            return args == null || args.length == 0
                    ? context.getString(resId) : context.getString(resId, args);
        } catch (Resources.NotFoundException | java.util.IllegalFormatException e) {
            return "";
        }
    }

    private static Context localizedContext() {
        Context base = appContext;
        if (base == null) {
            return null;
        }
        Locale locale = Locale.getDefault();
        Context current = localized;
        // The cached context is reused only while its first locale equals the current default;
        // after a language switch the next call builds and caches a new one.
        if (current != null && locale.equals(current.getResources().getConfiguration().getLocales().get(0))) {
            return current;
        }
        // Copied so that setting the locale leaves the application's own configuration unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        current = base.createConfigurationContext(configuration);
        localized = current;
        return current;
    }
}
