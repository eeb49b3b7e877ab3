/*
 * Loads the menu-screen goods list asynchronously and hands the parsed EmenuGoodsData to a caller
 * callback. Each load builds request parameters, optionally restricted to given goods IDs, and
 * starts one HTTP call. The call is stored so cancel() can abort it. A sequence counter, shared
 * under the instance lock, lets a response clear that stored call only when it is still the latest
 * request. Parsing uses the logged-in user's holidays, and any RuntimeException during parsing is
 * reported as a failure instead of being thrown.
 */
package com.talvatia.pay.saas.manager;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.EmenuGoodsData;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonElement;

import java.util.List;

import okhttp3.Call;

/**
 * 菜单屏商品异步加载入口；网络请求与 EmenuGoodsData 解析集中在此。
 */
public final class EmenuGoodsManager {

    /**
     * Receives the outcome; data is non-null on success and null on every failure path below.
     */
    public interface Callback {
        void onResult(boolean success, String msg, EmenuGoodsData data);
    }

    /**
     * The most recently started request, kept so cancel() can abort it; null when idle or
     * cancelled.
     */
    private Call currentCall;
    /**
     * Incremented per load so an older response can tell it has been superseded.
     */
    private int requestSeq;

    public synchronized void load(Callback callback) {
        // A null ID list means no goodsIdList parameter is sent, so the request is not narrowed to
        // specific goods.
        load(null, callback);
    }

    public synchronized void load(List<Long> goodsIdList, Callback callback) {
        // An empty list succeeds synchronously with an empty EmenuGoodsData and makes no network
        // call, unlike null.
        if (goodsIdList != null && goodsIdList.isEmpty()) {
            callback.onResult(true, I18nUtils.getString(R.string.mei_you_xu_yao_cha_xun_de_shang_pin), new EmenuGoodsData());
            return;
        }
        HttpParams httpParams = HttpUtils.getHttpParams();
        if (goodsIdList != null) {
            httpParams.put("goodsIdList", goodsIdList);
        }
        HttpUtils.addGoodsParams(httpParams);
        // For example, if two loads start, they get seq 1 and 2, and when response 1 arrives
        // requestSeq is 2, so it leaves call 2 in currentCall.
        final int seq = ++requestSeq;
        currentCall = HttpUtils.asyncWithUri(HttpUri.EMENU_GOODS_LIST, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                // The lock covers only the bookkeeping; the callback below runs outside it, so
                // caller code never holds this manager's monitor.
                synchronized (EmenuGoodsManager.this) {
                    if (requestSeq == seq) {
                        currentCall = null;
                    }
                }
                // Success alone is not enough; a payload that is not a JsonElement is reported
                // with the server message as a failure.
                if (status.success && status.obj instanceof JsonElement) {
                    try {
                        EmenuGoodsData data = EmenuGoodsData.parse(
                                (JsonElement) status.obj,
                                LoginCtrl.getInstance().getUserModel().getHolidays());
                        XLog.d("菜单屏商品加载成功 categoryCount=" + data.categories.size()
                                + ", goodsCount=" + data.goodsCount()
                                + ", sellTimeFilteredCount=" + data.filteredGoodsCount());
                        callback.onResult(true, status.msg, data);
                    } catch (RuntimeException e) {
                        XLog.e("菜单屏商品解析失败", e);
                        callback.onResult(false, I18nUtils.getString(R.string.shang_pin_shu_ju_jie_xi_shi_bai), null);
                    }
                } else {
                    callback.onResult(false, status.msg, null);
                }
            }
        });
    }

    /**
     * Only the latest stored call is cancelled; requests superseded by a later load are no longer
     * referenced here.
     */
    public synchronized void cancel() {
        if (currentCall != null) {
            currentCall.cancel();
        }
        currentCall = null;
    }
}
