/*
 * Maps printer status codes from -1 to 7 to messages for display. Each constant stores its code
 * and a text resolved through I18nUtils when the enum is first loaded. The text therefore stays in
 * the language active at that moment. Callers read the code with getValue and the message with
 * getMsg.
 */
package com.talvatia.pay.device.command;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

public enum  ESCPrintState {
    UNKONW(-1, I18nUtils.getString(R.string.da_yin_ji_wei_lian_jie_huo_wei_zhi_cuo_wu)),
    NORMAL(0, I18nUtils.getString(R.string.normal)),
    LACK_PAGER(1, I18nUtils.getString(R.string.da_yin_ji_chu_yu_tuo_ji)),
    ERROR(2, I18nUtils.getString(R.string.da_yin_ji_guo_re_huo_chu_cuo_le)),
    NO_PRINTER(3, I18nUtils.getString(R.string.str_printer_out_of_paper)),
    MIN_PRINTER(4, I18nUtils.getString(R.string.da_yin_ji_zhi_jiang_jin)),
    COVER_OPEN(5, I18nUtils.getString(R.string.str_printer_open_cover)),
    CUT_ERROR(6, I18nUtils.getString(R.string.da_yin_ji_qie_dao_yi_chang)),
    FEED_PRESSED(7, I18nUtils.getString(R.string.jin_zhi_an_niu_yi_an_xia));

    private final String msg;
    private final int value;
    ESCPrintState(int value,String msg) {
        this.value = value;
        this.msg = msg;
    }
    public int getValue() {
        return value;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Shows both the code and the resolved message, for logging.
     */
    @Override
    public String toString() {
        return "ESCPrintState{" +
                "value=" + value +
                ", msg='" + msg + '\'' +
                '}';
    }
}
