/*
 * Parses downlink MQTT JSON text and routes each message to registered listeners by its top-level
 * toObject code. Every parsed message is first logged in full in fixed-size pieces. A message
 * whose mqttSendTime is more than six minutes old is acknowledged through MqttReplyManager and
 * dropped; any other message is acknowledged and then dispatched. For code "09", the handler first
 * runs the remote action chosen by actionType (log upload, log deletion, screen mode switch or
 * remote logout), then calls onAction on every listener.
 */
package com.talvatia.pay.saas.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.saas.activity.MainActivityRouter;
import com.talvatia.pay.saas.constants.AppConst;
import com.talvatia.pay.saas.constants.ScreenType;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.LogUploadManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * MQTT 消息分发器
 * <p>顶层 toObject 用于区分业务类型，09 类型的远程消息继续通过 actionType 二次分发。</p>
 */
public final class MqttDefaultHandler implements MessageHandlerCallBack, AppConst.MqttMessageType {
    private static final String TAG = "MqttDefaultHandler";
    /**
     * Maximum number of characters written per log line when logCompleteJson splits a payload.
     */
    private static final int LOG_CHUNK_SIZE = 3000;
    /**
     * MQTT 消息超时时间（ms）
     *
     */
    private static final long MQTT_TIME_OUT = 6 * 60 * 1000L;
    /**
     * 远程注销 MQTT 消息超时时间（ms）
     *
     */
    private static final long LOGOUT_TIME_OUT = 60 * 1000;

    private final Context appContext;
    /**
     * Copy-on-write: each dispatch loop iterates a snapshot, so a listener can add or remove
     * listeners inside its callback without disturbing the loop; adding the same instance twice
     * keeps one entry.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();

    public MqttDefaultHandler(Context context) {
        // Keeps only the application context, which is later handed to MainActivityRouter for mode
        // switches and logout.
        this.appContext = context.getApplicationContext();
    }

    /**
     * MQTT 消息监听器
     * <p>仅关心业务数据的消费方可实现对应事件类型的方法，不需要处理连接结果
     * 的模块无需依赖 {@link MqttManager}。</p>
     */
    public interface Listener {
    	/**
    	 * 桌台状态变化
    	 */
        default void onDeskChange(String action, JSONObject jsonObject) {
        }

    	/**
    	 * 收到订单变化
    	 */
        default void onOrder(String action, JSONObject jsonObject) {
        }

    	/**
    	 * 叫号变化
    	 */
        default void onQueueChange(String action, JSONObject jsonObject) {
        }

    	/**
    	 * 菜单模板刷新
    	 */
        default void onMenuTemplateRefresh(String action, JSONObject jsonObject) {
        }

    	/**
    	 * 收到销售预估变化
    	 */
        default void onProductCount(String action, JSONObject jsonObject) {
        }

    	/**
    	 * 收到同步商品信息
    	 */
        default void onSyncProduct(String action, JSONObject jsonObject) {
        }

    	/**
    	 * 收到远程操作（日志上传、远程注销等）
    	 */
        default void onAction(String action, JSONObject jsonObject) {
        }
    }

    /**
     * 注册 MQTT 数据监听
     *
     * @param listener 业务数据监听器
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 移除 MQTT 数据监听
     *
     * @param listener 业务数据监听器
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void messageSuccess(String action, String jsonObject) {
        handleJSON(action, jsonObject);
    }

    /**
     * 结构化解析原始 JSON 并分发
     *
     * @param action 当前 MQTT 连接所属的订阅 Tag
     * @param msg    MQTT 下行 JSON 文本
     */
    public void handleJSON(String action, String msg) {
        JSONObject jsonObject;
        try {
            // Any parse exception logs the raw text and drops the message without acknowledging
            // it, because the mqttId is only readable after parsing.
            jsonObject = new JSONObject(msg);
        } catch (Exception e) {
            XLog.tag(TAG).e("MQTT数据解析失败：" + msg, e);
            return;
        }

        handleJSON(action, jsonObject);
    }

    /**
     * 根据顶层 {@code toObject} 分发 MQTT 消息
     *
     * @param action     当前 MQTT 连接所属的订阅 Tag
     * @param jsonObject MQTT 下行 JSON 对象
     */
    public void handleJSON(String action, JSONObject jsonObject) {
        // Logging happens before the expiry check, so expired and unhandled messages still appear
        // in the log.
        logCompleteJson(jsonObject);
        String toObject = jsonObject.optString("toObject");
        // A missing or empty toObject is treated as "00", so such messages reach onOrder.
        if (TextUtils.isEmpty(toObject)) {
            toObject = "00";
        }
        long mqttSendTime = jsonObject.optLong("mqttSendTime", 0);
        // An absent or non-positive mqttSendTime skips the expiry check. Example: a message sent 7
        // minutes ago gives 420000 > 360000 and is dropped.
        if (mqttSendTime > 0 && System.currentTimeMillis() - mqttSendTime > MQTT_TIME_OUT) {
            // Expired messages are still acknowledged, using an empty id when mqttId is absent.
            MqttReplyManager.acknowledge(jsonObject.optString("mqttId", ""));
            XLog.tag(TAG).w("MQTT消息超时，过滤该消息：toObject=" + toObject
                    + ", mqttSendTime=" + mqttSendTime);
            return;
        }
        XLog.tag(TAG).d("分发MQTT消息：toObject=" + toObject);
        // The acknowledgement is sent before any listener runs, so it goes out even if a listener
        // throws.
        MqttReplyManager.acknowledge(jsonObject.optString("mqttId", ""));
        switch (toObject) {
            case "00":
                for (Listener listener : listeners) {
                    listener.onOrder(action, jsonObject);
                }
                break;
            case "03":
                for (Listener listener : listeners) {
                    listener.onProductCount(action, jsonObject);
                }
                break;
            case "06":
                for (Listener listener : listeners) {
                    listener.onSyncProduct(action, jsonObject);
                }
                break;
            case "05":
                for (Listener listener : listeners) {
                    listener.onDeskChange(action, jsonObject);
                }
                break;
            case "51":
                for (Listener listener : listeners) {
                    listener.onQueueChange(action, jsonObject);
                }
                break;
            case "52":
                for (Listener listener : listeners) {
                    listener.onMenuTemplateRefresh(action, jsonObject);
                }
                break;
            case "09":
                // The built-in remote action runs before listeners see the same "09" message.
                handleRemoteAction(jsonObject);
                for (Listener listener : listeners) {
                    listener.onAction(action, jsonObject);
                }
                break;
            default:
                XLog.tag(TAG).d("当前智慧屏不处理MQTT消息：toObject=" + toObject);
                break;
        }
    }

    /**
     * 按 logcat 单行长度限制分段打印完整 JSON，避免超长 payload 被截断
     *
     * @param jsonObject 接收到的 MQTT JSON 对象
     */
    private void logCompleteJson(JSONObject jsonObject) {
        String content = jsonObject == null ? "null" : jsonObject.toString();
        // Ceiling division. For example, a length of 7000 gives (7000 + 2999) / 3000 = 3 pieces:
        // [0,3000), [3000,6000) and [6000,7000). Math.max keeps at least one piece, so an empty
        // string still logs one empty line.
        int chunkCount = Math.max(1, (content.length() + LOG_CHUNK_SIZE - 1) / LOG_CHUNK_SIZE);
        XLog.tag(TAG).i("收到MQTT消息，jsonObject长度=" + content.length()
                + "，分段数=" + chunkCount);
        for (int i = 0; i < chunkCount; i++) {
            int start = i * LOG_CHUNK_SIZE;
            int end = Math.min(content.length(), start + LOG_CHUNK_SIZE);
            XLog.tag(TAG).i("jsonObject[" + (i + 1) + "/" + chunkCount + "]="
                    + content.substring(start, end));
        }
    }

    /**
     * 收到来自 09 类型MQTT消息
      * @param mqttJSONObject MQTT 消息
     *
     */
    private void handleRemoteAction(JSONObject mqttJSONObject) {
        // A missing or non-numeric actionType becomes -1 and falls to the default branch.
        int actionType = mqttJSONObject.optInt("actionType", -1);
        switch (actionType) {
            case 2:
                XLog.tag(TAG).i("收到远程日志上传指令 fileType=" + mqttJSONObject.optString("fileType", ""));
                // The upload runs asynchronously and its result is only logged; a null result is
                // ignored.
                LogUploadManager.getInstance().appLogUpload(result -> {
                    if (result != null) {
                        XLog.tag(TAG).i("远程日志上传结果 success=" + result.success
                                + ", code=" + result.code
                                + ", msg=" + result.msg);
                    }
                });
                break;
            case 6:
                XLog.tag(TAG).i("收到远程删除日志指令");
                FULog.deleteAllLog();
                break;
            case 10:
                switchScreenMode(mqttJSONObject);
                break;
            case 3:
                logoutByRemoteAction(mqttJSONObject);
                break;
            default:
                XLog.tag(TAG).i("收到09类型MQTT消息，当前暂不处理 actionType=" + actionType);
                break;
        }
    }

    /**
     * 处理远程切换屏幕类型
      * @param mqttJSONObject MQTT 消息
     *
     */
    private void switchScreenMode(JSONObject mqttJSONObject) {
        // Mode switches are accepted only while logged in.
        if (!LoginCtrl.getInstance().isLogin()) {
            XLog.tag(TAG).i("收到模式切换MQTT消息，当前未登录，忽略切换");
            return;
        }

        String modeType = mqttJSONObject.optString("modeType", "");
        // Only these three mode codes are accepted; anything else, including an empty value, is
        // logged and ignored.
        if (!"JHP".equals(modeType)
            && !"CDP".equals(modeType)
            && !"PDP".equals(modeType)) {
            XLog.tag(TAG).e("模式切换MQTT消息的modeType无效：" + modeType);
            return;
        }

        String templateId = mqttJSONObject.optString("templateId", "");
        // A templateId is required only for modes that ScreenType.hasDecorationTemplate reports;
        // other modes proceed with an empty templateId.
        if (ScreenType.hasDecorationTemplate(modeType) && TextUtils.isEmpty(templateId)) {
            XLog.tag(TAG).e("切换装修屏失败：MQTT消息未携带templateId");
            return;
        }

        XLog.tag(TAG).i("执行屏幕模式切换 modeType=" + modeType + ", templateId=" + templateId);
        // The mode and template are persisted before switchMode is called, since switchMode
        // receives only the context.
        LoginCtrl.getInstance().saveScreenInfo(modeType, templateId);
        MainActivityRouter.switchMode(appContext);
    }

    /**
     * 处理后台远程注销，退出当前设备并跳转到智慧屏扫码登录页
      * @param mqttJSONObject MQTT 消息
     */
    private void logoutByRemoteAction(JSONObject mqttJSONObject) {
        // A missing sendTime yields 0 and is rejected. Example: a sendTime 90 s in the past gives
        // 90000 > 60000, so the logout is ignored. A future sendTime gives a negative elapsed time
        // and passes this check.
        long sendTime = mqttJSONObject.optLong("sendTime", 0);
        long elapsedTime = System.currentTimeMillis() - sendTime;
        if (sendTime <= 0 || elapsedTime > LOGOUT_TIME_OUT) {
            XLog.tag(TAG).w("远程注销MQTT消息已过期，忽略退出：sendTime=" + sendTime
                    + ", elapsedTime=" + elapsedTime);
            return;
        }

        // When the device is already logged out, the logout is skipped.
        if (!LoginCtrl.getInstance().isLogin()) {
            XLog.tag(TAG).i("收到远程注销MQTT消息，当前未登录，无需重复退出");
            return;
        }

        XLog.tag(TAG).i("收到远程注销MQTT消息，执行退出并跳转扫码登录页");
        MainActivityRouter.logoutToQrLogin(appContext);
    }

}
