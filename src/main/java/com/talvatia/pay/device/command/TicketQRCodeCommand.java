/*
 * Turns a string into the ordered ESC/POS GS ( k byte arrays that set the QR module size and error
 * correction, store the data and print the stored symbol.
 */
package com.talvatia.pay.device.command;

import com.elvishew.xlog.XLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TicketQRCodeCommand {


    /**
     * 打印二维码 内容须少于100个字符
     *
     * @param printStr 二维码内容
     * @return
     */
    public static List<byte[]> printQRCode(String printStr) {

        List<byte[]> bytes = new ArrayList<>();

        if (printStr == null || printStr.length() < 1
                || printStr.length() >= 100) {
            XLog.e(TicketQRCodeCommand.class.getName()
                    + " 58毫米打印机，二维码内容长度不得长于100个字符");
            return bytes;
        }

        List<byte[]> storeDataCommands = addStoreQRCodeData(printStr);

        // 模块大小 8
        bytes.add(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08});
        // 纠错等级 M
        bytes.add(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31});

        bytes.addAll(storeDataCommands);

        // 打印存储区的二维码
        bytes.add(new byte[]{0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
        return bytes;

    }


    private static List<byte[]> addStoreQRCodeData(String qrcode) {

        List<byte[]> bytes = new ArrayList<>();
        byte[] store_len = new byte[8];

        store_len[0] = 0x1d;
        store_len[1] = 0x28;
        store_len[2] = 0x6b;

        // pL/pH count the bytes after pH: the three bytes 0x31 0x50 0x30 plus the data. For
        // example, 300 data bytes give 303, so pL=47 and pH=1.
        store_len[3] = (byte) ((qrcode.getBytes().length + 3) % 256); // pl
        store_len[4] = (byte) ((qrcode.getBytes().length + 3) / 256); // ph

        store_len[5] = 0x31;
        store_len[6] = 0x50;
        store_len[7] = 0x30;
        bytes.add(store_len);

        if (!qrcode.equals("")) {
            byte[] bytesTemp = null;
            try {
                bytesTemp = qrcode.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bytes.add(bytesTemp);
        }
        return bytes;

    }

}
