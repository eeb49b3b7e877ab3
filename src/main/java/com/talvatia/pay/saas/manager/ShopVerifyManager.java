/*
 * Sends the shop password check request for a menu and forwards the raw HTTP status to the
 * caller's listener. The singleton holds no state; each call builds fresh parameters.
 */
package com.talvatia.pay.saas.manager;

import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.data.OnDataListener;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;

import okhttp3.Call;

/**
 * 门店业务校验入口；封装门店密码校验接口。
 */
public final class ShopVerifyManager {

    private static final ShopVerifyManager INSTANCE = new ShopVerifyManager();

    private ShopVerifyManager() {
    }

    public static ShopVerifyManager getInstance() {
        return INSTANCE;
    }

    /**
     * 门店密码校验；请求不打印日志。
     */
    public Call verifyShopPwd(String menuId, String shopPwd, OnDataListener listener) {
        HttpParams httpParams = HttpUtils.getHttpParams();
        httpParams.put("menuId", menuId);
        httpParams.put("shopPwd", shopPwd);
        // Logging is turned off because the parameters include the shop password.
        httpParams.showLog = false;
        return HttpUtils.asyncWithUri(HttpUri.VERIFY_SHOP_PWD, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus status) {
                if (listener != null) listener.callBack(status);
            }
        });
    }
}
