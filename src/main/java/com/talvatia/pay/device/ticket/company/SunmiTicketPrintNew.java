/*
 * Drives the built-in Sunmi printer, cash drawer and customer display through the printerx
 * PrinterSdk. open() asks the SDK for printers. The listener keeps the first default printer it
 * reports in defPrinter; close() destroys the SDK and clears that field. workPrint() either sends
 * ESC bytes through commandApi or builds the ticket through lineApi with per-line styles, ending
 * with autoOut, and reports the result through notifyAction. The drawer and LCD methods all use
 * defPrinter and return early while it is null.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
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
import com.sunmi.printerx.PrinterSdk;
import com.sunmi.printerx.api.LineApi;
import com.sunmi.printerx.api.PrintResult;
import com.sunmi.printerx.enums.Align;
import com.sunmi.printerx.enums.Command;
import com.sunmi.printerx.enums.ImageAlgorithm;
import com.sunmi.printerx.enums.PrinterInfo;
import com.sunmi.printerx.enums.Status;
import com.sunmi.printerx.style.BarcodeStyle;
import com.sunmi.printerx.style.BaseStyle;
import com.sunmi.printerx.style.BitmapStyle;
import com.sunmi.printerx.style.QrStyle;
import com.sunmi.printerx.style.TextStyle;

import java.util.Arrays;
import java.util.List;

/**
 * 商米打印(新)
 */
public class SunmiTicketPrintNew extends AbstractTicketAction implements FULCDAction {
    public final static String TAG = "SunmiTicketPrintNew";
    public static final List<String> CRAP_COUNT_DEVICE_LIST = Arrays.asList(
            "D2MINI", "D2S", "S2_CC_2ND"
    );
    /**
     * Filled by onDefPrinter and cleared by close(). isCanTask(), workPrint and the drawer and
     * display methods all read it.
     */
    private PrinterSdk.Printer defPrinter;

    public SunmiTicketPrintNew(Context mContext) {
        this.mContext = mContext;
        // Line mode is the default; the ESC branch in workPrint runs only if useESC is later set
        // true.
        useESC = false;
    }

    private Context mContext;

    private void initSunmiPrint() {
        XLog.d(TAG + " initSunmiPrint");
        try {
            // getPrinter answers through the listener rather than a return value, so defPrinter
            // can still be null right after open() returns.
            PrinterSdk.getInstance().getPrinter(mContext, new PrinterSdk.PrinterListen() {
                @Override
                public void onDefPrinter(PrinterSdk.Printer printer) {
                    XLog.d(TAG + " onDefPrinter");
                    // Only the first default printer is kept; later onDefPrinter calls are logged
                    // and ignored until close() clears the field.
                    if (defPrinter == null) {
                        XLog.d(TAG + " 获取内置打印机成功: " + printer.toString());
                        defPrinter = printer;
                        try {
                            String paperInfo = printer.queryApi().getInfo(PrinterInfo.PAPER);
                            String typeInfo = printer.queryApi().getInfo(PrinterInfo.TYPE);
                            String idInfo = printer.queryApi().getInfo(PrinterInfo.ID);
                            String versionInfo = printer.queryApi().getInfo(PrinterInfo.VERSION);
                            // Only an OFFLINE status changes hasPrintDevice here, setting it
                            // false; any other status leaves it as it was.
                            Status status = printer.queryApi().getStatus();
                            if (Status.OFFLINE == status) {
                                hasPrintDevice = false;
                            }
                            XLog.d(TAG + " 内置打印机" +
                                    " state：" + status + " paper: " + paperInfo + ", type: " + typeInfo + ", id: " + idInfo + " version: " + versionInfo);
                        } catch (Exception e) {
                            // If any of the queries throws, hasPrintDevice is set true, so the
                            // printer is still treated as present.
                            hasPrintDevice = true;
                            XLog.d(TAG + " 获取内置打印机: error " + e);
                        }
                    }
                }

                @Override
                public void onPrinters(List<PrinterSdk.Printer> list) {
                    // Printers in this list are only logged; printing uses defPrinter.
                    if (list == null || list.isEmpty()) {
                        XLog.d(TAG + " onPrinters: null");
                    } else {
                        for (PrinterSdk.Printer printer : list) {
                            XLog.d(TAG + " onPrinters: " + printer);
                        }
                    }
                }
            });
        } catch (Exception e) {
            XLog.d(TAG + " initSunmiPrint : 获取新打印服务失败" + e);
        }
    }

    @Override
    public boolean isCanTask() {
        // Only defPrinter is checked; unlike the service-based class, hasPrintDevice plays no part
        // in accepting work.
        return defPrinter != null;
    }

    @Override
    public void open() {
        initSunmiPrint();
    }

    @Override
    public void close() {
        try {
            // destroy() is called only when a printer was obtained. Clearing the field afterwards
            // lets a later open() accept a new default printer through onDefPrinter's null check.
            if (this.defPrinter != null) {
                PrinterSdk.getInstance().destroy();
                this.defPrinter = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    @Override
    public synchronized void workPrint(TicketPrintBean bean) throws DeviceException {
        // Without a printer the job is reported with the printer-not-connected string, and the
        // method returns instead of throwing.
        if (defPrinter == null) {
            XLog.e(TAG + " 内置打印机对象为空，无法打印");
            notifyAction(4, I18nUtils.getString(R.string.da_yin_ji_wei_lian_jie), bean);
            return;
        }
        try {
            if (useESC) {
                ESCCommand commandPrint = ESCTicketHelps.print(bean);
                byte[] data = WriteUtils.getBytes(commandPrint.getCommands(), commandPrint.getSize(), bean.getPrintCount());
                defPrinter.commandApi().sendEscCommand(data);
            } else {
                LineApi lineApi = defPrinter.lineApi();
                // The base style is applied once before the loop; each simple line then calls
                // initLine again with its own alignment.
                lineApi.initLine(BaseStyle.getStyle());

                lineApi.enableTransMode(false);

                List<AbstractLineBean> lineBeanList = bean.getLineList();
                int lineBeanSize = lineBeanList.size();
                for (int i = 0; i < lineBeanSize; i++) {
                    AbstractLineBean lineBean = lineBeanList.get(i);
                    if (lineBean.textSize == TicketTextSize.HIDE) {
                        continue;
                    }
                    // The size is cast to int for TextStyle, dropping any fraction; the same style
                    // serves simple lines, and its size is copied into each column style.
                    float textSize = lineBean.textSize.getSunmiTextSize();
                    TextStyle textStyle = TextStyle.getStyle().setTextSize((int) textSize);
                    switch (lineBean.getType()) {
                        //普通文本
                        case TicketPrintBean.SIMPLE_LINE_BEAN:
                            SimpleLineBean simpleLineBean = (SimpleLineBean) lineBean;
                            // Alignment goes through initLine rather than the text style, so each
                            // simple line can carry its own alignment.
                            BaseStyle baseStyle = BaseStyle.getStyle().setAlign(simpleLineBean.align.getSunmiAlign());
                            lineApi.initLine(baseStyle);
                            lineApi.printText(simpleLineBean.text, textStyle);
                            break;
                        //列文本
                        case TicketPrintBean.COLUMN_LINE_BEAN:
                            ColumnLineBean columnLineBean = (ColumnLineBean) lineBean;
                            String[] texts = columnLineBean.texts;
                            int[] widths = columnLineBean.widths;
                            // A two-column row with fewer than two widths gets 60/40 widths,
                            // written back into the bean because printTexts below reads
                            // columnLineBean.widths. For example, texts {"Total","9.90"} with
                            // widths {} becomes widths {60,40}, and the change stays on the bean.
                            if (texts.length == 2 && widths.length < 2) {
                                widths = new int[]{60, 40};
                                columnLineBean.widths = widths;
                            }
                            // Column alignment follows position, not the values in aligns: only
                            // its length is used. Three columns give LEFT, CENTER, RIGHT, and a
                            // single column gets LEFT because the first branch wins.
                            TextStyle[] textStyles = new TextStyle[columnLineBean.aligns.length];
                            for (int ii = 0; ii < columnLineBean.aligns.length; ii++) {
                                TextStyle textStyle1;
                                if (ii == 0) {
                                    textStyle1 = TextStyle.getStyle().setAlign(Align.LEFT);
                                } else if (ii == (columnLineBean.aligns.length - 1)) {
                                    textStyle1 = TextStyle.getStyle().setAlign(Align.RIGHT);
                                } else {
                                    textStyle1 = TextStyle.getStyle().setAlign(Align.CENTER);
                                }
                                textStyle1.setTextSize((int) textSize);
                                textStyles[ii] = textStyle1;
                            }
                            lineApi.printTexts(columnLineBean.texts, columnLineBean.widths, textStyles);
                            break;
                        //图片
                        case TicketPrintBean.IMAGE_BEAN:
                            // Image errors are caught per line, so the rest of the ticket still
                            // prints and the job can still be reported as a success.
                            try {
                                TicketImageBean imageBean = (TicketImageBean) lineBean;
                                if (imageBean.image != null) {
                                    // The bitmap is binarized with the fixed value 120 and set to
                                    // 200 by 200, whatever the source size.
                                    BitmapStyle bitmapStyle = BitmapStyle.getStyle()
                                            .setAlign(imageBean.align.getSunmiAlign())
                                            .setAlgorithm(ImageAlgorithm.BINARIZATION)
                                            .setValue(120)
                                            .setWidth(200).setHeight(200);
                                    lineApi.printBitmap(imageBean.image, bitmapStyle);
                                }
                            } catch (Exception e) {
                                XLog.e(TAG + " print image error", e);
                            }
                            break;
                        //条形码
                        case TicketPrintBean.BARCODE_BEAN:
                            BarCodeBean barCodeBean = (BarCodeBean) lineBean;
                            // Only alignment and a fixed height of 64 are applied; the bean's
                            // barHeight and barWidth are not read on this path.
                            BarcodeStyle barcodeStyle = BarcodeStyle.getStyle().setAlign(barCodeBean.align.getSunmiAlign())
                                    .setHeight(64);
                            lineApi.printBarCode(barCodeBean.getContent(), barcodeStyle);
                            break;
                        //二维码
                        case TicketPrintBean.QRCODE_BEAN:
                            QrcodeBean qrcodeBean = (QrcodeBean) lineBean;
                            // QR codes are drawn at a fixed 200 by 200 with the bean's alignment.
                            QrStyle qrStyle = QrStyle.getStyle().setAlign(qrcodeBean.align.getSunmiAlign())
                                    .setHeight(200).setWidth(200);
                            lineApi.printQrCode(qrcodeBean.qrcoddeStr, qrStyle);
                            break;
                    }
                }
                // Ends the job with autoOut directly after the last line, with no extra line feed
                // first.
                lineApi.autoOut();
            }
            // Reached even after image errors, since those are caught inside the loop.
            notifyAction(0, I18nUtils.getString(R.string.const_cmd_print_status_print_suc), bean);
        } catch (Exception e) {
            XLog.e(TAG + " 打印异常", e);
            notifyAction(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), bean);
        }
    }

    @Override
    public void openCashBox() {
        PrinterSdk.Printer defPrinter = this.defPrinter;
        if (defPrinter == null) {
            return;
        }
        try {
            // The drawer outcome is handed to PrintResult and only logged; the caller gets no
            // result.
            defPrinter.cashDrawerApi().open(new PrintResult() {
                @Override
                public void onResult(int code, String msg) {
                    XLog.i(TAG + " 钱箱打开结果：code: " + code + ", msg: " + msg);
                }
            });
        } catch (Exception e) {
            XLog.i(TAG + " 钱箱打开失败 ：" + e);
            e.printStackTrace();
        }
    }

    @Override
    public void clearLCD() {
        PrinterSdk.Printer defPrinter = this.defPrinter;
        if (defPrinter == null) {
            return;
        }
        try {
            defPrinter.lcdApi().config(Command.CLEAR);
        } catch (Exception e) {
            XLog.d(TAG + " clearLCD error " + e);
        }
    }

    @Override
    public void showLCDText(String mes) {
        PrinterSdk.Printer defPrinter = this.defPrinter;
        if (defPrinter == null) {
            return;
        }
        try {
            // Display errors are logged and not rethrown.
            defPrinter.lcdApi().showText(mes, 18, false);
        } catch (Exception e) {
            XLog.d(TAG + " showLCDText error " + e);
        }
    }

    @Override
    public void showLCDImg(Bitmap bmp) {
        PrinterSdk.Printer defPrinter = this.defPrinter;
        if (defPrinter == null) {
            return;
        }
        if (bmp != null) {
            try {
                defPrinter.lcdApi().showBitmap(bmp);
            } catch (Exception e) {
                XLog.d(TAG + " showLCDImg error " + e);
            }
        }
    }

    public void weakLcd() {
        PrinterSdk.Printer defPrinter = this.defPrinter;
        if (defPrinter == null) {
            return;
        }
        try {
            defPrinter.lcdApi().config(Command.WAKE);
        } catch (Exception e) {
            XLog.d(TAG + " weakLcd error " + e);
        }
    }

    @Override
    public boolean hasLCD() {
        // A printer whose lcdApi() throws or returns null counts as having no display; the
        // exception is only logged.
        PrinterSdk.Printer defPrinter = this.defPrinter;
        if (defPrinter == null) {
            return false;
        }
        try {
            return defPrinter.lcdApi() != null;
        } catch (Exception e) {
            XLog.d(TAG + " hasLCD error " + e);
        }
        return false;
    }


}
