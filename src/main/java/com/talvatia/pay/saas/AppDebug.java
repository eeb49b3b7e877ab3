/*
 * Holds a debug serial constant and an init hook whose body is empty.
 */
package com.talvatia.pay.saas;

/**
 * 应用调试配置入口。
 */
public final class AppDebug {

    private static final String DEBUG_SERIAL_NO = "debug9999999";

    private AppDebug() {
    }

    /**
     * 初始化调试相关配置；当前构建不做任何处理。
     */
    public static void init() {
    }
}
