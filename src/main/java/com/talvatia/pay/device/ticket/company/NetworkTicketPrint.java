/*
 * Queues tickets and sends each one as ESC command bytes to a network receipt printer over a
 * socket, one at a time. doPrint, doPrints and openCashBox add to beanList and call startTask when
 * no run is active. startTask hands the head of the queue to a single-thread executor, which calls
 * workPrint and then posts MSG_NEXT_BEAN so the handler thread calls startTask again. When the
 * queue is empty the loop stops and a delayed MSG_CLOSE_SOCKET closes the connection. Results go
 * out through notifyAction, and a failed write blocks new connection attempts for 15 seconds.
 */
package com.talvatia.pay.device.ticket.company;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.bean.AbstractLineBean;
import com.talvatia.pay.device.bean.SimpleLineBean;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.constants.TicketAlign;
import com.talvatia.pay.device.constants.TicketTextSize;
import com.talvatia.pay.device.socket.SocketClientManager;
import com.talvatia.pay.device.socket.bean.STByteBean;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.ticket.TicketSocketWork;
import com.talvatia.pay.device.utils.WriteUtils;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkTicketPrint extends AbstractTicketAction implements DataConstants.MainDeviceType {

    private static final String TAG = "NetworkTicketPrint";

    private String host = "";
    private int port = 9100;
    private int statePort = 4000;
    /**
     * Connect timeout in milliseconds for the port-4000 probe in sendCmdToPrintDevice and for the
     * live check in getConnectState.
     */
    private int port4000Time = 3000;
    private int closeWaitTime = 500;//延迟关闭的时间毫秒

    //=====================================网络打印进入 start===================================================================================
    private static final int MSG_CLOSE_SOCKET = 1;
    private static final int MSG_NEXT_BEAN = 2;

    //网络打印机，打印一次所需要的时间
    private static final int PRINT_ONCE_TICKET_TIME = 900;

    private boolean isTicket = false;

    /**
     * Shared between the synchronized enqueue methods and the executor thread, which reads and
     * removes the head outside this object's lock.
     */
    private Vector<TicketPrintBean> beanList = new Vector<>(30);

    /**
     * Count of tickets taken from the queue since the last close(), which resets it to 0; it
     * appears only in log lines and in the printed index text.
     */
    private int index = 0;
    /**
     * Wraps back to 1 once it exceeds 9999, and close() does not reset it.
     */
    private int printIndex = 1; //小票序号

    /**
     * 当前批量小票中，打印下一单的等待时间
     */
    private long nextTime = PRINT_ONCE_TICKET_TIME;

    /**
     * 上次连接失败时间
     */
    private long lastConnectErrorTime = 0;

    private Handler handler;

    protected ExecutorService threadExecutor = Executors.newSingleThreadExecutor();

    private boolean speedOn = true;

    {
        HandlerThread handlerThread = new HandlerThread("networkTicket" + System.currentTimeMillis(), 2);
        handlerThread.start();
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // MSG_CLOSE_SOCKET closes the connection, and MSG_NEXT_BEAN re-enters startTask
                // with isHandle true to take the next ticket; returning false lets the Handler's
                // own handleMessage run as well.
                if (msg.what == MSG_CLOSE_SOCKET) close();
                if (msg.what == MSG_NEXT_BEAN) startTask(true);
                return false;
            }
        };
        handler = new Handler(handlerThread.getLooper(), callback);
    }

    public synchronized void startTask(Collection<TicketPrintBean> beans) {
        beanList.addAll(beans);
        // While a run is active its loop picks up the added beans on the next MSG_NEXT_BEAN, so
        // only an idle printer needs a start.
        if (!isWorking) {
            startTask(false);
        }
    }

    /**
     * Set by every startTask call and cleared only when a call finds the queue empty; while it is
     * true, getConnectState answers from isLastConnect.
     */
    private boolean isWorking = false;

    private void cancelClose() {
        handler.removeMessages(MSG_CLOSE_SOCKET);
    }

    /**
     * Restarts the close timer: a pending close is dropped and a new one fires after closeWaitTime
     * (500 ms), so a ticket arriving in that window can cancel it and reuse the open connection.
     */
    public void onDelyedClose() {
        handler.removeMessages(MSG_CLOSE_SOCKET);
        handler.sendEmptyMessageDelayed(MSG_CLOSE_SOCKET, closeWaitTime);
    }

    private synchronized void startTask(boolean isHandle) {
        isWorking = true;

        XLog.i(TAG + " " + getId() + " 调用startTask 来源handle：" + isHandle + " beanList.count=" + beanList.size());
        // An empty queue ends the loop: the close is scheduled and isWorking is cleared under the
        // same lock the enqueue methods hold, so a new ticket either lands before this check or
        // sees isWorking false and restarts.
        if (beanList.isEmpty()) {
            XLog.i(TAG + " 小票队列为空了，停止打印任务");
            onDelyedClose();
            isWorking = false;
            return;
        }
        // Drops a close scheduled at the end of an earlier run so the connection is not shut while
        // this ticket is written.
        cancelClose();

        threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the single executor thread, so tickets are written in queue order
                    // and never in parallel; an exception here is only logged and the loop
                    // continues.
                    TicketPrintBean ticketPrintBean = beanList.get(0);
                    if (ticketPrintBean != null) {
                        beanList.remove(0);
                        index++;
                        workPrint(ticketPrintBean);
                    }
                } catch (Exception e) {
                    XLog.e(TAG + " beanList 异常啦", e);
                }

                // The next step is scheduled after 10 ms even after an exception, so the queue
                // keeps draining; the hasMessages check keeps at most one step pending.
                if (!handler.hasMessages(MSG_NEXT_BEAN))
                    handler.sendEmptyMessageDelayed(MSG_NEXT_BEAN, 10);
            }
        });
    }

    @Override
    public void workPrint(TicketPrintBean ticketPrintBean) {
        StringBuffer sbPrintInfo = new StringBuffer();
        DeviceLogUtils.packageLogStart(sbPrintInfo, "发送打印命令（actionId=" + ticketPrintBean.getActionId() + " ,"
                + " idList=" + ticketPrintBean.getInfoIdList() + " ）张数=" + ticketPrintBean.getPrintCount() + " index=" + this.index);
        sendCmdToPrintDevice(ticketPrintBean, sbPrintInfo);
        DeviceLogUtils.packageLogEnd(sbPrintInfo);
    }

    /**
     * Reads as printer name, the failure text and the last DeviceException message in brackets;
     * before any such exception the bracket holds the translated unknown-reason string.
     */
    private String getNotifyErrorMsg() {
        return getName() + I18nUtils.getString(R.string.da_yin_shi_bai) + "(" + lastErrorMsg + ")";
    }

    /**
     * 发送打印命令到打印机
     */
    private void sendCmdToPrintDevice(TicketPrintBean ticketBean, StringBuffer sbPrintInfo) {
        // A cash-box request carries no lines: only the open-drawer command is sent, errors are
        // just printed, and no notifyAction result is produced.
        if (ticketBean.isOpenCashBox) {

            try {
                socketWork.initDevice(ticketBean);
                socketWork.initTicket(sbPrintInfo, printIndex, new STByteBean(ESCCommand.openCashBox()));
                socketWork.sendData(host, port, false);
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }


            DeviceLogUtils.packageLog(sbPrintInfo, "网口小票机器打开钱箱");
            return;
        }

        if (printIndex > 9999) printIndex = 1;

        socketWork.initDevice(ticketBean);
        // For example, index 3 and printIndex 5 give "3(4_5)", the previous and current sequence
        // numbers.
        String printIdList = index + "(" + (printIndex - 1) + "_" + (printIndex) + ")";
        DeviceLogUtils.packageLog(sbPrintInfo, "打印内容来自临时列表，printIndexText=" + printIdList);

        // When enabled, the text goes into the first ticket line before the ESC bytes are built,
        // so it prints at the top.
        if (SSAppConfig.getTicketConfig().isShowNetworkPrintIndex()) updateCmdIndex(ticketBean, printIdList);
        printIndex += 1;

        speedOn = SSAppConfig.getTicketConfig().isBuzzerSwitch();
        ESCCommand escCommand = ESCTicketHelps.print(ticketBean, speedOn, socketWork.getTmModelType(), null, false);
        // The bytes are built once from the command buffer and the ticket's print count, before
        // any connection check below.
        byte[] commandIn = WriteUtils.getBytes(escCommand.getCommands(), escCommand.getSize(), ticketBean.getPrintCount());

        boolean result = true;

        // 4 marks a connection failure; it stays 4 when a DeviceException is caught and becomes 0
        // on success.
        int code = 4;

        try {
            // lastConnectErrorTime starts at 0, so the first attempt passes; 10000 ms after a
            // failure the delta is under 15000 and the ticket fails at once. This early return
            // leaves isLastConnect, lastPrintTime and the error time unchanged, so the window is
            // not extended.
            long deltaConnectError = System.currentTimeMillis() - lastConnectErrorTime;

            //小于15秒，那么直接返回异常
            if (deltaConnectError <= 15000) {
                code = 4;

                notifyAction(code, getNotifyErrorMsg(), ticketBean);
                DeviceLogUtils.packageLog(sbPrintInfo, "上次连接超时，15秒内不再请求socket进行连接 index=" + index);
                return;
            }


            // printIndex was already incremented above, so initTicket receives the new number.
            socketWork.initTicket(sbPrintInfo, printIndex, new STByteBean(commandIn));

            socketWork.sendData(host, port, ticketBean.needPrintBitmap);

            DeviceLogUtils.packageLog(sbPrintInfo, "needPrintBitmap: " + ticketBean.needPrintBitmap);

            boolean ticketPing9100 = SSAppConfig.getTicketConfig().isTicketPing9100();

            // The port-4000 probe runs only when socketWork supports it, the write did not report
            // success, the ping setting is on and the ticket has no bitmap; otherwise the ticket
            // counts as written.
            if (socketWork.isCheckPort4000() && !socketWork.isPrintSuccess() && ticketPing9100 && !ticketBean.needPrintBitmap) {
                //region 使用4000端口检测
                Socket socket = null;
                boolean connected = false;
                try {
                    socket = new Socket();
                    // Only reachability is tested: no data goes over this connection, and it gives
                    // up after port4000Time.
                    socket.connect(new InetSocketAddress(host, statePort), port4000Time);
                    connected = true;

                    //如果能连接上，直接接构
                    result = true;
                    socket.close();
                    DeviceLogUtils.packageLog(sbPrintInfo, "打印机监测4000端口成功！");

                    code = 0;
                } catch (IOException e) {
                    //无法连接；已连上但关闭失败时仍视为连接成功
                    result = connected;

                    // connected is true only when connect worked and close threw, so that case
                    // still counts as success; a failed connect also closes the managed port-9100
                    // connection.
                    code = connected ? 0 : 4;
                    SocketClientManager.getInstance().close(host, port);

                    DeviceLogUtils.packageLog(sbPrintInfo, "打印机监测4000端口，连接异常:" + e.getMessage());
                }
            } else {
                //endregion
                //region 使用写入命令检测

                result = true;
                // These branches only change the log text; in all three the ticket counts as
                // written with code 0.
                if (socketWork.isPrintSuccess()) {
                    DeviceLogUtils.packageLog(sbPrintInfo, "打印成功，不需使用4000端口检测");
                } else if (socketWork.isCheckPort4000()) {
                    DeviceLogUtils.packageLog(sbPrintInfo, "支持4000端口检测 是否启用: " + ticketPing9100);
                } else {
                    DeviceLogUtils.packageLog(sbPrintInfo, "未开启4000端口检测");
                }


                code = 0;
            }//endregion

        } catch (DeviceException e) {
            //无法连接
            result = false;
            lastErrorMsg = e.getMessage();

            DeviceLogUtils.packageLog(sbPrintInfo, "写入打印机异常:" + e.getMessage());
        }

        //region 记录上次连接信息
        nextTime = 0;

        // These two fields feed the cached answer returned by getConnectState.
        isLastConnect = result;
        lastPrintTime = System.currentTimeMillis();
        //endregion

        //region 添加到异常信息
        if (!result) {
            notifyAction(code, getNotifyErrorMsg(), ticketBean);
            // Starts the 15-second window checked at the top of the next call.
            lastConnectErrorTime = System.currentTimeMillis();

            DeviceLogUtils.packageLog(sbPrintInfo, "写入打印命令失败 index=" + index);
        } else {
            DeviceLogUtils.packageLog(sbPrintInfo, "写入打印命令成功 index=" + index);
            notifyAction(code, I18nUtils.getString(R.string.xie_ru_da_yin_ming_ling_cheng_gong), ticketBean);

        }//endregion
    }

    /**
     * 在首行插入或更新打印序号
     */
    private void updateCmdIndex(TicketPrintBean ticketBean, String printIndexText) {

        if (ticketBean.getLineList().isEmpty()) return;

        AbstractLineBean abstractLineBean = ticketBean.getLineList().get(0);

        // If the first line already carries the tag, its text is replaced, so printing the same
        // bean again does not stack index lines; the cast assumes the tagged line is a
        // SimpleLineBean.
        if (abstractLineBean.lineId != SimpleLineBean.LINE_ID_TICKET_FIRST_TAG) {
            SimpleLineBean simpleLineBean = new SimpleLineBean(TicketTextSize.FONT_SIZE_SAMLL,
                    TicketAlign.LEFT, printIndexText);
            simpleLineBean.lineId = SimpleLineBean.LINE_ID_TICKET_FIRST_TAG;
            ticketBean.insertLineBean(0, simpleLineBean);
        } else {
            SimpleLineBean curSimpleLineBean = (SimpleLineBean) abstractLineBean;
            curSimpleLineBean.text = printIndexText;
        }
    }


    //========================================网络打印机进入 end===================================================================================

    @Override
    public synchronized void doPrint(TicketPrintBean ticketBean) {
        beanList.add(ticketBean);
        XLog.d(TAG + " doPrint beanList.size=" + beanList.size() + " isWorking=" + isWorking);

        if (!isWorking) startTask(false);
    }

    @Override
    public void doPrints(Collection<TicketPrintBean> ticketBeans) {
        startTask(ticketBeans);
    }

    public void setHost(String host) {
        // Drops the cached client and socket for the old address before switching; the port stays
        // the same.
        SocketClientManager.getInstance().removeClient(this.host, this.port);
        SocketClientManager.getInstance().removeSocket(this.host, this.port);

        this.host = host;
    }

    @Override
    public boolean isCanTask() {
        return !TextUtils.isEmpty(host) && !host.startsWith("0.");
    }

    private String lastErrorMsg = I18nUtils.getString(R.string.wei_zhi_yuan_yin);

    private long lastPrintTime = 0;

    @Override
    public void close() {
        // Only the per-run count is reset; printIndex keeps running across closes.
        this.index = 0; //索引重置
        XLog.i(TAG + " " + host + " 执行close操作");
        SocketClientManager.getInstance().close(host, port);
    }

    @Override
    public void open() {
    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.NETWORK;
    }

    public String getId() {
        return printKey;
    }

    public String getHost() {
        if (TextUtils.isEmpty(host)) host = "";
        return host;
    }

    public String getName() {
        return I18nUtils.getString(R.string.wang_kou_xiao_piao_da_yin_ji);
    }

    @Override
    public String toString() {
        return getId() + " " + getName() + " host=" + host;
    }

    public boolean isTicket() {
        return isTicket;
    }

    public void setTicket(boolean ticket) {
        isTicket = ticket;
    }

    private String printKey = "";

    public void setPrintKey(String printKey) {
        this.printKey = printKey;
    }

    private TicketSocketWork socketWork = new TicketSocketWork();

    /**
     * 监测打印机状态
     */
    public boolean getConnectState(boolean needConnect) {
        if (TextUtils.isEmpty(host)) return false;

        this.socketWork.initDevice(null);

        //判断上次是否在运行，如果在运行，直接拿上次的结果来用，或者直接去看isCanTask
        if (isWorking || isLocalhost()) return isLastConnect;

        //如果在2秒之内，没有打印，那么直接使用上次的结果进行返回
        if (!needConnect && System.currentTimeMillis() - lastPrintTime <= 2000) {
            // Within 2000 ms of the last write, and when no live check is requested, the cached
            // result is reused instead of opening a connection.
            return isLastConnect;
        }

        // A live check happens only here: the host is set, no run is active, it is not localhost,
        // and either needConnect is true or the last write is over 2000 ms old.
        return this.socketWork.isCheckTicketOk(host, port, port4000Time);
    }

    @Override
    public void openCashBox() {
        TicketPrintBean ticketPrintBean = new TicketPrintBean();
        ticketPrintBean.isOpenCashBox = true;
        // Goes through the same queue, so the drawer opens after any tickets already waiting.
        startTask(Arrays.asList(ticketPrintBean));
    }

    public boolean isLocalhost() {
        // Localhost addresses never get a live check in getConnectState and always report the
        // cached isLastConnect.
        return "127.0.0.1".equals(host) || "localhost".equals(host);
    }

    /**
     * Result of the last write that got past the 15-second window; false until one completes.
     */
    private boolean isLastConnect = false;
}
