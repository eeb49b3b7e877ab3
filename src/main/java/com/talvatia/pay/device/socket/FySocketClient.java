/*
 * Wraps a blocking TCP socket to a printer. connect opens the socket with a 2 s timeout, write
 * sends raw command bytes, and read polls for a reply. checkDeviceState combines these to send a
 * status query and throws DeviceException unless the decoded state is NORMAL. connect always tears
 * down any earlier socket first, so one instance can be reconnected repeatedly, and callers use
 * isClosed to decide when to reconnect.
 */
package com.talvatia.pay.device.socket;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.DeviceLogUtils;
import com.talvatia.pay.device.DeviceException;
import com.talvatia.pay.device.command.ESCCommand;
import com.talvatia.pay.device.command.ESCPrintState;
import com.talvatia.pay.device.command.ESCTicketHelps;
import com.talvatia.pay.http.utils.Convert;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class FySocketClient {
    public static final String TAG = "FySocketClient";
    private OutputStream outputStream;
    private InputStream inputStream;
    Socket socket;
    private String host;
    private int port;
    public FySocketClient(String host, int port) {
        this.host = host;
        this.port = port;
    }
    public void connect() throws IOException {
        // Closing first stops a repeated connect from leaving the previous socket and streams
        // open.
        closeRunner();

        socket = new Socket();
        // Throws IOException after 2000 ms or on refusal. That leaves an unconnected socket and
        // null streams, so isClosed reports true.
        socket.connect(new InetSocketAddress(host, port), 2000);

        XLog.d(TAG+" "+host+" 连接socket成功！");
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }
    private void closeRunner(){
        if(outputStream != null){
            try {
                outputStream.close();
            }catch (Exception  e){
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                // Only the reference is dropped here; closing the socket below also closes its
                // input stream.
                inputStream = null;
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        if (socket != null){
            try {
                socket.close();
            }catch (Exception e){

            }
        }
        socket = null;
    }
    public void close(){
        XLog.d(TAG+" "+host+" 断开socket连接！");
        closeRunner();
    }
    /**
     * Requires a live connection: after close or a failed connect outputStream is null and this
     * throws NullPointerException.
     */
    public void write(byte[] command) throws  IOException{
        outputStream.write(command);
        outputStream.flush();
    }
    /**
     * Returns the first chunk of bytes that becomes available, or null if the socket is closed or
     * nothing arrives before waitTime ms.
     */
    public byte[] read(long waitTime){

        if (isClosed()){
            return null;
        }
        byte[] bytes = null;
        if (inputStream != null) {
            long stime = System.currentTimeMillis();
            boolean flag = false;
            while (!flag && (System.currentTimeMillis() - stime) < waitTime) {
                try {
                    int available = inputStream.available();
                    if (available > 0) {
                        bytes = new byte[available];
                        inputStream.read(bytes, 0, available);
                        flag = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The 200 ms sleep runs even after data arrives, so each reply costs at least
                    // 200 ms, and a 2000 ms wait gives about ten polls.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            XLog.d(TAG + " 读取状态耗时：" + (System.currentTimeMillis() - stime));
        }
        return bytes;
    }

    public boolean isClosed(){
        // True before the first connect, after close, and after a failed connect.
        return socket == null || outputStream == null || socket.isClosed() || !socket.isConnected();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /***
     * 打印机状态
     */
    ESCPrintState deviceStatus;
    /**
     * A write failure is logged and thrown as code 4. A null read result still goes to
     * getStateError. Any state other than NORMAL closes the socket before throwing code 1, so the
     * next addSocket reconnects.
     */
    public void checkDeviceState(StringBuffer stringBuffer) throws DeviceException {
        try {
            write(ESCCommand.getQueryStateBytes(ESCCommand.ESC_QUYER_STATUS.PRINTER_OFFLINE));
        } catch (Exception e) {
            DeviceLogUtils.packageLog(stringBuffer,"监测打印机状态写入异常："+e.getMessage());
            throw new DeviceException(4, I18nUtils.getString(R.string.da_yin_ji_xie_ru_shu_ju_yi_chang_le));
        }

        byte[] code = null;
        try {
            code = read(2000);
        } catch (Exception e) {
            DeviceLogUtils.packageLog(stringBuffer,"打印机状态查询失败！");
        }

        deviceStatus = ESCTicketHelps.getStateError(code);
        DeviceLogUtils.packageLog(stringBuffer,"打印机状态 "+deviceStatus+" 返回数据："+ Convert.bytesToHexString(code, " "));
        if (deviceStatus != ESCPrintState.NORMAL) {
            close();
            throw new DeviceException(1, deviceStatus.getMsg());
        }
    }
}
