/*
 * Prints receipts, drives a customer display and opens the cash drawer through a remote
 * IPrinterService bound from the net.nyx.printerservice package. open() starts the binding. Once
 * onServiceConnected stores the service, isCanTask and hasLCD return true and a welcome logo is
 * set on a background executor. Every operation goes through printerService, which
 * onServiceDisconnected clears again. Display drawing and logo setup share one single-thread
 * executor, so they run one after another in the order submitted.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.action.FULCDAction;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.device.utils.WriteUtils;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nyx.printerservice.print.IPrinterService;

/**
 * 通亮小票打印机，支持客显屏和钱箱
 */
public class TongLiangTicketPrint extends AbstractTicketAction implements FULCDAction {
    public static final String TAG = "TongLiangTicketPrint";

    /**
     * A single worker thread, so logo setup and bitmap drawing never overlap and run in the order
     * they were queued.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    public TongLiangTicketPrint(Context context) {
        super(context);
    }

    private IPrinterService printerService;

    private ServiceConnection connService = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            XLog.d(TAG + " 通亮服务连接异常 onServiceDisconnected");
            // Clearing the reference makes isCanTask and hasLCD return false until the service
            // binds again.
            printerService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            printerService = IPrinterService.Stub.asInterface(service);
            XLog.d(TAG + " 通亮服务连接 onServiceConnected deviceService=" + printerService);
            // Logo setup makes remote calls, so it is moved off the thread that delivers the
            // connection callback.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    setAppLogo();
                }
            });
        }
    };


    @Override
    public boolean isCanTask() {
        return printerService != null;
    }

    @Override
    public void workPrint(TicketPrintBean bean) throws DeviceException {
        // Without a bound service, the ticket is reported with status 4 and nothing is sent.
        if (printerService == null) {
            XLog.e(TAG + " 通亮打印服务未连接，无法打印");
            notifyAction(4, I18nUtils.getString(R.string.da_yin_fu_wu_wei_lian_jie), bean);
            return;
        }

        try {
            // The buzzer flag comes from the ticket settings; WriteUtils.getBytes then merges the
            // command list into one buffer, given command.getSize() and 1, so the whole ticket
            // goes out in a single printEscposData call.
            ESCCommand command = ESCTicketHelps.print(bean, SSAppConfig.getTicketConfig().isBuzzerSwitch());
            byte[] buff = WriteUtils.getBytes(command.getCommands(), command.getSize(), 1);
            printerService.printEscposData(buff);
            // Success here only means the remote call returned without throwing.
            notifyAction(0, I18nUtils.getString(R.string.const_cmd_print_status_print_suc), bean);
        } catch (Exception e) {
            XLog.e(TAG + " 打印异常", e);
            notifyAction(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), bean);
        }
    }


    @Override
    public void open() {
        try {
            Intent intent = new Intent();
            intent.setPackage("net.nyx.printerservice");
            intent.setAction("net.nyx.printerservice.IPrinterService");
            // BIND_AUTO_CREATE starts the service if it is not running; the result of bindService
            // is not checked, so a failed bind simply leaves printerService null.
            context.bindService(intent, connService, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            XLog.e(TAG + " open error", e);
        }
        XLog.i(TAG + " 发起通亮打印机ALDL连接");
    }

    @Override
    public void close() {
    }


    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    @Override
    public void clearLCD() {
        try {
            // configLcd(0) is queried first, and configLcd(4) is sent only when it returns 0; a
            // RemoteException is ignored.
            int type = printerService.configLcd(0);
            if (type == 0) {
                printerService.configLcd(4);
            }
        } catch (RemoteException e) {}
    }

    @Override
    public void showLCDText(String amount) {
        if (!hasLCD()) {
            return;
        }
        // Only an empty amount, "0" or "0.00" clears the display; any other amount leaves it
        // unchanged, since no text is drawn here.
        if (TextUtils.isEmpty(amount) || "0".equals(amount) || "0.00".equals(amount)) {
            clearLCD();
        }
    }

    @Override
    public void showLCDImg(final Bitmap bitmap) {
        if (!hasLCD()) {
            return;
        }
        // Drawing is queued behind any pending logo setup, while the scan trigger below runs at
        // once on the caller's thread and may happen first.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                showBitmap(bitmap);
            }
        });
        try {
            //触发扫码，以便获取设备扫码功能
            printerService.triggerQscScan();
        } catch (Exception e) {

        }
    }

    private void showBitmap(final Bitmap bitmap) {
        // A null bitmap is dropped before any remote call is made.
        if (bitmap == null) {
            return;
        }
        try {
            // configLcd(0) is queried before drawing, and the bitmap is sent with showLcdBitmap; a
            // RemoteException is only printed.
            int type = printerService.configLcd(0);
            if (type == 0) {
                printerService.showLcdBitmap(bitmap);
            }
            printerService.showLcdBitmap(bitmap);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    private void setAppLogo() {
        if (!hasLCD()) {
            return;
        }
        try {
            // The logo is set only when configLcd(0) returns 0; any exception, including one
            // thrown while creating the bitmap, is ignored.
            int type = printerService.configLcd(0);
            if (type == 0) {
                Bitmap bitmap = DeviceUtils.createBitmap("Welcome", 20, 240, 200);
                printerService.setLcdLogo(bitmap);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public boolean hasLCD() {
        return printerService != null;
    }

    @Override
    public void openCashBox() {
        // Returns without any notice when the service is not bound.
        if (printerService == null) {

            return;
        }
        try {
            printerService.openCashBox();
            XLog.i(TAG + " 钱箱打开操作完成");
        } catch (Exception e) {
            XLog.i(TAG + " 钱箱打开失败");
            e.printStackTrace();
        }
    }

    public static final String SCAN_ACTION = "com.android.NYX_QSC_DATA";
}
