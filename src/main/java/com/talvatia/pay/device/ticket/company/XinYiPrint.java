/*
 * Opens the cash drawer by piping the echo command in CASHBOX_CMD_OPEN into a shell, which writes
 * to a device node. openCashBox hands the work to a single-thread executor. While isWrite is set,
 * a new request returns without queuing another write. writeCmd starts sh, writes and flushes the
 * command, and then waits 300 ms before closing the stream and destroying the process.
 */
package com.talvatia.pay.device.ticket.company;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.action.FUCashBoxAction;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 信e打印机，只支持钱箱
 */
public class XinYiPrint implements FUCashBoxAction {
    public static final String TAG = "XinYiPrint";

    /**
     * Set for the duration of writeCmd and read by cashBox; only the executor thread writes it.
     */
    boolean isWrite;

    protected ExecutorService executorService = Executors.newSingleThreadExecutor();

    public static final String CASHBOX_CMD_OPEN = "echo 1 > /dev/xhx/cashbox_en \n";

    private void writeCmd(boolean isOpen) {
        isWrite = true;
        // isOpen only picks the word used in the log lines.
        String cashTips = I18nUtils.getString(isOpen ? R.string.da_kai : R.string.close);
        OutputStream dataOutputStream = null;
        Process process = null;

        try {
            //启动shell进程写入钱箱节点
            process = Runtime.getRuntime().exec("sh");
            dataOutputStream = process.getOutputStream();

            // The command text, including its trailing newline, goes to the shell's standard
            // input; the flush pushes it out before the pause.
            dataOutputStream.write(CASHBOX_CMD_OPEN.getBytes());
            dataOutputStream.flush();
            XLog.i(TAG + " " + cashTips + "钱箱成功");
        } catch (Exception e) {
            XLog.e(TAG + " " + cashTips + " 钱箱失败", e);
        } finally {
            try {
                // The 300 ms pause runs before the stream is closed and the process destroyed,
                // which gives the shell time to run the echo; it happens on success and on failure
                // alike.
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //关闭输出流
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        isWrite = false;
        try {
            // Clears the executor thread's interrupt status, so a pending interrupt does not carry
            // over to the next queued task.
            Thread.interrupted();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openCashBox() {
        cashBox(true);
    }

    private void cashBox(final boolean isOpen) {
        // A request that arrives while a write is in progress is dropped, not queued.
        if (isWrite) {
            return;
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                writeCmd(isOpen);
            }
        });
    }
}
