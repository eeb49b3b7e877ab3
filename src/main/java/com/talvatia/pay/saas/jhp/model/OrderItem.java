/*
 * Holds one order shown on the pickup screen; status is matched exactly against the codes 03, 04
 * and 05, so any other value, including null, makes all three status checks false.
 */
package com.talvatia.pay.saas.jhp.model;

import android.text.TextUtils;

public class OrderItem {
    public String orderNo; // 订单号
    public String mealCode; // 取餐号
    public String status;   // 状态 03 制作中 04 待取餐 05 已取餐
    public String orderType;
    public String channelType; // 渠道类型
    public boolean isTakeOut; // 是否外卖

    public OrderItem() {
    }

    public OrderItem(String mealCode, String channelType) {
        this.mealCode = mealCode;
        this.channelType = channelType;
    }

    public boolean isMaking() {
        return "03".equals(status);
    }

    public boolean isCalling() {
        return "04".equals(status);
    }

    public boolean isPickedUp() {
        return "05".equals(status);
    }

    /**
     * Falls back to orderNo when mealCode is null or empty.
     */
    public String getDisplayCode() {
        return TextUtils.isEmpty(mealCode) ? orderNo : mealCode;
    }
}
