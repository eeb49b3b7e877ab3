/*
 * Wraps each ticket's ESC bytes in HanYin framing that tags the job with its four-digit print
 * index, and takes the result from a reply the printer sends back. socketConnectInit sends
 * HY_CLEAR_CMD and waits up to a second for a reply, which is only logged. packageEsc then
 * rebuilds the byte bean, and waitTicketRead in TicketDataWork reads one reply and passes it to
 * onParseResponse. The constructor sets isWaitResponse and leaves isCanPrintState false, so no
 * separate print-state query follows.
 */
package com.talvatia.pay.device.socket.data;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.socket.MinaTcpClient;
import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;

public class HanYinDataWork extends TicketDataWork {

    // 清除缓存数据
    public static final byte[] HY_CLEAR_CMD = new byte[]{0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08};
    //  清除订单号
    public static final byte[] HY_CLEAR_ID_CMD = new byte[]{0x1D, 0x28, 0x48, 0x03, 0x00, 0x32, 0x30, 0x30};

    public static final byte[] HY_RSP_CLEAR_DONE_CMD = new byte[]{0x37, 0x25, 0x00};

    //页面打开
    public static final byte[] HY_OPEN_CMD = new byte[]{0x1D, 0x28, 0x48, 0x03, 0x00, 0x31, 0x30, 0x02};
    //订单号前缀
    public static final byte[] HY_PREFIX_CMD = new byte[]{0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30};

    public static final byte[] HY_RSP_ERROR_CMD = new byte[]{0x37, 0x23, 0x00};
    private boolean firstOpen;
    private String indexStr;

    public HanYinDataWork() {
        isCanTicketState = false;
        isWaitResponse = true;
    }

    @Override
    public void packageEsc() {
        super.packageEsc();
        // Zero-padded to four digits, so printIndex 7 gives "0007" and the bytes 0x30 0x30 0x30
        // 0x37. indexStr is kept for the log lines in the other methods.
        indexStr = String.format("%04d", printIndex);
        byte[] indexByte = indexStr.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteBean.getT().length + HY_OPEN_CMD.length +
                HY_PREFIX_CMD.length * 2 + indexByte.length * 2 +
                HY_CLEAR_ID_CMD.length * 2);
        // Frame order: open command, prefix and index, the original payload, prefix and index
        // again, then the clear-id command.
        byteBuffer.put(HY_OPEN_CMD);
        byteBuffer.put(HY_PREFIX_CMD);
        byteBuffer.put(indexByte);
        byteBuffer.put(byteBean.getT());
        byteBuffer.put(HY_PREFIX_CMD);
        byteBuffer.put(indexByte);
        byteBuffer.put(HY_CLEAR_ID_CMD);
        isWaitResponse = true;
        // byteBean now holds the framed array in place of the raw payload, so a second call to
        // packageEsc would wrap it again.
        byteBean.setT(byteBuffer.array());
        XLog.d("hanyinEsc 命令=\n" + Convert.bytesToHexString(byteBean.getT(), " "));
    }

    @Override
    public void socketConnectInit(boolean isReConnection, StringBuffer sb, MinaTcpClient minaTcpClient) {
        super.socketConnectInit(isReConnection, sb, minaTcpClient);
        if (!minaTcpClient.isConnected()) {
            return;
        }
        // The reply is only logged, and a null reply after the one-second wait does not stop
        // setup.
        byte[] readMessage = sendWaitReadData(HY_CLEAR_CMD, 1000L, minaTcpClient);
        DeviceLogUtils.packageLog(sb, "socketConnectInit " + indexStr + " 清除缓存数据字节 " + HY_CLEAR_CMD.length +
                " readMessage=" + Convert.bytesToHexStringSpace(readMessage));
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
    }


    @Override
    protected void onParseResponse(StringBuffer sb, MinaTcpClient minaTcpClient, IoBuffer readMessage) throws DeviceException {
        super.onParseResponse(sb, minaTcpClient, readMessage);
        // A missing message returns without setting isPrintSuccess, which socketConnectInit reset
        // to false.
        if (readMessage == null) {
            DeviceLogUtils.packageLog(sb, TAG + " onParseResponse " + indexStr + " readMessage=" + null);
            return;
        } else {
            byte[] msgByte = new byte[readMessage.limit()];
            readMessage.get(msgByte);
            DeviceLogUtils.packageLog(sb, TAG + " onParseResponse " + indexStr + " readMessage=" +
                    Convert.bytesToHexStringSpace(msgByte));
            // A reply counts as an error only if it is three bytes long and its first two bytes
            // match HY_RSP_ERROR_CMD; the third byte is not compared.
            if (msgByte.length == 3) {
                if (msgByte[0] == HY_RSP_ERROR_CMD[0] && msgByte[1] == HY_RSP_ERROR_CMD[1]) {
                    throw new DeviceException(6, I18nUtils.getString(R.string.han_yin_da_yin_ji_yi_chang));
                }
            }
        }
        // Any other reply, of any length, counts as a successful print.
        isPrintSuccess = true;
    }

}
