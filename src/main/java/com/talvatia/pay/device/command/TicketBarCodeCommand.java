/*
 * Builds the ESC/POS byte chunks for one CODE128 barcode, to be sent in list order.
 */
package com.talvatia.pay.device.command;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 条形码指令（CODE128）
 */
public class TicketBarCodeCommand {

    /**
     * 打印 CODE128 条形码，文字显示在条码下方
     *
     * @param text     条码内容
     * @param height   条码高度（点，1-255）
     * @param barWidth 条码模块宽度（2-6）
     */
    public static List<byte[]> printBarCode(String text, int height, int barWidth) {
        List<byte[]> bytes = new ArrayList<>();
        // The {B prefix selects CODE128 code set B, and the length byte below counts it: "12345"
        // is sent with n = 7. Characters outside ASCII become '?' in this encoding.
        byte[] data = ("{B" + text).getBytes(StandardCharsets.US_ASCII);
        // GS h n 高度
        bytes.add(new byte[]{0x1d, 0x68, (byte) height});
        // GS w n 宽度
        bytes.add(new byte[]{0x1d, 0x77, (byte) barWidth});
        // GS H 2 文字在条码下方
        bytes.add(new byte[]{0x1d, 0x48, 0x02});
        // GS k 73 n d1...dn CODE128
        bytes.add(new byte[]{0x1d, 0x6b, 0x49, (byte) data.length});
        bytes.add(data);
        // A line break ends the barcode line. The height, width and text-position settings come
        // before GS k because they apply to the barcode printed after them.
        bytes.add(ESCCommand.PRINT_BREAK_LINE);
        return bytes;
    }
}
