/*
 * Drives a Sunmi terminal's built-in printer, cash drawer and customer display through a bound
 * SunmiPrinterService. open() asks InnerPrinterManager to bind. When binding succeeds,
 * innerPrinterCallback stores the service and probes whether printer hardware answers; close()
 * unbinds and clears the service. workPrint() renders a TicketPrintBean inside a printer buffer,
 * either line by line or as raw ESC bytes when useESC is set, and reports the outcome through
 * notifyAction. The drawer and display methods use the same service reference and return without
 * doing anything while it is null.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.action.FULCDAction;
import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.utils.WriteUtils;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.Arrays;
import java.util.List;

/**
 * 商米打印
 */
public class SunmiTicketPrint extends AbstractTicketAction implements FULCDAction {
    public final static String TAG = "SunmiTicketPrint";
    /**
     * Device models matched against SSDeviceManager.DEVICE_MODEL in the constructor; a match
     * raises crapCount from 1 to 3.
     */
    public static final List<String> CRAP_COUNT_DEVICE_LIST = Arrays.asList(
            "D2MINI", "D2S", "S2_CC_2ND"
    );
    /**
     * State value from updatePrinterState() that onConnected treats as no printer hardware; any
     * other value sets hasPrintDevice true.
     */
    private static final int PRINT_STATE_NO_DEVICE = 505;
    /**
     * Written by innerPrinterCallback on connect and disconnect and cleared by close(). Methods
     * copy it into a local before use, so the reference they work with cannot become null partway
     * through the call.
     */
    private SunmiPrinterService printService;
    private boolean printStatus;
    private boolean cashStatus;
    /**
     * Lines fed after the last ticket line and before the cut, in the line-mode path only: 1 by
     * default and 3 on the listed models.
     */
    private int crapCount = 1;
    /**
     * Stays false until onConnected reads a state other than PRINT_STATE_NO_DEVICE, so a bound
     * service with no printer still fails isCanTask().
     */
    private boolean hasPrintDevice;

    public SunmiTicketPrint(Context mContext) {
        this.mContext = mContext;
        // Line mode is the default; the ESC branch in workPrint runs only if useESC is later set
        // true.
        useESC = false;
        // The model is checked once here, so crapCount stays fixed for the life of the instance.
        if (CRAP_COUNT_DEVICE_LIST.contains(SSDeviceManager.DEVICE_MODEL)) {
            crapCount = 3;
        }
    }

    private Context mContext;

    public void setPrintStatus(boolean printStatus) {
        this.printStatus = printStatus;
    }

    @Override
    public boolean isCanTask() {
        return printService != null && hasPrintDevice;
    }

    @Override
    public void open() {
        boolean connResult = false;
        try {
            // The return value only says whether the bind request was accepted; printService stays
            // null until innerPrinterCallback.onConnected runs.
            connResult = InnerPrinterManager.getInstance().bindService(mContext, innerPrinterCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        XLog.i("SunmiTicketPrint 连接商米打印服务结果：" + connResult);
    }

    @Override
    public void close() {
        try {
            // Unbinds only when a service is held, but clears the reference in every case so the
            // print and display methods treat it as disconnected. Unbind failures are swallowed.
            if (this.printService != null) {
                InnerPrinterManager.getInstance().unBindService(mContext, innerPrinterCallback);
            }
            this.printService = null;
        } catch (Exception e) {

        }
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    @Override
    public synchronized void workPrint(TicketPrintBean bean) throws DeviceException {
        SunmiPrinterService printService = this.printService;
        // Without a service the job is reported through notifyAction with the not-connected
        // string, and the method returns instead of throwing.
        if (printService == null) {
            XLog.e("SunmiTicketPrint 商米打印服务未连接，无法打印");
            notifyAction(4, I18nUtils.getString(R.string.da_yin_fu_wu_wei_lian_jie), bean);
            return;
        }
        try {
            // Resets the printer and opens a transaction buffer; the buffered commands are
            // committed by exitPrinterBufferWithCallback after either path.
            printService.printerInit(null);
            printService.enterPrinterBuffer(true);
            if (useESC) {
                ESCCommand commandPrint = ESCTicketHelps.print(bean);
                byte[] data = WriteUtils.getBytes(commandPrint.getCommands(), commandPrint.getSize(), bean.getPrintCount());
                printService.sendRAWData(data, null);
            } else {
                List<AbstractLineBean> lineBeanList = bean.getLineList();
                int lineBeanSize = lineBeanList.size();
                for (int i = 0; i < lineBeanSize; i++) {
                    AbstractLineBean lineBean = lineBeanList.get(i);
                    // HIDE lines are skipped before any font size is set, so they leave no blank
                    // row.
                    if (lineBean.textSize == TicketTextSize.HIDE) {
                        continue;
                    }
                    printService.setFontSize(lineBean.textSize.getSunmiTextSize(), null);
                    switch (lineBean.getType()) {
                        //普通文本
                        case TicketPrintBean.SIMPLE_LINE_BEAN:
                            SimpleLineBean simpleLineBean = (SimpleLineBean) lineBean;
                            printService.setAlignment(simpleLineBean.align.getVal(), null);
                            // A newline is appended so each simple line takes its own printed row.
                            printService.printText(simpleLineBean.text + "\n", null);
                            break;
                        //列文本
                        case TicketPrintBean.COLUMN_LINE_BEAN:
                            ColumnLineBean columnLineBean = (ColumnLineBean) lineBean;
                            // texts, widths and aligns are passed as parallel arrays with one
                            // entry per column.
                            printService.printColumnsString(columnLineBean.texts, columnLineBean.widths, columnLineBean.getAligns(), null);
                            break;
                        //图片
                        case TicketPrintBean.IMAGE_BEAN:
                            TicketImageBean imageBean = (TicketImageBean) lineBean;
                            // A null image is skipped entirely: no alignment change and no line
                            // feed.
                            if (imageBean.image != null) {
                                printService.setAlignment(imageBean.align.getVal(), null);
                                printService.printBitmap(imageBean.image, null);
                                printService.lineWrap(1, null);
                            }
                            break;
                        //条形码
                        case TicketPrintBean.BARCODE_BEAN:
                            BarCodeBean barCodeBean = (BarCodeBean) lineBean;
                            printService.setAlignment(barCodeBean.align.getVal(), null);
                            // Bar height and width come from the bean; the other numeric arguments
                            // are fixed.
                            printService.printBarCode(barCodeBean.getContent(), 8, barCodeBean.barHeight, barCodeBean.barWidth, 0, null);
                            printService.lineWrap(1, null);
                            break;
                        //二维码
                        case TicketPrintBean.QRCODE_BEAN:
                            QrcodeBean qrcodeBean = (QrcodeBean) lineBean;
                            printService.setAlignment(qrcodeBean.align.getVal(), null);
                            printService.printQRCode(qrcodeBean.qrcoddeStr, 8, 2, null);
                            printService.lineWrap(1, null);
                            break;
                    }
                }
                // Feeds crapCount lines before the cut, for example 3 on a D2S and 1 on other
                // models.
                printService.lineWrap(crapCount, null);
                // If cutPaper throws, autoOutPaper is tried instead. If that also fails, the
                // failure is only printed, so the ticket is still committed and reported as
                // printed.
                try {
                    printService.cutPaper(null);
                } catch (Exception ex) {
                    try {
                        printService.autoOutPaper(null);
                    } catch (Exception exx) {
                        exx.printStackTrace();
                    }

                }
            }
            // Any exception thrown before this line lands in the outer catch, and the job is then
            // reported with the data-error string.
            printService.exitPrinterBufferWithCallback(true, null);
            notifyAction(0, I18nUtils.getString(R.string.const_cmd_print_status_print_suc), bean);
        } catch (Exception e) {
            XLog.e("SunmiTicketPrint 打印异常", e);
            notifyAction(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), bean);
        }
    }

    @Override
    public void openCashBox() {
        SunmiPrinterService printService = this.printService;
        if (printService == null) {
            return;
        }
        try {
            printService.openDrawer(null);
            XLog.i("SunmiTicketPrint 钱箱打开操作完成");
        } catch (Exception e) {
            XLog.i("SunmiTicketPrint 钱箱打开失败");
            e.printStackTrace();
        }
    }

    @Override
    public void clearLCD() {
        SunmiPrinterService printService = this.printService;
        if (printService == null) {
            return;
        }
        try {
            printService.sendLCDCommand(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLCDText(String mes) {
        SunmiPrinterService printService = this.printService;
        if (printService == null) {
            return;
        }
        try {
            // Errors from the display are swallowed without logging.
            printService.sendLCDFillString(mes, 18, false, null);
        } catch (Exception e) {
        }
    }

    @Override
    public void showLCDImg(Bitmap bmp) {
        SunmiPrinterService printService = this.printService;
        if (printService == null) {
            return;
        }
        if (bmp != null) {
            try {
                // Only RemoteException is caught here; other exceptions from the call propagate to
                // the caller.
                printService.sendLCDBitmap(bmp, null);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public boolean hasLCD() {
        // Reports a display whenever a service is bound; hasPrintDevice is not consulted.
        return printService != null;
    }

    /**
     * Held in a field so the same callback object is passed to both bindService and unBindService.
     */
    InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printService = service;
            if (printService != null) {
                try {
                    // The state is probed once per connection. If the probe throws, hasPrintDevice
                    // keeps its previous value, which is false on a first connect, so isCanTask()
                    // stays false.
                    int updatePrinterState = printService.updatePrinterState();
                    if (PRINT_STATE_NO_DEVICE == updatePrinterState) {
                        hasPrintDevice = false;
                    } else {
                        hasPrintDevice = true;
                    }
                    XLog.d(TAG + " 商米打印服务连接成功，打印机序列号：" + printService.getPrinterSerialNo()
                            + " 打印机版本：" + printService.getPrinterVersion()
                            + " updatePrinterState=" + updatePrinterState
                            + " hasPrintDevice=" + hasPrintDevice
                    );
                } catch (Exception e) {
                    XLog.e(TAG + " 初始化商米信息失败", e);
                }
            }

        }

        @Override
        protected void onDisconnected() {
            // hasPrintDevice is left unchanged, but isCanTask() still returns false because the
            // service is now null.
            printService = null;
            XLog.d(TAG + " 商米打印服务断开连接");

        }
    };

}
