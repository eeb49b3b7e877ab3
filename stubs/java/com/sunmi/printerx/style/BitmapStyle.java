// Stand-in for the Sunmi printerx SDK (com.sunmi.printerx, not served by a registry): only what SunmiTicketPrintNew uses.
package com.sunmi.printerx.style;

import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.ImageAlgorithm;

public class BitmapStyle {
    private Align align = Align.LEFT;
    private ImageAlgorithm algorithm = ImageAlgorithm.BINARIZATION;
    private int value;
    private int width;
    private int height;

    public static BitmapStyle getStyle() {
        return new BitmapStyle();
    }

    public BitmapStyle setAlign(Align align) {
        this.align = align;
        return this;
    }

    public BitmapStyle setAlgorithm(ImageAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public BitmapStyle setValue(int value) {
        this.value = value;
        return this;
    }

    public BitmapStyle setWidth(int width) {
        this.width = width;
        return this;
    }

    public BitmapStyle setHeight(int height) {
        this.height = height;
        return this;
    }
}
