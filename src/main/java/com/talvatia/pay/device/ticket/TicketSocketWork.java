/*
 * Sends one ticket's bytes to a network printer and judges the outcome. The calls go in order:
 * initDevice reads the cash-box flag, printer model and socket mode from SSAppConfig; initTicket
 * stores the bytes and picks a TicketDataWork by model string; then sendData, then isPrintSuccess.
 * sendData takes either the plain socket path or the MINA path. Unless only opening the cash box,
 * both paths write the bytes and wait for the printer's state through ticketDataWork, then pause
 * in waitThread for a size-based time. The fields hold per-ticket state across these calls, so one
 * instance serves one ticket at a time.
 */
package com.talvatia.pay.device.ticket;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.constants.SocketType;
import com.talvatia.pay.device.socket.FySocketClient;
import com.talvatia.pay.device.socket.MinaTcpClient;
import com.talvatia.pay.device.socket.SocketClientManager;
import com.talvatia.pay.device.socket.bean.STByteBean;
import com.talvatia.pay.device.socket.data.HanYinDataWork;
import com.talvatia.pay.device.socket.data.JiaBoDataWork;
import com.talvatia.pay.device.socket.data.TicketDataWork;
import com.talvatia.pay.device.socket.data.XinBeiYangDataWork;
import com.talvatia.pay.device.socket.data.XinyeDataWork;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class TicketSocketWork {

    private STByteBean byteBean;
    private boolean isPrintSuccess;
    private StringBuffer logInfo;
    private int printIndex;
    private TicketDataWork ticketDataWork;
    private boolean isOpenCashBox;
    private String tmModelType = "";
    // true 使用传统socket，false 使用mina
    private boolean isSocketModel = false;

    private boolean isBitmapPrint = false;

    /**
     * With 5120 bytes per packet, a 12000-byte bitmap goes out as 5120, 5120 and 1760.
     */
    private int WRITE_MAX_SIZE = 5*1024;//分包写入时每包的最大字节数
    /**
     * Each write future is awaited at most 30000 ms.
     */
    private long WRITE_MAX_TIME = 3 * 10 * 1000L;

    public void initDevice(TicketPrintBean printBean) {
        // A null bean is treated as a job that does not open the cash box.
        if (printBean != null) {
            this.isOpenCashBox = printBean.isOpenCashBox;
        } else {
            this.isOpenCashBox = false;
        }
        this.tmModelType = SSAppConfig.getDeviceConfig().getTicketCompany();
        this.isSocketModel = SSAppConfig.getTicketConfig().isNetSocketPrint();
    }

    public boolean isCheckPort4000() {
        // True for every model not in PORT_NOT_4000_LIST, including the empty value used before
        // initDevice runs.
        return !DataConstants.TmModelType.PORT_NOT_4000_LIST.contains(tmModelType);
    }

    public boolean isNewCut() {
        return DataConstants.TmModelType.CUT_RONGDA_LIST.contains(tmModelType);
    }

    public String getTmModelType() {
        return tmModelType;
    }

    public void initTicket(StringBuffer logInfo, int printIndex, STByteBean byteBean) {
        isPrintSuccess = false;
        this.logInfo = logInfo;
        this.byteBean = STByteBean.copy(byteBean);
        this.printIndex = printIndex;

        // Unlisted model strings, including the empty default, use the base TicketDataWork.
        switch (tmModelType) {
            case "LAN-XY-CD-ZDJ":
                ticketDataWork = new XinyeDataWork();
                break;
            case "LAN-HY-CD-ZDJ":
                ticketDataWork = new HanYinDataWork();
                break;
            case "LAN-XBY-CD-ZDJ":
                ticketDataWork = new XinBeiYangDataWork();
                break;
            case "LAN-JB-CD-ZDJ":
                ticketDataWork = new JiaBoDataWork();
                break;
            default:
                ticketDataWork = new TicketDataWork();
                break;
        }
        // ticketDataWork is initialised with the same byteBean instance that sendData later
        // writes.
        ticketDataWork.init(this.printIndex,this.byteBean);
    }


    public void sendData(String host, int port,boolean isBitmapPrint) throws DeviceException {
        this.isBitmapPrint=isBitmapPrint;


        if (this.isOpenCashBox) {
            // A cash-box job with no bytes gets the ESC open-cash-box command, so there is
            // something to write.
            if (this.byteBean == null) {
                this.byteBean = new STByteBean(ESCCommand.openCashBox());
            }
        }

        if (isSocketModel) {
            sendDataWithSocket(host, port);
        } else {
            sendDataWithMina(host, port);
        }

        // A cash-box job counts as success once sending returns without throwing; otherwise the
        // printer state parsed by ticketDataWork decides.
        if (this.isOpenCashBox) {
            isPrintSuccess = true;
        } else {
            isPrintSuccess = ticketDataWork.isPrintSuccess();
        }
    }

    /**
     * 计算写入超时的时间
     * 默认800毫秒，字节数超过800时按每1000字节500毫秒计算
     **/
    private long getWriteTimeOut() {
        // For example, 600 bytes stays at 800 ms, and 4000 bytes gives 4000 / 1000 * 500 = 2000
        // ms.
        long writeTimeOut = 800L;

        if (byteBean.getT().length > writeTimeOut) {
            writeTimeOut = (long) (byteBean.getT().length / 1000f * 500f);
        }

        return writeTimeOut;
    }

    /**
     * 计算强制等待超时时间
     * 基础800毫秒，每7000字节增加1秒；位图打印缩短为1/8，最少800毫秒
     * @return
     */
    private long getWaitTimeOut() {
        // For example, 14000 bytes gives 800 + 2000 = 2800 ms; as a bitmap that becomes 350 ms,
        // which is raised to the 800 floor.
        long waitTimeOut = (long)(800L + (byteBean.getT().length / 7000.0f*1000L));
        if (this.isBitmapPrint){
            waitTimeOut /= 8L;
        }
        if (waitTimeOut < 800L) {
            waitTimeOut = 800L;
        }
        return waitTimeOut;
    }

    /**
     * 使用传统socket发送打印数据
     *
     * @param host
     * @param port
     * @throws DeviceException
     */
    @Deprecated
    private void sendDataWithSocket(String host, int port) throws DeviceException {

        long startTime = System.currentTimeMillis();
        // Despite the name, this path uses the write timeout, and the read below waits this long
        // plus 2000 ms.
        long waitTimeOut = getWriteTimeOut();


        DeviceLogUtils.packageLog(logInfo, "使用传统socket" + " tmModelType=" + tmModelType + " 当前打印字节： " + byteBean.getT().length + " 线程延迟：" + waitTimeOut);

        // An invalid host only logs and returns without an exception, and sendData then takes the
        // result from ticketDataWork, which has read no reply.
        if (SocketClientManager.getInstance().isValidHost(host)) {

            FySocketClient socketClient = SocketClientManager.getInstance().addSocket(host, port, logInfo);

            if (socketClient == null || socketClient.isClosed()) {
                throw new DeviceException(4, "【" + host + I18nUtils.getString(R.string.nwang_luo_da_yin_ji_wei_lian_jie));
            }
            try {
                // 写入执行
                long writeStartTime = System.currentTimeMillis();
                socketClient.write(byteBean.getT());

                // 写入查询打印状态
                if (!isOpenCashBox) {
                    // The state query follows the ticket so that the read below can receive the
                    // printer's status reply.
                    socketClient.write(ESCCommand.READ_TICKET_PRINT_STATE);
                }

                DeviceLogUtils.packageLog(logInfo, "socket写入字节：" + byteBean.getT().length + " 花费时间：" + (System.currentTimeMillis() - writeStartTime));
            } catch (Exception e) {
                // Any write failure closes the client and is rethrown as code 4.
                socketClient.close();
                XLog.e(" 向socket发送打印命令失败 " + e.getMessage());
                throw new DeviceException(4, I18nUtils.getString(R.string.da_yin_ji_xie_ru_shu_ju_yi_chang_le));
            }

            //  如果是开钱箱则，只需要写入就行
            if (isOpenCashBox) {
                return;
            }

            long readStartTime = System.currentTimeMillis();
            // For example, 4000 bytes gives 2000 + 2000 = 4000 ms.
            long readTimeOut = waitTimeOut + 2000L;

            byte[] bytes = socketClient.read(readTimeOut);
            // 检测打印状态
            ticketDataWork.checkPrintState(logInfo, readTimeOut, System.currentTimeMillis() - readStartTime, bytes);

            //保护内部打印机，再次延迟等待时间
            waitThread(startTime, readStartTime);
        } else {
            DeviceLogUtils.packageLog(logInfo, "host无效！");
        }
    }

    /**
     * 使用mina发送打印数据
     */
    private void sendDataWithMina(String host, int port) throws DeviceException {
        long waitTimeOut = getWriteTimeOut();
        long startTime = System.currentTimeMillis();
        DeviceLogUtils.packageLog(logInfo, "使用mina发送打印 " + " tmModelType=" + tmModelType + " 当前打印字节： " + byteBean.getT().length + " 线程延迟：" + waitTimeOut);
        MinaTcpClient tcpClient = SocketClientManager.getInstance().addClient(host, port);
        // Records whether a new connection was made; the flag is passed on to socketConnectInit.
        boolean isReConnection = true;
        if (tcpClient == null) {
            throw new DeviceException(4, I18nUtils.getString(R.string.wang_luo_da_yin_ji_pei_zhi_you_yi_chang));
        }
        // A connected client with a session is reused; otherwise it is closed and reconnected, and
        // a failed reconnect or a client that is still disconnected raises code 4.
        if (tcpClient.isConnected() && tcpClient.getSession() != null) {
            isReConnection = false;
        } else {
            tcpClient.close();
            try {
                tcpClient.reconnect();
            } catch (Exception e) {
                e.printStackTrace();
                throw new DeviceException(4, "【" + host + I18nUtils.getString(R.string.nwang_luo_da_yin_ji_lian_jie_shi_bai));
            }
        }
        if (!tcpClient.isConnected()) {
            throw new DeviceException(4, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_wei_lian_jie));
        }

        // 开钱箱不做以下处理
        if (!isOpenCashBox) {
            // 检测打印机状态
            ticketDataWork.checkTicketState(logInfo, tcpClient);
            // For a print job, state check, connection setup and ESC packaging run before the
            // write, in that order; cash-box jobs skip all three.
            ticketDataWork.socketConnectInit(isReConnection, logInfo, tcpClient);
            ticketDataWork.packageEsc();
        }

        WriteFuture writeFuture = null;
        IoSession ioSession = tcpClient.getSession();
        long writeStartTime = System.currentTimeMillis();
        // Raw byte payloads are wrapped in an IoBuffer; any other type writes the STByteBean
        // object itself and leaves encoding to the session.
        if (SocketType.CLIENT_REQ_BYTE == (this.byteBean.getType())) {

            // 位图数据分包写入，其余一次写入
            if (this.isBitmapPrint) {
                printBitmapEsc(writeStartTime,ioSession);
            } else {
                IoBuffer ioBuffer = IoBuffer.wrap(byteBean.getT());

                writeFuture = ioSession.write(ioBuffer);
                ioBuffer.free();
                // Reaching the time limit is not treated as a failure; only an exception recorded
                // on the future is.
                writeFuture.awaitUninterruptibly(WRITE_MAX_TIME);
            }

            DeviceLogUtils.packageLog(logInfo, "socket写入字节：" + byteBean.getT().length + " 花费时间：" + (System.currentTimeMillis() - writeStartTime));
        } else {
            writeFuture = ioSession.write(byteBean);
            writeFuture.awaitUninterruptibly(WRITE_MAX_TIME);
            DeviceLogUtils.packageLog(logInfo, "socket写入对象：" + byteBean + " 花费时间：" + (System.currentTimeMillis() - writeStartTime));
        }

        // The bitmap path leaves writeFuture null, so its errors surface only through
        // printBitmapEsc's own exception.
        if (writeFuture != null && writeFuture.getException() != null) {
            writeFuture.getException().printStackTrace();
            throw new DeviceException(4, I18nUtils.getString(R.string.da_yin_ji_xie_ru_shu_ju_yi_chang_le));
        }
        // 开钱箱不需要等待打印结果
        if (!isOpenCashBox) {
            //等待结果 非开箱
            ticketDataWork.waitTicketRead(logInfo, tcpClient, waitTimeOut,isBitmapPrint);
        }
        //保护内部打印机，再次延迟等待时间
        waitThread(startTime, writeStartTime);
    }

    /**
     * 位图数据分包写入
     * @param writeStartTime
     * @param ioSession
     */
    private void printBitmapEsc(long writeStartTime,IoSession ioSession) throws DeviceException {
        WriteFuture writeFuture;
        IoBuffer buffer ;
        try {
            byte[] bitmapBytes=byteBean.getT();
            long writeTime;
            //分包写入，每包最多WRITE_MAX_SIZE字节
            for (int i=0;i<bitmapBytes.length;i=i+WRITE_MAX_SIZE){
                // Every packet is full size except the last, which takes the remainder.
                int writeNum= Math.min(WRITE_MAX_SIZE, bitmapBytes.length - i);
                buffer=IoBuffer.wrap(bitmapBytes, i, writeNum);
                writeFuture=ioSession.write(buffer);

                writeFuture.awaitUninterruptibly(WRITE_MAX_TIME);

                buffer.free();
                // Pauses 8 ms between packets.
                Thread.sleep(8L);
            }

            writeTime = System.currentTimeMillis() - writeStartTime;
            DeviceLogUtils.packageLog(logInfo, "Bitmap socket写入字节：" + bitmapBytes.length + " 花费时间：" + writeTime);

            // After all packets, sleeps ten times the total write time; for example, 300 ms of
            // writing adds a 3000 ms pause.
            Thread.sleep(writeTime * 10);

        } catch (Exception e) {
            // Any failure here, including an interrupted sleep, becomes code 4.
            throw new DeviceException(4, I18nUtils.getString(R.string.da_yin_ji_xie_ru_shu_ju_yi_chang_le));
        }
    }

    /**
     * Description  线程等待,防止内部打印机打印超时乱码问题
     **/
    private void waitThread(long startTime, long writeStartTime) {
        // 防止打印乱码，增加线程等待
        long writeElapsed = System.currentTimeMillis() - writeStartTime;

        long writeWaitTime = getWaitTimeOut();

        // Sleeps only the part of the minimum wait not already spent; for example, a 2800 ms
        // minimum with 900 ms elapsed sleeps 1900 ms.
        long waitTime = writeWaitTime - writeElapsed;

        // 如果写入耗时超过1000ms，则不再等待
        if (writeElapsed >= 1000L){
            waitTime=0L;
        }

        if (waitTime > 0) {
            DeviceLogUtils.packageLog(logInfo, "防止打印乱码，线程强制等待 " + waitTime + "毫秒");
            try {
                // An interruption simply ends the wait early.
                Thread.sleep(waitTime);
            } catch (Exception e) {

            }

        }
        DeviceLogUtils.packageLog(logInfo, "打印字节=" + byteBean.getT().length + " 最终总耗时：" + (System.currentTimeMillis() - startTime) + " 写入等待耗时=" + writeElapsed + " 写入最小等待=" + writeWaitTime + " 强制线程等待=" + waitTime);
    }

    /**
     * Meaningful only after sendData returns; initTicket resets it to false.
     */
    public boolean isPrintSuccess() {
        return isPrintSuccess;
    }

    /**
     * 检测端口联通
     *
     * @param ip
     * @param port
     * @param connectTimeOut
     * @return
     */
    public boolean isCheckTicketOk(String ip, int port, int connectTimeOut) {
        // True only if a TCP connect to ip and port completes within connectTimeOut ms; the socket
        // is closed at once and no data is sent.
        boolean isConnect = true;

        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port),
                    connectTimeOut);
            socket.close();
        } catch (Exception e) {
            isConnect = false;
            e.printStackTrace();

        }
        return isConnect;
    }
}
