/*
 * Single-method contract for a driver that can open the cash drawer.
 */
package com.talvatia.pay.device.action;

/**
 * 钱箱
 */
public interface FUCashBoxAction {

    void openCashBox();
}
