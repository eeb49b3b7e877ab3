/*
 * Adds JiaBo framing and result checking to ticket printing, switched on only when the connected
 * printer's model and firmware pass isCheckStrongPrint. socketConnectInit queries model and
 * version through readDeviceInfo, which sets isStrongPrint. packageEsc then wraps the payload in
 * start and end markers that carry the print index, and waitTicketRead waits for the printer's
 * status reply for onParseResponse. Without strong print the payload goes out unframed, and the
 * result comes from the READ_TICKET_PRINT_STATE query instead. packageEsc needs socketConnectInit
 * to run first, because isStrongPrint stays false until readDeviceInfo sets it.
 */
package com.talvatia.pay.device.socket.data;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.socket.MinaTcpClient;
import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class JiaBoDataWork extends TicketDataWork {

    public static final byte[] JB_PREFIX_CMD = new byte[]{0x1D, 0x0B, 0x01};
    public static final byte CMD_START = 0x01;
    public static final byte CMD_END = 0x02;


    public static final byte CMD_QUERY = 0x03;
    private boolean isNeedCheckVersion = true;
    private String indexStr;

    public JiaBoDataWork() {
        isCanTicketState = false;
        // This is only a starting value: a completed socketConnectInit overwrites it, so the
        // configured value applies only when the connection check there returns early.
        isCanPrintState = SSAppConfig.getTicketConfig().isTicketPing9100();
    }

    @Override
    public void packageEsc() {
        super.packageEsc();
        // isStrongPrint comes from readDeviceInfo; without it the payload is left as
        // super.packageEsc produced it.
        if (!isStrongPrint) {
            return;
        }
        indexStr = printIndex + "";
        byte[] indexByte = Convert.intTo4Bytes(printIndex);
        // The size is exact: payload plus two 3-byte prefixes, two 4-byte index copies and the two
        // marker bytes, so a 100-byte payload becomes 116 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteBean.getT().length +
                JB_PREFIX_CMD.length * 2 + indexByte.length * 2 + 2);
        byteBuffer.put(JB_PREFIX_CMD);
        byteBuffer.put(indexByte);
        byteBuffer.put(CMD_START);
        byteBuffer.put(byteBean.getT());
        byteBuffer.put(JB_PREFIX_CMD);
        byteBuffer.put(indexByte);
        byteBuffer.put(CMD_END);
        isWaitResponse = true;
        byteBean.setT(byteBuffer.array());
        XLog.d("JBEsc orderNoBytes=" + Convert.bytesToHexStringSpace(indexByte) + " 命令=\n"
                + Convert.bytesToHexStringSpace(byteBean.getT()));
    }

    @Override
    public void socketConnectInit(boolean isReConnection, StringBuffer sb, MinaTcpClient minaTcpClient) {
        super.socketConnectInit(isReConnection, sb, minaTcpClient);
        if (!minaTcpClient.isConnected()) {
            return;
        }
        readDeviceInfo(sb, minaTcpClient);
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        // The two result paths exclude each other: strong print waits for the status reply,
        // otherwise no reply is awaited and the print-state query runs instead.
        if (isStrongPrint) {
            isWaitResponse = true;
            isCanPrintState = false;
        } else {
            isWaitResponse = false;
            isCanPrintState = true;
        }
    }


    @Override
    protected void onParseResponse(StringBuffer sb, MinaTcpClient minaTcpClient, IoBuffer readMessage) throws DeviceException {
        super.onParseResponse(sb, minaTcpClient, readMessage);
        // 32 成功 34 漏打 35 打印纸没了 36 盖子开了 37 过热 38 切刀
        if (readMessage == null) {
            DeviceLogUtils.packageLog(sb, TAG + " onParseResponse " + indexStr + " readMessage=" + null);
        } else {
            byte[] msgByte = new byte[readMessage.limit()];
            readMessage.get(msgByte);
            DeviceLogUtils.packageLog(sb, TAG + " onParseResponse " + indexStr + " readMessage=" +
                    Convert.bytesToHexStringSpace(msgByte));
            // Shorter replies return with isPrintSuccess still false, giving neither success nor
            // an error.
            if (msgByte.length < 8) {
                return;
            }
            String errorMsg = null;
            int code = 5;
            // The status byte is at index 7. 0x22 to 0x26 map to error text thrown with code 5,
            // and 0x20 marks success. Any other value, like a short reply, ends with neither
            // success nor an exception.
            switch (msgByte[7]) {
                case 0x22:
                    errorMsg = I18nUtils.getString(R.string.yi_diu_shi_da_yin_dqing_zhong_xin_bu_da);
                    break;
                case 0x23:
                    errorMsg = I18nUtils.getString(R.string.str_printer_out_of_paper);
                    break;
                case 0x24:
                    errorMsg = I18nUtils.getString(R.string.cang_gai_yi_da_kai);
                    break;
                case 0x25:
                    errorMsg = I18nUtils.getString(R.string.da_yin_ji_guo_re_dqing_shao_hou_zai_shi);
                    break;
                case 0x26:
                    errorMsg = I18nUtils.getString(R.string.ka_qie_dao_le_dqing_jian_cha_da_yin_ji);
                    break;
                case 0x20:
                    code = 0;
                    isPrintSuccess = true;
                    break;
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                throw new DeviceException(code, errorMsg);
            }
        }
    }

    // 按型号判断固件版本日期是否支持防漏打
    @Override
    protected boolean isCheckStrongPrint() {
        // getString can return null, which TextUtils.isEmpty treats as empty, so a printer that
        // did not answer falls through to false.
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(model)) {
            isNeedCheckVersion = false;
            try {
                if (model.contains("C200I")) {
                    // Takes the eleven characters at indexes 3 to 13 and strips dashes. A shorter
                    // version string or leftover non-digits throw, are caught below, and give
                    // false.
                    String date = version.substring(3, 14);
                    return isCheckVersion(date.replace("-", ""), 20251217L);

                } else if (model.contains("D300I")) {
                    // For these models every non-digit character is dropped, so underscores,
                    // slashes and letters do not block the parse. A version with no digits leaves
                    // an empty string, whose parse throws.
                    return isCheckVersion(version.replace("_", "").replace("/",
                            "").replaceAll("[^0-9]", "").trim(), 20251202L);

                } else if (model.contains("MX-80H") || model.contains("MH-80X")) {
                    return isCheckVersion(version.replace("_", "").replace("/",
                            "").replaceAll("[^0-9]", "").trim(), 20260708L);

                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        // Models outside the three families checked above never get strong print.
        return false;
    }


    private boolean isCheckVersion(String versionStr, long checkVersion) {
        // Plain numeric comparison of the digit string against the model's threshold.
        return Long.parseLong(versionStr) >= checkVersion;
    }
}
