/*
 * Ticket text sizes, each with one pixel font size that getSunmiTextSize and getLiandiTextSize
 * both return unchanged as a float. FONT_SIZE_WIDTH_X1 and FONT_SIZE_HEIGHT_X1 share the value 30,
 * so the value alone cannot tell them apart, and HIDE carries 0.
 */
package com.talvatia.pay.device.constants;

/**
 * 小票文字大小，val 为像素字号（商米、联迪内置打印按字号打印）
 */
public enum TicketTextSize {
    /**
     * 正常
     */
    FONT_SIZE_NORMAL(24),
    /**
     * 倍宽倍高
     */
    FONT_SIZE_BIG(36),
    /**
     * 三倍大
     */
    FONT_SIZE_MAX_BIG(48),
    /**
     * 倍宽
     */
    FONT_SIZE_WIDTH_X1(30),
    /**
     * 倍高
     */
    FONT_SIZE_HEIGHT_X1(30),
    /**
     * 小号字
     */
    FONT_SIZE_SAMLL(20),
    /**
     * 隐藏，不打印
     */
    HIDE(0);

    private final int val;

    TicketTextSize(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public float getSunmiTextSize() {
        return val;
    }

    public float getLiandiTextSize() {
        return val;
    }
}
