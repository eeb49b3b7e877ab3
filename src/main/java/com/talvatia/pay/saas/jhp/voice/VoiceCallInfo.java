/*
 * Holds the data for one voice announcement of a called order. Only isValid has logic, and it
 * treats an entry without a meal code as unusable.
 */
package com.talvatia.pay.saas.jhp.voice;

import android.text.TextUtils;

/**
 * 叫号语音信息封装类
 */
public class VoiceCallInfo {

    /**
     * 取餐号
     */
    public String mealCode;

    /**
     * 订单号
     */
    public String orderNo;

    /**
     * 订单状态
     */
    public String status;

    /**
     * 订单类型
     */
    public String orderType;

    /**
     * 渠道类型
     */
    public String channelType;

    /**
     * 播报次数
     */
    public int callCount;

    /**
     * 是否为外卖单
     */
    public boolean isTakeOut;

    /**
     * 叫号语音类型
     */
    public String callVoiceType;

    /**
     * 是否启用语音兼容模式
     */
    public Boolean voiceCompatMode;

    /**
     * 自动叫号文本
     */
    public String autoCallMsg;

    /**
     * 是否有效
     *
     * @return true-有效，false-无效
     */
    public boolean isValid() {
        // TextUtils.isEmpty rejects both null and empty codes. The other fields are not checked.
        return !TextUtils.isEmpty(mealCode);
    }
}
