/*
 * Checks a cloud endpoint for a newer build of this app, keeps the reported version, and shows an
 * update dialog on whichever activity is currently resumed. Accepting the dialog first tries the
 * device maker's app market, then falls back to downloading the APK with OkHttp into a ".part"
 * file, renaming it, checking its package name and handing it to the system installer. If the app
 * may not install unknown apps, installation detours through the settings page and resumes on the
 * next onActivityResumed. All state lives in one singleton: init must run before any check, the
 * lifecycle hooks keep the weak activity reference current, and worker-thread results are posted
 * to mainHandler before they touch dialogs or the listener.
 */
package com.talvatia.pay.saas.manager;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.AppDownloadDialog;
import com.talvatia.pay.saas.dialog.AppUpdateDialog;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.model.AppVersionModel;
import com.talvatia.pay.translate.I18nUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Single shared instance whose plain fields carry the whole check, dialog and download flow, so
 * every entry point reads and updates the same flags.
 */
public final class ApkUpdateManager {

    private static final String TAG = "ApkUpdateManager";
    /**
     * Each read from the response stream copies at most 16 KiB, which also sets how often a
     * progress update is posted.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final ApkUpdateManager INSTANCE = new ApkUpdateManager();
    /**
     * Manufacturer codes that share producer code "04" in getDeviceProducer and one market URL in
     * openAppMarket. They are compared against the upper-cased Build.MANUFACTURER, so entries must
     * stay upper case.
     */
    private static final List<String> FY_MARKET_MANUFACTURERS = Arrays.asList(
            "HCD", "MX", "TH", "THINKYI", "YYH", "WKS");

    /**
     * Bound to the main looper so OkHttp worker threads can hand dialog, toast and listener work
     * back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * In OkHttp a read timeout of 0 means no read timeout, so a long APK transfer is not cut off
     * mid-stream. Only cancelDownload or a connection error ends it early.
     */
    private final OkHttpClient downloadClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Set by init. ensureInitialized throws while it is null, and it serves as the context for
     * toasts, files and install intents so those outlive any activity.
     */
    private Application application;
    private OnApkUpdateListener listener;
    /**
     * Held weakly so the manager does not keep a finished activity alive. It starts empty, so
     * dialogs are skipped until the first resume.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Assigned only when the server reports an update. A later "no update" result does not clear
     * it, so forced-update checks keep working.
     */
    private AppVersionModel appVersionModel;

    /**
     * True while a version request is in flight. Overlapping checkAppVersion calls return at once
     * until the callback resets it.
     */
    private boolean checking;
    /**
     * Marks that the once-per-instance startup check has been issued. startupCheckCompleted marks
     * that its response has arrived.
     */
    private boolean startupCheckStarted;
    private boolean startupCheckCompleted;
    /**
     * Set when the user picks "later". Further startup checks then report no new version instead
     * of showing the dialog again.
     */
    private boolean startupUpdateIgnored;
    /**
     * Becomes true only after a downloaded APK passes isValidApk. It is passed as downloadReady,
     * which lets a forced-update dialog offer closing the app.
     */
    private boolean downloadSuccess;
    /**
     * An APK waiting for the unknown-sources permission. onActivityResumed consumes it when the
     * user returns from settings.
     */
    private File pendingInstallApk;
    private Call checkCall;
    /**
     * Non-null only while a download runs. finishDownload compares against it to drop results from
     * a call that is no longer current.
     */
    private Call downloadCall;
    private ProgressDialog progressDialog;
    private AppUpdateDialog versionDialog;
    private AppDownloadDialog downloadDialog;

    private ApkUpdateManager() {
    }

    public static ApkUpdateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called before getParams or any check, otherwise ensureInitialized throws
     * IllegalStateException.
     */
    public void init(Application application) {
        this.application = application;
    }

    /**
     * Updates the current activity first, so a dialog posted below attaches to it. When an install
     * was parked for permission, it installs if the permission is now granted, or re-shows the
     * update dialog so the user can retry.
     */
    public void onActivityResumed(Activity activity) {
        activityRef = new WeakReference<>(activity);
        if (pendingInstallApk != null) {
            if (canInstallUnknownApps()) {
                File apk = pendingInstallApk;
                pendingInstallApk = null;
                installApk(apk);
            } else if (appVersionModel != null) {
                mainHandler.post(() -> showNewVersionDialog(appVersionModel.isMustUpdate(),
                        downloadSuccess));
            }
        }
    }

    /**
     * Clears the reference only when the paused activity is the one stored, so a late pause of
     * another activity leaves a newer reference intact.
     */
    public void onActivityPaused(Activity activity) {
        if (currentActivity() == activity) {
            activityRef.clear();
        }
    }

    public void setOnApkUpdateListener(OnApkUpdateListener listener) {
        this.listener = listener;
    }

    @Nullable
    public AppVersionModel getAppVersionModel() {
        return appVersionModel;
    }

    /**
     * Starts from the signed parameter set that HttpUtils builds and adds the package name,
     * version type and producer code the version endpoint expects.
     */
    @NonNull
    public HttpParams getParams() {
        ensureInitialized();
        HttpParams params = HttpUtils.getMD5HttpParams();
        params.put("applicationId", application.getPackageName());
        params.put("versionType", getVersionType());
        params.put("deviceProducer", getDeviceProducer());
        params.longRequest = false;
        return params;
    }

    @NonNull
    public String getVersionType() {
        return "01";
    }

    /**
     * Maps the upper-cased Build.MANUFACTURER to a two-digit producer code. A null manufacturer
     * becomes "" and, like any unlisted maker, yields "99".
     */
    @NonNull
    public String getDeviceProducer() {
        String manufacturer = Build.MANUFACTURER == null
                ? "" : Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        if ("LANDI".equals(manufacturer)) {
            return "00";
        }
        if ("SUNMI".equals(manufacturer)) {
            return "01";
        }
        if ("TZH".equals(manufacturer) || "FACEPOS".equals(manufacturer)) {
            return "02";
        }
        if ("NEOSTRA".equals(manufacturer) || "IMIN TECHNOLOGY".equals(manufacturer)) {
            return "03";
        }
        if (FY_MARKET_MANUFACTURERS.contains(manufacturer)) {
            return "04";
        }
        return "99";
    }

    /**
     * Runs the startup check at most once per manager. Later calls only replay the known result to
     * the listener, and only after the first response has arrived.
     */
    public void checkAppVersionOnStartup() {
        ensureInitialized();
        // Once the user has deferred, later calls report false so the startup flow carries on
        // without the dialog.
        if (startupUpdateIgnored) {
            XLog.tag(TAG).i("本次启动已暂不升级，跳过重复版本检查");
            if (startupCheckCompleted) {
                mainHandler.post(() -> notifyNewVersion(false));
            }
            return;
        }
        if (startupCheckStarted) {
            XLog.tag(TAG).i("本次启动已执行版本检查，跳过重复请求");
            if (startupCheckCompleted) {
                // Replays the stored result: it notifies true and re-shows the dialog when an
                // update is known, and false otherwise.
                mainHandler.post(() -> {
                    if (appVersionModel != null && appVersionModel.isUpdateVersion()) {
                        notifyNewVersion(true);
                        showNewVersionDialog(appVersionModel.isMustUpdate(), downloadSuccess);
                    } else {
                        notifyNewVersion(false);
                    }
                });
            }
            return;
        }
        // A manual check is in flight. startupCheckStarted stays false, so a later startup call
        // can still run its own request.
        if (checking) {
            return;
        }
        startupCheckStarted = true;
        checkAppVersion(false, true);
    }

    /**
     * Manual check. With showDialog true it shows a blocking spinner and toasts failures or
     * "already latest".
     */
    public void checkAppVersion(boolean showDialog) {
        checkAppVersion(showDialog, false);
    }

    private void checkAppVersion(boolean showDialog, boolean startupCheck) {
        if (checking) {
            return;
        }
        ensureInitialized();
        checking = true;
        if (showDialog) {
            showCheckingProgress();
        }
        HttpParams params = getParams();
        // Captured before the request so the parsed model records the producer code the server was
        // sent. openAppMarket itself re-reads the manufacturer.
        final String companyType = String.valueOf(params.get("deviceProducer"));
        checkCall = HttpUtils.asyncWithUri(LMAppConfig.getCloudConfigUrl(),
                HttpUri.VERSION_CHECK, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus httpStatus) {
                // Flags are reset before any parsing, so a malformed response cannot leave checks
                // blocked.
                checking = false;
                checkCall = null;
                if (startupCheck) {
                    startupCheckCompleted = true;
                }
                if (showDialog) {
                    dismissProgress();
                }
                if (!httpStatus.success) {
                    XLog.tag(TAG).e("版本检测失败 code=" + httpStatus.code
                            + ", msg=" + httpStatus.msg);
                    notifyNewVersion(false);
                    if (showDialog) {
                        toast(httpStatus.msg);
                    }
                    return;
                }
                // parse may return null. checkAppVersionModel then treats the result as no update
                // and skips the "latest version" toast.
                AppVersionModel model = AppVersionModel.parse(httpStatus.rspData);
                if (model != null) {
                    model.companyType = companyType;
                    model.applicationId = application.getPackageName();
                }
                checkAppVersionModel(showDialog, model);
            }
        });
    }

    /**
     * Stores the model and opens the dialog only for an update. Otherwise it just reports false,
     * toasting only for a manual check that got a real model.
     */
    private void checkAppVersionModel(boolean showDialog, AppVersionModel model) {
        if (model == null || !model.isUpdateVersion()) {
            notifyNewVersion(false);
            if (model != null && showDialog) {
                toast(application.getString(R.string.app_latest_version));
            }
            return;
        }
        this.appVersionModel = model;
        notifyNewVersion(true);
        showNewVersionDialog(model.isMustUpdate(), downloadSuccess);
    }

    /**
     * Lets callers block on a known forced update. It returns true and re-shows the dialog, or
     * false when none is known.
     */
    public boolean mustVersionAlert() {
        if (appVersionModel != null && appVersionModel.isMustUpdate()) {
            showNewVersionDialog(true, downloadSuccess);
            return true;
        }
        return false;
    }

    /**
     * Skips when no live activity exists or a dialog is already showing. Optional updates get a
     * "later" button that sets startupUpdateIgnored and informs the listener. Forced updates get
     * "close app" only once the APK is ready, and otherwise no negative button (text 0, null
     * action). The positive action tries the market first and downloads only when that returns
     * false.
     */
    private void showNewVersionDialog(boolean mustUpdate, boolean downloadReady) {
        Activity activity = currentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (versionDialog != null && versionDialog.isShowing()) {
            return;
        }
        String version = appVersionModel == null ? "" : appVersionModel.displayVersion();
        int negativeText = 0;
        Runnable negativeAction = null;
        if (!mustUpdate) {
            negativeText = R.string.update_later;
            negativeAction = () -> {
                startupUpdateIgnored = true;
                if (listener != null) {
                    listener.onIgnoreVersion();
                }
            };
        } else if (downloadReady) {
            negativeText = R.string.close_app;
            negativeAction = activity::finishAffinity;
        }
        try {
            versionDialog = new AppUpdateDialog(activity,
                    activity.getString(R.string.new_version_available),
                    activity.getString(R.string.download_version, version),
                    TextUtils.isEmpty(appVersionModel.remark)
                            ? activity.getString(R.string.new_version_default_remark)
                            : appVersionModel.remark,
                    negativeText,
                    () -> {
                        if (!openAppMarket(activity, appVersionModel.applicationId)) {
                            startDownloadNewVersion();
                        }
                    },
                    negativeAction);
            // Dropping the reference on dismiss lets the isShowing guard above allow the next
            // showing.
            versionDialog.setOnDismissListener(dialog -> versionDialog = null);
            versionDialog.show();
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("版本升级弹窗显示失败", e);
        }
    }

    /**
     * Order matters: reuse an already validated file, ignore repeat taps while a call runs, create
     * the directory, drop a stale ".part", build the request, then enqueue. Each early failure
     * toasts and posts the dialog again so the user can retry.
     */
    public void startDownloadNewVersion() {
        if (appVersionModel == null || TextUtils.isEmpty(appVersionModel.versionUrl)) {
            toast(application.getString(R.string.update_url_empty));
            reshowUpdateDialog();
            return;
        }
        File target = apkFile(appVersionModel);
        // Both checks are needed, so a validated file that has since been deleted is downloaded
        // again.
        if (downloadSuccess && target.isFile()) {
            installApk(target);
            return;
        }
        if (downloadCall != null) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            toast(application.getString(R.string.update_directory_failed));
            reshowUpdateDialog();
            return;
        }
        // Bytes go to a ".part" sibling and only a fully read stream is renamed, so the final name
        // never points to a truncated APK.
        File part = new File(target.getAbsolutePath() + ".part");
        if (part.exists() && !part.delete()) {
            XLog.tag(TAG).w("无法删除旧下载临时文件：" + part);
        }
        Request request;
        try {
            // OkHttp's Request.Builder.url throws IllegalArgumentException for a malformed URL,
            // which is caught here.
            request = new Request.Builder().url(appVersionModel.versionUrl).get().build();
        } catch (RuntimeException e) {
            dismissProgress();
            toast(application.getString(R.string.download_failed, safeMessage(e)));
            reshowUpdateDialog();
            return;
        }
        downloadCall = downloadClient.newCall(request);
        showDownloadProgress();
        // Both callbacks run on an OkHttp thread. Every outcome goes through finishDownload, which
        // moves the work to the main thread.
        downloadCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                finishDownload(call, false,
                        application.getString(R.string.download_failed, safeMessage(e)),
                        target, part);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // OkHttp 响应对象必须关闭。
                try (Response closableResponse = response) {
                    if (!closableResponse.isSuccessful() || closableResponse.body() == null) {
                        finishDownload(call, false,
                                application.getString(R.string.download_http_failed, closableResponse.code()),
                                target, part);
                        return;
                    }
                    try (ResponseBody body = closableResponse.body();
                         InputStream input = body.byteStream();
                         FileOutputStream output = new FileOutputStream(part)) {
                        // OkHttp reports -1 when the length is unknown, which postDownloadProgress
                        // shows as an indeterminate bar.
                        long total = body.contentLength();
                        long downloaded = 0L;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count;
                        // read returns -1 only at end of stream. Zero-length reads are skipped so
                        // they post no progress.
                        while ((count = input.read(buffer)) >= 0) {
                            if (count == 0) {
                                continue;
                            }
                            output.write(buffer, 0, count);
                            downloaded += count;
                            // Posts one main-thread update per chunk. About 100 MB at 16 KiB per
                            // read is roughly 6,400 posts.
                            postDownloadProgress(total, downloaded);
                        }
                        output.flush();
                        // File.renameTo is platform-dependent and may fail onto an existing file,
                        // so the old APK is removed first.
                        if (target.exists() && !target.delete()) {
                            throw new IOException(I18nUtils.getString(com.talvatia.translateLib.R.string.jiu_an_zhuang_bao_wu_fa_shan_chu));
                        }
                        if (!part.renameTo(target)) {
                            throw new IOException(I18nUtils.getString(com.talvatia.translateLib.R.string.an_zhuang_bao_bao_cun_shi_bai));
                        }
                        finishDownload(call, true, application.getString(R.string.download_success),
                                target, part);
                    }
                } catch (Exception e) {
                    finishDownload(call, false,
                            application.getString(R.string.download_failed, safeMessage(e)),
                            target, part);
                }
            }
        });
    }

    private void showCheckingProgress() {
        Activity activity = currentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissProgress();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.checking_update));
        progressDialog.show();
    }

    private void showDownloadProgress() {
        Activity activity = currentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissProgress();
        downloadDialog = new AppDownloadDialog(activity,
                activity.getString(R.string.download_version, appVersionModel.displayVersion()),
                this::cancelDownload);
        downloadDialog.show();
    }

    /**
     * The percentage is clamped to 100. For example, 13,107,200 of 52,428,800 bytes gives 25. A
     * total of 0 or less gives 0, an indeterminate bar and "--" for the size.
     */
    private void postDownloadProgress(long total, long downloaded) {
        mainHandler.post(() -> {
            if (downloadDialog == null || !downloadDialog.isShowing()) {
                return;
            }
            int percent = total > 0 ? (int) Math.min(100L, downloaded * 100L / total) : 0;
            downloadDialog.updateProgress(percent, total <= 0,
                    application.getString(R.string.download_progress,
                            formatFileSize(downloaded),
                            total > 0 ? formatFileSize(total) : "--"));
        });
    }

    /**
     * Cancelling makes OkHttp fail the call. finishDownload then sees isCanceled, removes both
     * files and re-shows the dialog.
     */
    private void cancelDownload() {
        if (downloadCall != null) {
            downloadCall.cancel();
        }
        dismissProgress();
    }

    /**
     * Runs on the main thread. It ignores a call that is no longer downloadCall, then checks
     * outcomes in order: cancelled (remove files), failed (remove part, toast), invalid package
     * (remove APK), and finally success, which sets downloadSuccess and installs.
     */
    private void finishDownload(Call call, boolean success, String message, File apk, File part) {
        mainHandler.post(() -> {
            if (downloadCall != call) {
                return;
            }
            downloadCall = null;
            dismissProgress();
            if (call.isCanceled()) {
                if (part.exists() && !part.delete()) {
                    XLog.tag(TAG).w("无法删除已取消的下载临时文件：" + part);
                }
                if (apk.exists() && !apk.delete()) {
                    XLog.tag(TAG).w("无法删除已取消的升级包：" + apk);
                }
                showNewVersionDialog(appVersionModel != null && appVersionModel.isMustUpdate(), false);
                return;
            }
            if (!success) {
                if (part.exists() && !part.delete()) {
                    XLog.tag(TAG).w("无法删除下载临时文件：" + part);
                }
                toast(message);
                // Tells the listener again that an update is still pending after the failed
                // download.
                notifyNewVersion(true);
                showNewVersionDialog(appVersionModel != null && appVersionModel.isMustUpdate(), false);
                return;
            }
            if (!isValidApk(apk)) {
                if (!apk.delete()) {
                    XLog.tag(TAG).w("无法删除无效安装包：" + apk);
                }
                toast(application.getString(R.string.invalid_update_apk));
                showNewVersionDialog(appVersionModel != null && appVersionModel.isMustUpdate(), false);
                return;
            }
            downloadSuccess = true;
            installApk(apk);
        });
    }

    /**
     * Accepts the file only when the package manager can parse it as an archive whose package name
     * equals this app's.
     */
    private boolean isValidApk(File file) {
        PackageManager packageManager = application.getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 1);
        return info != null && application.getPackageName().equals(info.packageName);
    }

    /**
     * Without install permission it remembers the file and opens this app's unknown-sources
     * settings page, and onActivityResumed finishes the job. Otherwise it opens the system
     * installer through a FileProvider URI, whose authority must match the provider declared for
     * this package.
     */
    public void installApk(File apkFile) {
        if (apkFile == null || !apkFile.isFile()) {
            return;
        }
        if (!canInstallUnknownApps()) {
            pendingInstallApk = apkFile;
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + application.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(intent);
                toast(application.getString(R.string.allow_install_unknown_apps));
            } catch (RuntimeException e) {
                XLog.tag(TAG).e("无法打开未知来源安装授权页面", e);
                toast(application.getString(R.string.install_permission_failed));
                reshowUpdateDialog();
            }
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(application,
                    application.getPackageName() + ".fileProvider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            application.startActivity(intent);
            // Re-shows the dialog with downloadReady true, so backing out of the installer still
            // leaves a forced update blocking, now with the close-app option.
            showNewVersionDialog(appVersionModel != null && appVersionModel.isMustUpdate(), true);
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("调起APK安装器失败", e);
            toast(application.getString(R.string.apk_installer_missing));
            reshowUpdateDialog();
        }
    }

    /**
     * Before Android O there is no per-app install permission to request, so older releases are
     * treated as allowed.
     */
    private boolean canInstallUnknownApps() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || application.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Picks a store deep link by upper-cased manufacturer. It returns true only if an activity was
     * launched, and false makes the caller download the APK. One maker's store is opened through
     * an explicit component instead of a URL, and unlisted makers return false at once.
     */
    private boolean openAppMarket(Context context, String applicationId) {
        String manufacturer = Build.MANUFACTURER == null
                ? "" : Build.MANUFACTURER.toUpperCase(Locale.ROOT);
        String marketUrl = "";
        if ("SUNMI".equals(manufacturer)) {
            marketUrl = "market://woyou.market/appDetail?packageName=" + applicationId;
        } else if (FY_MARKET_MANUFACTURERS.contains(manufacturer)) {
            marketUrl = "market://com.talvatia.pay.market/appDetail?packageName=" + applicationId;
        } else if ("NEOSTRA".equals(manufacturer) || "IMIN TECHNOLOGY".equals(manufacturer)) {
            marketUrl = "market://imin.store/appDetail?packageName=" + applicationId;
        } else if ("NORYOX".equals(manufacturer)) {
            marketUrl = "market://net.nyx.appstore/details?pkgName=" + applicationId;
        } else if ("KOZEN".equals(manufacturer)) {
            marketUrl = "tms://xcheng.appstore.app/details?linkAppPackage=" + applicationId;
        } else if ("LANDI".equals(manufacturer)) {
            try {
                context.startActivity(new Intent()
                        .setClassName("cn.newretail.national.appstore",
                                "com.appmarket.main.ui.MainActivity"));
                return true;
            } catch (RuntimeException e) {
                XLog.tag(TAG).w("联迪应用市场不可用，将改为下载APK", e);
                return false;
            }
        }
        if (TextUtils.isEmpty(marketUrl)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
                .addCategory(Intent.CATEGORY_DEFAULT);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("打开厂商应用市场失败", e);
            return false;
        }
    }

    /**
     * Uses the app-specific external Downloads directory, falling back to internal files/downloads
     * when getExternalFilesDir returns null. The name comes from checkCode, else versionId, else a
     * fixed name, with characters outside [a-zA-Z0-9._-] replaced, so versionId "2.1 beta" gives
     * "2.1_beta.apk" under "apk".
     */
    @NonNull
    private File apkFile(@NonNull AppVersionModel model) {
        File root = application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) {
            root = new File(application.getFilesDir(), "downloads");
        }
        String name = !TextUtils.isEmpty(model.checkCode) ? model.checkCode
                : !TextUtils.isEmpty(model.versionId) ? model.versionId : "MxiScreen_update";
        name = name.replaceAll("[^a-zA-Z0-9._-]", "_");
        return new File(new File(root, "apk"), name + ".apk");
    }

    /**
     * The listener is optional. Without one the results are dropped.
     */
    private void notifyNewVersion(boolean hasNewVersion) {
        if (listener != null) {
            listener.onNewVersion(hasNewVersion);
        }
    }

    /**
     * Posted so the dialog opens after the current work finishes, using the stored model's forced
     * flag and downloadSuccess.
     */
    private void reshowUpdateDialog() {
        if (appVersionModel != null) {
            mainHandler.post(() -> showNewVersionDialog(appVersionModel.isMustUpdate(),
                    downloadSuccess));
        }
    }

    @Nullable
    private Activity currentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Dismisses both dialog kinds and ignores errors from a window that is already gone. The
     * references are nulled in every case, so the next dialog starts clean.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException ignored) {
            }
            progressDialog = null;
        }
        if (downloadDialog != null) {
            try {
                downloadDialog.dismiss();
            } catch (RuntimeException ignored) {
            }
            downloadDialog = null;
        }
    }

    /**
     * Empty messages are skipped. The application context keeps toasts working while no activity
     * is resumed.
     */
    private void toast(@Nullable String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(application, message, Toast.LENGTH_LONG).show();
        }
    }

    private void ensureInitialized() {
        if (application == null) {
            throw new IllegalStateException(I18nUtils.getString(com.talvatia.translateLib.R.string.apkupdatemanagerinitwei_diao_yong));
        }
    }

    /**
     * Supplies "unknown" when the exception or its message is missing, so the formatted toast
     * never shows an empty reason.
     */
    private static String safeMessage(Exception e) {
        return e == null || TextUtils.isEmpty(e.getMessage()) ? "unknown" : e.getMessage();
    }

    /**
     * Uses binary units with one decimal: 1,536 gives "1.5 KB" and 5,242,880 gives "5.0 MB". The
     * fixed locale keeps "." as the decimal separator.
     */
    private static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.CHINA, "%.1f KB", size / 1024d);
        }
        return String.format(Locale.CHINA, "%.1f MB", size / (1024d * 1024d));
    }

    /**
     * onNewVersion fires after every check and again after a failed download. onIgnoreVersion
     * fires when the user defers an optional update.
     */
    public interface OnApkUpdateListener {
        void onNewVersion(boolean isNewVersion);

        void onIgnoreVersion();
    }
}
