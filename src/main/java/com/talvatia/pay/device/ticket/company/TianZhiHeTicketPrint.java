/*
 * Drives a USB receipt printer through the printer SDK's PrinterInstance, and opens a cash drawer
 * through a GPIO system service. The constructor picks the first attached device that USBPort
 * recognises as a printer, and it looks up the GPIO binder by reflection. open() then asks
 * USBController for permission and, once permission is granted, creates and connects the
 * PrinterInstance. workPrint depends on that step, because it reports the printer as missing while
 * printService is null. Connection results arrive later through the handler, which only logs them.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.IBinder;
import android.os.IGpioService;
import android.os.Message;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.listener.OnUsbPermissionCallback;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.usb.USBController;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.usb.USBPort;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 天之河USB打印机
 *
 */
public class TianZhiHeTicketPrint extends AbstractTicketAction {
    public static final String TAG = "TianZhiHeTicketPrint";

    /**
     * Created only in openWithPermission after permission is granted; it stays null until then,
     * and both workPrint and close check for that.
     */
    private PrinterInstance printService;

    private Context mContext;

    /**
     * A private copy of the devices passed in, so later changes to the caller's list do not affect
     * the scan.
     */
    private List<UsbDevice> usbList = new ArrayList<>();

    /**
     * Set to true once the constructor finds a printer, and set back to false if permission is
     * denied; isCanTask returns it, so it does not show whether the connection itself succeeded.
     */
    private boolean printStatus = false;

    private IGpioService mGpioService;

    private UsbDevice targetUsbDevice;

    public TianZhiHeTicketPrint(Context context, List<UsbDevice> usbList) {
        mContext = context;
        try {
            if (usbList != null) {
                this.usbList.clear();
                this.usbList.addAll(usbList);
            }
            // Stops at the first match, so with several printers attached only the earliest one in
            // the list is used; with none, targetUsbDevice stays null and open() only logs and
            // returns.
            for (UsbDevice usbDevice : this.usbList) {
                if (USBPort.isUsbPrinter(usbDevice)) {
                    printStatus = true;
                    targetUsbDevice = usbDevice;
                    break;
                }
            }
            // ServiceManager is reached by reflection; any failure here lands in the catch below
            // and leaves mGpioService null, while the printer scan above has already run.
            Class<?> clazz = Class.forName("android.os.ServiceManager");
            Method method = clazz.getMethod("getService", String.class);
            IBinder iGpioBind = (IBinder) method.invoke(null, "gpio");
            mGpioService = IGpioService.Stub.asInterface(iGpioBind);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isCanTask() {
        return printStatus;
    }

    @Override
    public void open() {
        if (targetUsbDevice == null) {
            XLog.e(TAG + " 未找到天之河USB打印机设备");
            return;
        }
        // requestPermission may return true at once, and then the connection is made directly
        // below; otherwise the callback passes the user's answer to openWithPermission.
        boolean result = USBController.getInstance().requestPermission(targetUsbDevice, new OnUsbPermissionCallback() {
            @Override
            public void onUsbPermissionEvent(UsbDevice usbDevice, boolean isSuccess) {
                openWithPermission(isSuccess);
            }
        });
        if (result) {
            openWithPermission(true);
        }
    }

    private void openWithPermission(boolean hasPermission) {
        if (hasPermission) {
            // The handler is passed in so the SDK can report the connection outcome; the result of
            // openConnection is not checked here, so the log below only means the attempt has
            // started.
            printService = PrinterInstance.getPrinterInstance(mContext, targetUsbDevice, handler);
            printService.openConnection();
            XLog.d(TAG + " 天之河USB打印机权限已获取，开始连接");
        } else {
            // A denied permission marks the task unusable, so isCanTask turns false.
            printStatus = false;
            XLog.e(TAG + " 天之河USB打印机权限被拒绝");
        }
    }

    @Override
    public void close() {
        if (printService != null) {
            printService.closeConnection();
        }
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    /**
     * Synchronized, so two tickets cannot interleave their byte arrays on the same connection.
     */
    @Override
    public synchronized void workPrint(TicketPrintBean bean) throws DeviceException {
        try {
            XLog.e(TAG + " 向天之河USB打印机写入命令");
            XLog.d(TAG + " cmd=" + bean.toString());
            if (printService != null) {
                try {
                    ESCCommand command = ESCTicketHelps.print(bean);
                    // Each command chunk is sent in order; a failure on any chunk skips the rest
                    // and reports status 5.
                    for (byte[] data : command.getCommands()) {
                        printService.sendBytesData(data);
                    }
                    // Success (status 0) is reported only after a fixed 500 ms pause following the
                    // last chunk.
                    Thread.sleep(500);
                    notifyAction(0, I18nUtils.getString(R.string.xiao_piao_da_yin_cheng_gong));
                } catch (Exception e) {
                    notifyAction(5, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_da_yin_shi_bai_dqing_jian_cha_hou_zhong_shi));
                    XLog.e(TAG + " 向天之河USB打印机写入命令失败", e);
                }
            } else {
                notifyAction(2, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_bu_cun_zai));
            }
        } catch (Exception e) {
            XLog.i(TAG + " 打印异常", e);
            new DeviceException(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang));
        }
    }

    /**
     * 打印机连接状态回调
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 101 (logged as connected) and codes 102 or 103 (logged as failed) are
            // handled; other messages are ignored, and none of them update printStatus.
            if (msg.what == 101) {
                XLog.d("天之河USB打印机连接成功");
            } else if (msg.what == 102 || msg.what == 103) {
                XLog.d("天之河USB打印机连接失败");
            }
        }
    };

    @Override
    public synchronized void openCashBox() {
        // The pulse runs on a new thread, so the 500 ms hold does not block the caller; each call
        // starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Writes 1 and then 0 to GPIO 2, 500 ms apart, which gives a single high pulse
                    // on that line.
                    mGpioService.gpioWrite(2, 1);
                    Thread.sleep(500);
                    mGpioService.gpioWrite(2, 0);
                    XLog.i(TAG + " 钱箱打开操作完成");
                } catch (Exception e) {
                    XLog.i(TAG + " 钱箱打开失败");
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
