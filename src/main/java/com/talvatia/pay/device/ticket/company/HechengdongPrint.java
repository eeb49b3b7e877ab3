/*
 * Opens the cash drawer through the Cashbox library on a single background thread, so callers
 * return at once and requests run one after another in submission order.
 */
package com.talvatia.pay.device.ticket.company;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.action.FUCashBoxAction;
import com.hcd.hcdpos.cashbox.Cashbox;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HechengdongPrint implements FUCashBoxAction {
    protected ExecutorService threadExecutor;

    public static final String TAG = "HechengdongPrint";

    public HechengdongPrint() {
        threadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * 在后台线程中打开钱箱
     */
    @Override
    synchronized public void openCashBox() {
        threadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are only logged; the caller receives no result.
                    Cashbox.doOpenCashBox();
                    XLog.i(TAG + " 钱箱打开操作完成");
                } catch (Exception e) {
                    XLog.i(TAG + " 钱箱打开失败");
                    e.printStackTrace();
                }
            }
        });

    }
}
