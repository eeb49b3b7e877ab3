/*
 * Runs the startup splash screen. It first obtains storage access, then runs an update check, then
 * routes to the main screen or to QR login, keeping the screen visible for at least two seconds.
 * The control path is onResume, then requestStartupPermissions, which goes either to the all-files
 * settings screen (API 30+) or to the runtime storage prompt (API 29 and lower). From there it
 * reaches completePermissionFlow, startVersionCheck, the update listener, routeToTargetPage and
 * finally performRoute. Boolean flags carry state across resumes so each stage runs once, even
 * though settings screens and dialogs repeatedly pause and resume the activity.
 */
package com.talvatia.pay.saas.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public final class WelcomeActivity extends BaseActivity {

    /**
     * routeToTargetPage subtracts the elapsed time from this value to get the remaining delay.
     */
    private static final long MIN_DISPLAY_DURATION_MS = 2000L;
    /**
     * The same code links requestRuntimePermissions to the EasyPermissions grant and deny
     * callbacks.
     */
    private static final int REQUEST_STARTUP_PERMISSIONS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove the exact instance posted to the handler.
     */
    private final Runnable routeRunnable = this::performRoute;

    private long welcomeStartTime;
    private AlertDialog permissionDialog;
    /**
     * Set on the first resume so the prompt is not reissued on every resume; it is reset only
     * after returning from the app details settings.
     */
    private boolean permissionRequestStarted;
    private boolean permissionFlowComplete;
    /**
     * Tells onResume that the user is returning from the all-files access screen and the result
     * must be checked.
     */
    private boolean waitingAllFilesAccessSettings;
    private boolean waitingPermissionSettings;
    private boolean versionCheckStarted;
    /**
     * routeScheduled stops a second delayed post, and routed makes routing happen at most once.
     */
    private boolean routeScheduled;
    private boolean routed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses elapsedRealtime because it is monotonic, so changing the wall clock cannot distort
        // the two-second minimum.
        welcomeStartTime = SystemClock.elapsedRealtime();
        setContentView(R.layout.activity_welcome);

        if (!LoginCtrl.getInstance().isLogin()) {
            LMAppConfig.resetUrlInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This branch handles the all-files result and returns early, so the code below cannot
        // start a second request while the first is still being resolved.
        if (waitingAllFilesAccessSettings) {
            waitingAllFilesAccessSettings = false;
            if (hasAllFilesAccess()) {
                synchronizePersistentAppSn();
                requestRuntimePermissions();
            } else {
                showAllFilesAccessDeniedDialog();
            }
            return;
        }

        // After returning from app details settings, clearing both flags lets the block below
        // restart the whole permission flow.
        if (waitingPermissionSettings) {
            waitingPermissionSettings = false;
            permissionRequestStarted = false;
        }

        if (!permissionRequestStarted) {
            permissionRequestStarted = true;
            requestStartupPermissions();
        }

        // Covers resumes after the flow has finished; the guard in startVersionCheck keeps this to
        // a single update check.
        if (permissionFlowComplete) {
            // 只有存储权限流程完成后再检查更新。
            startVersionCheck();
        }
    }

    private void requestStartupPermissions() {
        if (requiresAllFilesAccess() && !hasAllFilesAccess()) {
            // Android 11+ 需先获得所有文件访问权限。
            openAllFilesAccessSettings();
            return;
        }

        // Reached below API 30, or when all-files access is already granted.
        synchronizePersistentAppSn();
        requestRuntimePermissions();
    }

    private void requestRuntimePermissions() {
        String[] startupPermissions = startupPermissions();
        // On API 30 and above the list is empty, so the flow completes at once without a runtime
        // prompt.
        if (startupPermissions.length == 0) {
            completePermissionFlow();
            return;
        }
        appRequestPermissions(
                startupPermissions,
                getString(R.string.startup_permission_prompt),
                REQUEST_STARTUP_PERMISSIONS);
    }

    private String[] startupPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= 29) {
            // API 29及更低版本文件操作仍依赖WRITE_EXTERNAL_STORAGE。
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return permissions.toArray(new String[0]);
    }

    private boolean requiresAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private boolean hasAllFilesAccess() {
        // Below API 30 this is true, so callers there depend only on WRITE_EXTERNAL_STORAGE.
        return !requiresAllFilesAccess() || Environment.isExternalStorageManager();
    }

    private boolean hasPersistentStorageAccess() {
        if (requiresAllFilesAccess()) {
            return hasAllFilesAccess();
        }
        return ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void openAllFilesAccessSettings() {
        // Set before launching so the next onResume evaluates the result; it is cleared again if
        // neither settings screen can be opened.
        waitingAllFilesAccessSettings = true;
        try {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            try {
                // Falls back to the general all-files list when the per-app screen cannot be
                // started.
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception fallbackException) {
                waitingAllFilesAccessSettings = false;
                XLog.e("无法打开所有文件访问权限设置", fallbackException);
                showAllFilesAccessDeniedDialog();
            }
        }
    }

    private void synchronizePersistentAppSn() {
        // Without storage access the sync is skipped; later calls from onResume or
        // completePermissionFlow retry it.
        if (!hasPersistentStorageAccess()) {
            return;
        }
        LMAppConfig.synchronizePersistentAppSn();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Checks every startup permission again instead of trusting perms, so a partial grant does
        // not finish the flow.
        if (requestCode == REQUEST_STARTUP_PERMISSIONS
                && EasyPermissions.hasPermissions(this, startupPermissions())) {
            completePermissionFlow();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (requestCode != REQUEST_STARTUP_PERMISSIONS) {
            return;
        }

        // On API 29 and lower, a missing write permission leads to a dialog whose only alternative
        // is closing the app.
        if (Build.VERSION.SDK_INT <= 29
                && !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPersistentStoragePermissionDeniedDialog(
                    EasyPermissions.somePermissionPermanentlyDenied(this, perms));
            return;
        }

        showPermissionDeniedDialog(EasyPermissions.somePermissionPermanentlyDenied(this, perms));
    }

    private void completePermissionFlow() {
        // Both the grant callback and the "use app storage" button reach this method, so it must
        // run only once.
        if (permissionFlowComplete) {
            return;
        }
        synchronizePersistentAppSn();
        permissionFlowComplete = true;
        // The returned flag is only logged and does not change the flow.
        boolean published = FULog.onStoragePermissionGranted(this);
        XLog.i("欢迎页权限流程完成，XLog目录="
                + FULog.getLogDirectoryPath()
                + ", publicDirectory="
                + published);
        startVersionCheck();
    }

    private void showAllFilesAccessDeniedDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Only one permission dialog is shown at a time; the dismiss listener clears the field so
        // the next dialog can appear.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        // Not cancelable, so the user must either open settings or close the app.
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.all_files_access_title)
                .setMessage(R.string.all_files_access_message)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                    dialog.dismiss();
                    openAllFilesAccessSettings();
                })
                .setNegativeButton(R.string.close_app, (dialog, which) -> {
                    dialog.dismiss();
                    finishAffinity();
                })
                .create();
        permissionDialog.setOnDismissListener(dialog -> permissionDialog = null);
        permissionDialog.show();
    }

    private void showPersistentStoragePermissionDeniedDialog(boolean permanentlyDenied) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.persistent_storage_permission_title)
                .setMessage(R.string.persistent_storage_permission_message)
                .setCancelable(false)
                .setNegativeButton(R.string.close_app, (dialog, which) -> {
                    dialog.dismiss();
                    finishAffinity();
                });
        // Once a permission is permanently denied, the system no longer shows the prompt, so the
        // button opens app details instead; onResume then restarts the flow through
        // waitingPermissionSettings.
        if (permanentlyDenied) {
            builder.setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                dialog.dismiss();
                waitingPermissionSettings = true;
                startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            });
        } else {
            builder.setPositiveButton(R.string.retry, (dialog, which) -> {
                dialog.dismiss();
                requestRuntimePermissions();
            });
        }

        permissionDialog = builder.create();
        permissionDialog.setOnDismissListener(dialog -> permissionDialog = null);
        permissionDialog.show();
    }

    private void startVersionCheck() {
        // Runs once per activity, and never after routing has happened.
        if (versionCheckStarted || routed) {
            return;
        }
        versionCheckStarted = true;
        // The listener is registered before the check starts so no result is missed; onDestroy
        // clears it.
        ApkUpdateManager.getInstance().setOnApkUpdateListener(apkUpdateListener);
        ApkUpdateManager.getInstance().checkAppVersionOnStartup();
    }

    private final ApkUpdateManager.OnApkUpdateListener apkUpdateListener = new ApkUpdateManager.OnApkUpdateListener() {
        @Override
        public void onNewVersion(boolean forceUpdate) {
            // When forceUpdate is true nothing routes, so the screen stays on the welcome page.
            if (!forceUpdate) {
                // 非强制升级如不升级
                routeToTargetPage();
            }
        }

        @Override
        public void onIgnoreVersion() {
            routeToTargetPage();
        }
    };

    private void routeToTargetPage() {
        if (routeScheduled || routed || isFinishing() || isDestroyed()) {
            return;
        }

        // Example: if 500 ms have passed, the route is posted with a 1500 ms delay; if 2300 ms
        // have passed, the value is -300 and routing happens immediately.
        long remainingDelay = MIN_DISPLAY_DURATION_MS
                - (SystemClock.elapsedRealtime() - welcomeStartTime);
        if (remainingDelay > 0) {
            routeScheduled = true;
            mainHandler.postDelayed(routeRunnable, remainingDelay);
        } else {
            performRoute();
        }
    }

    private void performRoute() {
        // This is the posted runnable's body, so the scheduled flag is cleared before the state
        // checks.
        routeScheduled = false;
        if (routed || isFinishing() || isDestroyed()) {
            return;
        }
        routed = true;

        if (LoginCtrl.getInstance().isLogin()) {
            // The callback can run after the sync has finished, so it checks the activity state
            // and login again before opening the main screen.
            LoginCtrl.getInstance().syncShopInfoOnStartup(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!LoginCtrl.getInstance().isLogin()) {
                    return;
                }
                MainActivityRouter.open(this);
            });
        } else {
            // Clearing the task removes this welcome screen from the back stack behind the login
            // screen.
            startActivity(new Intent(this, QRLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

            finish();
        }
    }


    private void showPermissionDeniedDialog(boolean permanentlyDenied) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.storage_permission_title)
                .setMessage(permanentlyDenied
                        ? R.string.storage_permission_permanently_denied
                        : R.string.storage_permission_denied)
                .setCancelable(false)
                .setNegativeButton(R.string.use_app_storage, (dialog, which) -> {
                    // Continues without the permission by finishing the flow as if it were
                    // granted.
                    dialog.dismiss();
                    completePermissionFlow();
                });
        if (permanentlyDenied) {
            builder.setPositiveButton(R.string.go_to_settings, (dialog, which) -> {
                dialog.dismiss();
                waitingPermissionSettings = true;
                startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            });
        } else {
            builder.setPositiveButton(R.string.retry, (dialog, which) -> {
                dialog.dismiss();
                // Retry restarts from requestStartupPermissions, which includes the all-files
                // check; the storage dialog retries only the runtime request.
                requestStartupPermissions();
            });
        }

        permissionDialog = builder.create();
        permissionDialog.setOnDismissListener(dialog -> permissionDialog = null);
        permissionDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending route, closes the open dialog and detaches the update listener, so
        // nothing calls back into the destroyed activity.
        mainHandler.removeCallbacks(routeRunnable);
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        ApkUpdateManager.getInstance().setOnApkUpdateListener(null);
        super.onDestroy();
    }

    @Override
    protected boolean blockBackKey() {
        // 欢迎页阻止返回
        return true;
    }
}
