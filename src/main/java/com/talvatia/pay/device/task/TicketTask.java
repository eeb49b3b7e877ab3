/*
 * Prints receipt beans through ticket actions keyed by connection type. setActions stores the map,
 * and refreshUseAction copies its values into the inherited actions list and registers this task
 * as each action's callback, so action results flow through onActionResult and onOpenResult into
 * notifyMsg. Before each dispatch, timed-out beans are purged, and canDoTask rejects with code 2
 * or 3. doTask routes a bean either to the action matching its deviceType or to every ready
 * action, and records the device type it used.
 */
package com.talvatia.pay.device.task;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.listener.OnActionCallback;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 小票任务
 */
public class TicketTask extends BaseTask<TicketPrintBean, AbstractTicketAction> implements OnActionCallback {

    public static final String TAG = "TicketTask";

    /**
     * Set by setActions; doTask reads it when a bean names a deviceType, so setActions must run
     * before such a bean is dispatched.
     */
    LinkedHashMap<DeviceConnectType, AbstractTicketAction> ticketActions;

    // 记录最近一次打印所用的设备类型
    private DeviceConnectType currentDeviceType =DeviceConnectType.USB;

    public TicketTask() {
        super();
    }

    public TicketTask(int executorCount) {
        super(executorCount);
    }

    @Override
    protected void checkValidData() {
        super.checkValidData();
        //  清除超时
        Iterator<TicketPrintBean> it =beanList.iterator();
        int i=0;
        while (it.hasNext()){
            TicketPrintBean bean=it.next();
            if (bean.isTimeOut()){
                it.remove();
                i++;
            }
        }

        XLog.d("TicketTask checkValidData 清除超时的打印任务数量="+i);

    }

    @Override
    public boolean canDoTask(boolean outputMsg) {
        // No actions reports code 2; actions present but none ready reports code 3; outputMsg
        // false suppresses both notices.
        if (actions.isEmpty()) {
            if (outputMsg) {
                notifyMsg(2, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_wei_she_zhi_dzan_shi_wu_fa_da_yin));
            }
            return false;
        }
        if (!isCanTask()) {
            if (outputMsg) {
                notifyMsg(3, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_wei_lian_jie_dzan_shi_wu_fa_da_yin));
            }
            return false;
        }
        return true;
    }


    @Override
    protected void doTask(TicketPrintBean ticket) throws DeviceException {
        // Wraps the single bean in a one-element list because doPrints takes a collection.
        final List<TicketPrintBean> beanList = Arrays.asList(ticket);
        XLog.i(TAG + " 发起小票（内置）打印操作");

        // Without a deviceType the bean goes to every ready action in list order, so two ready
        // printers each print it and currentDeviceType ends as the last one. A DeviceException
        // from one action stops the loop.
        if(ticket.deviceType ==null) {
            for (AbstractTicketAction action : this.actions) {
                if (action != null && action.isCanTask()) {
                    action.doPrints(beanList);
                    //记录本次打印的方式
                    currentDeviceType = action.getDeviceConnectType();
                }
            }
        }else{
            // A named type prints only on that map entry; a missing or unready entry prints
            // nothing and throws nothing, so the worker still reports code 0.
            AbstractTicketAction action = ticketActions.get(ticket.deviceType);
            if (action != null && action.isCanTask()) {
                action.doPrints(beanList);
                //记录本次打印的方式
                currentDeviceType = ticket.deviceType;
            }
        }
    }


    public void setActions(LinkedHashMap<DeviceConnectType, AbstractTicketAction> ticketActions) {
        this.ticketActions = ticketActions;
        refreshUseAction();
    }

    public void refreshUseAction() {
        // Rebuilds the list in the map's insertion order, which fixes the order in which doTask
        // and isCanTask visit actions.
        actions.clear();
        for (AbstractTicketAction action : ticketActions.values()) {
            this.actions.add(action);
            action.setActionCallback(this);
        }
    }

    /**
     * 仅对内置设备打开钱箱
     */
    public void openCashBox() {
        for (AbstractTicketAction action : this.actions) {
            // Other connection types are skipped even when ready.
            if (action != null && action.getDeviceConnectType() == DeviceConnectType.IN_DEVICE) {
                action.openCashBox();
            }
        }

    }

    /**
     * 检查本地的打印机是否有可用
     * @return
     */
    public boolean isLocalTicketCanTask(){

        for (AbstractTicketAction action : this.actions) {
            // Any ready action whose type is not NETWORK counts.
            if (action != null && action.isCanTask()
                    // 仅筛选本地打印机
                    && action.getDeviceConnectType() != DeviceConnectType.NETWORK) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onOpenResult(boolean isOpen, String message) {
        // An open result maps to code 0 and a not-open result to code 1.
        notifyMsg(isOpen ? 0 : 1, message);
    }

    @Override
    public void onActionResult(int errorCode, String message) {
        notifyMsg(errorCode, message);
    }

    public DeviceConnectType getCurrentDeviceType() {
        return currentDeviceType;
    }
}
