/*
 * Contract for a customer display: clear it, show text or a bitmap, and report whether one is
 * present.
 */
package com.talvatia.pay.device.action;

import android.graphics.Bitmap;

/**
 * 客显屏
 */
public interface FULCDAction {

    void clearLCD();

    void showLCDText(String text);

    void showLCDImg(Bitmap bitmap);

    boolean hasLCD();
}
