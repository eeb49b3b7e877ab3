/*
 * Ticket line that carries a bitmap, its alignment and whether a line feed follows it, tagged with
 * the image line type.
 */
package com.talvatia.pay.device.bean;

import android.graphics.Bitmap;

import com.talvatia.pay.device.constants.TicketAlign;

/**
 * 图片行
 */
public class TicketImageBean extends AbstractLineBean {

    public TicketAlign align = TicketAlign.CENTER;
    public Bitmap image;
    /**
     * 图片后是否换行
     */
    public boolean isFeed = true;

    public TicketImageBean(TicketAlign align, Bitmap image) {
        // The constructor replaces the CENTER default with the argument, including null.
        this.align = align;
        this.image = image;
    }

    @Override
    public int getType() {
        return TicketPrintBean.IMAGE_BEAN;
    }
}
