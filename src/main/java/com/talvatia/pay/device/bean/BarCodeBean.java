/*
 * Ticket line that holds CODE128 barcode content and public layout settings. The content is fixed
 * at construction, while alignment, height and module width keep their defaults until a caller
 * changes them.
 */
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;

/**
 * 条形码行（CODE128）
 */
public class BarCodeBean extends AbstractLineBean {

    public TicketAlign align = TicketAlign.CENTER;
    /**
     * 条码高度（点）
     */
    public int barHeight = 64;
    /**
     * 条码模块宽度 2-6
     */
    public int barWidth = 2;

    private final String content;

    public BarCodeBean(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    @Override
    public int getType() {
        // This type tag lets code that handles line beans tell a barcode line apart from the
        // others.
        return TicketPrintBean.BARCODE_BEAN;
    }
}
