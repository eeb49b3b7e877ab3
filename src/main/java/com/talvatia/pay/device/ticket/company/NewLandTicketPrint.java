/*
 * Drives a printer and cash drawer built into the device through a bound AIDL service. open starts
 * the binding, and the printer and cash box interfaces arrive later in onServiceConnected;
 * disconnect or close clears them. workPrint turns each ticket line into addText, addQrCode,
 * addPicture or addBarCode calls, with format settings kept in one reused Bundle, then appends
 * blank lines and starts the job. The outcome arrives later through a per-ticket listener that
 * calls notifyAction.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.ColumnLineBean;
import com.talvatia.pay.device.bean.QrcodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.utils.StringUtils;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.newland.aidl.cashbox.AidlCashBox;
import com.newland.aidl.deviceService.AidlDeviceService;
import com.newland.aidl.printer.AidlPrinter;
import com.newland.aidl.printer.AidlPrinterListener;

public class NewLandTicketPrint extends AbstractTicketAction {

    public static final String TAG = "NewLandTicketPrint";

    private AidlDeviceService deviceService;
    private AidlCashBox cashBox;
    private AidlPrinter printService;
    /**
     * Set from the bindService return value in open and cleared on close or disconnect; it shows
     * the binding was started, not that the printer interface has arrived.
     */
    private boolean printStatus;

    public NewLandTicketPrint(Context context) {
        super(context);
    }

    public void setPrintStatus(boolean printStatus) {
        this.printStatus = printStatus;
    }

    @Override
    public boolean isCanTask() {
        // Both are checked because bindService returns before onServiceConnected supplies
        // printService.
        return printStatus && printService != null;
    }

    @Override
    public void open() {
        try {
            Intent pushIntent = new Intent();
            pushIntent.setPackage("com.newland.mtype.service");
            pushIntent.setAction("com.newland.DeviceService");
            // Binding is asynchronous: the interfaces are filled in later by serviceConnection, so
            // printing right after open can still find printService null.
            printStatus = context.bindService(pushIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            XLog.e(TAG + " open error", e);
        }

        XLog.i(TAG + " 连接新大陆打印服务结果：" + printStatus);
    }

    @Override
    public void close() {
        // A null deviceService means no connection was delivered or it was already cleared, so
        // unbind is skipped; if unbindService throws, the exception is swallowed and the fields
        // keep their values.
        if (deviceService == null) return;

        try {
            context.unbindService(serviceConnection);
            deviceService = null;
            printStatus = false;
            cashBox = null;
            printService = null;

        } catch (Exception e) {
        }
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            deviceService = AidlDeviceService.Stub.asInterface(binder);
            XLog.d(TAG + " 新大陆服务连接 deviceService=" + deviceService);
            if (deviceService != null) {
                try {
                    // If either call throws, only the fields set before it stay, so cashBox may be
                    // set while printService stays null and isCanTask reports false.
                    cashBox = AidlCashBox.Stub.asInterface(deviceService
                            .getCashBox());
                    printService = AidlPrinter.Stub
                            .asInterface(deviceService.getPrinter());
                    XLog.d(TAG + " 新大陆服务连接 isCanTask=" + isCanTask() + " printService=" + printService + " cashBox=" + cashBox);
                } catch (Exception e) {
                    XLog.e(TAG + " onServiceConnected error", e);
                }

            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Every field is cleared here, so isCanTask turns false and workPrint reports code 4
            // until the service connects again.
            deviceService = null;
            printStatus = false;
            cashBox = null;
            printService = null;
            XLog.d(TAG + " 新大陆打印服务断开连接");
        }

    };

    /**
     * One listener per ticket, so the asynchronous callbacks report against the right bean: code 5
     * with the service message on error, code 0 when finished.
     */
    private AidlPrinterListener.Stub createPrinterListener(final TicketPrintBean ticketBean) {
        return new AidlPrinterListener.Stub() {
            @Override
            public void onError(int code, String msg) {
                XLog.e(TAG + " 打印失败 code=" + code + " msg=" + msg);
                notifyAction(5, I18nUtils.getString(R.string.da_yin_shi_bai_b_1) + msg, ticketBean);
            }

            @Override
            public void onFinish() {
                XLog.i(TAG + " 打印完成");
                notifyAction(0, I18nUtils.getString(R.string.const_cmd_print_status_print_suc), ticketBean);
            }
        };
    }

    @Override
    synchronized public void workPrint(TicketPrintBean ticketBean) throws DeviceException {
        // Code 4 means the service is not connected; the check comes before any content is added.
        if (printService == null) {
            XLog.e(TAG + " 新大陆打印服务未连接，无法打印");
            notifyAction(4, I18nUtils.getString(R.string.da_yin_fu_wu_wei_lian_jie), ticketBean);
            return;
        }

        // One Bundle serves every line: keys such as linefeed, align, width and height stay set
        // for later lines unless overwritten, and only zoom is removed after each line so a text
        // size does not reach later lines that set none.
        Bundle printBundle = new Bundle();
        try {
            for (int i = 0; i < ticketBean.getLineList().size(); i++) {
                // Lines sized HIDE hold debug content and are skipped before any format is set.
                AbstractLineBean lineBean = ticketBean.getLineList().get(i);

                //带有隐藏debug内容
                if (lineBean.textSize == TicketTextSize.HIDE) continue;

                switch (lineBean.getType()) {
                    //region 简单打印
                    case TicketPrintBean.SIMPLE_LINE_BEAN: {
                        SimpleLineBean simpleLineBean = (SimpleLineBean) lineBean;
                        bundleFormat(printBundle, simpleLineBean.align, simpleLineBean.textSize);
                        printBundle.putBoolean("linefeed", true);
                        printService.addText(printBundle, simpleLineBean.text);
                    }
                    break;//endregion

                    //region 列表打印
                    case TicketPrintBean.COLUMN_LINE_BEAN: {
                        ColumnLineBean colLineBean = (ColumnLineBean) lineBean;
                        // Column lines are always left aligned; the column layout comes only from
                        // the space padding in joinColumns.
                        bundleFormat(printBundle, TicketAlign.LEFT, colLineBean.textSize);
                        printBundle.putBoolean("linefeed", true);
                        printService.addText(printBundle, joinColumns(colLineBean));
                    }
                    break;//endregion

                    //region 二维码
                    case TicketPrintBean.QRCODE_BEAN: {
                        QrcodeBean qrcodeBean = (QrcodeBean) lineBean;
                        // width is put as a string here but as an int for images and barcodes;
                        // each put replaces the earlier value under that key.
                        printBundle.putString("width", "200");
                        printBundle.putBoolean("linefeed", true);
                        // A null size leaves font and zoom alone, so the QR line gets only its
                        // alignment.
                        bundleFormat(printBundle, qrcodeBean.align, null);
                        printService.addQrCode(printBundle, qrcodeBean.qrcoddeStr);
                    }
                    break;//endregion
                    //region 图片打印
                    case TicketPrintBean.IMAGE_BEAN: {

                        TicketImageBean imageBean = (TicketImageBean) lineBean;
                        // An image line without a bitmap adds nothing.
                        if (imageBean.image != null) {
                            bundleFormat(printBundle, imageBean.align, null);
                            //宽和高给大一点，以免压缩太厉害
                            printBundle.putInt("height", 300);
                            printBundle.putInt("width", 300);
                            printBundle.putBoolean("linefeed", true);
                            printService.addPicture(printBundle, imageBean.image);
                        }
                    }
                    break;//endregion

                    //region 条形码
                    case TicketPrintBean.BARCODE_BEAN: {
                        BarCodeBean barCodeBean = (BarCodeBean) lineBean;

                        // No linefeed is put here, but the key can still be true from an earlier
                        // line in the shared Bundle.
                        printBundle.putInt("height", 64);
                        printBundle.putInt("width", 4);
                        bundleFormat(printBundle, barCodeBean.align, null);
                        printService.addBarCode(printBundle, barCodeBean.getContent());
                    }
                    break;//endregion
                }

                //记得去掉升号设置
                printBundle.remove("zoom");
            }

            // 结尾
            printBundle.putString("font", "normal");
            // The closing lines use normal font, and zoom is already gone from the Bundle.
            printBundle.putBoolean("linefeed", true);

            // Five newline texts feed paper past the last printed line; the job is started right
            // after, and workPrint returns once it starts, not when printing ends.
            printService.addText(printBundle, "\n");
            printService.addText(printBundle, "\n");
            printService.addText(printBundle, "\n");
            printService.addText(printBundle, "\n");
            printService.addText(printBundle, "\n");

            // 开始打印
            // Success is reported in onFinish and failures in onError, both with this ticket.
            printService.startPrinter(createPrinterListener(ticketBean));

        } catch (Exception e) {
            // Any exception while adding content or starting the job reports code 6 for this
            // ticket.
            XLog.e(TAG + " 打印异常", e);
            notifyAction(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), ticketBean);
        }

    }

    /**
     * Null or LEFT alignment maps to "left", CENTER to "center" and RIGHT to "right".
     */
    private void bundleFormat(Bundle printBundle, TicketAlign ticketAlign, TicketTextSize ticketTextSize) {
        String align = "left";
        if (ticketAlign != null) {
            switch (ticketAlign) {
                case CENTER:
                    align = "center";
                    break;
                case RIGHT:
                    align = "right";
                    break;
            }
        }

        printBundle.putString("align", align);


        // A null size leaves the font and zoom keys unchanged, which QR, image and barcode lines
        // rely on.
        if (ticketTextSize != null) {
            //normal\doubleheight\doublewidth\doublehue\mutilated
            int fontSize = 2;
            // Size map: FONT_SIZE_MAX_BIG gives zoom 4, FONT_SIZE_HEIGHT_X1 2, FONT_SIZE_WIDTH_X1
            // 1, FONT_SIZE_BIG 0, and any other size 3; the starting value 2 is always
            // overwritten.
            switch (ticketTextSize) {
                case FONT_SIZE_MAX_BIG:
                    fontSize = 4;
                    break;
                case FONT_SIZE_HEIGHT_X1:
                    fontSize = 2;
                    break;
                case FONT_SIZE_WIDTH_X1:
                    fontSize = 1;
                    break;
                case FONT_SIZE_BIG:
                    fontSize = 0;
                    break;

                default:
                    fontSize = 3;
                    break;
            }
            printBundle.putString("font", "normal");
            printBundle.putInt("zoom", fontSize);
        }
    }

    private String joinColumns(ColumnLineBean colLineBean) {
        colLineBean.updateAlign();

        StringBuilder stringBuilder = new StringBuilder();
        // Every column except the last is padded with spaces to 24 units as measured by
        // StringUtils.getStringLength; "Tea" with length 3 gets 21 spaces, while text of 24 or
        // more gets none and pushes later columns right.
        int maxLength = 48 / 2;
        for (int i = 0; i < colLineBean.texts.length; i++) {
            String addText = colLineBean.texts[i];

            // A null cell counts as empty and is still padded to the full width.
            if (colLineBean.texts[i] == null) {
                addText = "";
            }

            stringBuilder.append(addText);

            if (i < colLineBean.texts.length - 1) {
                int addCount = maxLength - StringUtils.getStringLength(addText);

                for (int j = 0; j < addCount; j++) {
                    stringBuilder.append(" ");
                }
            }
        }

        return stringBuilder.toString();
    }

    @Override
    public void openCashBox() {
        // The field is read once, so a disconnect that clears cashBox between the check and the
        // call cannot cause a NullPointerException; the result is only logged and no notifyAction
        // is sent.
        AidlCashBox box = cashBox;
        if (box == null) return;
        try {
            boolean res = box.openCashBox(null);
            XLog.i(TAG + " 钱箱打开操作完成, 结果 " + res);
        } catch (Exception e) {
            XLog.e(TAG + " 钱箱打开失败", e);
        }
    }

}
