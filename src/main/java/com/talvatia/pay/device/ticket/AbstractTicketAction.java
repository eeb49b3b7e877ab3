/*
 * Base for ticket printer actions. doPrints walks a collection and calls doPrint for each bean,
 * which repeats the subclass workPrint getPrintCount times. Subclasses report through notifyAction
 * and notifyOpen, which forward to the OnActionCallback given to setActionCallback; with no
 * callback they neither log nor forward. config is an untyped value kept for subclasses through
 * setConfig and getConfig.
 */
package com.talvatia.pay.device.ticket;

import android.content.Context;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.action.BaseAction;
import com.talvatia.pay.device.action.FUCashBoxAction;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.listener.OnActionCallback;

import java.util.Collection;

public abstract class AbstractTicketAction implements BaseAction<Object, OnActionCallback>, FUCashBoxAction {

    protected Object config;
    private OnActionCallback callback;
    /**
     * 是否使用ESC
     */
    protected boolean useESC=false;

    /**
     * Starts true and is only read here through isHasPrintDevice; subclasses decide when to change
     * it.
     */
    protected boolean hasPrintDevice=true;
    /**
     * 上下文
     */
    protected Context context;

    public AbstractTicketAction() {
    }

    public AbstractTicketAction(Context context) {
        this.context = context;
    }

    public abstract void workPrint(TicketPrintBean ticket) throws DeviceException;

    public void doPrint(TicketPrintBean ticket) throws DeviceException {
        // A print count of zero or less sends nothing, and 3 calls workPrint three times with the
        // same bean. A DeviceException ends the remaining copies.
        for (int i = 0; i < ticket.getPrintCount(); i++) {
            workPrint(ticket);
        }
    }

    /**
     * 批量打印
     * @param beanList
     * @throws DeviceException
     */
    public void doPrints(Collection<TicketPrintBean> beanList) throws DeviceException {
        // Beans print in the collection's order, and the first exception aborts the rest.
        for (TicketPrintBean bean : beanList) {
            doPrint(bean);
        }
    }


    public boolean isHasPrintDevice() {
        return hasPrintDevice;
    }

    @Override
    public void setConfig(Object config) {
        this.config = config;
    }

    @Override
    public Object getConfig() {
        return config;
    }

    @Override
    public void setActionCallback(OnActionCallback callback) {
        this.callback = callback;
    }

    protected void notifyAction(int result, String message, TicketPrintBean bean) {
        if (callback != null) {
            // When a bean is given, its actionId and id list go to the log; only the code and
            // message are forwarded.
            XLog.i(getClass().getSimpleName() + " notifyAction errorCode=" + result + " message=" + message + (bean != null ? "（actionId=" + bean.getActionId() + " ," + " idList=" + bean.getInfoIdList() + " ）" : ""));
            callback.onActionResult(result, message);
        }
    }

    protected void notifyAction(int result, String message) {
        if (callback != null) {
            XLog.i(getClass().getSimpleName() + " notifyAction " + result + " " + message);
            callback.onActionResult(result, message);
        }
    }

    protected void notifyOpen(boolean isOpen, String message) {
        if (callback != null) {
            XLog.i(getClass().getSimpleName() + " notifyOpen" + isOpen + " " + message);
            callback.onOpenResult(isOpen, message);
        }
    }

}
