/*
 * Sends ESC-formatted tickets and cash-drawer commands to a Bluetooth printer identified by a
 * stored address. doPrint builds the command bytes once, gets or creates the connection work from
 * SSBluetoothManager for that address, writes the bytes once per requested copy with a wait after
 * each write, then reports the outcome through notifyAction. The address is the shared state:
 * printing, the connection check, closing and the cash drawer all look up the manager's work by
 * it, and changing it drops the work held for the previous address.
 */
package com.talvatia.pay.device.ticket.company;

import android.content.Context;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.device.bean.TicketPrintBean;
import com.talvatia.pay.device.bluetooth.SSBluetoothDataWork;
import com.talvatia.pay.device.bluetooth.SSBluetoothManager;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.device.constants.DeviceConnectType;
import com.talvatia.pay.device.ticket.AbstractTicketAction;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.device.utils.WriteUtils;
import com.talvatia.pay.saas.constants.DataConstants;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

public class BluetoothTicketPrint extends AbstractTicketAction {
    /**
     * Key under which SSBluetoothManager holds this printer's connection work; empty or null means
     * no printer is configured.
     */
    private String bluetoothAddress;
    private static final String TAG = "BluetoothTicketPrint";

    public BluetoothTicketPrint(Context context) {
        super(context);
    }


    /**
     * 读取预估打印打印等待时间，打印字节情况来确定线程等待
     *
     * @param sendTime  发送打印指令的时间
     * @param cmdLenght 打印指令的字节数
     */
    private void sleepTime(StringBuffer sb, long sendTime, long cmdLenght) {
        try {
            //统计写入指令花费时间
            long writeTime = System.currentTimeMillis() - sendTime;
            long writeThreadSleep = 800L;
            //额外再等待线程结束
            long extraWaitTime = (long) ((cmdLenght / 9000f) * 1000) + writeThreadSleep;
            if (extraWaitTime < writeThreadSleep) {
                extraWaitTime = writeThreadSleep;
            }
            // An interrupt or any other exception ends the wait early and is swallowed, so the log
            // line is skipped and printing goes on.
            Thread.sleep(extraWaitTime);
            DeviceLogUtils.packageLog(sb, "打印字节=" + cmdLenght + " 写入耗时等待=" + writeTime + " 额外线程等待=" + extraWaitTime);
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void doPrint(final TicketPrintBean bean) throws DeviceException {
        StringBuffer printLogBuffer = new StringBuffer();
        DeviceLogUtils.packageLogStart(printLogBuffer, "蓝牙发送打印命令（actionId=" + bean.getActionId() + " , idList=" + bean.getInfoIdList());
        SSBluetoothDataWork printDataWork = getBluetoothWork(printLogBuffer, bean);
        // connect receives a StringBuilder copy of the log, so anything it appends does not reach
        // printLogBuffer. A null work means getBluetoothWork has already reported the missing
        // address.
        if (printDataWork != null && printDataWork.connect(new StringBuilder(printLogBuffer))) {
            try {
                long sendTime = System.currentTimeMillis();
                // True when the configured ticket company is listed in CUT_RONGDA_LIST; the flag
                // goes to ESCTicketHelps.print along with the buzzer setting.
                boolean isNeedCmdCutPaper = DataConstants.TmModelType.CUT_RONGDA_LIST.contains(SSAppConfig.getDeviceConfig().getTicketCompany());
                ESCCommand escCommand = ESCTicketHelps.print(bean, SSAppConfig.getTicketConfig().isBuzzerSwitch(), isNeedCmdCutPaper, null);
                // The bytes are built once and the same array is written for every copy.
                byte[] bt = WriteUtils.getBytes(escCommand.getCommands(), escCommand.getSize(), 1);
                // With a print count of zero or less nothing is written, yet success (code 0) is
                // still reported.
                for (int i = 0; i < bean.getPrintCount(); i++) {
                    printDataWork.write(bt);
                    sleepTime(printLogBuffer,sendTime,escCommand.getSize());
                }
                DeviceLogUtils.packageLogEnd(printLogBuffer, "蓝牙发送打印命令成功");
                notifyAction(0, I18nUtils.getString(R.string.xiao_piao_da_yin_cheng_gong), bean);
            } catch (Exception e) {
                // Any exception from building or writing the commands lands here; code 5 is
                // reported and the work is reset.
                XLog.e("BluetoothTicketPrint 蓝牙打印失败", e);
                DeviceLogUtils.packageLogEnd(printLogBuffer, "向蓝牙打印机写入命令失败，请检查打印机连接状态");
                notifyAction(5, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_da_yin_shi_bai_dqing_jian_cha_hou_zhong_shi), bean);
                if (printDataWork != null) {
                    printDataWork.reset();
                }
            }
        } else {
            // The work is null or connect failed. A missing address was already reported as code
            // 4. A failed connect is reported here.
            DeviceLogUtils.packageLogEnd(printLogBuffer);
            if (printDataWork != null) {
                notifyAction(5, I18nUtils.getString(R.string.xiao_piao_da_yin_ji_da_yin_shi_bai_dqing_jian_cha_hou_zhong_shi), bean);
            }
        }
    }

    @Override
    public boolean isCanTask() {
        // Only checks that an address is set; it neither checks nor opens the connection.
        if (TextUtils.isEmpty(bluetoothAddress)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isConnected() {
        if (TextUtils.isEmpty(bluetoothAddress)) {
            return false;
        }
        // Uses get rather than getOrCreate, so this check never creates connection work.
        SSBluetoothDataWork printDataWork = SSBluetoothManager.getInstance().get(bluetoothAddress);
        return printDataWork != null && printDataWork.isConnected();
    }

    @Override
    public void close() {
        if (!TextUtils.isEmpty(bluetoothAddress)) {
            SSBluetoothManager.getInstance().remove(bluetoothAddress);
        }
    }

    public void reset() {
        close();
        SSDeviceManager.getInstance().notifyDelayConnectBluetooth();
    }

    @Override
    public void open() {

    }

    @Override
    public DeviceConnectType getDeviceConnectType() {
        return DeviceConnectType.BLTTOCH;
    }

    @Override
    public void workPrint(final TicketPrintBean bean) {

    }

    public void setBluetoothAddress(String bluetoothAddress) {
        // The old address's work is removed when an old address exists and the new one is empty or
        // different; setting the same address again keeps its connection. For example, switching
        // from A to B removes A's work, while setting A twice removes nothing.
        if ((TextUtils.isEmpty(bluetoothAddress) || !bluetoothAddress.equals(this.bluetoothAddress)) && !TextUtils.isEmpty(this.bluetoothAddress)) {
            SSBluetoothManager.getInstance().remove(this.bluetoothAddress);
        }
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public void openCashBox() {
        if (TextUtils.isEmpty(bluetoothAddress)) {
            return;
        }
        SSBluetoothDataWork work = SSBluetoothManager.getInstance().get(bluetoothAddress);
        // The drawer command is only sent over work that already exists and is connected; no
        // connection is attempted, and write errors are only printed.
        if (work != null && work.isConnected()) {
            try {
                work.write(ESCCommand.openCashBox());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private SSBluetoothDataWork getBluetoothWork(StringBuffer printLogBuffer, TicketPrintBean bean) {
        if (TextUtils.isEmpty(bluetoothAddress)) {
            DeviceLogUtils.packageLog(printLogBuffer, "蓝牙地址未配置");
            // Code 4 marks a missing address; doPrint then gets null and skips both connecting and
            // its own failure report.
            notifyAction(4, I18nUtils.getString(R.string.lan_ya_di_zhi_wei_pei_zhi), bean);
            return null;
        } else {
            return SSBluetoothManager.getInstance().getOrCreate(context, bluetoothAddress);
        }
    }

    public static String parseBluetoothMac(String deivceId) {
        return DeviceUtils.getBluetoothMac(deivceId);
    }
}
