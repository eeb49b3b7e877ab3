/*
 * Small text helpers: appending a colored span to a SpannableStringBuilder and formatting the
 * current local time.
 */
package com.talvatia.pay.saas.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文本工具。
 */
public final class StringHelp {

    private StringHelp() {
    }

    /** 追加一段以指定颜色高亮的文字；文字为空时不追加。 */
    public static void hignStr(SpannableStringBuilder ssb, String text, int color) {
        if (ssb == null || TextUtils.isEmpty(text)) {
            return;
        }
        int start = ssb.length();
        ssb.append(text);
        // The span covers only the range just appended, from the old length to the new one;
        // EXCLUSIVE_EXCLUSIVE keeps later appends from taking the color.
        ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** 当前日期时间，yyyy-MM-dd HH:mm:ss。 */
    public static String currentDateAndTime() {
        // Locale.US keeps ASCII digits whatever the default Locale is, and a new formatter per
        // call means no instance is shared across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
