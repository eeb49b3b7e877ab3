/*
 * Builds QR code content strings and renders them with ZXing's QRCodeWriter into black-and-white
 * ARGB bitmaps. Every failure path returns null instead of throwing.
 */
package com.talvatia.pay.saas.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成（ZXing）。
 */
public final class QrCodeUtil {

    private QrCodeUtil() {
    }

    /**
     * 扫码登录二维码的内容：商户手机端扫码后据此确认登录本设备。
     * 格式 {@code qrlogin?appSn=<设备序列号>&verifyCode=<校验码>}。
     */
    public static String loginContent(String appSn, String verifyCode) {
        // Null inputs become empty, and Uri.encode escapes characters such as & and =, so an appSn
        // of "A&B" becomes "A%26B" and cannot break the query.
        return "qrlogin?appSn=" + Uri.encode(appSn == null ? "" : appSn)
                + "&verifyCode=" + Uri.encode(verifyCode == null ? "" : verifyCode);
    }

    /** 边长 size 像素的黑白二维码；内容为空或生成失败时返回 null。 */
    public static Bitmap bitmap(String text, int size) {
        // Square output with the quiet border kept.
        return createQRCodeBitmap(text, size, size, false);
    }

    /**
     * 保留一个模块宽的白边（调用方的 trimWhite 都是 false）。
     *
     * @return 二维码图片；内容为空、尺寸无效或生成失败时返回 null
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, boolean trimWhite) {
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A one-module quiet zone instead of ZXing's larger default.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The bitmap uses the matrix size, which can exceed the requested width and height
            // when the code needs more modules than pixels.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are stored row-major, so pixel (x, y) sits at index y * w + x, which
                    // is the layout setPixels expects with stride w.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
