/*
 * Builds one ESCCommand byte stream for a whole ticket and turns printer status replies into
 * ESCPrintState values. The public print overloads pass through a private one into the
 * five-argument print. That method reads ticket settings from SSAppConfig and picks the charset,
 * cut style and feed length from the USB device and the cut-mode string. It then walks the bean's
 * line list, emitting text, column, QR, image and barcode commands, and finishes by feeding and
 * cutting. print changes the bean it is given (bitmap flag, line order); the other static helpers
 * join and split info ids, pick a status query per connection type and decode status bytes.
 */
package com.talvatia.pay.device.command;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.SSDeviceManager;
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
import com.talvatia.pay.device.usb.USBSupper;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ESCTicketHelps {
    public static final String TAG = "ESCTicketHelps";

    /**
     * Appends the ready-status command and passes no USB device.
     */
    public static ESCCommand print(TicketPrintBean ticketPrintBean) {
        return print(ticketPrintBean, true);
    }

    public static ESCCommand print(TicketPrintBean ticketPrintBean, boolean printReadyFeedBack) {
        return print(ticketPrintBean, printReadyFeedBack, false, null, false);
    }

    public static ESCCommand print(TicketPrintBean ticketPrintBean, boolean printReadyFeedBack, boolean isCutPaper) {
        return print(ticketPrintBean, printReadyFeedBack, isCutPaper, null, false);
    }

    public static ESCCommand print(TicketPrintBean ticketPrintBean, boolean printReadyFeedBack, boolean isCutPaper, UsbDevice usbDevice) {
        return print(ticketPrintBean, printReadyFeedBack, isCutPaper, usbDevice, false);
    }

    /**
     * 打印逻辑实现
     *
     * @param ticketPrintBean
     * @param printReadyFeedBack 是否追加就绪状态返回指令
     * @param isCutPaper
     * @param usbDevice
     * @param usbCheck
     * @return
     */
    private static ESCCommand print(TicketPrintBean ticketPrintBean, boolean printReadyFeedBack, boolean isCutPaper, UsbDevice usbDevice, boolean usbCheck) {
        return print(ticketPrintBean, printReadyFeedBack, isCutPaper ? "" : "", usbDevice, usbCheck);
    }

    /**
     * 打印逻辑实现
     *
     * @param ticketPrintBean
     * @param printReadyFeedBack 是否追加就绪状态返回指令
     * @param cutPage
     * @param usbDevice
     * @param usbCheck
     * @return
     */
    public static ESCCommand print(TicketPrintBean ticketPrintBean, boolean printReadyFeedBack, String cutPage, UsbDevice usbDevice, boolean usbCheck) {
        // Widths 76 and 72 mark a dot-matrix printer; for those, bitmap output is switched off on
        // the bean itself, and QR codes, images and barcodes are skipped in the loop below.
        boolean isPointPrint = false;
        int width = ticketPrintBean.getWidth();
        if (width == TicketPrintBean.WIDTH_76 || ticketPrintBean.getWidth() == TicketPrintBean.WIDTH_72) {
            isPointPrint = true;
        }
        if (isPointPrint) {
            //  针打不使用位图打印
            ticketPrintBean.needPrintBitmap = false;
        }
        // The list is reversed in place on the bean's own list, so the caller sees the new order
        // afterwards, and printing the same bean a second time restores the original order; with
        // bitmap printing the order is left alone.
        if (SSAppConfig.getTicketConfig().isPrintReverseTicket()
                && !ticketPrintBean.needPrintBitmap) {
            Collections.reverse(ticketPrintBean.getLineList());
        }
        ESCCommand ESCCommand = new ESCCommand(ticketPrintBean.getWidth());

        //切换编码防止乱码
        String charsetName = SSAppConfig.getTicketConfig().getTicketCharsetName();
        ESCCommand.setCharsetName(charsetName);

        // cut_page picks the final cut command: 1 for cutRongdaPaper, 2 for cutStarPaper,
        // otherwise cutPaper; each later check overrides the ones before it.
        boolean isRONGDA = DataConstants.TmModelType.CUT_RONGDA_LIST.contains(cutPage);
        // 使用新的切纸指令，切纸前需要重新初始化打印机
        boolean isCutCMD = isRONGDA || USBSupper.isNewCutCMD(usbDevice);
        int cut_page = 0;
        if (isCutCMD) {
            cut_page = 1;
        }
        // isSummiTicket devices also force cut mode 1 and replace the configured charset; the
        // local charsetName is updated so the log below reports the charset actually set.
        if (USBSupper.isSummiTicket(usbDevice)) {
            cut_page = 1;
            // 商米打印机使用UTF-8编码
            ESCCommand.setCharsetName("UTF-8");
            charsetName = "UTF-8";
        }

        if ("".equals(cutPage)) {
            cut_page = 1;
        }

        if ("".equals(cutPage)) {
            ESCCommand.setStarPointCmd(isPointPrint);
            cut_page = 2;
        }
        if ("".equals(cutPage)) {
            ESCCommand.setRedPointPrint(true);
        }
        ESCCommand.setPointPrint(isPointPrint);
        // The reset comes before any line, so the alignment, size and emphasis commands that
        // follow start from the initialized state.
        ESCCommand.initializePrinter();//初始化打印机
        XLog.d("ESCTicketHelps 打印文字编码=" + charsetName);
        XLog.d("ESCTicketHelps needPrintBitmap : " + ticketPrintBean.needPrintBitmap + "" + usbCheck + " isPointPrint:" + isPointPrint);

        // Hash 表，标记当前解析的 模板 id 都有那些，如果出现重复的，需要提示处理
        HashSet<String> set = new HashSet<>();

        for (int index = 0; index < ticketPrintBean.getLineList().size(); index++) {
            final AbstractLineBean lineBean = ticketPrintBean.getLineList().get(index);

            // A null entry or a missing textSize is logged and skipped, so one bad line does not
            // stop the rest of the ticket; textSize must be non-null because the HIDE check comes
            // next.
            if (lineBean == null || lineBean.textSize == null) {
                XLog.e("ESCTicketHelps 诡异的异常，对象：" + lineBean);
                continue;
            }
            // 字体大小为隐藏的，打印时候不显示
            if (lineBean.textSize == TicketTextSize.HIDE) {
                continue;
            }
            // Only the first line with a given non-empty infoId is printed; the list is reversed
            // before this loop, so with reversed printing the kept line is the last one in the
            // original order. Lines without an infoId are never deduplicated.
            if (!TextUtils.isEmpty(lineBean.infoId) && !set.add(lineBean.infoId)) {
                // 同一个模板 id 出现了两次
                XLog.e("ESCTicketHelps 诡异的异常，" + Thread.currentThread().getName() + "" + lineBean.infoId);
                continue;
            }
            int type = lineBean.getType();
            // Types not listed here emit nothing. A continue inside a case moves to the next line,
            // which has the same effect as break because nothing follows the switch in the loop
            // body.
            switch (type) {
                case TicketPrintBean.SIMPLE_LINE_BEAN:
                    SimpleLineBean simpleLineBean = (SimpleLineBean) lineBean;
                    ESCCommand.selectAlignment(simpleLineBean.align.getVal());
                    ESCCommand.selectTextSize(simpleLineBean.textSize);
                    ESCCommand.addTurnEmphasizedModeOnOrOff(simpleLineBean.textEmphasized);
                    ESCCommand.setText(simpleLineBean.text);
                    ESCCommand.printAndFeedLine();
                    break;
                case TicketPrintBean.COLUMN_LINE_BEAN:
                    ColumnLineBean columnLineBean = (ColumnLineBean) lineBean;
                    // Column rows re-initialize first, clearing the alignment and size left by an
                    // earlier simple line; addTextRow then lays the texts out by widths and
                    // aligns.
                    ESCCommand.initializePrinter();
                    ESCCommand.addTurnEmphasizedModeOnOrOff(columnLineBean.textEmphasized);
                    ESCCommand.addTextRow(columnLineBean.textSize, columnLineBean.texts, columnLineBean.widths, columnLineBean.aligns, columnLineBean.isByWidthsPrintLine);
                    break;
                case TicketPrintBean.QRCODE_BEAN:
                    //二维码
                    if (isPointPrint) {
                        // 针打跳过
                        continue;
                    }
                    QrcodeBean qrcodeBean = (QrcodeBean) lineBean;
                    // Each QR code gets its own reset and alignment and is followed by a line
                    // feed.
                    ESCCommand.initializePrinter();
                    ESCCommand.selectAlignment(qrcodeBean.align.getVal());
                    ESCCommand.printQRCode(qrcodeBean.qrcoddeStr);
                    ESCCommand.printAndFeedLine();
                    break;
                case TicketPrintBean.IMAGE_BEAN:
                    //图片
                    if (isPointPrint) {
                        // 针打跳过
                        continue;
                    }
                    TicketImageBean ticketImageBean = (TicketImageBean) lineBean;
                    if (ticketImageBean.image != null) {
                        // Passes the same condition that reversed the line list, so addImage is
                        // told whether the line order was reversed.
                        boolean printReverse = SSAppConfig.getTicketConfig().isPrintReverseTicket() && !ticketPrintBean.needPrintBitmap;
                        ESCCommand.addImage(ticketImageBean.align.getVal(), ticketImageBean.image, ticketImageBean.isFeed, printReverse);
                    }
                    break;
                case TicketPrintBean.BARCODE_BEAN:
                    // 条码
                    if (isPointPrint) {
                        // 针打跳过
                        continue;
                    }
                    BarCodeBean codeBean = (BarCodeBean) lineBean;
                    // Barcodes get a reset and their own alignment, but unlike QR codes no line
                    // feed is added afterwards.
                    ESCCommand.initializePrinter();
                    ESCCommand.selectAlignment(codeBean.align.getVal());
                    ESCCommand.addOneBarCode(codeBean.getContent(), codeBean.barHeight, codeBean.barWidth);
                    break;
            }
        }

        // Blank rows fed before the cut: 5 by default, and 0 for isLandiUsb devices (which also
        // get printLandiMoveLine(0)) and for the in-device printer when DEVICE_COMPANY matches.
        // Star commands set 7, which overrides both.
        int rowNumber = 5;

        if (USBSupper.isLandiUsb(usbDevice)) {
            ESCCommand.printLandiMoveLine(0);
            rowNumber = 0;
        } else {

            // 诺亚内置打印机不额外走纸
            final AbstractTicketAction ticketAction = SSDeviceManager.getInstance().getInTicketAction();
            if (ticketAction != null && ticketAction.getDeviceConnectType() == DeviceConnectType.IN_DEVICE &&
                    SSDeviceManager.DEVICE_COMPANY.equals("NORYOX")) {
                rowNumber = 0;
            }
        }

        // 星印指令走纸7行
        if (ESCCommand.isStarPointCmd()) {
            rowNumber = 7;
        }

        // Star mode feeds with printLandiMoveLine and all other modes with printAndMoveLine; with
        // star mode on an isLandiUsb device, both the 0-row feed and the 7-row feed are emitted.
        if (ESCCommand.isStarPointCmd()) {
            ESCCommand.printLandiMoveLine(rowNumber);
        } else {
            ESCCommand.printAndMoveLine(rowNumber);
        }

        if (isCutCMD) {
            //切纸前初始化打印机
            ESCCommand.initializePrinter();
        }

        switch (cut_page) {
            case 1:
                ESCCommand.cutRongdaPaper();//切纸
                break;
            case 2:
                ESCCommand.cutStarPaper();//切纸
                break;
            default:
                ESCCommand.cutPaper();//切纸
                break;
        }

        // speedRight(3) comes after the cut, and the closing left alignment leaves the command in
        // the default alignment for anything appended later.
        if (printReadyFeedBack) {
            ESCCommand.speedRight(3);// 就绪状态返回
        }
        ESCCommand.selectAlignment(TicketAlign.LEFT.getVal());
        return ESCCommand;
    }


    /**
     * Tests Unicode block membership, not a fixed character set: a fullwidth comma U+FF0C
     * (Halfwidth and Fullwidth Forms) returns true, while ASCII ',' (Basic Latin) returns false.
     */
    public static boolean isChinesePunctuation(char c) {

        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || ub == Character.UnicodeBlock.VERTICAL_FORMS) {
            return true;
        }
        return false;
    }


    /**
     * Only NETWORK has a status query; every other type returns null, which callers must handle. A
     * null argument throws, because switching on a null enum throws NullPointerException.
     */
    public static byte[] getTicketStateCmd(DeviceConnectType deviceConnectType) {
        byte[] ticketStateCmd = null;
        switch (deviceConnectType) {
            case NETWORK:
                ticketStateCmd = ESCCommand.READ_NETWORK_TICKET_STATE;
                break;
            default:
                break;
        }
        return ticketStateCmd;
    }

    /**
     * Joins ids with commas, e.g. ["a","b"] gives "a,b"; a null or empty list gives "". An id that
     * itself contains a comma comes back as two ids after ticketInfoStringToList.
     */
    public static String ticketInfoIdToString(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            builder.append(ids.get(i));
            if (i < ids.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Reverses ticketInfoIdToString, but empty input returns null rather than an empty list.
     * String.split drops trailing empty pieces, so "a,b," yields [a, b].
     */
    public static List<String> ticketInfoStringToList(String idsString) {
        if (TextUtils.isEmpty(idsString)) {
            return null;
        }
        final String[] split = idsString.split(",");
        List<String> ids = new ArrayList<>(split.length);
        for (String infoId : split) {
            ids.add(infoId);
        }
        return ids;
    }


    public static ESCPrintState getStateError(byte[] state) {
        int getValue = -1;
        if (state == null || state.length == 0) {
            return ESCPrintState.UNKONW;
        } else if (state.length > 1) {
            // Multi-byte replies are combined little-endian: {0x10, 0x00} gives 0x10 and so
            // COVER_OPEN. Any total outside the five switch cases ends as UNKONW.
            getValue = state[0] + (state[1] << 8);
            if (state.length > 2) {
                getValue = getValue + (state[2] << 16);
            }
            if (state.length > 3) {
                getValue = getValue + (state[3] << 24);
            }
        } else {
            // A single byte is tested bit by bit in priority order. 0x2A has 0x08 set and gives
            // FEED_PRESSED, bit 0x04 reports COVER_OPEN through 0x10, and 0x12 gives NORMAL. A
            // negative byte, or a byte with none of these patterns such as 0x00, ends as UNKONW.
            if (state[0] < 0) {
                getValue = state[0];
            } else if ((state[0] & 0x08) > 0) {
                getValue = 0x08;
            } else if ((state[0] & 0x20) > 0) {
                getValue = 0x20;
            } else if ((state[0] & 0x04) > 0) {
                getValue = 0x10;
            } else if ((state[0] & 0x40) > 0) {
                getValue = 0x40;
            } else if ((state[0] & 0x10) > 0
                    && (state[0] & 0x02) > 0) {
                getValue = 0x00;
            }
        }
        switch (getValue) {
            case 0x00:
                return ESCPrintState.NORMAL;
            case 0x08:
                return ESCPrintState.FEED_PRESSED;
            case 0x10:
                return ESCPrintState.COVER_OPEN;
            case 0x20:
                return ESCPrintState.NO_PRINTER;
            case 0x40:
                return ESCPrintState.ERROR;
        }

        return ESCPrintState.UNKONW;
    }
}
