/*
 * Builds MQTT topic strings as screen/<appSn>/<suffix>, reading LMAppConfig.appSn on every call so
 * topics follow its current value; e.g. appSn "A1" gives "screen/A1/order/update".
 */
package com.talvatia.pay.saas.jhp;

import com.talvatia.pay.saas.LMAppConfig;

/**
 * MQTT 主题统一管理
 * 主题规范：
 * 订阅（平台推送 → 终端接收）: {prefix}/order/update
 * 发布（终端状态 → 平台接收）: {prefix}/status/online
 */
public final class JhpMqttTopics {

    private JhpMqttTopics() {}

    private static final String PREFIX = "screen/";

    /** 订阅：订单状态变更（平台下发） */
    public static String orderUpdate() {
        return PREFIX + LMAppConfig.appSn + "/order/update";
    }

    /** 订阅：装修配置变更 */
    public static String decorateUpdate() {
        return PREFIX + LMAppConfig.appSn + "/decorate/update";
    }

    /** 发布：终端在线状态（终端推送 → 平台） */
    public static String statusOnline() {
        return PREFIX + LMAppConfig.appSn + "/status/online";
    }
}
