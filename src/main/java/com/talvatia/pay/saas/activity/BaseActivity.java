/*
 * Base screen for the app: on create it keeps the window awake and full screen and applies sticky
 * immersive system UI flags, then reapplies them on resume and whenever the window regains focus
 * so the immersive state is restored after those events. Resume and pause are reported to the
 * ApkUpdateManager singleton, resume after super.onResume and pause before super.onPause. Back
 * handling in both onKeyDown and onBackPressed consults blockBackKey. Permission requests go
 * through appRequestPermissions, which either calls onPermissionsGranted at once or lets
 * EasyPermissions route the dialog result from onRequestPermissionsResult to the two logging
 * callbacks.
 */
package com.talvatia.pay.saas.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.manager.ApkUpdateManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 所有 Activity 的基类。
 *
 * <ul>
 *   <li>沉浸式全屏：隐藏状态栏与导航栏，并叠加
 *       {@link View#SYSTEM_UI_FLAG_IMMERSIVE_STICKY}</li>
 *   <li>屏常亮：{@link android.view.WindowManager.LayoutParams#FLAG_KEEP_SCREEN_ON}
 *       在窗口级生效</li>
 *   <li>APK 升级：在 onResume / onPause 时通知 {@link ApkUpdateManager}</li>
 * </ul>
 *
 * <p><b>子类重写：</b>
 * <ul>
 *   <li>{@link #blockBackKey()} 返回 {@code true} → 拦截返回键</li>
 * </ul>
 */
public abstract class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /** 沉浸式 Sticky FLAG（内部使用，非公开常量） */
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** 全局运行时权限请求码 */
    public static final int REQUEST_PERMISSION = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 窗口常亮并全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Runs after the window flags are added; the immersive flags are ORed onto the decor
        // view's current visibility rather than replacing it.
        setStickFullScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 通知升级管理器当前页面已恢复
        ApkUpdateManager.getInstance().onActivityResumed(this);
        setStickFullScreen();
    }

    @Override
    protected void onPause() {
        ApkUpdateManager.getInstance().onActivityPaused(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus reapplies the flags; losing focus, for example to a dialog on top,
        // leaves them as they are.
        if (hasFocus) {
            setStickFullScreen();
        }
    }

    /**
     * 拦截物理返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key-down so default handling never sees it; other keys,
        // and back when not blocked, fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && blockBackKey()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The same hook is checked here, so both the key event path and the back-pressed path
        // honour one subclass decision.
        if (!blockBackKey()) {
            super.onBackPressed();
        }
    }

    /**
     * 申请运行时权限（内部基于 EasyPermissions）。
     *
     * <p>权限为空或已全部授予时同步回调 {@link #onPermissionsGranted}；
     * 否则弹系统对话框，结果在 {@link #onRequestPermissionsResult} 路由到
     * {@link #onPermissionsGranted} / {@link #onPermissionsDenied}。
     *
     * <p>本类已实现 {@link EasyPermissions.PermissionCallbacks} 接口，子类需要时覆写上述两个回调
     * 即可，无需再单独 implements。
     *
     * @param perms      待申请的权限数组
     * @param rationale  向用户展示的申请理由文案
     * @param requestCode 请求码，用于在回调里区分业务
     */
    public void appRequestPermissions(String[] perms, String rationale, int requestCode) {
        // Null or empty input is treated as already granted, and hasPermissions is only reached
        // with a non-empty array; for example a null array with requestCode 5 calls
        // onPermissionsGranted(5, empty list) synchronously.
        if (perms == null || perms.length == 0 || EasyPermissions.hasPermissions(this, perms)) {
            // perms 为 null 时用空列表兜底
            onPermissionsGranted(requestCode, perms == null ? Collections.emptyList() : Arrays.asList(perms));
            return;
        }
        // From here the result is asynchronous and only arrives if onRequestPermissionsResult
        // keeps forwarding to EasyPermissions.
        EasyPermissions.requestPermissions(this, rationale, requestCode, perms);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this as the receiver is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied below; without this forwarding neither callback fires after a
        // dialog.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        XLog.d(getClass().getSimpleName() + " 权限已授权 requestCode=" + requestCode + ", permissions=" + perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The permanently-denied flag separates a plain refusal from one where the system dialog
        // will no longer be shown.
        XLog.w(getClass().getSimpleName() + " 权限被拒绝 requestCode=" + requestCode + ", permissions=" + perms
                + ", permanentlyDenied=" + EasyPermissions.somePermissionPermanentlyDenied(this, perms));
    }

    // ===================== 沉浸式全屏 =====================

    /**
     * 隐藏导航栏/状态栏（含"滑动临时显示"形态）
     *
     * <p>在 onCreate / onResume / onWindowFocusChanged 三处调用，
     * 确保页面创建、恢复以及焦点回归后保持沉浸式状态。
     */
    private void setStickFullScreen() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | FULL_SCREEN_FLAGS);
    }

    /**
     * 子类可重写此方法来禁用返回键
     * @return true：阻止返回键
     */
    protected boolean blockBackKey() {
        return false;
    }
}
