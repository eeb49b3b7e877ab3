/*
 * Maps each ticket alignment to its integer value and to the matching Sunmi printerx Align, so one
 * enum serves both the ESC/POS path and the Sunmi SDK path.
 */
package com.talvatia.pay.device.constants;

import com.sunmi.printerx.enums.Align;

/**
 * 小票对齐方式，val 即 ESC a n 的 n，也是商米/联迪 setAlignment 的参数
 */
public enum TicketAlign {
    LEFT(0, Align.LEFT),
    CENTER(1, Align.CENTER),
    RIGHT(2, Align.RIGHT);

    private final int val;
    private final Align sunmiAlign;

    TicketAlign(int val, Align sunmiAlign) {
        this.val = val;
        this.sunmiAlign = sunmiAlign;
    }

    public int getVal() {
        return val;
    }

    public Align getSunmiAlign() {
        return sunmiAlign;
    }
}
