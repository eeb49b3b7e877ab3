/*
 * Lists backend endpoint paths, each constant holding a path relative to a base URL.
 * HttpUtils.asyncWithUri appends value to the chosen base URL and uses it as the request tag;
 * toString returns the same value, so a constant concatenated into a string yields its path.
 */
package com.talvatia.pay.saas.http;

public enum HttpUri {

    //心跳同步参数
    HEART_BEAT("heartbeat"),
    TERM_HEARTBEAT("termHeartbeat.action"),

    SAAS_CONFIG("getSaasConfig.action"),

    //获取mqtt相关配置
    MQTT_CONFIG("getMqttAuthParams.action"),

    //拉取等待回复的mqtt消息列表
    MQTT_QUERY_WAIT_LIST("queryWaitReplyList.action"),

    MQTT_UPDATE_MSG_STATE("updateReplyState.action"),

    // 版本检测
    VERSION_CHECK("getLastVersion.action"),

    // App日志上传
    APP_LOG_UPLOAD("file/uploadCashierLogFile.action"),
    GET_KEY("getTermKey.action"),

    LOGIN("cashierLoginParam.action"),

    //获取商品数据
    EMENU_GOODS_LIST("getEmenuGoodsInfoList.action"),

    //查询分店门店模版列表
    DECO_MCHNT_TEMP_LIST("queryDecoMchntTempList.action"),

    // 根据门店模版查询门店详细信息
    DECORATION_INFO_BY_TEMP_ID("queryDecorationInfoByTempId.action"),

    QR_LOGIN_QUERY("queryScanLoginInfo.action"),

    // 验证密码
    VERIFY_SHOP_PWD("verifyMenuInfo.action"),

    // 同步
    SHOP_SYNC_DATA("cashierSyncMerInfo.action"),

    QUERY_QUEUE_DETAIL_LIST("queryQueueDetailList.action"),
    QUERY_TABLET_ADVERT_LIST("queryTabletAdvertList.action"),

    QUERY_QUEUE_INFO_LIST("queryQueueInfoList.action"),
    BATCH_INSERT_QUEUE_INFO("batchInsertQueueInfo.action"),

    QUEUE_CASHIER_PRINT("queueCashierPrint.action");

    /**
     * Relative path appended directly to the base URL, e.g. SAAS_CONFIG gives base +
     * "getSaasConfig.action".
     */
    public final String value;

    HttpUri(String uri) {
        this.value = uri;
    }

    @Override
    public String toString() {
        return value;
    }
}
