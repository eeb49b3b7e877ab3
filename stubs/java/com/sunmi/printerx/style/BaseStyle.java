// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

public class BaseStyle {
    protected Align align = Align.LEFT;

    public static BaseStyle getStyle() {
        return new BaseStyle();
    }

    public BaseStyle setAlign(Align align) {
        this.align = align;
        return this;
    }
}
