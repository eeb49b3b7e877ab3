/*
 * Loads one decoration template from the server and turns it into DecorationData, reporting
 * success only when it parses and has at least one component. load builds the common request
 * parameters, adds the decoration type and default-template fallback for screen types that have
 * templates, and keeps the returned Call so cancel can abort it. The HTTP callback clears that
 * Call under the same lock, then reports a server failure, a parse failure, an empty template, or
 * success.
 */
package com.talvatia.pay.saas.manager;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.constants.ScreenType;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import okhttp3.Call;

/**
 * 装修模板异步加载入口：按模板ID请求 queryDecorationInfoByTempId 并解析为 {@link DecorationData}。
 */
public final class DecorationManager {

    /** 模板请求成功但没有任何可显示的装修组件时回调的错误 */
    public static final String ERROR_EMPTY_DECORATION =
            I18nUtils.getString(R.string.zhuang_xiu_mo_ban_mei_you_ke_xian_shi_de_zu_jian);

    /**
     * data is non-null only on success; every failure carries an error text.
     */
    public interface Callback {
        /**
         * On success the error argument still carries the server's message.
         */
        void onResult(boolean success, String error, DecorationData data);
    }

    /**
     * Guarded by this object's lock in load, cancel and the response handler.
     */
    private Call currentCall;

    /**
     * A second load replaces currentCall without cancelling the first; the earlier request still
     * runs and still calls its own callback.
     */
    public synchronized void load(String templateId, Callback callback) {
        HttpParams params = HttpUtils.getHttpParams();
        // 与测试页一致：装修屏型额外带上装修类型并允许回落到默认模板
        String screenType = LoginCtrl.getInstance().getScreenType();
        if (ScreenType.hasDecorationTemplate(screenType)) {
            params.put("decoType", ScreenType.decorationType(screenType));
            params.put("queryDefaultTemp", Boolean.TRUE);
        }
        params.put("templateId", templateId);
        // Only the latest call is kept, so cancel() reaches the most recent request.
        currentCall = HttpUtils.asyncWithUri(HttpUri.DECORATION_INFO_BY_TEMP_ID, params, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                synchronized (DecorationManager.this) {
                    currentCall = null;
                }
                if (!status.success) {
                    callback.onResult(false, status.msg, null);
                    return;
                }
                DecorationData data;
                try {
                    // Any RuntimeException from parsing becomes a localized parse-failure message;
                    // nothing is rethrown to the HTTP layer.
                    data = DecorationData.parse(status.rspData);
                } catch (RuntimeException e) {
                    XLog.e("装修模板解析失败 templateId=" + templateId, e);
                    callback.onResult(false, I18nUtils.getString(R.string.zhuang_xiu_mo_ban_jie_xi_shi_bai), null);
                    return;
                }
                // A template that parses but has no components counts as a failure and returns no
                // data.
                if (data.components.isEmpty()) {
                    callback.onResult(false, ERROR_EMPTY_DECORATION, null);
                    return;
                }
                XLog.d("装修模板加载成功 templateId=" + templateId + ", componentCount=" + data.components.size());
                callback.onResult(true, status.msg, data);
            }
        });
    }

    public synchronized void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
        }
        currentCall = null;
    }
}
