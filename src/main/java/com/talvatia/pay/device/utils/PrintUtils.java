/*
 * Converts Android bitmaps into ESC/POS raster data in steps: grayscale, nearest-neighbour resize,
 * black and white at one byte per pixel, then eight pixels per byte. All steps share the gray
 * helper, which weighs the colour channels and blends transparency toward white, so transparent
 * areas never print.
 */
package com.talvatia.pay.device.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 打印位图处理：灰度化、缩放、二值化、转 ESC 光栅数据
 */
public class PrintUtils {

    /**
     * 黑白分界，灰度低于此值打印为黑点
     */
    private static final int BLACK_THRESHOLD = 128;

    /**
     * 转为灰度图，透明像素视为白色
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width = bmpOriginal.getWidth();
        int height = bmpOriginal.getHeight();
        // width*height ints are held in memory at once, and a new ARGB_8888 bitmap is always
        // returned.
        int[] pixels = new int[width * height];
        bmpOriginal.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int gray = gray(pixels[i]);
            pixels[i] = Color.rgb(gray, gray, gray);
        }
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmpGrayscale.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmpGrayscale;
    }

    /**
     * 按最近邻缩放到指定大小
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == w && height == h) {
            // When the size already matches, the input itself is returned, not a copy.
            return bitmap;
        }
        int[] src = new int[width * height];
        bitmap.getPixels(src, 0, width, 0, 0, width, height);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Each target pixel takes the source pixel at the scaled position. Scaling 400 px wide
            // to 200, target x = 3 reads source x = 3*400/200 = 6. Integer division keeps every
            // index below the source size.
            int sy = y * height / h;
            for (int x = 0; x < w; x++) {
                dst[y * w + x] = src[sy * width + x * width / w];
            }
        }
        Bitmap resized = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        resized.setPixels(dst, 0, w, 0, 0, w, h);
        return resized;
    }

    /**
     * 二值化，每个像素一个字节：1 黑点，0 白点，长度为 宽*高
     */
    public static byte[] bitmapToBWPix(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // With the threshold at 128, a gray of 127 prints black and a gray of 128 prints
            // white.
            data[i] = (byte) (gray(pixels[i]) < BLACK_THRESHOLD ? 1 : 0);
        }
        return data;
    }

    /**
     * 每 8 个像素压成一个字节（高位在前），用于 GS v 0 光栅位图
     */
    public static byte[] pixToEscRastBitImageCmd(byte[] src) {
        // Integer division drops the last length % 8 pixels. Bits are packed across the whole
        // array without regard to rows, so a row width that is not a multiple of 8 shares a byte
        // with the next row.
        byte[] data = new byte[src.length / 8];
        for (int i = 0, k = 0; i < data.length; i++) {
            int b = 0;
            for (int bit = 0; bit < 8; bit++, k++) {
                // Earlier pixels land in higher bits, so pixels 1,0,1,1,0,0,0,0 give 0xB0.
                b = (b << 1) | (src[k] & 0x01);
            }
            data[i] = (byte) b;
        }
        return data;
    }

    private static int gray(int color) {
        int alpha = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // The red, green and blue weights are the standard luminance weights. Alpha then blends
        // the gray toward white: alpha 0 gives 255 and alpha 255 keeps the gray. Black at alpha
        // 128 gives (0 + 255*127)/255 = 127, which still prints black.
        int gray = (int) (r * 0.3 + g * 0.59 + b * 0.11);
        // 透明部分按白色处理
        return (gray * alpha + 255 * (255 - alpha)) / 255;
    }
}
