/*
 * Base behaviour for one ticket job on a MINA TCP connection, with hooks that printer-specific
 * subclasses override. packageEsc relies on init for byteBean and printIndex, and waitTicketRead
 * acts on the flags set during setup. isWaitResponse makes it wait for a reply that goes to
 * onParseResponse, isCanPrintState adds a print-state query checked by checkPrintState, and
 * isPrintSuccess records the outcome. checkTicketState queries printer status only when
 * isCanTicketState allows it. With the base defaults, waitTicketRead neither waits for a reply nor
 * queries print state.
 */
package com.talvatia.pay.device.socket.data;

import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCPrintState;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.socket.MinaTcpClient;
import com.talvatia.pay.device.socket.bean.STByteBean;
import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ReadFuture;

public class TicketDataWork {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Controls whether checkTicketState runs; HanYinDataWork and JiaBoDataWork leave it false.
     */
    protected boolean isCanTicketState = false;
    protected boolean isWaitResponse = false;
    protected boolean isCanPrintState = false;
    /**
     * Reset by socketConnectInit, and set only by a subclass parser or by checkPrintState.
     */
    protected boolean isPrintSuccess = false;
    /**
     * Set by readDeviceInfo from isCheckStrongPrint; it also adds 5 seconds to the wait through
     * waitTime.
     */
    protected boolean isStrongPrint;
    protected STByteBean byteBean;
    protected int printIndex;
    protected String model = "";
    protected String version = "";


    public void init(int printIndex, STByteBean byteBean) {
        this.printIndex = printIndex;
        this.byteBean = byteBean;
    }

    public void packageEsc() {

    }

    public boolean isPrintSuccess() {
        return isPrintSuccess;
    }

    /**
     * Writes the command, then waits up to waitTimeOutMillis for the next message, and returns
     * null when nothing arrives in time. MINA's session read() works only when the session config
     * turns on read operations.
     */
    protected byte[] sendWaitReadData(byte[] bytes, long waitTimeOutMillis, MinaTcpClient minaTcpClient) {
        byte[] resultByte = null;
        IoBuffer writeIoBuffer = IoBuffer.wrap(bytes);
        minaTcpClient.getSession().write(writeIoBuffer);
        writeIoBuffer.free();
        ReadFuture readFuture = minaTcpClient.getSession().read();
        readFuture.awaitUninterruptibly(waitTimeOutMillis);
        Object readObjet = readFuture.getMessage();
        if (readObjet != null) {
            IoBuffer readIoBuffer = (IoBuffer) readObjet;
            resultByte = new byte[readIoBuffer.limit()];
            readIoBuffer.get(resultByte);
        }
        return resultByte;
    }

    public void socketConnectInit(boolean isReConnection, StringBuffer sb, MinaTcpClient minaTcpClient) {
        isPrintSuccess = false;
    }


    protected void readDeviceInfo(StringBuffer sb, MinaTcpClient minaTcpClient) {
        long t = System.currentTimeMillis();
        // Each query waits up to one second, so a printer that does not answer costs about two
        // seconds here and leaves model and version null.
        byte[] readMessage = sendWaitReadData(ESCCommand.QUERY_MODEL, 1000, minaTcpClient);
        model = getString(readMessage);
        DeviceLogUtils.packageLog(sb,
                "socketConnectInit 查询设备型号=" + model +
                        " readMessage=" + Convert.bytesToHexStringSpace(readMessage));
        readMessage = sendWaitReadData(ESCCommand.QUERY_VERSION, 1000, minaTcpClient);
        version = getString(readMessage);
        // Runs after both queries because subclasses decide from model and version.
        isStrongPrint = isCheckStrongPrint();
        DeviceLogUtils.packageLog(sb,
                "socketConnectInit  查询设备版本=" + version + " 是否支持防漏打一票一控=" + isStrongPrint +
                        " 总耗时=" + (System.currentTimeMillis() - t) +
                        " readMessage=" + Convert.bytesToHexStringSpace(readMessage));
    }

    private String getString(byte[] data) {
        if (data == null) {
            return null;
        }
        String response = null;
        try {
            // Decoded with the platform default charset.
            response = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public void waitTicketRead(StringBuffer sb, MinaTcpClient minaTcpClient, long timeOutMillis, boolean isSkip) throws DeviceException {
        // Example: a 3000 ms timeout with strong print waits up to 3000 + 2000 + 5000 = 10000 ms
        // for each read below.
        timeOutMillis += 2000L + waitTime();
        long t = System.currentTimeMillis();
        try {
            // A fixed 600 ms pause comes before any reading, and an interruption is ignored.
            Thread.sleep(600L);
        } catch (Exception e) {
        }
        if (isWaitResponse) {
            ReadFuture readFuture = minaTcpClient.getSession().read();
            boolean isReadSuccess = readFuture.awaitUninterruptibly(timeOutMillis);
            // A timeout closes the connection and returns without throwing, leaving isPrintSuccess
            // false and skipping the print-state query.
            if (isReadSuccess && readFuture.isRead()) {
                onParseResponse(sb, minaTcpClient, (IoBuffer) readFuture.getMessage());
            } else {
                DeviceLogUtils.packageLog(sb, TAG + " 等待打印结果超时或读取未完成，关闭当前连接， waitTimeOut="
                        + timeOutMillis);
                minaTcpClient.close();
                return;
            }
        }
        // isSkip turns off only this query, not the reply wait above.
        if (isCanPrintState && !isSkip) {
            long readT = System.currentTimeMillis();
            byte[] readMessage = sendWaitReadData(ESCCommand.READ_TICKET_PRINT_STATE, timeOutMillis, minaTcpClient);
            checkPrintState(sb, timeOutMillis, System.currentTimeMillis() - readT, readMessage);
        }
        DeviceLogUtils.packageLog(sb, "waitTicketRead waitTimeOut=" + timeOutMillis
                + " 实际时间=" + (System.currentTimeMillis() - t));
    }

    protected void onParseResponse(StringBuffer sb, MinaTcpClient minaTcpClient, IoBuffer readMessage) throws DeviceException {
    }

    public void checkTicketState(StringBuffer stringBuffer, MinaTcpClient minaTcpClient) throws DeviceException {
        if (!isCanTicketState) {
            return;
        }
        byte[] readMessage = sendWaitReadData(ESCCommand.getQueryStateBytes(ESCCommand.ESC_QUYER_STATUS.PRINTER_OFFLINE), 1000,
                minaTcpClient);
        // No reply is not treated as an error.
        if (readMessage == null) {
            DeviceLogUtils.packageLog(stringBuffer, TAG + " 检测打印机状态返回数据：" + null);
            return;
        }
        ESCPrintState state = ESCTicketHelps.getStateError(readMessage);

        DeviceLogUtils.packageLog(stringBuffer, TAG + " 检测打印机状态 " + state +
                " 返回数据：" + Convert.bytesToHexString(readMessage, " "));
        // UNKONW passes along with NORMAL; any other state closes the connection before throwing
        // code 1.
        if (state != ESCPrintState.NORMAL && state != ESCPrintState.UNKONW) {
            minaTcpClient.close();
            throw new DeviceException(1, state.getMsg());
        }
    }

    public void checkPrintState(StringBuffer stringBuffer, long waitTimeOut, long useTime, byte[] readMessage) throws DeviceException {
        DeviceLogUtils.packageLog(stringBuffer, TAG + " 查询打印结果[ " +
                Convert.bytesToHexStringSpace(ESCCommand.READ_TICKET_PRINT_STATE) +
                "] 超时=" + waitTimeOut +
                " 实际耗时=" + useTime +
                " 返回=" + Convert.bytesToHexStringSpace(readMessage));
        // Success needs at least one byte, with the first byte zero; later bytes are ignored.
        if (readMessage == null || readMessage.length == 0 || readMessage[0] != 0) {
            throw new DeviceException(4,
                    I18nUtils.getString(R.string.cha_xun_da_yin_jie_guo_yi_chang_le));
        }
        isPrintSuccess = true;
    }

    public long waitTime() {
        // Strong-print jobs get 5 extra seconds, added in waitTicketRead.
        return isStrongPrint ? 5000L : 0L;
    }

    protected boolean isCheckStrongPrint() {
        return false;
    }
}
