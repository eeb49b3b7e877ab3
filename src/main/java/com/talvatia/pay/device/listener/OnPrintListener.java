/*
 * Single callback that delivers a print result as a code and a message.
 */
package com.talvatia.pay.device.listener;

/**
 * 打印结果监听，在主线程回调
 */
public interface OnPrintListener {

    void onPrintResult(int code, String msg);
}
