/*
 * Decrypts Base64 text with Triple DES (DESede) in ECB mode with PKCS7 padding and returns the
 * plaintext read as US-ASCII.
 */
package com.talvatia.pay.baselibrary.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES PKCS7Padding方式解密
 */
public final class Des3PKCS7 {
    private Des3PKCS7() {
    }

    public static String decrypt(String src_str, String key_str) throws Exception {
        // The key string's UTF-8 bytes are the raw key, not hashed; key, decoding and unpadding
        // errors reach the caller.
        SecretKey key = new SecretKeySpec(key_str.getBytes(StandardCharsets.UTF_8), "DESede/ECB/PKCS7Padding");
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        byte[] src = Base64.decode(src_str, Base64.DEFAULT);
        byte[] decode = cipher.doFinal(src);
        return new String(decode, StandardCharsets.US_ASCII);
    }
}
