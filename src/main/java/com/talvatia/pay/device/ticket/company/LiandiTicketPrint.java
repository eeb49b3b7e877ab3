/*
 * Drives a built-in receipt printer and cash drawer through two bound Android services. open()
 * binds the print service and the cash-box service, each with its own ServiceConnection. The
 * connection callbacks fill or clear the printService and cashBox fields, which workPrint and
 * openCashBox read. workPrint either sends one raw ESC byte stream or walks the bean's line list,
 * issuing a font size, an alignment and a content call for each line. All of this happens inside a
 * printer buffer, and leaving the buffer reports the result asynchronously through notifyAction.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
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
import com.landi.print.service.ICallback;
import com.landi.print.service.IPrintService;
import com.landi.print.service.PrintBinder;
import com.landi.print.service.originService.IPrintOrignService;
import com.landicorp.financekit.cashbox.CashBoxBinder;
import com.landicorp.financekit.cashbox.ICashBox;

/**
 * 联迪打印机
 *
 */
public class LiandiTicketPrint extends AbstractTicketAction {
    public static final String TAG = "LiandiTicketPrint";

    private Context mContext;

    /**
     * Holds the result of the bind call in open() and is cleared again when the print service
     * disconnects; isCanTask checks it together with supportTicket.
     */
    private boolean printStatus;
    private IPrintService printService;
    private boolean cashStatus;
    private ICashBox cashBox;

    /**
     * Defaults to false, so isCanTask reports false until setSupportTicket(true) is called.
     */
    private boolean supportTicket;


    public LiandiTicketPrint(Context context) {
        this.mContext = context;
        // False selects the per-line service calls in workPrint instead of the raw ESC byte path.
        useESC = false;
    }

    public void setSupportTicket(boolean supportTicket) {
        this.supportTicket = supportTicket;
    }

    @Override
    public boolean isCanTask() {
        // printStatus only reflects the bind request, so this can be true before
        // onServiceConnected has set printService, in which case workPrint still stops and reports
        // code 4.
        return supportTicket && printStatus;
    }

    @Override
    public void open() {
        Intent printIntent = new Intent(mContext, IPrintOrignService.class);
        // The bind result is passed to notifyOpen straight away; it means the bind was requested,
        // while the actual connection arrives later in printConnService.onServiceConnected.
        printStatus = PrintBinder.bindPrintService(mContext, printIntent, printConnService, Context.BIND_AUTO_CREATE);
        XLog.i(TAG + " bind print result:" + printStatus);
        notifyOpen(printStatus, printStatus ? I18nUtils.getString(R.string.success) : I18nUtils.getString(R.string.lian_di_xiao_piao_fu_wu_qi_dong_shi_bai));

        // The cash-box intent is built with no component or action here, and the bind outcome is
        // only logged and does not affect notifyOpen.
        Intent cashBoxIntent = new Intent();
        cashStatus = CashBoxBinder.bindService(mContext, cashBoxIntent, cashBoxConnService, Context.BIND_AUTO_CREATE);
        XLog.i(TAG + " bind cashbox result:" + cashStatus);
    }

    @Override
    public void close() {
        // Each unbind has its own try block, so a failure on the print side, which is ignored,
        // does not skip the cash-box unbind.
        try {
            PrintBinder.unBindService(mContext, printConnService);
        } catch (Exception e) {
        }

        try {
            CashBoxBinder.unBindService(mContext, cashBoxConnService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.IN_DEVICE;
    }

    @Override
    public synchronized void workPrint(final TicketPrintBean bean) throws DeviceException {
        // Reads the field into a local before the null check; with no connected service, code 4 is
        // sent and nothing is printed.
        IPrintService service = printService;
        if (service == null) {
            XLog.e(TAG + " 联迪打印服务未连接，无法打印");
            notifyAction(4, I18nUtils.getString(R.string.da_yin_fu_wu_wei_lian_jie), bean);
            return;
        }

        try {
            // Resets the printer before buffering; the buffer entered next collects every command
            // until exitPrinterBufferWithCallback submits them.
            service.printerInit();

            //start edit print
            printService.enterPrinterBuffer(true);
            if (useESC) {
                ESCCommand escCommand = ESCTicketHelps.print(bean);
                // The bean's print count is passed to WriteUtils.getBytes on this path, while the
                // per-line path below runs through the line list once.
                byte[] bytes = WriteUtils.getBytes(escCommand.getCommands(), escCommand.getSize(), bean.getPrintCount());
                printService.sendRAWData(bytes, null);
            } else {
                for (int i = 0; i < bean.getLineList().size(); i++) {
                    AbstractLineBean lineBean = bean.getLineList().get(i);

                    // Lines marked HIDE are skipped entirely, including the font size call.
                    if (lineBean.textSize == TicketTextSize.HIDE) {
                        continue;
                    }
                    //set font size
                    float size = TicketTextSize.FONT_SIZE_NORMAL.getVal();
                    // If reading the printer-specific size throws, for example because textSize is
                    // null, the normal size is kept so one bad line does not abort the ticket.
                    try {
                        size = lineBean.textSize.getLiandiTextSize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printService.setFontSize(size, null);
                    // A line type not matched by any case gets only the font size call and prints
                    // nothing.
                    switch (lineBean.getType()) {
                        case TicketPrintBean.SIMPLE_LINE_BEAN:      //simple text
                            SimpleLineBean simpleLineBen = (SimpleLineBean) lineBean;
                            printService.setAlignment(simpleLineBen.align.getVal(), null);
                            printService.printText(simpleLineBen.text + "\n", null);
                            break;
                        case TicketPrintBean.IMAGE_BEAN:       //page iamge
                            TicketImageBean img_bean = (TicketImageBean) lineBean;
                            if (img_bean.image != null) {
                                printService.setAlignment(img_bean.align.getVal(), null);
                                printService.printBitmap(img_bean.image, null);
                            }
                            break;
                        case TicketPrintBean.COLUMN_LINE_BEAN:   //colum text
                            ColumnLineBean columnLineBean = (ColumnLineBean) lineBean;
                            // Column lines set no alignment of their own; each column's alignment
                            // comes from getAligns, matched by index with texts and widths.
                            printService.printColumnsString(columnLineBean.texts, columnLineBean.widths, columnLineBean.getAligns(), null);
                            break;
                        case TicketPrintBean.QRCODE_BEAN:        //qrcode
                            QrcodeBean qrcodeBean = (QrcodeBean) lineBean;
                            printService.setAlignment(qrcodeBean.align.getVal(), null);
                            printService.printQRCode(qrcodeBean.qrcoddeStr, 0x08, 2, null);
                            break;
                        case TicketPrintBean.BARCODE_BEAN:       //barCode
                            BarCodeBean barCodeBean = (BarCodeBean) lineBean;
                            printService.setAlignment(barCodeBean.align.getVal(), null);
                            printService.printBarCode(barCodeBean.getContent(), 0x08, barCodeBean.barHeight, barCodeBean.barWidth, 0x00, null);
                            break;
                    }
                }
                // One line feed and a paper cut end the ticket, and they are issued only on the
                // per-line path.
                printService.lineWrap(1, null);
                printService.cutPaper(null);
            }


            // Leaving the buffer submits the queued commands; the callback later maps success to
            // code 0 and failure to code 5 with the service's message.
            printService.exitPrinterBufferWithCallback(true, new ICallback.Stub() {
                @Override
                public void onPrintResult(boolean isSuccess, int conutFlag, String errorMsg) throws RemoteException {
                    //发送结果通知
                    notifyAction(isSuccess ? 0 : 5, errorMsg, bean);
                }
            });
        } catch (RemoteException e) {
            // A RemoteException from any call stops the remaining steps and reports code 6 instead
            // of a print result.
            XLog.e(TAG + " 打印异常", e);
            notifyAction(6, I18nUtils.getString(R.string.da_yin_shu_ju_yi_chang), bean);
        }

    }


    @Override
    public synchronized void openCashBox() {
        // A null cashBox means the cash-box service has not connected yet or has disconnected, and
        // the call then only logs.
        ICashBox box = cashBox;
        if (box != null) {
            try {
                box.openBox();
                XLog.i(TAG + " 打开钱箱成功");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            XLog.i(TAG + " 钱箱服务不存在");
        }
    }

    /************* 以下回调用于客户端绑定联迪服务 ********************************************************************/
    private ServiceConnection printConnService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            XLog.i(TAG + " printConnService onServiceDisconnected " + name);
            // Clearing both fields makes isCanTask false and makes workPrint report code 4 until
            // the service reconnects.
            LiandiTicketPrint.this.printService = null;
            LiandiTicketPrint.this.printStatus = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XLog.i(TAG + " printConnService onServiceConnected " + name + " " + service);
            LiandiTicketPrint.this.printService = IPrintService.Stub.asInterface(service);
            if (printService != null) {
                try {
                    // The version and serial number query only feeds the log, and any failure is
                    // swallowed so the connection still stands.
                    XLog.i(TAG + " 联迪打印服务 Version=" + printService.getPrinterVersion() + " SerivalNo" + printService.getPrinterSerialNo());
                } catch (Exception e) {
                    //出现异常则不处理
                }
            }
        }
    };

    private ServiceConnection cashBoxConnService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            XLog.i(TAG + " cashBoxConnService onServiceDisconnected " + name);
            // openCashBox reads this field, so after a disconnect later drawer requests only log.
            LiandiTicketPrint.this.cashBox = null;
            LiandiTicketPrint.this.cashStatus = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            XLog.i(TAG + " cashBoxConnService onServiceConnected " + name + " " + service);
            LiandiTicketPrint.this.cashBox = ICashBox.Stub.asInterface(service);
        }
    };


}
