/*
 * Maps the screen type codes CDP and JHP to decoration decisions. Any other value, including null,
 * gets no template and an empty decoType.
 */
package com.talvatia.pay.saas.constants;

/**
 * 屏幕类型：PDP 排队屏、CDP 菜单屏、JHP 叫号（取餐）屏。
 */
public final class ScreenType {

    private static final String CDP = "CDP";
    private static final String JHP = "JHP";

    private ScreenType() {
    }

    /**
     * 是否按模版ID加载装修。只有菜单屏如此；取餐屏以门店ID作为模版ID，排队屏没有装修。
     */
    public static boolean hasDecorationTemplate(String screenType) {
        // The constant is the receiver of equals, so a null screenType returns false instead of
        // throwing.
        return CDP.equals(screenType);
    }

    /**
     * 装修接口的 decoType：菜单屏 "01"，取餐屏 "02"，其他 ""。
     */
    public static String decorationType(String screenType) {
        if (CDP.equals(screenType)) {
            return "01";
        }
        if (JHP.equals(screenType)) {
            return "02";
        }
        return "";
    }
}
