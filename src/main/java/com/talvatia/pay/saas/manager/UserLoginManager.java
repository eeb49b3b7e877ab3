/*
 * Handles account login and QR-code login polling through one shared instance. login() clears the
 * merchant and shop fields and marks the user logged out. If cloud config or the sign key is
 * missing, it fetches them first and re-enters itself, then posts the signed credentials; doLogin
 * stores the reply through LoginCtrl. QR login polls the QR query endpoint on a main-looper
 * Handler and runs a 180-second countdown based on elapsedRealtime. A generation counter makes
 * replies from stopped or refreshed polls get ignored. State changes and countdown text reach the
 * single OnQrLoginListener.
 */
package com.talvatia.pay.saas.manager;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.data.OnDataListener;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.UserQrStateModel;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.params.UserLoginParams;
import com.talvatia.pay.saas.utils.ObjectJsonMapper;
import com.talvatia.pay.saas.utils.StringHelp;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.Call;

public class UserLoginManager {


    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the QR polling state and the key-request flag.
     */
    private static UserLoginManager manager = new UserLoginManager();

    private UserLoginManager() {

    }

    public static UserLoginManager getInstance() {
        return manager;
    }

    private OnQrLoginListener onQrLoginListener;

    public void setOnQrLoginListener(OnQrLoginListener onQrLoginListener) {
        this.onQrLoginListener = onQrLoginListener;
    }

    /**
     * Each prerequisite step calls back into login with isRefreshLoading false. That stops the
     * cloud-config step from running twice. A failure at any step goes straight to onDataListener.
     */
    public void login(boolean isRefreshLoading, UserLoginParams params, OnDataListener onDataListener) {
        LMAppConfig.mchntCd = null;
        LMAppConfig.shopId = null;
        LoginCtrl.getInstance().setLogin(false);
        // cloudConfig nulls LMAppConfig.signKey on success, so the re-entered login then takes the
        // sign-key branch below before it sends credentials.
        if (isRefreshLoading && !LMAppConfig.isInitCloudConfig()) {
            //如果部分配置没有配置，先进行配置
            cloudConfig(params, httpStatus -> {
                if (httpStatus.success) {
                    login(false, params, onDataListener);
                } else if (onDataListener != null) {
                    onDataListener.callBack(httpStatus);
                }
            });
            return;
        }


        if (TextUtils.isEmpty(LMAppConfig.signKey)) {
            //如果没有签名秘钥，先获取秘钥
            getKeyNoCheck(false, true, false, true, (httpStatus) -> {
                if (httpStatus.success) {
                    login(false, params, onDataListener);
                } else if (onDataListener != null) {
                    onDataListener.callBack(httpStatus);
                }
            });
            return;
        }


        HttpParams httpParams = HttpUtils.getHttpParams();

        packageLoginParams(httpParams, params);
        //----------------结束业务参数-----------------
        httpParams.put("bindToShop", params.bindToShop);
        httpParams.put("bindToMer", params.bindToMer);
        httpParams.put("activationToShop", params.activationToShop);
        httpParams.put("onlyLoginWithOutActivation", params.onlyLoginWithOutActivation);

        doLogin(false, httpParams, HttpUri.LOGIN, onDataListener);
    }

    /**
     * Shared by login and cloudConfig. cashierId and pwd go in as sign parameters, so they feed
     * the signature. verifyCode and certificateCode are added only when a verify code is present.
     */
    private void packageLoginParams(HttpParams httpParams, UserLoginParams params) {

        if (!TextUtils.isEmpty(params.verifyCode)) {
            httpParams.put("verifyCode", params.verifyCode);
            httpParams.put("certificateCode", params.certificateCode);
        }
        httpParams.putSignParam("cashierId", params.loginAccount);//登录账号
        httpParams.putSignParam("pwd", params.loginPwd);//登录密码


        httpParams.put("systemType", "Android");
        httpParams.put("getOemType", "00");
    }

    private void doLogin(boolean isRefreshLoading, HttpParams httpParams, HttpUri httpUrl, OnDataListener onDataListener) {


        HttpUtils.addEnvParams(httpParams);
        // Login state is set from httpStatus.success on every reply, so a failed reply leaves the
        // user logged out, as login() already set before the request.
        HttpUtils.asyncWithUri(httpUrl, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus httpStatus) {
                if (httpStatus.success && httpStatus.obj instanceof JsonElement) {
                    JsonElement json = (JsonElement) httpStatus.obj;
                    //cashierId 为空时，自己加入登录账号
                    if (json.isJsonObject()) {
                        JsonObject jsonObject = json.getAsJsonObject();
                        JsonElement jsonElement = jsonObject.get("cashierId");
                        // If the server returns no usable cashierId, the account that was sent is
                        // filled in. It comes from signHashMap, so saved user info always carries
                        // a cashierId.
                        if (jsonElement == null || jsonElement.isJsonNull() || TextUtils.isEmpty(jsonElement.getAsString())) {
                            jsonObject.addProperty("cashierId", httpParams.signHashMap.get("cashierId"));
                        }
                    }
                    LoginCtrl.getInstance().saveUserInfo(json);
                }

                LoginCtrl.getInstance().setLogin(httpStatus.success);
                if (onDataListener != null) {
                    onDataListener.callBack(httpStatus);
                }
            }
        });
    }


    //获取云配置
    public void cloudConfig(UserLoginParams params, OnDataListener onDataListener) {
        LMAppConfig.mchntCd = null;
        LMAppConfig.shopId = null;
        LoginCtrl.getInstance().setLogin(false);
        HttpParams httpParams = HttpUtils.getHttpParams();
        // Default signing is turned off. The request is signed with a fixed key instead of
        // LMAppConfig.signKey, which this step clears on success.
        httpParams.enableSign = false;

        packageLoginParams(httpParams, params);
        httpParams.calcMd5Sign("YOUR_SIGN_KEY");
        HttpUtils.addEnvParams(httpParams);
        HttpUtils.asyncWithUri(LMAppConfig.getCloudConfigUrl(), HttpUri.SAAS_CONFIG, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus httpStatus) {
                if (httpStatus.success && httpStatus.obj != null && ((JsonElement) httpStatus.obj).isJsonObject()) {
                    LMAppConfig.configUrlInfo(((JsonElement) httpStatus.obj).getAsJsonObject(), true);
                    // New URLs can mean a new key is needed, so the sign key is dropped and the
                    // next login fetches it again.
                    LMAppConfig.signKey = null;//重新获取key
                }
                if (onDataListener != null) {
                    onDataListener.callBack(httpStatus);
                }
            }
        });
    }

    /**
     * On failure the MQTT info is cleared and a connect is still requested, so MQTT starts even
     * without server config. The listener is called in both cases.
     */
    public void mqttConfig(boolean isRefreshLoading, OnDataListener onDataListener) {
        MqttManager mqttManager = MqttManager.getInstance();
        HttpParams httpParams = HttpUtils.getHttpParams();
        HttpUtils.asyncWithUri(HttpUri.MQTT_CONFIG, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus httpStatus) {
                if (httpStatus.success && httpStatus.obj instanceof JsonElement) {
                    mqttManager.changeMqttInfo(httpStatus.obj.toString(), true);
                } else {
                    mqttManager.changeMqttInfo(null, false);
                    mqttManager.requestConnect();
                }
                if (onDataListener != null) {
                    onDataListener.callBack(httpStatus);
                }
            }
        });
    }


    /**
     * Convenience overload that passes isCloud as false.
     */
    public void getKeyNoCheck(boolean isRefreshLoading, boolean isSaveTerm, boolean isCheckInEnter, OnDataListener onDataListener) {
        getKeyNoCheck(isRefreshLoading, false, isSaveTerm, isCheckInEnter, onDataListener);
    }

    //获取秘钥，免登录，不需要登录状态，但是需要 设备SN
    private boolean isKeyRequesting;

    public void getKeyNoCheck(boolean isRefreshLoading, boolean isCloud, boolean isSaveTerm, boolean isCheckInEnter, OnDataListener onDataListener) {
        if (isKeyRequesting) {
            return;
        }
        isKeyRequesting = true;
        HttpParams httpParams = HttpUtils.getHttpParams();
        // The parameters are cleared and unsigned. Only appSn and a millisecond timestamp are
        // signed, with a fixed key, because no session key is available yet.
        httpParams.clear();
        httpParams.longRequest = false;
        httpParams.enableSign = false;
        httpParams.putSignParam("appSn", LMAppConfig.appSn);
        httpParams.putSignParam("randomStr", System.currentTimeMillis() + "");
        httpParams.put("autoSaveTerm", isSaveTerm);
        httpParams.calcMd5Sign("YOUR_SIGN_KEY");

        httpParams.put("systemType", "Android");
        httpParams.put("version", "1.0.0");
        HttpUtils.addDefaultParams(httpParams);
        HttpUtils.asyncWithUri(HttpUri.GET_KEY, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus httpStatus) {
                // The flag is cleared before anything else, so a later call can retry even if this
                // reply failed.
                isKeyRequesting = false;
                if (httpStatus.success && httpStatus.rspData != null && httpStatus.rspData.isJsonObject()) {
                    LMAppConfig.saveSignKey(text(httpStatus.rspData.getAsJsonObject(), "macKey"));
                    // Success is re-judged from LMAppConfig.signKey after saving. A missing macKey
                    // (text returns "") turns a successful reply into code "-1" with a localized
                    // message.
                    httpStatus.success = !TextUtils.isEmpty(LMAppConfig.signKey);
                    if (!httpStatus.success) {
                        httpStatus.code = "-1";
                        httpStatus.msg = I18nUtils.getString(R.string.zhong_duan_mi_yao_wei_kong);
                    }
                }
                if (onDataListener != null) {
                    onDataListener.callBack(httpStatus);
                }
            }
        });
    }

    //---------------------二维码登录--------------------

    static final int QR_MAX_TIME = 180;
    static final int QR_MAX_COUNT = 20;
    /**
     * Seconds left on the current code. It is recomputed from qrExpireTime on every tick, and
     * polling stops scheduling once it reaches 0.
     */
    private int qrTime = QR_MAX_TIME;
    /**
     * Consecutive failed or unparseable query replies allowed before the code is refreshed. Any
     * good reply resets it to 20.
     */
    private int qrCount = QR_MAX_COUNT;
    /**
     * Elapsed-realtime deadline of the current code. 0 means the countdown has not started yet.
     */
    private long qrExpireTime;
    private boolean isQrQuery;
    private boolean isQrRequesting;
    private UserQrStateModel qrStateModel;
    private Call qrQueryCall;
    /**
     * Bumped by stopQrQuery and refreshExpiredQr. A reply whose captured generation no longer
     * matches is dropped.
     */
    private int qrQueryGeneration;

    /**
     * Cancels the HTTP call, both pending Handler messages and the stored state, so no old reply
     * or tick acts after this returns.
     */
    public void stopQrQuery() {
        isQrQuery = false;
        qrQueryGeneration++;
        isQrRequesting = false;
        qrExpireTime = 0;
        if (qrQueryCall != null) {
            qrQueryCall.cancel();
            qrQueryCall = null;
        }
        qrStateModel = null;
        handler.removeMessages(MSG_QUERY_STATE);
        handler.removeMessages(MSG_QUERY_TIME);
    }

    public void startQrQuery() {
        stopQrQuery();
        isQrQuery = true;
        qrCount = QR_MAX_COUNT;
        qrTime = QR_MAX_TIME;
        qrExpireTime = 0;
        // A single space is non-empty, so the listener gets a span rather than null. At this point
        // qrStateModel has just been cleared by stopQrQuery.
        notifyQueryState(false, " ");
        qrQueryState();
    }

    /**
     * Meant for resuming. It redraws the countdown at once (removing the pending tick so ticks
     * don't double up). It starts a query only when none is in flight or scheduled.
     */
    public void syncQrQueryState() {
        if (!isQrQuery) {
            return;
        }
        if (qrExpireTime > 0) {
            handler.removeMessages(MSG_QUERY_TIME);
            qrTimeChange();
        }
        if (isQrRequesting || handler.hasMessages(MSG_QUERY_STATE)) {
            return;
        }
        qrQueryState();
    }

    /**
     * Text priority: a zzb scan shows the waiting-for-account text with the scanning cashierId in
     * green, which overrides msg. Otherwise a non-confirm msg is shown in red, and a confirm msg
     * as plain text. An empty msg with no zzb scan gives null.
     */
    public void notifyQueryState(boolean isWaitUserConfirm, String msg) {
        if (onQrLoginListener == null) {
            return;
        }

        SpannableStringBuilder spanStr = null;
        if (!isWaitUserConfirm && !TextUtils.isEmpty(msg)) {
            spanStr = new SpannableStringBuilder();
            StringHelp.hignStr(spanStr, msg, Color.RED);
        }

        if (qrStateModel != null && qrStateModel.isZzbScan()) {
            spanStr = new SpannableStringBuilder(I18nUtils.getString(R.string.deng_dai_zhang_hao));
            StringHelp.hignStr(spanStr, qrStateModel.getScanCashierId(), Color.rgb(36, 138, 85));
            spanStr.append(I18nUtils.getString(R.string.que_ren_deng_lu_2));
        }

        if (spanStr == null && !TextUtils.isEmpty(msg)) {
            spanStr = new SpannableStringBuilder(msg);
        }
        onQrLoginListener.onQrLoginResult(isWaitUserConfirm, spanStr, qrStateModel);
    }


    static final int MSG_QUERY_STATE = 0;
    static final int MSG_QUERY_TIME = 1;
    /**
     * Runs on the main looper. MSG_QUERY_STATE triggers the next poll and MSG_QUERY_TIME the next
     * one-second countdown tick.
     */
    Handler handler = new Handler(Looper.getMainLooper(), msg -> {

        switch (msg.what) {
            case MSG_QUERY_STATE: {
                qrQueryState();
            }
            break;
            case MSG_QUERY_TIME:
                qrTimeChange();
        }
        return false;
    });


    /**
     * The deadline is set lazily on the first tick if no reply has set it yet. Each unfinished
     * tick schedules the next, so callers must remove pending ticks before calling again.
     */
    public void qrTimeChange() {
        if (!isQrQuery || onQrLoginListener == null) {
            return;
        }
        if (qrExpireTime <= 0) {
            qrExpireTime = SystemClock.elapsedRealtime() + QR_MAX_TIME * 1000L;
        }

        // Rounds up, so 179.4 s left shows 180 and 0.2 s shows 1. Only when no time is left does
        // it show 0 and finish.
        qrTime = (int) Math.ceil(Math.max(0, qrExpireTime - SystemClock.elapsedRealtime()) / 1000.0);
        String time = String.valueOf(qrTime);
        String text = I18nUtils.getString(R.string.miao_hou_er_wei_ma_shi_xiao_2, qrTime);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Colors the first place the digits appear in the localized text, and nothing when they
        // are not found.
        int tIndex = ssb.toString().indexOf(time);
        if (tIndex >= 0) {
            ssb.setSpan(new ForegroundColorSpan(Color.RED), tIndex, tIndex + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        boolean isFinish = qrTime <= 0;
        onQrLoginListener.onQrTimeChange(isFinish, ssb);
        if (isFinish) {
            refreshExpiredQr();
        } else {
            handler.sendEmptyMessageDelayed(MSG_QUERY_TIME, 1000);
        }
    }

    private void qrQueryState() {
        // An expired deadline is passed to qrTimeChange, which reports the finish and refreshes
        // the code, instead of querying again.
        if (qrExpireTime > 0 && SystemClock.elapsedRealtime() >= qrExpireTime) {
            qrTimeChange();
            return;
        }
        if (!isQrQuery || qrTime <= 0) {
            return;
        }
        if (isQrRequesting) {
            return;
        }
        handler.removeMessages(MSG_QUERY_STATE);
        // The generation is captured for the stale-reply check in the callback.
        final int requestGeneration = qrQueryGeneration;
        isQrRequesting = true;
        HttpParams httpParams = HttpUtils.getHttpParams();
        httpParams.clear();
        httpParams.longRequest = false;
        httpParams.enableSign = false;
        httpParams.putSignParam("appSn", LMAppConfig.appSn);
        httpParams.putSignParam("randomStr", System.currentTimeMillis() + "");
        // This request is signed with LMAppConfig.getQrQueryKey rather than the login sign key.
        httpParams.calcMd5Sign(LMAppConfig.getQrQueryKey());

        httpParams.put("systemType", "Android");
        httpParams.put("version", "1.0.0");
        // Once a code is known, its verifyCode is sent so the server reports on that same code.
        if(qrStateModel!=null){
            httpParams.put("verifyCode", qrStateModel.getVerifyCode());
        }
        HttpUtils.addDefaultParams(httpParams);
        qrQueryCall = HttpUtils.asyncWithUri(LMAppConfig.getCloudConfigUrl(), HttpUri.QR_LOGIN_QUERY, httpParams, new HttpCallback() {
            @Override
            public void onResponse(HttpStatus httpStatus) {
                final boolean isStillCurrent = isQrQuery && requestGeneration == qrQueryGeneration;
                if (!isStillCurrent) {
                    return;
                }
                // Only a current reply clears the in-flight flag and the call. Stale replies leave
                // the newer request's state alone.
                isQrRequesting = false;
                qrQueryCall = null;
                // This response code is handled like a finished countdown: the listener gets
                // isFinish with empty text and the code is refreshed.
                if ("130024".equals(httpStatus.code)) {
                    onQrLoginListener.onQrTimeChange(true, "");
                    refreshExpiredQr();
                    return;
                }
                UserQrStateModel qrModel = null;
                if (httpStatus.success && httpStatus.obj != null) {
                    qrModel = ObjectJsonMapper.parseJsonObject(httpStatus.obj.toString(), UserQrStateModel.class);
                }
                if (qrModel == null || !httpStatus.success) {
                    qrCount--;
                    // With QR_MAX_COUNT 20, the 20th failure in a row shows the auto-refresh
                    // message and requests a new code. Earlier failures retry and show the server
                    // message.
                    if (qrCount <= 0) {
                        notifyQueryState(false, I18nUtils.getString(R.string.er_wei_ma_huo_qu_shi_bai_dzheng_zai_zi_dong_shua_xin));
                        refreshExpiredQr();
                        return;
                    }
                    waitSendQrMsg();
                    notifyQueryState(false, httpStatus.msg);
                    return;
                }

                qrCount = QR_MAX_COUNT;
                LoginCtrl.getInstance().saveScreenInfo(qrModel.getScreenType(), qrModel.getTemplateId());
                if (qrModel.isCancel()) {
                    qrStateModel = null;   // the scanned code is gone, so its waiting text gives way
                    notifyQueryState(false, I18nUtils.getString(R.string.er_wei_ma_yi_qu_xiao_dzheng_zai_zi_dong_shua_xin));
                    refreshExpiredQr();
                    return;
                }
                // The first good reply after a start or refresh has no stored model. It counts as
                // a new code and starts a fresh 180-second deadline.
                qrModel.isQrCreate = qrStateModel == null;
                if (qrModel.isQrCreate) {

                    qrExpireTime = SystemClock.elapsedRealtime() + QR_MAX_TIME * 1000L;
                    qrTimeChange();
                }
                qrStateModel = qrModel;

                // Waiting for confirmation, or scanned by zzb, keeps polling and shows the confirm
                // prompt. notifyQueryState then swaps in the account text for zzb.
                if (qrModel.isLoginWait() || qrModel.isZzbScan()) {
                    waitSendQrMsg();
                    notifyQueryState(true, I18nUtils.getString(R.string.qr_zzb_prompt));
                    return;
                } else if (qrModel.isLoginSuc()) {
                    // Success stops polling and the countdown but does not bump the generation.
                    // The listener gets null text with the successful model.
                    isQrQuery = false;
                    handler.removeMessages(MSG_QUERY_STATE);
                    handler.removeMessages(MSG_QUERY_TIME);

                    notifyQueryState(false, null);
                    return;
                }
                // Any other state just polls again.
                waitSendQrMsg();
            }
        });
    }

    /**
     * Works like stopQrQuery but keeps isQrQuery true. It then queries at once without a
     * verifyCode, because the model was cleared, so the next good reply counts as a new code.
     */
    private void refreshExpiredQr() {
        qrQueryGeneration++;
        isQrRequesting = false;
        if (qrQueryCall != null) {
            qrQueryCall.cancel();
            qrQueryCall = null;
        }
        handler.removeMessages(MSG_QUERY_STATE);
        handler.removeMessages(MSG_QUERY_TIME);
        qrStateModel = null;
        qrCount = QR_MAX_COUNT;
        qrTime = QR_MAX_TIME;
        qrExpireTime = 0;
        qrQueryState();
    }

    /**
     * Polls every 2 s. It polls every 1.5 s while a code is known and more than 160 s remain, so
     * at 170 s left it waits 1.5 s and at 150 s it waits 2 s.
     */
    private void waitSendQrMsg() {
        if (!isQrQuery || qrTime <= 0) {
            return;
        }
        handler.removeMessages(MSG_QUERY_STATE);
        long delayed = 2000L;
        if (qrStateModel != null && qrTime > (QR_MAX_TIME - 20)) {
            delayed = 1500L;
        }
        handler.sendEmptyMessageDelayed(MSG_QUERY_STATE, delayed);
    }

    /**
     * Returns "" when the key is missing or JSON null, so callers never get null.
     */
    private static String text(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return (e == null || e.isJsonNull()) ? "" : e.getAsString();
    }

    public interface OnQrLoginListener {
        void onQrTimeChange(boolean isFinish, CharSequence text);

        void onQrLoginResult(boolean isWaitUserConfirm, CharSequence text, UserQrStateModel qrModel);
    }

    /**
     * The listener is cleared before stopping, so nothing is reported to a listener that is being
     * released.
     */
    public void release() {
        onQrLoginListener = null;
        stopQrQuery();
    }
}
