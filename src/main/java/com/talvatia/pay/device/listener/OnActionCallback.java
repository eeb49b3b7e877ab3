/*
 * Callback that reports an action's result code and message, and whether an open succeeded.
 */
package com.talvatia.pay.device.listener;

/**
 * 设备动作结果回调
 */
public interface OnActionCallback {

    void onActionResult(int code, String msg);

    void onOpenResult(boolean isOpen, String msg);
}
