/*
 * Builds request parameter sets for the backend and sends them as JSON POSTs through HttpManager.
 * The builders differ in signing: getHttpParams puts terminal and shop identifiers in as sign
 * params and leaves enableSign as created, so asyncWithUri computes a MAC with LMAppConfig.signKey
 * when it is set, while getMD5HttpParams and getSPBaseParams turn enableSign off. The add* helpers
 * append fixed fields to an existing set. Callers build params first, then pass them with an
 * HttpUri to asyncWithUri or asyncSpUploadWithUri, which pick the base URL.
 */
package com.talvatia.pay.saas.http;

import android.text.TextUtils;

import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpManager;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;

import java.util.Locale;

import okhttp3.Call;

public final class HttpUtils {

    private HttpUtils() {
    }

    public static HttpParams getHttpParams() {
        // Reads the cashier id from the current user model; an empty id is simply left out of the
        // sign params.
        return getHttpParams(LoginCtrl.getInstance().getUserModel().getCashierId());
    }

    /**
     * If cashierId is empty, it is left out of the sign params.
     */
    public static synchronized HttpParams getHttpParams(String cashierId) {
        HttpParams params = new HttpParams();
        addDefaultSignParams(params);
        if (!TextUtils.isEmpty(cashierId)) {
            params.putSignParam("cashierId", cashierId);
        }
        params.put("systemType", "Android");
        params.put("appType", LMAppConfig.APP_TYPE);
        params.put("version", "1.0.0");
        params.put("tmTalvatiaId", LoginCtrl.getInstance().getUserModel().getTermId());
        addDefaultParams(params);
        return params;
    }

    public static HttpParams getMD5HttpParams() {
        HttpParams params = new HttpParams();
        // Turned off so asyncWithUri does not add a MAC; this set is signed with MD5 just below
        // instead.
        params.enableSign = false;
        params.putSignParam("appSn", LMAppConfig.appSn);
        params.putSignParam("randomStr", "" + System.currentTimeMillis());
        // Signing happens after appSn and the timestamp random string are in, and before the plain
        // fields below are put.
        params.calcMd5Sign("YOUR_MD5_SIGN_KEY");

        params.put("systemType", "Android");
        params.put("version", "1.0.0");
        params.put("appType", LMAppConfig.APP_TYPE);
        return params;
    }

    private static void addDefaultSignParams(HttpParams params) {
        params.putSignParam("appSn", LMAppConfig.appSn);
        params.putSignParam("channelType", "01");
        params.putSignParam("mchntCd", LMAppConfig.mchntCd);
        params.putSignParam("shopId", LMAppConfig.shopId);
    }

    public static void addDefaultParams(HttpParams params) {
        params.put("oprByPad", false);
        params.put("businessModel", "MEAL");
    }

    public static void addEnvParams(HttpParams httpParams) {
        httpParams.put("specialVersionType", "01");
        httpParams.put("configEnv", "MX");
        addAppType(httpParams);
    }

    // app应用id
    public static void addAppType(HttpParams httpParams) {
        httpParams.put("applicationFlavor", "");
        httpParams.put("applicationId", "com.talvatia.pay.selfqueue");
    }

    /**
     * 官网基本参数
     */
    public static HttpParams getSPBaseParams() {
        HttpParams params = new HttpParams();
        params.put("mchntCd", LMAppConfig.mchntCd);
        params.put("tmSerialNo", LMAppConfig.appSn);
        params.put("appVersion", "1.0.0");
        params.put("shopId", LMAppConfig.shopId);
        params.put("systemType", "Android");
        params.put("appType", LMAppConfig.APP_TYPE);
        addDefaultParams(params);
        // Cashier id, login id and ticket are sent only while logged in; the cashier id is sent
        // again as loginId.
        if (LoginCtrl.getInstance().isLogin()) {
            String cashierId = LoginCtrl.getInstance().getUserModel().getCashierId();
            params.put("cashierId", cashierId);
            params.put("loginId", cashierId);
            params.put("ticket", LoginCtrl.getInstance().getUserModel().getTicket());
        }
        // Unsigned, so asyncWithUri posts these fields without computing a MAC.
        params.enableSign = false;
        return params;
    }

    public static Call asyncSpUploadWithUri(HttpUri httpUri, HttpParams params,
                                            HttpCallback callback) {
        // Same as asyncWithUri but against the SP data base URL.
        return asyncWithUri(LMAppConfig.getSpDataUrl(), httpUri, params, callback);
    }

    public static void addGoodsParams(HttpParams httpParams) {
        Locale curLocale = Locale.getDefault();
        // Compares only the language, so zh_CN and zh_TW both skip the flag while en_US sets it.
        if (!Locale.CHINESE.getLanguage().equals(curLocale.getLanguage())) {
            // 支持商品多语言版本
            httpParams.put("supportGoodsLangVer", "1");
        }
    }

    public static Call asyncWithUri(HttpUri httpUri, HttpParams params, HttpCallback callback) {
        return asyncWithUri(LMAppConfig.getSaasUrl(), httpUri, params, callback);
    }

    public static Call asyncWithUri(String baseUrl, HttpUri httpUri, HttpParams params, HttpCallback callback) {
        // The tag is the endpoint path; the MAC is computed here, after the caller has filled
        // params, and only when enableSign is set.
        params.tag = httpUri.value;
        if (params.enableSign) {
            params.calcMacSign(LMAppConfig.signKey);
        }
        // Base URL and path are joined with no separator, so any slash must already end baseUrl.
        return HttpManager.getInstance().fyPostJsonAsync(baseUrl + httpUri.value, params, callback);
    }

}
