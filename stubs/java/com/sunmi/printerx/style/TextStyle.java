// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;

public class TextStyle {
    private Align align = Align.LEFT;
    private int textSize = 24;

    public static TextStyle getStyle() {
        return new TextStyle();
    }

    public TextStyle setAlign(Align align) {
        this.align = align;
        return this;
    }

    public TextStyle setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }
}
