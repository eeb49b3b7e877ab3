package com.talvatia.pay.saas.mqtt;

/**
 * MQTT 消息处理回调（主线程）。
 */
public interface MessageHandlerCallBack {

    /**
     * @param action     消息所属的订阅 topic 或来源
     * @param jsonObject 消息 JSON 文本
     */
    void messageSuccess(String action, String jsonObject);
}
