/*
 * Holds ticket-print settings: copy count, paper widths for the main, kitchen and takeaway
 * printers, buzzer, network-print flags, role and terminal strings, and the charset used to encode
 * ticket text. Setters store values unchecked, and only getTicketCharsetName() applies a fallback.
 * SSAppConfig serializes the instance with Gson and restores it through setData.
 */
package com.talvatia.pay.saas.setting.model;

import com.talvatia.pay.saas.setting.constants.SettingConst;

/**
 * 类描述： 小票打印相关参数中心
 */
public class TicketPrintConfig extends BaseConfig {

    /**
     * 小票打印份数
     */
    private int receiptPrintCount = 1;

    /**
     * 打印纸宽度-主设置
     */
    private int printWidth = SettingConst.TicketWidth.WIDTH_80;

    /**
     * 厨单配置项：打印纸宽度
     */
    private int cellPrintWidth = SettingConst.TicketWidth.WIDTH_80;

    /**
     * 外卖配置项：打印纸宽度
     */
    private int takeawayPrintWidth = SettingConst.TicketWidth.WIDTH_80;

    /**
     * 开启蜂鸣器
     */
    private boolean buzzerSwitch = true;

    /**
     * 通用:网络打印中外接打印机的IP 或者说 打印机类型为 网络 ：此参数必连
     */
    private String ipAddress = "";

    /**
     * 通用:截单岗位配置名
     */
    private String casherRole = "";

    /**
     * Defaults to false; exposed through isTicketPing9100().
     */
    private boolean ticketPing9100 = false;

    /**
     * 小类多规格打印方式: 1:按小计汇总，2:按单品显示
     */
    private int zzTicketPrint = 2;

    /**
     * 通用:开启 ‘网络打印’
     */
    private boolean netSocketPrint = false;

    /**
     * 通用:逆序打印订单
     */
    private boolean printReverseTicket = false;

    /**
     * 通用:小票打印全文本
     */
    private boolean printFullWordTicket = false;

    /**
     * 通用:单据打印终端号
     */
    private String termId;

    /**
     * Defaults to true; the only other boolean switch here that starts true is buzzerSwitch.
     */
    private boolean showNetworkPrintIndex = true;

    /**
     * 票据打印字符编码配置
     */
    private volatile String ticketCharsetName = SettingConst.CharsetNameType.GB_2312;

    
    /**
     * Returns the same field as getReceiptPrintCount(), so both names always agree.
     */
    public int getPrintCount() {
        return receiptPrintCount;
    }

    public int getReceiptPrintCount() {
        return receiptPrintCount;
    }

    /**
     * Stored as given; zero or negative counts are not rejected here.
     */
    public void setReceiptPrintCount(int receiptPrintCount) {
        this.receiptPrintCount = receiptPrintCount;
    }

    public int getPrintWidth() {
        return printWidth;
    }

    /**
     * Accepts any int; the TicketWidth constants 58, 72, 76 and 80 are not enforced.
     */
    public void setPrintWidth(int printWidth) {
        this.printWidth = printWidth;
    }

    public int getCellPrintWidth() {
        return cellPrintWidth;
    }

    public void setCellPrintWidth(int cellPrintWidth) {
        this.cellPrintWidth = cellPrintWidth;
    }

    public int getTakeawayPrintWidth() {
        return takeawayPrintWidth;
    }

    public void setTakeawayPrintWidth(int takeawayPrintWidth) {
        this.takeawayPrintWidth = takeawayPrintWidth;
    }

    /**
     * Returns null until set, since termId has no initializer.
     */
    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public boolean isBuzzerSwitch() {
        return buzzerSwitch;
    }

    public void setBuzzerSwitch(boolean buzzerSwitch) {
        this.buzzerSwitch = buzzerSwitch;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Defaults to an empty string, not null.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getCasherRole() {
        return casherRole;
    }

    public void setCasherRole(String casherRole) {
        this.casherRole = casherRole;
    }

    public boolean isTicketPing9100() {
        return ticketPing9100;
    }

    public void setTicketPing9100(boolean ticketPing9100) {
        this.ticketPing9100 = ticketPing9100;
    }

    public int getZzTicketPrint() {
        return zzTicketPrint;
    }

    /**
     * Any int is stored; the default is 2.
     */
    public void setZzTicketPrint(int zzTicketPrint) {
        this.zzTicketPrint = zzTicketPrint;
    }

    public boolean isNetSocketPrint() {
        return netSocketPrint;
    }

    public void setNetSocketPrint(boolean netSocketPrint) {
        this.netSocketPrint = netSocketPrint;
    }

    public boolean isPrintReverseTicket() {
        return printReverseTicket;
    }

    public void setPrintReverseTicket(boolean printReverseTicket) {
        this.printReverseTicket = printReverseTicket;
    }

    public boolean isPrintFullWordTicket() {
        return printFullWordTicket;
    }

    public void setPrintFullWordTicket(boolean printFullWordTicket) {
        this.printFullWordTicket = printFullWordTicket;
    }

    public boolean isShowNetworkPrintIndex() {
        return showNetworkPrintIndex;
    }

    public void setShowNetworkPrintIndex(boolean showNetworkPrintIndex) {
        this.showNetworkPrintIndex = showNetworkPrintIndex;
    }

    /**
     * Null, empty and whitespace-only values all fall back to GB2312; for example "  " trims to
     * empty and yields "GB2312". Any other value is returned untrimmed, so " UTF-8 " comes back
     * with its spaces.
     */
    public String getTicketCharsetName() {
        // 只读取一次 volatile 字段，避免并发修改导致判断与返回值不一致
        String ticketCharsetName = this.ticketCharsetName;
        if (ticketCharsetName == null || ticketCharsetName.trim().isEmpty()) {
            return SettingConst.CharsetNameType.GB_2312;
        }
        return ticketCharsetName;
    }

    /**
     * Null is accepted and stored; the getter then maps it to GB2312.
     */
    public void setTicketCharsetName(String ticketCharsetName) {
        this.ticketCharsetName = ticketCharsetName;
    }
}
