/*
 * Cash drawer driver whose openCashBox only writes a log line and sends no command itself.
 */
package com.talvatia.pay.device.ticket.company;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.action.FUCashBoxAction;

/**
 * 极方设备钱箱。钱箱接在外接小票机上，由 SSDeviceManager.openCashBox 随后向 USB/网口小票机下发开钱箱指令，
 * 这里只替代系统开钱箱广播。
 */
public class JifangPrint implements FUCashBoxAction {
    public static final String TAG = "JifangPrint";

    @Override
    public void openCashBox() {
        XLog.i(TAG + " 极方设备钱箱由外接小票机打开");
    }
}
