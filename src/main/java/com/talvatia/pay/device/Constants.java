/*
 * Gives the number of characters that fit on one printed line for 58, 72, 76 and 80 mm receipt
 * printers: 30, 36, 38 and 46.
 */
package com.talvatia.pay.device;

public interface Constants {
    /**
     * 打印单行宽度
     */
    interface LineSize {
        /**
         * 58mm 打印机 单行的字符宽度
         */
        int WIDTH_58_LINE_SIZE = 30;
        /**
         * 72mm 打印机 单行的字符宽度
         */
        int WIDTH_72_LINE_SIZE = 36;
        /**
         * 76mm 打印机 单行的字符宽度
         */
        int WIDTH_76_LINE_SIZE = 38;
        /**
         * 80mm 打印机 单行的字符宽度
         */
        int WIDTH_80_LINE_SIZE = 46;
    }
}
