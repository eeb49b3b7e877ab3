/*
 * Polls a server endpoint for MQTT messages that may have been missed and feeds each returned
 * message back through MqttManager.dispatchCompensatedMessage. Polling runs on the main-looper
 * Handler while enabled and logged in: the first query runs 5 s after enabling, and each later one
 * runs 60 s after the previous response. The same response also supplies resultData, from which
 * the server timestamp is stored and a changed mqttType triggers a new MQTT credential request.
 * The generation counter, the requesting flag and lastMakeupTime together keep requests from
 * overlapping and make responses from before an enable/disable toggle be ignored.
 */
package com.talvatia.pay.saas.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.Call;

/**
 * MQTT 消息补偿请求管理器。
 *
 * <p>启用且当前用户处于登录态时，首次延迟 5 秒查询，后续每 60 秒（HTTP 返回时间起算）
 * 调用一次补偿接口；查询成功的<strong>同时</strong>提取 {@code sysCurrentTimestamp}，
 * 并检查 {@code mqttType}，类型变化时重新获取 MQTT 鉴权，二者复用同次 HTTP 请求。</p>
 */
public final class MqttMakeupManager {
    private static final String TAG = "MqttMakeupManager";
    /**
     * MQTT 补偿查询间隔
     *
     */
    private static final long MAKEUP_INTERVAL_MS = 60 * 1000L;

    /**
     * MQTT 补偿查询首次延迟
     *
     */
    private static final long FIRST_DELAY_MS = 5 * 1000L;

    private static final MqttMakeupManager INSTANCE = new MqttMakeupManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * MQTT 补偿任务
     *
     */
    private final Runnable makeupTask = this::startMqttMakeup;

    private boolean enableSync;
    /**
     * True while a request is in flight; it blocks a second concurrent request.
     */
    private boolean requesting;
    /**
     * Time the last response arrived; 0 means no throttling applies.
     */
    private long lastMakeupTime;
    /**
     * Incremented on every enable/disable toggle and captured per request, so late callbacks can
     * tell they are stale.
     */
    private int generation;
    private long sysCurrentTimestamp;

    private Call currentCall;

    private MqttMakeupManager() {
    }

    public static MqttMakeupManager getInstance() {
        return INSTANCE;
    }

    /**
     * 最近一次补偿查询返回的服务端时间戳
     */
    public long getSysCurrentTimestamp() {
        return sysCurrentTimestamp;
    }

    /**
     * 启停补偿任务
     * <p>启用时会重置节流时间，并在首次延迟后查询一次</p>
     *
     * @param enabled 是否启用补偿
     */
    public void setEnableSync(boolean enabled) {
        // Repeating the current state is a no-op, so a second enable does not restart the 5 s
        // delay.
        if (enableSync == enabled) {
            return;
        }
        enableSync = enabled;
        generation++;
        handler.removeCallbacks(makeupTask);
        if (enabled) {
            lastMakeupTime = 0;
            XLog.tag(TAG).i("启用MQTT消息补偿，首次查询延迟=" + FIRST_DELAY_MS + "ms");
            handler.postDelayed(makeupTask, FIRST_DELAY_MS);
        } else {
            XLog.tag(TAG).i("停止MQTT消息补偿");
            // Clears the in-flight state and cancels the call; if its callback still arrives, the
            // generation check discards it.
            requesting = false;
            if (currentCall != null) {
                currentCall.cancel();
            }
            currentCall = null;
        }
    }

    /**
     * 立即请求一次补偿消息
     */
    public void requestNow() {
        if (!enableSync) {
            return;
        }
        // Clearing the throttle makes the posted run query at once. If a request is already in
        // flight, that run returns, and the next query is scheduled when the response arrives.
        lastMakeupTime = 0;
        handler.removeCallbacks(makeupTask);
        handler.post(makeupTask);
    }

    private void startMqttMakeup() {
        if (!canRun()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long waitTime = currentTime - lastMakeupTime;
        // Throttle example: the last response came at T and the task runs at T + 20 s, so waitTime
        // = 20000 and the task is rescheduled for 40000 ms later.
        if (lastMakeupTime > 0 && waitTime >= 0 && waitTime < MAKEUP_INTERVAL_MS) {
            scheduleNext(MAKEUP_INTERVAL_MS - waitTime);
            return;
        }
        // A negative wait means the clock moved backwards; the throttle is reset and the query
        // proceeds.
        if (waitTime < 0) {
            lastMakeupTime = 0;
        }

        if (requesting) {
            return;
        }
        requesting = true;
        int requestGeneration = generation;

        HttpParams params = HttpUtils.getHttpParams();
        HttpUtils.addEnvParams(params);
        XLog.tag(TAG).d("开始查询MQTT补偿消息");
        currentCall = HttpUtils.asyncWithUri(
                LMAppConfig.getSaasUrl(true),
                HttpUri.MQTT_QUERY_WAIT_LIST,
                params,
                new HttpCallback() {
                    @Override
                    public void onResponse(HttpStatus status) {
                        // Stale callbacks leave requesting, currentCall and lastMakeupTime alone,
                        // since those now belong to the newer state.
                        if (requestGeneration != generation) {
                            return;
                        }

                        requesting = false;
                        currentCall = null;
                        // Set on failure too, so the 60 s interval always counts from the latest
                        // response.
                        lastMakeupTime = System.currentTimeMillis();
                        // If polling was disabled or the user logged out meanwhile, nothing is
                        // rescheduled; polling resumes only through setEnableSync or requestNow.
                        if (!canRun()) {
                            return;
                        }

                        if (status != null && status.success) {
                            int messageCount = dispatchMessages(status.rspData);
                            XLog.tag(TAG).i("MQTT补偿查询成功，补偿消息数量=" + messageCount);
                            handleResultData(status.rspObject);
                        } else {
                            XLog.tag(TAG).w("MQTT补偿请求失败 code=" + (status == null ? "" : status.code)
                                    + ", msg=" + (status == null ? "" : status.msg));
                        }
                        // Both success and failure lead to the next poll 60 s later.
                        scheduleNext(MAKEUP_INTERVAL_MS);
                    }
                });
    }

    private boolean canRun() {
        return enableSync && LoginCtrl.getInstance().isLogin();
    }

    private int dispatchMessages(JsonElement data) {
        int messageCount = 0;
        // Any response data other than a JSON array counts as zero messages.
        if (data == null || data.isJsonNull() || !data.isJsonArray()) {
            return messageCount;
        }
        JsonArray array = data.getAsJsonArray();
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            String message = null;
            try {
                // Primitive elements are used as their string text; objects and arrays are
                // re-serialized as JSON text. Elements that fail to read or are empty are skipped
                // and not counted.
                if (element.isJsonPrimitive()) {
                    message = element.getAsString();
                } else {
                    message = element.toString();
                }
            } catch (RuntimeException e) {
                XLog.tag(TAG).e("MQTT补偿消息读取失败", e);
            }
            if (TextUtils.isEmpty(message)) {
                continue;
            }
            messageCount++;
            XLog.tag(TAG).i("分发MQTT补偿消息：" + message);
            MqttManager.getInstance().dispatchCompensatedMessage(message);
        }
        return messageCount;
    }

    private void handleResultData(JsonObject response) {
        if (response == null) {
            return;
        }

        JsonObject resultData = null;
        if (response.has("resultData") && response.get("resultData").isJsonObject()) {
            resultData = response.getAsJsonObject("resultData");
        }
        if (resultData == null) {
            return;
        }

        // A missing or non-numeric value stores 0, replacing the previous timestamp.
        this.sysCurrentTimestamp = longValue(resultData.get("sysCurrentTimestamp"));

        String mqttType = stringValue(resultData.get("mqttType"));
        // An absent or empty mqttType never triggers a credential refresh; only a differing
        // non-empty value does.
        if (!TextUtils.isEmpty(mqttType) && !mqttType.equals(MqttManager.getInstance().getUrlMqttType())) {
            XLog.tag(TAG).i("补偿接口检测到MQTT类型变化，重新获取鉴权："
                    + MqttManager.getInstance().getUrlMqttType() + " -> " + mqttType);
            UserLoginManager.getInstance().mqttConfig(false, null);
        }
    }

    private void scheduleNext(long delayMs) {
        if (!canRun()) {
            return;
        }
        handler.removeCallbacks(makeupTask);
        // Negative delays are clamped to 0 so the task runs at once.
        handler.postDelayed(makeupTask, Math.max(0, delayMs));
    }

    private static String stringValue(JsonElement value) {
        // Returns "" for an absent or JSON null element, so callers can test with
        // TextUtils.isEmpty.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static long longValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return 0;
        }
        try {
            return value.getAsLong();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
