/*
 * Zips the app's XLog files and uploads the archive, allowing only one upload at a time. An atomic
 * flag claims the upload slot on the caller's thread, and a single-thread executor then builds the
 * zip off the caller's thread. The upload callback releases the flag and passes the server status
 * to the listener. Local failures (no zip, or a RuntimeException) also release the flag and report
 * through deliverFailure, which posts to the main thread. The flag is always cleared before the
 * listener hears the result, so the listener can start a new upload.
 */
package com.talvatia.pay.saas.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpFile;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.data.OnDataListener;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 日志上传入口；压缩日志生成与文件上传集中在此。
 */
public final class LogUploadManager {

    private static final String TAG = "LogUploadManager";

    private static final LogUploadManager INSTANCE = new LogUploadManager();

    /**
     * True from a successful claim in appLogUpload until the upload response or a local failure.
     */
    private final AtomicBoolean uploading = new AtomicBoolean();
    /**
     * One worker thread, so zipping runs off the caller's thread and queued jobs run one after
     * another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LogUploadManager() {
    }

    public static LogUploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * 生成 XLog 压缩包并上传。
     *
     * @return false 表示已有上传任务进行中
     */
    public boolean appLogUpload(OnDataListener listener) {
        // The check and set happen atomically, so two concurrent callers cannot both start an
        // upload.
        if (!uploading.compareAndSet(false, true)) {
            if (listener != null) {
                // This rejection is delivered synchronously on the caller's thread, unlike
                // deliverFailure, which posts to the main thread.
                listener.callBack(new HttpStatus<>(HttpStatus.OTHER_ERROR,
                        I18nUtils.getString(R.string.ri_zhi_zheng_zai_shang_chuan_zhong)));
            }
            return false;
        }

        executor.execute(() -> {
            try {
                XLog.tag(TAG).i("开始生成XLog上传压缩包，日志目录=" + FULog.getLogDirectoryPath());
                String zipPath = FULog.logToZipPath();
                // A null, empty, or non-file path (such as a directory or missing file) is treated
                // as a zip failure.
                if (TextUtils.isEmpty(zipPath) || !new File(zipPath).isFile()) {
                    // The flag is released before notifying, so the listener may retry at once.
                    uploading.set(false);
                    deliverFailure(listener, I18nUtils.getString(R.string.sheng_cheng_ri_zhi_ya_suo_bao_shi_bai));
                    return;
                }
                XLog.tag(TAG).i("日志压缩完成，开始上传：" + zipPath);

                HttpFile httpFile = new HttpFile();
                httpFile.setKey("file");
                httpFile.setFilePath(zipPath);

                HttpParams httpParams = HttpUtils.getSPBaseParams();
                httpParams.httpFiles = Collections.singletonList(httpFile);
                // Marks the request as long-running, for a log archive that may be large.
                httpParams.longRequest = true;

                HttpUtils.asyncSpUploadWithUri(HttpUri.APP_LOG_UPLOAD, httpParams, new HttpCallback() {
                    @Override
                    public void onResponse(HttpStatus status) {
                        // The flag is released on every response, success or not, before the
                        // listener sees it.
                        uploading.set(false);
                        XLog.tag(TAG).i("日志上传完成 success=" + status.success
                                + ", code=" + status.code + ", msg=" + status.msg);
                        if (listener != null) {
                            listener.callBack(status);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // Catches failures from zipping or from starting the upload; without this reset
                // the flag would stay true and block all later uploads.
                uploading.set(false);
                XLog.tag(TAG).e("日志上传流程异常", e);
                deliverFailure(listener, I18nUtils.getString(
                        R.string.ri_zhi_shang_chuan_shi_bai_b) + e.getMessage());
            }
        });
        return true;
    }

    public boolean isUploading() {
        return uploading.get();
    }

    /**
     * Logs the message and, when a listener exists, posts an OTHER_ERROR status to the main
     * looper.
     */
    private void deliverFailure(OnDataListener listener, String msg) {
        XLog.tag(TAG).e(msg);
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> listener.callBack(new HttpStatus<>(HttpStatus.OTHER_ERROR, msg)));
    }
}
