/*
 * Prints receipts by writing ESC command bytes to a USB printer through UsbPrinter, and opens the
 * cash drawer with an ESC command over the same link. setUsbDevice closes any open printer and
 * stores the new device. open() then requests USB permission; once it is granted, it creates a
 * UsbPrinter, writes a status query to check the link and reports the result through notifyOpen.
 * doPrint writes the ticket once per copy, pauses after each copy for a time based on its size,
 * and then releases the printer. A write failure calls reset, which drops the printer and asks
 * SSDeviceManager for a delayed USB reconnect.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.listener.OnUsbPermissionCallback;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.usb.USBController;
import com.talvatia.pay.device.usb.UsbPrinter;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

/**
 * USB打印
 * Post data to printer through usb
 *
 */
public class USBTicketPrint extends AbstractTicketAction {

    private static final String TAG = "USBTicketPrint";

    UsbDevice usbDevice;

    UsbPrinter usbPrinter;
     /**
      * Written in openWithPermission right after the UsbPrinter is created; an exception from that
      * write makes the open fail.
      */
     private byte[] ESC_CHECK_CAMMOND = {0x10, 0x04, 0x03};

    public USBTicketPrint(Context context) {
        super(  context);
    }

    /**
     *
     * @param len 单位字节
     */
    private void sleepTime(StringBuffer strLog, long sendTime, long len){
        try {
            // writeTime is only logged; it is measured from sendTime, which doPrint takes once
            // before its copy loop, so later copies log the total time elapsed since the first
            // write.
            long writeTime = System.currentTimeMillis() - sendTime;
            // For example, len 4500 adds 1000 * 4500 / 9000 = 500, giving 1300 ms in total; len
            // 18000 gives 800 + 2000 = 2800 ms.
            long sleepTime = 800;
            //按每秒9000字节估算发送耗时
            sleepTime += (long) (1000 * (len / 9000f));
            if (sleepTime < 800) {
                sleepTime = 800;
            }
            Thread.sleep(sleepTime);
            DeviceLogUtils.packageLogStart(strLog, "打印字节="+len +" 写入耗时等待=" + writeTime + " 额外线程等待=" + sleepTime);
        }catch (Exception e) {
        }
    }

    /**
     * 通过USB按打印份数写入ESC命令
     *
     * @param bean
     * @throws DeviceException
     */
    @Override
    public synchronized void doPrint(TicketPrintBean bean) throws DeviceException {
        // Every step appends to strLog through DeviceLogUtils; the entry is opened here and closed
        // in each of the three outcomes below.
        StringBuffer strLog = new StringBuffer("");
        DeviceLogUtils.packageLogStart(strLog, "USB发送打印命令（actionId="+bean.getActionId()+" , idList="+bean.getInfoIdList());
        // usbPrinter is null until open succeeds, and again after reset or close; in that case the
        // printer is reported as missing with status 2.
        if (usbPrinter != null) {
            //打印宽度
            usbPrinter.setWidth(bean.getWidth());
            try {
                long sendTime = System.currentTimeMillis();
                //根据小票打印机厂商判断是否切纸
                boolean isCutTicket = (DataConstants.TmModelType.CUT_RONGDA_LIST.contains(SSAppConfig.getDeviceConfig().getTicketCompany()));
                // isCutTicket is true only when the configured ticket company is in
                // CUT_RONGDA_LIST; it goes into the command build together with the buzzer setting
                // and usbDevice, and the commands are built once and reused for every copy.
                ESCCommand command = ESCTicketHelps.print(bean, SSAppConfig.getTicketConfig().isBuzzerSwitch(), isCutTicket, usbDevice);
                //打印份数的逻辑处理
                for (int i = 0; i < bean.getPrintCount(); i++) {
                    //传输打印数据
                    usbPrinter.write(command.getCommands(), command.getSize());
                    //休息时间
                    sleepTime(strLog, sendTime, command.getSize());
                }
                // Reached after all copies are written; a print count of 0 or less writes nothing
                // but still reports success.
                DeviceLogUtils.packageLogEnd(strLog, "USB发送打印名称成功");
                notifyAction(0, I18nUtils.getString(R.string.xiao_piao_da_yin_cheng_gong), bean);
            } catch (Exception e) {
                XLog.e(TAG + " USB打印失败", e);
                DeviceLogUtils.packageLogEnd(strLog, "向USB打印机写入命令失败，请检查打印机连接状态");
                notifyAction(5,
                        I18nUtils.getString(R.string.xiao_piao_da_yin_ji_da_yin_shi_bai_dqing_jian_cha_hou_zhong_shi),
                        bean);
                //写入失败时重置打印机并通知重连
                reset();
            }
            //释放打印机资源
            if (usbPrinter != null) {
                // After a failure, reset has already set usbPrinter to null, so release runs only
                // after a successful print.
                usbPrinter.release();
            }
        } else {
            DeviceLogUtils.packageLogEnd(strLog, "USB小票打印机不存在，请检查打印机连接状态");
            //打印机不存在，通知结果
            notifyAction(2, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_bu_cun_zai), bean);
        }
    }

    @Override
    public void workPrint(TicketPrintBean bean) {
        // Does nothing; printing in this class goes through doPrint.
        return;
    }

    @Override
    public boolean isCanTask() {
        return usbPrinter != null;
    }

    @Override
    public void open() {
        // Without a device set through setUsbDevice, the open fails at once with a
        // notifyOpen(false) message.
        if (usbDevice == null) {
            XLog.i(TAG + " 打开USB异常，usb不存在");
            notifyOpen(false, I18nUtils.getString(R.string.usbbu_cun_zai));
            return;
        }

        //增加权限申请
        boolean hasPermission = USBController.getInstance().requestPermission(usbDevice, new OnUsbPermissionCallback() {
            @Override
            public void onUsbPermissionEvent(UsbDevice usbDevice, boolean isSuccess) {
                openWithPermission(isSuccess);
            }
        });
        // The immediate result from requestPermission is passed on here; the callback above passes
        // a later answer the same way.
        openWithPermission(hasPermission);
    }

    private void openWithPermission(boolean hasPermission) {
        if (hasPermission) {
            try {
                XLog.i(TAG + " 连接：" + usbDevice.toString());
                usbPrinter = new UsbPrinter(context, usbDevice);
                //发送状态查询命令检测连接
                usbPrinter.write(ESC_CHECK_CAMMOND, 200);
                notifyOpen(true, I18nUtils.getString(R.string.lian_jie_cheng_gong));
            } catch (Exception e) {
                XLog.e(TAG + " " + e.getMessage(), e);
                // On failure, reset both clears usbPrinter and schedules a reconnect before the
                // error message is reported.
                reset();
                notifyOpen(false, e.getMessage());
            }
        } else {
            notifyOpen(false, I18nUtils.getString(R.string.mei_you_usbquan_xian));
        }
    }

    @Override
    public void close() {
        if (usbPrinter != null) {
            usbPrinter.close();
        }
        // usbPrinter is cleared even when it was already null, so isCanTask returns false after
        // close.
        usbPrinter = null;
    }


    /**
     * Called after failed writes and failed opens; besides dropping the printer, it calls
     * notifyDelayConnectUSB on SSDeviceManager.
     */
    public void reset() {
        usbPrinter = null;
        //对于这种u口小票打印机，在断开之后需要通知其重连
        SSDeviceManager.getInstance().notifyDelayConnectUSB();
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.USB;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        // Closing first means that after a device switch, open() must be called again before
        // printing.
        close();
        this.usbDevice = usbDevice;
    }

    @Override
    public void openCashBox() {
        try {
            // If open has not succeeded, usbPrinter is null, and the resulting exception is caught
            // and printed like any write failure.
            byte[] command = ESCCommand.openCashBox();
            usbPrinter.write(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
