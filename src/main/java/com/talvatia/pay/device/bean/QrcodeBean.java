/*
 * Ticket line that carries QR code content and its alignment, tagged with the QR code line type.
 */
package com.talvatia.pay.device.bean;

import com.talvatia.pay.device.constants.TicketAlign;

/**
 * 二维码行
 */
public class QrcodeBean extends AbstractLineBean {

    public TicketAlign align = TicketAlign.CENTER;
    /**
     * 二维码内容
     */
    public String qrcoddeStr;

    public QrcodeBean(TicketAlign align, String qrcoddeStr) {
        // The constructor always overwrites the CENTER default, so a null align argument leaves
        // align null.
        this.align = align;
        this.qrcoddeStr = qrcoddeStr;
    }

    @Override
    public int getType() {
        return TicketPrintBean.QRCODE_BEAN;
    }
}
