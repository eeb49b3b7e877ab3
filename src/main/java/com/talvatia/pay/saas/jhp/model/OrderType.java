/*
 * Maps order channels to display types, each carrying a two-digit code, a localized name and an
 * icon resource. Two lookups exist: fromChannelType matches the enum's own codes, while
 * fromCashierChannel maps a separate set of cashier channel codes, so the same string can resolve
 * differently, e.g. "05" gives the constant coded 05 in the first but dine-in, take-out or
 * self-delivery in the second. Display names are resolved once, when the enum is initialized.
 */
package com.talvatia.pay.saas.jhp.model;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

/**
 * 订单类型枚举
 */
public enum OrderType {
    
    /**
     * 就餐（堂食）
     */
    DINE_IN("01", I18nUtils.getString(R.string.tang_shi), com.talvatia.pay.saas.R.drawable.ic_order_dinein),
    
    /**
     * 外卖
     */
    TAKE_OUT("02", I18nUtils.getString(R.string.base_to_go), com.talvatia.pay.saas.R.drawable.ic_order_takeout),

        /**
         * 自营外卖
         */
        SELF_DELIVERY("03", I18nUtils.getString(R.string.zi_ying_wai_mai), com.talvatia.pay.saas.R.drawable.ic_order_self),
    
    /**
     * 美团外卖
     */
    MEITUAN("04", I18nUtils.getString(R.string.const_channel_mt_take_out), com.talvatia.pay.saas.R.drawable.ic_order_meituan),
    
    /**
     * 抖音外卖
     */
    DOUYIN("05", I18nUtils.getString(R.string.const_channel_dy_take_out), com.talvatia.pay.saas.R.drawable.ic_order_douyin),
    
    /**
     * 淘宝闪购
     */
    TAOBAO("06", I18nUtils.getString(R.string.history_order_channel_ele), com.talvatia.pay.saas.R.drawable.ic_order_taobao),

        /**
         * 京东外卖
         */
        JD("07", I18nUtils.getString(R.string.jing_dong_wai_mai), com.talvatia.pay.saas.R.drawable.ic_order_jd);
    
    public final String channelType;
    public final String displayName;
    public final int defaultIconRes;
    
    OrderType(String channelType, String displayName, int defaultIconRes) {
        this.channelType = channelType;
        this.displayName = displayName;
        this.defaultIconRes = defaultIconRes;
    }
    
    /**
     * 根据渠道类型获取订单类型
     */
    public static OrderType fromChannelType(String channelType) {
        // Linear search over all constants; a null or unmatched code falls through to DINE_IN,
        // e.g. "03" returns SELF_DELIVERY while "99" returns DINE_IN.
        for (OrderType type : values()) {
            if (type.channelType.equals(channelType)) {
                return type;
            }
        }
        return DINE_IN; // 默认返回就餐
    }

    /**
     * 根据收银原始渠道值推断订单类型。
     */
    public static OrderType fromCashierChannel(String orderChannel, boolean isTakeOut) {
        // Passes a null delivery type, so this overload never returns SELF_DELIVERY.
        return fromCashierChannel(orderChannel, isTakeOut, null);
    }

    public static OrderType fromCashierChannel(String orderChannel, boolean isTakeOut, String deliveryType) {
        // A null channel ignores deliveryType and uses only the take-out flag.
        if (orderChannel == null) {
            return isTakeOut ? TAKE_OUT : DINE_IN;
        }
        switch (orderChannel) {
            case "00":
            case "05":
            case "06":
            case "13":
                // 配送方式为 02 时按自营外卖展示
                if ("02".equals(deliveryType)) {
                    return SELF_DELIVERY;
                }
                return isTakeOut ? TAKE_OUT : DINE_IN;
            // Unlike the group above, this code ignores deliveryType: ("01", true, "02") yields
            // TAKE_OUT.
            case "01":
                return isTakeOut ? TAKE_OUT : DINE_IN;
            case "02":
            case "19":
                return TAOBAO;
            case "03":
            case "04":
            case "17":
            case "18":
            case "21":
                return MEITUAN;
            case "09":
            case "15":
                return DOUYIN;
            case "16":
                return JD;
            // Same outcome as the first group, so an unlisted code such as "99" with delivery type
            // "02" gives SELF_DELIVERY.
            default:
                // 未知渠道退回本地堂食/外卖标记，自营外卖使用专用图标。
                if ("02".equals(deliveryType)) {
                    return SELF_DELIVERY;
                }
                return isTakeOut ? TAKE_OUT : DINE_IN;
        }
    }
}
