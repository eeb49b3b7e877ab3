/*
 * Constant values for receipt paper width and for the charset used to encode ticket text.
 */
package com.talvatia.pay.saas.setting.constants;

/**
 * 类描述： 设备配置中心常量配置
 */
public class SettingConst {

    //打印机纸宽度
    public interface TicketWidth {
        int WIDTH_58 = 58;
        int WIDTH_72 = 72;
        int WIDTH_76 = 76;
        int WIDTH_80 = 80;
    }

    //打印编码方式
    public interface CharsetNameType{
        /**
         * Standard Java charset names.
         */
        String GB_2312 = "GB2312";
        String Big_5 = "Big5";
        String JIS = "Shift_JIS";
        String UTF_8 = "UTF-8";
    }
}
