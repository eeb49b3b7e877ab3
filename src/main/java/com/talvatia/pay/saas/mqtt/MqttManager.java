/*
 * Keeps one process-wide MQTT session. changeMqttInfo works out the broker URL, credentials,
 * client id and topic from a stored or supplied auth JSON, falling back to LMAppConfig values.
 * connect then builds a fresh MqttAsyncClient, connects it, and subscribes to the main topic and
 * any extra topics. ready becomes true only after the main subscription succeeds. Every failure
 * tears the client down and schedules a retry on the main-thread handler, and callbacks from a
 * replaced client are ignored by comparing it with the current client field. Incoming messages and
 * connection changes are posted to the main thread for the handlers and listeners.
 */
package com.talvatia.pay.saas.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.util.Des3PKCS7;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public final class MqttManager {
    private static final String TAG = "MQTTManager";
    private static final String PREFS = "mxi_mqtt";
    private static final String KEY_AUTH_JSON = "MQTTManager";
    private static final String TOPIC_PREFIX = "talvatia-scte@";
    private static final String CLIENT_PREFIX = "talvatia-scte-n@";
    /**
     * Delay used by requestConnect before a retry; changeMqttInfo schedules its reconnect after a
     * shorter 2 second delay instead.
     */
    private static final long RETRY_DELAY_MS = 20_000;

    /**
     * volatile is needed for the double-checked locking in get, so other threads see a fully built
     * instance.
     */
    private static volatile MqttManager instance;

    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed while a dispatch on the main thread is
     * iterating the set.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guards only the check-and-set of connecting, so two concurrent connect calls cannot both
     * start a client.
     */
    private final Object clientLock = new Object();
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending reconnect before another
     * is posted; without the same reference, scheduled connects would pile up.
     */
    private final Runnable reconnectTask = this::connect;
    private final MqttDefaultHandler defaultHandler;
    private volatile MessageHandlerCallBack messageHandlerCallBack;

    private volatile MqttAsyncClient client;
    /**
     * Means the main topic subscription succeeded, not merely that the socket connected.
     */
    private volatile boolean ready;
    /**
     * Set while a connect attempt is in flight; cleared on success, failure, connection loss and
     * disconnectInternal.
     */
    private volatile boolean connecting;
    private String mqttUrl;
    private String mqttUser;
    private String mqttPwd;
    private String clientId;
    private String topic;
    /**
     * mqttType taken from the last parsed auth JSON; empty whenever the LMAppConfig fallback is
     * used.
     */
    private String urlMqttType = "";
    // 当前连接订阅成功时使用的 mqttType
    private String connectUrlMqttType = "";
    // 通用订阅 topic 集合，断线时自动恢复
    private final Set<String> extraTopics = new CopyOnWriteArraySet<>();

    public interface Listener {
        void onConnectionChanged(boolean connected, String message);

        void onMessage(String topic, String payload);
    }

    /**
     * Creates the singleton lazily with double-checked locking; the context only matters on the
     * first call, and later calls return the same instance.
     */
    public static MqttManager get(Context context) {
        if (instance == null) {
            synchronized (MqttManager.class) {
                if (instance == null) {
                    instance = new MqttManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * For code that runs after get(Context) has created the instance; it throws rather than
     * creating one.
     */
    public static MqttManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MqttManager is not initialized");
        }
        return instance;
    }

    private MqttManager(Context context) {
        // The application context lives as long as the process, so the singleton keeps no
        // shorter-lived context.
        Context appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        defaultHandler = new MqttDefaultHandler(appContext);
    }

    public void init() {
        XLog.tag(TAG).d("MQTT manager initialized");
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMessageHandlerCallBack(MessageHandlerCallBack callback) {
        messageHandlerCallBack = callback;
    }

    public MessageHandlerCallBack getMessageHandlerCallBack() {
        return messageHandlerCallBack;
    }

    public MqttDefaultHandler getDefaultHandler() {
        return defaultHandler;
    }

    public boolean isConnected() {
        MqttAsyncClient current = client;
        // All three must hold: subscribed (ready), a current client exists, and Paho reports that
        // client as connected.
        return ready && current != null && current.isConnected();
    }

    /**
     * An empty authJson reuses the last stored one; a non-empty one replaces the stored copy
     * before parsing.
     */
    public void changeMqttInfo(String authJson, boolean reconnect) {
        if (TextUtils.isEmpty(authJson)) {
            authJson = preferences.getString(KEY_AUTH_JSON, "");
        } else {
            preferences.edit().putString(KEY_AUTH_JSON, authJson).apply();
        }

        String nextUrl = null;
        String nextUser = "";
        String nextPwd = "";
        String nextClientId = null;
        String nextTopic = null;
        String nextUrlMqttType = "";
        if (!TextUtils.isEmpty(authJson)) {
            try {
                JSONObject json = new JSONObject(authJson);
                nextUrlMqttType = json.optString("mqttType", "");
                // deviceCredential is 3DES-decrypted into a nested JSON holding host, port,
                // userName, passWord, clientId and topicName.
                JSONObject credential = new JSONObject(Des3PKCS7.decrypt(
                        json.optString("deviceCredential"), "<DES3_KEY>"));
                nextUrl = "tcp://" + credential.optString("host") + ":" + credential.optString("port");
                nextUser = credential.optString("userName");
                nextPwd = credential.optString("passWord");
                nextClientId = credential.optString("clientId");
                nextTopic = credential.optString("topicName");
            } catch (Exception e) {
                XLog.tag(TAG).e("MQTT鉴权信息解析失败", e);
            }
        }
        // Fallback: when the client id or topic is missing, the settings come from LMAppConfig,
        // the id and topic are appSn with fixed prefixes, and mqttType is cleared.
        if (TextUtils.isEmpty(nextClientId) || TextUtils.isEmpty(nextTopic)) {
            nextUrlMqttType = "";
            nextUrl = LMAppConfig.getMqttUrl();
            nextUser = LMAppConfig.getMqttUser();
            nextPwd = LMAppConfig.getMqttPwd();
            nextClientId = CLIENT_PREFIX + LMAppConfig.appSn;
            nextTopic = TOPIC_PREFIX + LMAppConfig.appSn;
        }

        // User and password are not compared, so a change in credentials alone does not count as
        // changed.
        boolean changed = !same(mqttUrl, nextUrl) || !same(clientId, nextClientId) || !same(topic, nextTopic) || !same(urlMqttType, nextUrlMqttType);
        mqttUrl = nextUrl;
        mqttUser = nextUser;
        mqttPwd = nextPwd;
        clientId = nextClientId;
        topic = nextTopic;
        urlMqttType = nextUrlMqttType;
        XLog.tag(TAG).i("MQTT配置完成 url=" + mqttUrl + ", clientId=" + clientId + ", topic=" + topic + ", mqttType=" + urlMqttType);

        // Only when a reconnect is requested and either the settings changed or the session is not
        // usable: drops the current client and replaces any pending retry with a connect after 2
        // seconds.
        if (reconnect && (changed || !isConnected())) {
            disconnectInternal(false);
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.postDelayed(reconnectTask, 2_000);
        }
    }

    /**
     * Without a client id, first loads the stored settings without reconnecting. A client that is
     * connected but not yet ready only gets its subscription retried.
     */
    public void connect() {
        if (TextUtils.isEmpty(clientId)) {
            changeMqttInfo(null, false);
        }
        MqttAsyncClient current = client;
        if (current != null && current.isConnected()) {
            if (!ready) {
                subscribeShop(current);
            }
            return;
        }
        synchronized (clientLock) {
            if (connecting) {
                return;
            }
            connecting = true;
        }
        try {
            // MemoryPersistence keeps in-flight QoS state only in memory, so it does not survive
            // the process.
            MqttAsyncClient target = new MqttAsyncClient(mqttUrl, clientId, new MemoryPersistence());
            target.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    // Ignores a loss reported by an older client that has since been replaced or
                    // cleared by disconnectInternal.
                    if (client != target) {
                        return;
                    }
                    connecting = false;
                    ready = false;
                    String message = cause == null ? "connection lost" : cause.getMessage();
                    XLog.tag(TAG).e("MQTT连接断开：" + message);
                    disconnectInternal(false);
                    notifyConnection(false, message);
                    requestConnect();
                }

                @Override
                public void messageArrived(String messageTopic, MqttMessage message) {
                    // The payload bytes are decoded as UTF-8 before dispatch.
                    String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                    XLog.tag(TAG).i("接收消息 topic=" + messageTopic + " payload=" + payload);
                    dispatchMessage(messageTopic, payload);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // With clean session off, the broker keeps subscriptions and queued QoS 1 messages for
            // this client id across reconnects.
            options.setCleanSession(false);
            // Gives up a connect after 5 seconds and pings every 30 seconds when idle.
            options.setConnectionTimeout(5);
            options.setKeepAliveInterval(30);
            // Credentials are set only when non-empty, so the fallback config can connect
            // anonymously.
            if (!TextUtils.isEmpty(mqttUser)) {
                options.setUserName(mqttUser);
            }
            if (!TextUtils.isEmpty(mqttPwd)) {
                options.setPassword(mqttPwd.toCharArray());
            }
            ready = false;
            // Assigned before connecting so the identity checks in the callbacks match this
            // target.
            client = target;
            XLog.tag(TAG).i("开始连接 MQTT url=" + mqttUrl + ", clientId=" + clientId);
            target.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (client != target) {
                        return;
                    }
                    connecting = false;
                    // Cancels any scheduled retry, since this attempt connected.
                    mainHandler.removeCallbacks(reconnectTask);
                    subscribeShop(target);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (client != target) {
                        return;
                    }
                    connecting = false;
                    ready = false;
                    String message = exception == null ? I18nUtils.getString(R.string.lian_jie_shi_bai) : exception.getMessage();
                    XLog.tag(TAG).e("MQTT连接失败：" + message);
                    disconnectInternal(false);
                    notifyConnection(false, message);
                    requestConnect();
                }
            });
        } catch (Exception e) {
            connecting = false;
            disconnectInternal(false);
            XLog.tag(TAG).e("MQTT连接异常", e);
            notifyConnection(false, e.getMessage());
            requestConnect();
        }
    }

    /**
     * Subscribes the main topic at QoS 1. Success marks the session ready, restores the extra
     * topics and notifies listeners; failure tears the client down and schedules a retry.
     */
    private void subscribeShop(MqttAsyncClient target) {
        if (target == null || !target.isConnected() || TextUtils.isEmpty(topic)) {
            return;
        }
        try {
            XLog.tag(TAG).i("订阅消息 topic=" + topic + ", qos=1");
            target.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Also requires the client to still be connected, since the subscription can
                    // finish after a drop.
                    if (client != target || !target.isConnected()) {
                        return;
                    }
                    ready = true;
                    // Records the mqttType of the settings this subscription was made with.
                    connectUrlMqttType = urlMqttType;
                    XLog.tag(TAG).i("MQTT订阅成功 topic=" + topic);
                    // 恢复通用订阅 topic
                    restoreExtraTopics(target);
                    notifyConnection(true, I18nUtils.getString(R.string.lian_jie_fu_wu_qi_cheng_gong));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (client != target) {
                        return;
                    }
                    String message = exception == null ? I18nUtils.getString(R.string.ding_yue_shi_bai) : exception.getMessage();
                    XLog.tag(TAG).e("MQTT订阅失败：" + message);
                    disconnectInternal(false);
                    notifyConnection(false, message);
                    requestConnect();
                }
            });
        } catch (Exception e) {
            // A superseded client's subscribe exception is ignored, so it does not tear down the
            // newer client.
            if (client != target) {
                return;
            }
            XLog.tag(TAG).e("MQTT订阅异常", e);
            disconnectInternal(false);
            notifyConnection(false, e.getMessage());
            requestConnect();
        }
    }

    /**
     * 订阅额外 topic。
     */
    public void subscribe(String extraTopic) {
        // The topic is remembered so restoreExtraTopics subscribes it again after each reconnect;
        // the set ignores duplicates, and while disconnected it is only recorded.
        if (TextUtils.isEmpty(extraTopic)) {
            return;
        }
        extraTopics.add(extraTopic);
        MqttAsyncClient current = client;
        if (current != null && current.isConnected()) {
            try {
                XLog.tag(TAG).i("订阅额外 topic=" + extraTopic);
                current.subscribe(extraTopic, 1);
            } catch (Exception e) {
                XLog.tag(TAG).e("订阅额外 topic 失败", e);
            }
        }
    }

    /**
     * 通用消息发布，向指定 topic 发布消息。
     *
     * @param pushTopic 目标 topic
     * @param payload   消息内容
     */
    public void publish(String pushTopic, String payload) {
        // Drops the message without an error when there is no connected client or the topic is
        // empty; sends at QoS 1, not retained.
        MqttAsyncClient current = client;
        if (current == null || !current.isConnected() || TextUtils.isEmpty(pushTopic)) {
            return;
        }
        try {
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            message.setRetained(false);
            current.publish(pushTopic, message);
            XLog.tag(TAG).i("发布消息 topic=" + pushTopic + ", payload=" + payload);
        } catch (Exception e) {
            XLog.tag(TAG).e("发布消息失败", e);
        }
    }

    /**
     * 恢复通用订阅 topic。
     */
    private void restoreExtraTopics(MqttAsyncClient target) {
        // A failure on one topic is swallowed so the remaining topics are still subscribed.
        for (String extra : extraTopics) {
            try {
                target.subscribe(extra, 1);
                XLog.tag(TAG).i("恢复订阅 topic=" + extra);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing while connected; otherwise replaces any pending reconnect with one after
     * RETRY_DELAY_MS.
     */
    public void requestConnect() {
        if (isConnected()) {
            return;
        }
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.postDelayed(reconnectTask, RETRY_DELAY_MS);
    }

    public String getUrlMqttType() {
        return urlMqttType;
    }

    /**
     * Feeds a message that did not come from the broker through the normal dispatch path, under
     * the topic value of HttpUri.MQTT_QUERY_WAIT_LIST.
     */
    public void dispatchCompensatedMessage(String messageJson) {
        dispatchMessage(HttpUri.MQTT_QUERY_WAIT_LIST.value, messageJson);
    }

    private void dispatchMessage(String messageTopic, String payload) {
        // Runs on the main thread: the default handler always runs first, then the custom callback
        // unless it is the default handler, which avoids handling the message twice, then each
        // listener.
        mainHandler.post(() -> {
            defaultHandler.messageSuccess(messageTopic, payload);
            MessageHandlerCallBack callBack = messageHandlerCallBack;
            if (callBack != null && callBack != defaultHandler) {
                callBack.messageSuccess(messageTopic, payload);
            }
            for (Listener listener : listeners) {
                listener.onMessage(messageTopic, payload);
            }
        });
    }

    /**
     * Cancels any pending retry first so a scheduled connect does not reopen the session, then
     * tears down and notifies listeners.
     */
    public void disconnect() {
        mainHandler.removeCallbacks(reconnectTask);
        disconnectInternal(true);
    }

    /**
     * Clears the flags and the client reference before closing, so late callbacks from the old
     * client fail their identity check; close still runs if disconnect throws.
     */
    private void disconnectInternal(boolean notify) {
        connecting = false;
        ready = false;
        MqttAsyncClient target = client;
        client = null;
        if (target != null) {
            try {
                if (target.isConnected()) {
                    target.disconnect();
                }
            } catch (Exception ignored) {
            }
            try {
                target.close();
            } catch (Exception ignored) {
            }
        }
        connectUrlMqttType = "";
        if (notify) {
            notifyConnection(false, I18nUtils.getString(R.string.zhu_dong_duan_kai));
        }
    }

    private void notifyConnection(boolean connected, String message) {
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onConnectionChanged(connected, message);
            }
        });
    }

    /**
     * Null-safe equality: two nulls count as the same, and null never equals a string.
     */
    private static boolean same(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
