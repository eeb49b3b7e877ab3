/*
 * Holds the fixed list of languages the queue page can switch to, maps the resources' current
 * locale onto one of them and applies a choice. current compares only the language part of each
 * option tag with the first configured locale and falls back to the first option. apply uses
 * current to skip a switch that changes nothing; otherwise it stores the choice through
 * LocaleManager and recreates the activity.
 */
package com.talvatia.pay.pdp.view;

import android.app.Activity;
import android.content.Context;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.util.LocaleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 取号页可切换的界面语言：只提供有翻译资源的语言（默认资源为简体中文，另有 values-en）。
 */
public final class QueueLanguages {

    /** 一种可选语言：语言标签与显示名称资源。 */
    public static final class Option {
        /**
         * Language tag in the form read by Locale.forLanguageTag, which is also the value passed
         * to LocaleManager.switchLanguage.
         */
        public final String tag;
        private final int nameRes;

        Option(String tag, int nameRes) {
            this.tag = tag;
            this.nameRes = nameRes;
        }

        /**
         * Resolved on every call, so the name follows the language of the given context.
         */
        public String name(Context context) {
            return context.getString(nameRes);
        }
    }

    /** The first option stands for the default resources, used when the locale matches no other. */
    private static final List<Option> OPTIONS = Collections.unmodifiableList(Arrays.asList(
            new Option("zh-CN", R.string.chinese),
            new Option("en", R.string.english)));

    private QueueLanguages() {
    }

    public static List<Option> offered() {
        return OPTIONS;
    }

    /** 当前界面资源所用语言对应的选项。 */
    public static Option current(Context context) {
        // Only the first locale of the configuration's list is considered.
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        for (Option option : OPTIONS) {
            // Only the language part is compared: "zh-TW" matches "zh-CN", and "en-GB" matches
            // "en".
            if (Locale.forLanguageTag(option.tag).getLanguage().equals(locale.getLanguage())) {
                return option;
            }
        }
        // A locale that matches no option, for example French, maps to the first option.
        return OPTIONS.get(0);
    }

    public static CharSequence currentName(Context context) {
        return current(context).name(context);
    }

    /**
     * 切换语言（LocaleManager 保存选择）并重建当前页面；选中的就是当前语言时什么也不做。
     * 页面与应用共用一份资源配置时 LocaleManager 看不出页面需要重建，所以这里自己重建。
     */
    public static void apply(Activity activity, String tag) {
        if (current(activity).tag.equals(tag)) {
            return;
        }
        LocaleManager.switchLanguage(tag);
        // Recreating the activity reloads its resources in the newly stored language.
        activity.recreate();
    }
}
