/*
 * Queues beans in a shared Vector and drains them through an executor. Each execute call appends
 * and calls startTask, which runs the checkValidData hook, checks canDoTask(true), takes the head
 * bean and submits it so the subclass doTask runs on the executor. After each job the worker calls
 * startTask again, so draining continues until the list is empty or canDoTask fails. Outcomes
 * reach the OnPrintListener through notifyMsg, and subclasses fill the actions list that isCanTask
 * scans.
 */
package com.talvatia.pay.device.task;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.action.BaseAction;
import com.talvatia.pay.device.listener.OnPrintListener;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseTask<Bean, Action extends BaseAction> {

    /**
     * Pending beans in arrival order; execute adds under the task's monitor, while worker threads
     * remove from it without that lock.
     */
    Vector<Bean> beanList = new Vector<>();
    protected List<Action> actions =new Vector<>(3);

    private OnPrintListener onPrintListener;
    protected ExecutorService threadExecutor;

    public BaseTask() {
        threadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Only a positive count creates the fixed pool; zero or a negative count leaves threadExecutor
     * unset.
     */
    public BaseTask(int executorCount) {
        if (executorCount > 0) {
            threadExecutor = Executors.newFixedThreadPool(executorCount);
        }
    }

    public synchronized void execute(Bean o) {
        beanList.add(o);
        startTask();
    }

    public synchronized void execute(Collection<Bean> list) {
        beanList.addAll(list);
        startTask();
    }


    /**
     * 获取是否可以执行打印任务（主要用于筛选是否有打印机，不输出提示，）
     * 不包含打印完成过程 中的错误，例如初始化错误等
     * @return
     */
    public boolean canDoTask(){
        return canDoTask(false);
    }

    /**
     * 外部判断
     * @param outputMsg
     * @return
     */
    public abstract boolean canDoTask(boolean outputMsg);

    protected void startTask() {
        // 校验超时情况
        try{
       // Exceptions from the cleanup hook are swallowed, so the queue is still dispatched.
       checkValidData();}catch (Exception e){}
         if (beanList.isEmpty()) {
            return;
        }

        // A failed check also notifies the listener, and the queued beans stay in place until a
        // later execute call starts draining again.
        if (!canDoTask(true)){
            return;
        }

        final Bean bean;

        Bean next=null;
        try{
            // remove(0) can throw if another thread emptied the list after the isEmpty check; next
            // then stays null and this round ends.
            next=beanList.remove(0);
        }catch (Exception e){}


        if(next==null){
            return;
        }else {
            bean=next;
        }

        // A DeviceException reports its own code and message, and success reports code 0; other
        // exceptions are only logged. In every case startTask runs again to take the next bean.
        threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doTask(bean);
                    notifyMsg(0, I18nUtils.getString(R.string.fa_qi_ren_wu_cheng_gong_bu_dai_biao_ren_wu_zhi_xing_cheng_gong));
                } catch (DeviceException e) {
                    e.printStackTrace();
                    notifyMsg(e.getErrorCode(), e.getMessage());
                } catch (Exception e){
                    XLog.e(getClass().getSimpleName()+" 打印有异常了！",e);
                }
                startTask();
            }
        });
    }

    protected abstract void doTask(Bean bean) throws DeviceException;


    public void setOnPrintListener(OnPrintListener onPrintListener) {
        this.onPrintListener = onPrintListener;
    }

    /**
     * Without a listener nothing happens; otherwise the callback is handed to
     * SSDeviceManager.runUI.
     */
    protected void notifyMsg(final int code, final String msg) {
        if (onPrintListener != null) {
            SSDeviceManager.getInstance().runUI(new Runnable() {
                @Override
                public void run() {
                    onPrintListener.onPrintResult(code, msg);
                }
            });
        }
    }

    /**
     * 清空打印列表
     */
    public void clearTasks(){
        // Drops only queued beans; a bean already submitted to the executor still runs.
        beanList.clear();
    }

    public List<Action> getActions() {
        return actions;
    }

    /**
     * Description  检查是否有可用设备状态
     **/
    public boolean isCanTask() {
        // Returns true on the first non-null action whose isCanTask is true; an empty list gives
        // false.
        if (!actions.isEmpty()) {
            for (Action action : actions) {
                if (action != null && action.isCanTask()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 校验有效的数据，默认不需要
     */
    protected void checkValidData(){
    }
}
