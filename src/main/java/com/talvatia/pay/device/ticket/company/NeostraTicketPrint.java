/*
 * Drives a built-in receipt printer, a cash drawer and an optional small customer display through
 * the PrinterHelper and ILcdManager libraries. The constructor starts printer-service
 * initialisation, and its callback reports readiness through notifyOpen, while open() does
 * nothing. workPrint builds one ESC byte stream per ticket and sends it with a shared callback
 * that turns the printer's result into notifyAction codes 0 or 5. The cash drawer is opened
 * through the printer when it reports ready; otherwise a GPIO command is written to a shell on a
 * single background thread.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.action.FUCashBoxAction;
import com.talvatia.pay.device.action.FULCDAction;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.utils.WriteUtils;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.imin.image.ILcdManager;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.InitPrinterCallback;
import com.imin.printer.PrinterHelper;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NeostraTicketPrint extends AbstractTicketAction implements FUCashBoxAction, FULCDAction {
    public static final String TAG = "NeostraTicketPrint";
    /**
     * Shell lines piped into sh by writeCmd; the trailing newline ends the line so sh runs it.
     */
    public static final String CASHBOX_CMD_OPEN = "echo 1 > /sys/class/neostra_gpioctl/dev/gpioctl \n";
    public static final String CASHBOX_CMD_CLOSE = "echo 0 > /sys/class/neostra_gpioctl/dev/gpioctl \n";

    private Context context;

    /**
     * A single thread, so fallback drawer writes run one at a time and off the caller's thread.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    PrinterHelper printerHelper;

    /**
     * Fixed at construction from the device model list; each LCD method returns early when it is
     * false.
     */
    private boolean hasLcd;

    /**
     * True while writeCmd runs; cashBox ignores new fallback requests until it is cleared.
     */
    private boolean   isWrite       = false;

    public NeostraTicketPrint(Context context) {
        super(context);

        this.hasLcd = SSDeviceManager.YM_SMALL_LCD_LIST.contains(SSDeviceManager.DEVICE_MODEL);
        this.context = context;
        // hasLcd must already be set at this point because clearLCD checks it.
        clearLCD();
        //初始化打印小票，钱箱
        printerHelper = PrinterHelper.getInstance();
        // Readiness arrives asynchronously in initPrinterCallback; until then isCanTask depends on
        // what getPrinterStatus returns.
        printerHelper.initPrinterService(context, initPrinterCallback);
    }


    @Override
    public void workPrint(TicketPrintBean bean) throws DeviceException {
        if (!isCanTask()) {
            XLog.e(TAG + " 一敏打印机未就绪，无法打印");
            notifyAction(4, I18nUtils.getString(R.string.da_yin_ji_wei_jiu_xu), bean);
            return;
        }
        try {
            // The buzzer switch from the app's ticket config goes to the ESC builder, and a count
            // of 1 is passed to WriteUtils.getBytes whatever the bean's print count is.
            ESCCommand escCommand = ESCTicketHelps.print(bean,SSAppConfig.getTicketConfig().isBuzzerSwitch());
            byte[] bytes = WriteUtils.getBytes(escCommand.getCommands(), escCommand.getSize(), 1);
            // The result comes back later in callback.onPrintResult, which reports without the
            // bean.
            printerHelper.sendRAWData(bytes, callback);
        } catch (Exception e) {
            XLog.e(TAG + " 打印异常", e);
            notifyAction(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), bean);
        }
    }

    private INeoPrinterCallback callback = new INeoPrinterCallback() {
        @Override
        public void onRunResult(boolean b) throws RemoteException {

        }

        @Override
        public void onReturnString(String s) throws RemoteException {

        }

        @Override
        public void onRaiseException(int i, String s) throws RemoteException {

        }

        @Override
        public void onPrintResult(int i, final String s) throws RemoteException {
            // A result of 1 counts as success (code 0); any other value reports code 5 with the
            // service's message placed inside the localized text, followed by a closing full-width
            // bracket.
            if (i == 1) {
                notifyAction(0, I18nUtils.getString(R.string.const_cmd_print_status_print_suc));
            } else {
                notifyAction(5, I18nUtils.getString(R.string.da_yin_shi_bai_b_1) + s + "）");
            }
        }
    };

    @Override
    public void open() {
    }

    @Override
    public boolean isCanTask() {
        // Ready only when a helper exists and its status is 0; workPrint and cashBox both rely on
        // this.
        return (printerHelper != null && printerHelper.getPrinterStatus() == 0);
    }

    @Override
    public void close() {
        // Releases the printer service initialised in the constructor; open() does not initialise
        // it again.
        printerHelper.deInitPrinterService(context);
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }


    @Override
    public synchronized void openCashBox() {
        // Only opening is requested here; the close command is reached only through
        // cashBox(false).
        cashBox(true);
    }

    private void cashBox(final boolean open) {
        // A ready printer opens the drawer itself, and the shell GPIO fallback runs only when the
        // printer is not ready.
        if (isCanTask()) {
            printerHelper.openDrawer();
            return;
        }

        // Drops the request instead of queuing a second shell write while one is running.
        if (isWrite) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                writeCmd(open);
            }
        });
    }

    private void writeCmd(boolean open) {
        isWrite = true;
        Process process = null;
        OutputStream out = null;
        String cmd = open ? CASHBOX_CMD_OPEN : CASHBOX_CMD_CLOSE;
        String action = open ? I18nUtils.getString(R.string.da_kai) : I18nUtils.getString(R.string.close);
        try {
            // Starts sh and writes the command to its standard input, which is why the command
            // strings end in a newline.
            process = Runtime.getRuntime().exec("sh");
            out = process.getOutputStream();
            out.write(cmd.getBytes());
            out.flush();
            XLog.i(TAG + " " + action + "钱箱成功");
        } catch (Exception e) {
            XLog.e(TAG + " " + action + " 钱箱失败", e);
        } finally {
            try {
                // Waits 300 ms before closing the input and destroying the process, giving sh time
                // to run the command.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared even after a failed write, so later drawer requests are not blocked.
        isWrite = false;
        try {
            // Clears any pending interrupt status of the executor thread before it takes the next
            // task.
            Thread.interrupted();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private InitPrinterCallback initPrinterCallback = new InitPrinterCallback() {
        @Override
        public void onConnected() {
            XLog.i(TAG + " 打印机初始化完成 version=" + printerHelper.getServiceVersion() + " status=" + printerHelper.getPrinterStatus());

            notifyOpen(true, I18nUtils.getString(R.string.success));
        }

        @Override
        public void onDisconnected() {
            // A disconnect is reported as a failed open.
            notifyOpen(false, I18nUtils.getString(R.string.failed));
        }
    };

    @Override
    public void clearLCD() {
        if (!hasLCD()) {
            return;
        }
        ILcdManager.getInstance(context).sendLCDString("");
    }

    @Override
    public void showLCDText(String key) {
        if (!hasLCD()) {
            return;
        }
        ILcdManager.getInstance(context).sendLCDFillString(key, 40, false);
    }

    @Override
    public void showLCDImg(Bitmap bitmap) {
        // A null bitmap is ignored as well as a missing display.
        if (!hasLCD() || bitmap == null) {
            return;
        }
        ILcdManager.getInstance(context).sendLCDBitmap(bitmap);
    }

    @Override
    public boolean hasLCD() {
        return hasLcd;
    }
}
