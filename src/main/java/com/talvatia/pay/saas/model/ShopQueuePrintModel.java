/*
 * Mutable holder for one queue ticket to be printed: six string fields, described by their inline
 * comments, that start as null and are read and written only through plain getters and setters. No
 * field is checked or converted, so numbers such as guest count and queue position stay as
 * whatever text the caller stored.
 */
package com.talvatia.pay.saas.model;

/**
 * 排队打印
 */

public class ShopQueuePrintModel {

    private String queueSetName;//排队模板名称
    private String queueCd;//排队号
    private String guestsNum;//人数
    private String queueNum;//排到第几位
    private String qrCode;//小程序取号分享地址
    private String ydCodeUrl;//公众号取号分享地址

    @Override
    public String toString() {
        return "ShopQueuePrintModel{" +
                "queueSetName='" + queueSetName + '\'' +
                ", queueCd='" + queueCd + '\'' +
                ", guestsNum='" + guestsNum + '\'' +
                ", queueNum='" + queueNum + '\'' +
                ", qrCode='" + qrCode + '\'' +
                ", ydCodeUrl='" + ydCodeUrl + '\'' +
                '}';
    }

    public String getQueueSetName() {
        return queueSetName;
    }

    public void setQueueSetName(String queueSetName) {
        this.queueSetName = queueSetName;
    }

    public String getQueueCd() {
        return queueCd;
    }

    public void setQueueCd(String queueCd) {
        this.queueCd = queueCd;
    }

    public String getGuestsNum() {
        return guestsNum;
    }

    public void setGuestsNum(String guestsNum) {
        this.guestsNum = guestsNum;
    }

    public String getQueueNum() {
        return queueNum;
    }

    public void setQueueNum(String queueNum) {
        this.queueNum = queueNum;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getYdCodeUrl() {
        return ydCodeUrl;
    }

    public void setYdCodeUrl(String ydCodeUrl) {
        this.ydCodeUrl = ydCodeUrl;
    }
}
