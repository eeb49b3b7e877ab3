/*
 * Chooses a template ID from LoginCtrl, using the shop ID instead when the screen type is JHP, and
 * loads it through a per-activity DecorationManager. Each outcome is sorted into one subclass
 * hook: loaded, empty ID, template with no components, or any other failure. decorationGeneration
 * is bumped by every new request, by an empty ID and by onDestroy, so a callback from an older
 * load sees a mismatch and is dropped. hasDecoration records whether a decoration is on screen,
 * which decides whether loading is shown and is handed to onDecorationLoadFailed.
 */
package com.talvatia.pay.saas.activity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.DecorationManager;
import com.talvatia.pay.saas.model.DecorationData;

/**
 * 需要渲染装修模板的业务页面基类。
 *
 * <p>统一管理模板 ID 选择、{@link DecorationManager} 加载代次以及错误分类：
 * 模板ID为空、模板没有可显示的装修组件、其他加载失败。
 */
public abstract class BaseDecorationActivity extends BaseMainActivity {

    private final DecorationManager decorationManager = new DecorationManager();
    /**
     * Set true only by a successful load; reset only by an empty template ID or the
     * empty-decoration error, so other failures keep the current value.
     */
    private boolean hasDecoration;
    private int decorationGeneration;

    /**
     * @param showLoadingOnFullscreen  尚无装修数据时是否展示"加载中"。
     *     为 {@code false} 时（例如静默刷新路径），不会主动把页面切到 loading 态；
     *     加载失败只走 {@link #onDecorationLoadFailed} 回调由子类自行统一处理。
     */
    protected final void requestDecoration(boolean showLoadingOnFullscreen) {
        String templateId = LoginCtrl.getInstance().getTemplateId();
        // JHP 屏使用门店ID作为模板ID
        if ("JHP".equals(LoginCtrl.getInstance().getScreenType())) {
            templateId = LoginCtrl.getInstance().getUserModel().getShopId();
        }
        if (TextUtils.isEmpty(templateId)) {
            hasDecoration = false;
            // Bumping and cancelling here stops an in-flight load for a previous template ID from
            // delivering after the empty-ID state has been shown.
            decorationGeneration++;
            decorationManager.cancel();
            onDecorationTemplateIdEmpty();
            return;
        }

        // Loading is shown only when nothing is displayed yet; a refresh with a decoration already
        // on screen keeps the old content visible.
        if (showLoadingOnFullscreen && !hasDecoration) {
            onDecorationLoading();
        }

        // Worked case: counter 3, this load captures 4; if another request raises it to 5 before
        // this callback, the check 4 != 5 discards the stale result.
        int generation = ++decorationGeneration;
        decorationManager.load(templateId, (success, error, data) -> {
            if (generation != decorationGeneration || isFinishing() || isDestroyed()) {
                return;
            }
            if (success && data != null) {
                hasDecoration = true;
                onDecorationLoaded(data);
                return;
            }

            // The constant is the receiver of equals, so a null error counts as an ordinary
            // failure rather than an empty template.
            boolean emptyTemplate = DecorationManager.ERROR_EMPTY_DECORATION.equals(error);
            XLog.e(decorationScreenName() + "装修加载失败：" + error);
            if (emptyTemplate) {
                hasDecoration = false;
                onDecorationNotConfigured();
            } else {
                // The previous flag is passed unchanged, letting subclasses keep the old board
                // instead of showing an error.
                onDecorationLoadFailed(error, hasDecoration);
            }
        });
    }

    protected final boolean hasDecoration() {
        return hasDecoration;
    }

    protected abstract String decorationScreenName();

    protected abstract void onDecorationLoaded(@NonNull DecorationData decorationData);

    protected void onDecorationLoading() {
    }

    protected void onDecorationTemplateIdEmpty() {
        XLog.e(decorationScreenName() + "模板ID为空，无法加载装修");
    }

    protected void onDecorationNotConfigured() {
        XLog.e(decorationScreenName() + "模板没有可显示的装修组件");
    }

    protected void onDecorationLoadFailed(String errorDetail, boolean hadDecoration) {
    }

    @Override
    protected void onDestroy() {
        // Bumped before cancelling so any callback that still arrives is rejected by the
        // generation check.
        decorationGeneration++;
        decorationManager.cancel();
        super.onDestroy();
    }
}
