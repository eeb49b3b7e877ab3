/*
 * Builds receipt-printer tickets as lists of line beans and hands them to the device manager's
 * ticket task. It builds a diagnostic ticket for a chosen connection type and a queue ticket for a
 * shop's waiting list. Text comes from localized string resources joined with model values, and QR
 * codes are rendered to bitmaps before being added as image lines. The class is a single eagerly
 * created instance reached through getInstance().
 */
package com.talvatia.pay.saas.print;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.bean.BarCodeBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketImageBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.talvatia.pay.saas.util.QrCodeUtil;
import com.talvatia.pay.saas.utils.StringHelp;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

public class PrintManager {
    private final static String TAG = "PrintManager";
    private static final PrintManager instance = new PrintManager();
    /**
     * Separator placed between a label and its value, as in the guest-count line.
     */
    private static String POINT = ": ";
    /**
     * Width and height in pixels of each generated QR bitmap, so both codes print as 320 by 320
     * squares.
     */
    private static int TICKET_BILL_SIZE = 320;

    public static PrintManager getInstance() {
        return instance;
    }

    /**
     * 发起测试打印
     */
    public void testTicketPrint(DeviceConnectType connectType) {
        // Print count 1 and an action id tag the job, and deviceType carries the connection type
        // passed in, so the test ticket is tied to that connection.
        TicketPrintBean ticketPrintBean = new TicketPrintBean();
        ticketPrintBean.setPrintCount(1);
        ticketPrintBean.setActionId("testTicketPrint");
        ticketPrintBean.deviceType = connectType;
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.LEFT,
                I18nUtils.getString(R.string.she_bei_xu_lie_hao) + LMAppConfig.appSn));
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_BIG, TicketAlign.CENTER,
                I18nUtils.getString(R.string.ce_shi_xiao_piao)));
        ticketPrintBean.addLineBean(new BarCodeBean("91627975203001"));
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER,
                I18nUtils.getString(R.string.order_print_test_finish)));
        // The timestamp is raw epoch milliseconds, not formatted like the date line on the queue
        // ticket.
        ticketPrintBean.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER,
                I18nUtils.getString(R.string.da_yin_shi_jian_b)  + System.currentTimeMillis()));
        SSDeviceManager.getInstance().getTicketTask().execute(ticketPrintBean);
        // Besides printing, a fixed sample string is sent to the LCD.
        SSDeviceManager.getInstance().showLCDText("123.45");
        XLog.d(TAG + " testTicketPrint 发起测试打印：connectType=" + connectType);
    }


    /**
     * Returns false only when the ticket task reports it cannot take a task; otherwise it returns
     * true. An exception while building or submitting the ticket is logged here rather than
     * propagated.
     */
    public boolean printShopSortTicket(ShopQueuePrintModel mPrintBean) {
        if (!SSDeviceManager.getInstance().getTicketTask().isCanTask()) {
            XLog.d(TAG + " printPDB 发起打印：当前不可打印");
            return false;
        }
        try {
            TicketPrintBean ticket = new TicketPrintBean();

            String shopName = LoginCtrl.getInstance().getUserModel().getShopName();
            ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_BIG, TicketAlign.CENTER, shopName));
            // Example: set name "A" and code "12" give the line "A 12".
            String queModeName =  mPrintBean.getQueueSetName() + " " + mPrintBean.getQueueCd(); //队列名 + 队列号
            ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_BIG, TicketAlign.CENTER, queModeName));
            ticket.addEmptyLine();
            // Inserts the guest count and the count of tables ahead between localized fragments,
            // after the guest label and POINT.
            String guestsNumStr =  I18nUtils.getString(R.string.ren_shu)+POINT +
                         mPrintBean.getGuestsNum()+I18nUtils.getString(R.string.nin_qian_mian_hai_you)
                            +mPrintBean.getQueueNum()+I18nUtils.getString(R.string.zhuo_zai_deng_hou_2);
            ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, guestsNumStr));

            ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, StringHelp.currentDateAndTime()));
            ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.ting_dao_jiao_hao_qing_dao_ying_bin_tai)));
            ticket.addEmptyLine();
            // The progress QR is added only for a non-empty code. If bitmap creation returns null,
            // the caption line below is still printed without the image.
            if (!TextUtils.isEmpty(mPrintBean.getQrCode())) {
                Bitmap queueQrImg = QrCodeUtil.createQRCodeBitmap(mPrintBean.getQrCode(), TICKET_BILL_SIZE, TICKET_BILL_SIZE,
                        false);
                if (queueQrImg != null) {
                    ticket.addLineBean(new TicketImageBean(TicketAlign.CENTER, queueQrImg));
                }
                ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.sao_ma_cha_kan_pai_dui_jin_du)));
            }
            ticket.addEmptyLine();
            // Same pattern for the second QR code, built from getYdCodeUrl().
            if (!TextUtils.isEmpty(mPrintBean.getYdCodeUrl())) {
                Bitmap mYdCodeImg = QrCodeUtil.createQRCodeBitmap(mPrintBean.getYdCodeUrl(), TICKET_BILL_SIZE, TICKET_BILL_SIZE,
                        false);
                if (mYdCodeImg != null) {
                    ticket.addLineBean(new TicketImageBean(TicketAlign.CENTER, mYdCodeImg));
                }
                ticket.addLineBean(new SimpleLineBean(TicketTextSize.FONT_SIZE_NORMAL, TicketAlign.CENTER, I18nUtils.getString(R.string.sao_ma_yu_dian_can_dzhu_nin_yong_can_yu_kuai)));
            }
            // Two trailing blank lines add space after the last content.
            ticket.addEmptyLine();
            ticket.addEmptyLine();

            SSDeviceManager.getInstance().getTicketTask().execute(ticket);
        } catch (Exception e) {
            e.printStackTrace();
            XLog.d(TAG + " printShopSortTicket 发起打印：异常=" + e.getMessage());
        }
        return true;
    }
}
