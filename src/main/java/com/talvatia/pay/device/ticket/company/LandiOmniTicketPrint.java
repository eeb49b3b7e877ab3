/*
 * Drives a built-in printer and cash box through OmniDriver. open starts the driver, and its
 * connection callback, initModules, fetches the printer and cash box modules; until that callback
 * has run, printer is null, so isCanTask is false and workPrint reports code 4. workPrint opens
 * the printer, queues each visible line of the ticket, feeds and cuts, then starts printing and
 * reports the outcome from the print listener. close drops the driver and modules so that a later
 * open initialises everything again.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.os.Bundle;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.sdksuite.omnidriver.OmniConnection;
import com.sdksuite.omnidriver.OmniDriver;
import com.sdksuite.omnidriver.api.CashBox;
import com.sdksuite.omnidriver.api.OnPrintListener;
import com.sdksuite.omnidriver.api.Printer;

import java.util.ArrayList;
import java.util.List;

public class LandiOmniTicketPrint extends AbstractTicketAction {
    private static final String TAG = "LandiOmniTicketPrint";
    private OmniDriver omniDriver;
    private Printer printer;
    private CashBox cashBox;
    private boolean isConnected = false;
    private boolean supportTicket = true;
    private Context context;
    public void setSupportTicket(boolean statue) {
        supportTicket = statue;
    }


    public LandiOmniTicketPrint(Context context) {
        this.context = context;
    }



    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    @Override
    public boolean isCanTask() {
        // Becomes true only after the driver's onConnected callback has fetched the printer.
        return printer != null;
    }

    @Override
    public void open() {
        // open() does nothing while a driver exists. close() clears omniDriver, so a later open()
        // initialises the driver and fetches the modules again.
        if (omniDriver != null) {
            return;
        }

        try {
            omniDriver = OmniDriver.me(context);
            omniDriver.init(new OmniConnection() {
                @Override
                public void onConnected() {
                    initModules();
                }

                @Override
                public void onDisconnected(int errCode) {
                    XLog.e(TAG + " OmniDriver连接断开，错误码: " + errCode);
                }
            });
        } catch (Exception e) {
            XLog.e(TAG + " Init failed", e);
            // Clearing the driver lets a later open try again; the failure is reported through
            // notifyOpen with the exception's message.
            omniDriver = null;
            notifyOpen(false, e.getMessage());
        }
    }

    private void initModules() {
        try {
            if (omniDriver != null) {
                Bundle extraParams = new Bundle();

                // 获取打印机模块
                printer = omniDriver.getPrinter(extraParams);

                // 获取钱箱模块
                cashBox = omniDriver.getCashBox(extraParams);

                // Set only when both modules were fetched; if either fetch throws, the error is
                // logged and this stays false, though a printer fetched before a failing
                // getCashBox stays set.
                isConnected = true;
                XLog.d(TAG + " 所有模块初始化成功");
            }
        } catch (Exception e) {
            XLog.e(TAG + " 初始化设备驱动模块失败", e);
        }
    }

    @Override
    public void close() {
        // No driver method is called here; the references are only dropped, which makes the next
        // open run init again.
        isConnected = false;
        printer = null;
        cashBox = null;
        omniDriver = null;
    }

    @Override
    synchronized public void workPrint(final TicketPrintBean bean) throws DeviceException {
        if (printer == null) {
            notifyAction(4, "Printer not initialized", bean);
            return;
        }

        try {
            // 打开打印设备
            printer.openDevice(0);

            // 设置打印浓度
            printer.setGray(5);

            // 遍历所有打印行
            for (AbstractLineBean lineBean : bean.getLineList()) {
                // Lines marked HIDE are skipped, and line types not listed in the switch are
                // ignored as well.
                if (lineBean.textSize == TicketTextSize.HIDE) {
                    continue;
                }

                // 根据行类型打印：0 文本，1 多列，2 二维码，4 条码
                switch (lineBean.getType()) {
                    case TicketPrintBean.SIMPLE_LINE_BEAN:
                        SimpleLineBean textBean = (SimpleLineBean) lineBean;
                        printer.addText(textBean.text, getAlign(textBean.align), 0);
                        break;

                    case TicketPrintBean.COLUMN_LINE_BEAN:
                        ColumnLineBean columnBean = (ColumnLineBean) lineBean;
                        // A failure inside addColumnTexts is logged there, so the rest of the
                        // ticket still prints.
                        addColumnTexts(printer, columnBean);
                        break;

                    case TicketPrintBean.QRCODE_BEAN:
                        QrcodeBean qrcodeBean = (QrcodeBean) lineBean;
                        printer.addQrCode(200, 0, qrcodeBean.qrcoddeStr, getAlign(qrcodeBean.align), 0);
                        break;

                    case TicketPrintBean.BARCODE_BEAN:
                        BarCodeBean barCodeBean = (BarCodeBean) lineBean;
                        printer.addBarCode(350, 60, barCodeBean.getContent(), getAlign(barCodeBean.align), 0);
                        break;
                }
            }

            // 进纸并切纸
            printer.feedLine(3);
            printer.cutPaper();

            // 开始打印
            printer.startPrint(new OnPrintListener() {
                @Override
                public void onSuccess() {
                    XLog.i(TAG + " 打印成功");
                    printer.closeDevice();
                    notifyAction(0,
                            I18nUtils.getString(R.string.const_cmd_print_status_print_suc), bean);
                }

                @Override
                public void onFail(int error) {
                    XLog.e(TAG + " 打印失败: " + error);
                    printer.closeDevice();

                    // Codes without a case keep this generic text with the number appended, so
                    // error 99 gives the generic failure string followed by 99.
                    String errorMsg = I18nUtils.getString(R.string.da_yin_shi_bai_b) + error;
                    // Only 177, 238, 240 and 243 get their own messages; every failure, mapped or
                    // not, is reported as code 5.
                    switch (error) {
                        case 177:
                            errorMsg = I18nUtils.getString(R.string.str_printer_open_cover);
                            break;
                        case 238:
                            errorMsg = I18nUtils.getString(R.string.ka_zhi);
                            break;
                        case 240:
                            errorMsg = I18nUtils.getString(R.string.que_zhi);
                            break;
                        case 243:
                            errorMsg = I18nUtils.getString(R.string.da_yin_ji_guo_re);
                            break;
                    }

                    notifyAction(5, errorMsg, bean);
                }
            });

        } catch (Exception e) {
            // Exceptions while queuing lines or starting the print, including a null align
            // reaching getAlign, are reported as code 6.
            XLog.e(TAG + " 打印异常", e);
            notifyAction(6,
                    I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), bean);
        }
    }

    private int getAlign(TicketAlign align) {
        // CENTER maps to 1, RIGHT to 2 and any other value to 0; a null align throws
        // NullPointerException from the switch.
        switch (align) {
            case CENTER:
                return 1;
            case RIGHT:
                return 2;
            default:
                return 0;
        }
    }

    private void addColumnTexts(Printer printer, ColumnLineBean bean) {
        try {
            List<Bundle> textList = new ArrayList<>();

            for (String text : bean.texts) {
                // Each column is padded to at least 4 display cells and sent with ascSize 4 and
                // hzSize 3, both at scale 1; text already 4 cells or wider is sent unchanged, not
                // cut.
                Bundle textBundle = createMixTextBundle(padRight(text, 4), 4, 3);
                textList.add(textBundle);
            }

            printer.addMixText(textList, 0, 0);

        } catch (Exception e) {
            // A null column text fails in getDisplayWidth and ends up here, so the whole column
            // line is dropped.
            XLog.e(TAG + " 打印混合文本行失败", e);
        }
    }

    private Bundle createMixTextBundle(String text, int ascSize, int hzSize) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putInt("ascSize", ascSize);
        bundle.putInt("ascScale", 1);
        bundle.putInt("hzSize", hzSize);
        bundle.putInt("hzScale", 1);
        return bundle;
    }

    private String padRight(String text, int width) {
        // Counts each character from U+4E00 to U+9FA5 as 2 cells and any other char as 1. For
        // example "ab" has width 2 and gets 2 spaces, giving "ab  ", while two such ideographs
        // already measure 4 and get none.
        int displayWidth = getDisplayWidth(text);
        int spaceCount = width - displayWidth;
        if (spaceCount <= 0) {
            return text;
        }
        // The new char array is filled with '\0', which replace turns into spaces.
        return text + new String(new char[spaceCount]).replace('\0', ' ');
    }

    private int getDisplayWidth(String str) {
        int length = 0;
        for (char c : str.toCharArray()) {
            length += isChinese(c) ? 2 : 1;
        }
        return length;
    }

    private boolean isChinese(char c) {
        // Only characters in this part of the CJK Unified Ideographs block count as wide;
        // full-width punctuation and other wide characters count as 1.
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    @Override
    public void openCashBox() {
        // cashBox exists only after initModules has run; before that, or after close, the call is
        // only logged as an error.
        if (cashBox != null) {
            try {
                cashBox.openBox();
                XLog.i(TAG + " CashBox opened");
            } catch (Exception e) {
                XLog.e(TAG + " CashBox open failed: " + e.getMessage());
            }
        } else {
            XLog.e(TAG + " CashBox not initialized");
        }
    }
}
