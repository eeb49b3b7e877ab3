/*
 * Collects the steps of one print job as timestamped lines in a StringBuffer that the caller owns,
 * then writes the whole buffer as a single info log under the DeviceLog tag. Callers start with
 * packageLogStart, add lines with packageLog and finish with packageLogEnd. Nothing reaches the
 * log until the end call, and a null buffer turns every call into a no-op.
 */
package com.talvatia.pay.baselibrary;

import com.elvishew.xlog.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设备（打印）日志：一次打印任务的各步骤先按时间追加到 StringBuffer，结束时作为一条日志写出。
 */
public final class DeviceLogUtils {

    private static final String TAG = "DeviceLog";

    private DeviceLogUtils() {
    }

    /** 开始一段任务日志（只追加，不清空已有内容）。 */
    public static void packageLogStart(StringBuffer buffer, String text) {
        packageLog(buffer, "---- " + (text == null ? "" : text));
    }

    /** 追加一行带时间的日志。 */
    public static void packageLog(StringBuffer buffer, String text) {
        if (buffer == null) {
            return;
        }
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe, and
        // a shared one could garble the times.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        buffer.append(time).append(' ').append(text == null ? "" : text).append('\n');
    }

    /** 追加最后一行并写出整段日志。 */
    public static void packageLogEnd(StringBuffer buffer, String text) {
        packageLog(buffer, text);
        packageLogEnd(buffer);
    }

    /** 写出整段日志。 */
    public static void packageLogEnd(StringBuffer buffer) {
        // The buffer is not cleared after it is written, so ending the same buffer twice logs the
        // same text twice.
        if (buffer == null || buffer.length() == 0) {
            return;
        }
        XLog.tag(TAG).i(buffer.toString());
    }
}
