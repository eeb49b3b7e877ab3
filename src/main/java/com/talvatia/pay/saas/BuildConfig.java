package com.talvatia.pay.saas;

/**
 * 本模块构建常量
 */
public final class BuildConfig {

    /**
     * 版本名称
     */
    public static final String VERSION_NAME = "1.0.0";

    /**
     * 当前版本号
     */
    public static final int VERSION_CODE = 2026092900;

    /**
     * 应用 ID
     */
    public static final String APPLICATION_ID = "com.talvatia.pay.selfqueue";

    /**
     * APP序列号前缀
     */
    public static final String APP_SN_PREFIX = "PDP";

    /**
     * 是否为自助排队版本
     */
    public static final boolean IS_SELF_QUEUE = true;

    /**
     * 是否为调试构建
     */
    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "selfqueue";
}
