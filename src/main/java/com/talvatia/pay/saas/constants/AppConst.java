/*
 * Holds app-wide constants as nested types; the class cannot be instantiated, and MqttMessageType
 * declares no members.
 */
package com.talvatia.pay.saas.constants;

/**
 * 应用常量。
 */
public final class AppConst {

    private AppConst() {
    }

    /**
     * MQTT 下行消息处理者的标记接口；业务类型 toObject 为 "00" 订单、"03" 商品数量、"05" 桌台、"06" 商品同步、
     * "09" 远程操作、"51" 排队叫号、"52" 菜单模版（MqttDefaultHandler 按这些值分发）。
     */
    public interface MqttMessageType {
    }
}
