/*
 * Holds printer connection settings for four printer roles: main receipt, kitchen, takeaway and
 * queue. It also holds a flag for an older printer and a socket-check flag. Each role has a device
 * type code (1 USB, 2 Bluetooth, 3 network), and most have a brand string and address strings for
 * their connections. Getters and setters do no validation, and several fields are also public, so
 * both paths reach the same value. SSAppConfig keeps one instance, serializes its fields with Gson
 * and restores it through setData.
 */
package com.talvatia.pay.saas.setting.model;

/**
 * 类描述： 设备相关参数中心
 */
public class DeviceConfig extends BaseConfig {

    /**
     * 小票设备类型，1代表usb,2代表蓝牙,3代表网络
     */
    public int ticketDevice;

    /**
     * 小票打印机品牌
     */
    private String ticketCompany = "";

    /**
     * 小票打印机usb接口
     */
    private String usbTicket;

    /**
     * 小票打印机蓝牙mac
     */
    private String blTicket;

    /**
     * 小票打印机网络地址
     */
    private String netTicket;

    /**
     * 是否开启后厨单打印
     */
    public boolean enableCellTicket;

    /**
     * 设备类型 1代表usb,2代表蓝牙,3代表网络，默认为2
     */
    public int ticketCellDevice = 2;

    /**
     * 厨单打印机品牌
     */
    private String ticketCellCompany = "";

    /**
     * 厨单打印机usb
     */
    private String usbCellTicket;

    /**
     * 后厨打印机网络
     */
    private String netCellTicket;

    /**
     * 外卖打印机类型 1代表usb,2代表蓝牙,3代表网络，默认为2 外卖打印机
     */
    public int ticketTakeawayDevice = 2;

    /**
     * 外卖打印机品牌
     */
    private String ticketTakeawayCompany = "";

    /**
     * 外卖打印机usb
     */
    private String usbTakeawayTicket;

    /**
     * 外卖打印机网络地址
     */
    private String netTakeawayTicket;


    /**
     * 叫号打印机类型：默认为2 ，叫号打印机
     */
    public int ticketQueueDevice = 2;

    /**
     * 排队打印机网络地址
     */
    private String netQueueTicket;


    //SUNMI外部设备项
    private boolean enableSunMiOldPrinter;//是否开启商米旧版打印机

    /**
     * Defaults to false; it is only read and written through the accessors below.
     */
    private boolean printSocketChecked;

    public boolean isEnableSunMiOldPrinter() {
        return enableSunMiOldPrinter;
    }

    public void setEnableSunMiOldPrinter(boolean enableSunMiOldPrinter) {
        this.enableSunMiOldPrinter = enableSunMiOldPrinter;
    }

    /**
     * ticketDevice has no initializer, so a fresh config returns 0, which is none of the codes 1
     * to 3. The other three roles default to 2.
     */
    public int getTicketDevice() {
        return ticketDevice;
    }

    public void setTicketDevice(int ticketDevice) {
        this.ticketDevice = ticketDevice;
    }

    /**
     * Brand strings start as empty strings, while every address field starts null until set or
     * restored.
     */
    public String getTicketCompany() {
        return ticketCompany;
    }

    public void setTicketCompany(String ticketCompany) {
        this.ticketCompany = ticketCompany;
    }

    /**
     * May return null when no USB path has been stored.
     */
    public String getUsbTicket() {
        return usbTicket;
    }

    public void setUsbTicket(String usbTicket) {
        this.usbTicket = usbTicket;
    }

    /**
     * Bluetooth MAC of the main printer; only this role has a Bluetooth address field.
     */
    public String getBlTicket() {
        return blTicket;
    }

    public void setBlTicket(String blTicket) {
        this.blTicket = blTicket;
    }

    public String getNetTicket() {
        return netTicket;
    }

    public void setNetTicket(String netTicket) {
        this.netTicket = netTicket;
    }

    /**
     * Same value as the public field enableCellTicket; defaults to false.
     */
    public boolean isEnableCellTicket() {
        return enableCellTicket;
    }

    public void setEnableCellTicket(boolean enableCellTicket) {
        this.enableCellTicket = enableCellTicket;
    }

    /**
     * Defaults to 2; the kitchen role stores only USB and network addresses.
     */
    public int getTicketCellDevice() {
        return ticketCellDevice;
    }

    public void setTicketCellDevice(int ticketCellDevice) {
        this.ticketCellDevice = ticketCellDevice;
    }

    public String getTicketCellCompany() {
        return ticketCellCompany;
    }

    public void setTicketCellCompany(String ticketCellCompany) {
        this.ticketCellCompany = ticketCellCompany;
    }

    public String getUsbCellTicket() {
        return usbCellTicket;
    }

    public void setUsbCellTicket(String usbCellTicket) {
        this.usbCellTicket = usbCellTicket;
    }

    public String getNetCellTicket() {
        return netCellTicket;
    }

    public void setNetCellTicket(String netCellTicket) {
        this.netCellTicket = netCellTicket;
    }

    /**
     * Defaults to 2, the same as the kitchen and queue roles.
     */
    public int getTicketTakeawayDevice() {
        return ticketTakeawayDevice;
    }

    public void setTicketTakeawayDevice(int ticketTakeawayDevice) {
        this.ticketTakeawayDevice = ticketTakeawayDevice;
    }

    public String getTicketTakeawayCompany() {
        return ticketTakeawayCompany;
    }

    public void setTicketTakeawayCompany(String ticketTakeawayCompany) {
        this.ticketTakeawayCompany = ticketTakeawayCompany;
    }

    public String getUsbTakeawayTicket() {
        return usbTakeawayTicket;
    }

    public void setUsbTakeawayTicket(String usbTakeawayTicket) {
        this.usbTakeawayTicket = usbTakeawayTicket;
    }

    public String getNetTakeawayTicket() {
        return netTakeawayTicket;
    }

    public void setNetTakeawayTicket(String netTakeawayTicket) {
        this.netTakeawayTicket = netTakeawayTicket;
    }

    /**
     * Defaults to 2; the queue role stores only a network address.
     */
    public int getTicketQueueDevice() {
        return ticketQueueDevice;
    }

    public void setTicketQueueDevice(int ticketQueueDevice) {
        this.ticketQueueDevice = ticketQueueDevice;
    }

    /**
     * Returns null until a network address for the queue printer is stored.
     */
    public String getNetQueueTicket() {
        return netQueueTicket;
    }

    public void setNetQueueTicket(String netQueueTicket) {
        this.netQueueTicket = netQueueTicket;
    }

    public boolean isPrintSocketChecked() {
        return printSocketChecked;
    }

    public void setPrintSocketChecked(boolean printSocketChecked) {
        this.printSocketChecked = printSocketChecked;
    }
}
