/*
 * Computes an 8-byte MAC over UTF-8 text with triple DES in ECB mode and returns it as 16
 * uppercase hex characters. The text is zero-padded to a multiple of 8 bytes and all blocks are
 * XORed into one. That block is hex-encoded into 16 ASCII bytes. The first 8 of those bytes are
 * encrypted, XORed with the last 8 and encrypted again. Any failure, such as bad hex in the key or
 * a rejected key, is rethrown as IllegalArgumentException.
 */
package com.talvatia.pay.http;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class MacEcbUtils {
  private MacEcbUtils() {
  }

  public static String getMac(String macKeyHex, String text) {
    try {
      byte[] macKey = hexString2Bytes(macKeyHex);
      byte[] source = text.getBytes(StandardCharsets.UTF_8);
      // Rounds up to whole 8-byte blocks, e.g. 13 bytes becomes (20 / 8) * 8 = 16. The extra bytes
      // stay zero.
      int paddedLength = ((source.length + 7) / 8) * 8;
      byte[] padded = new byte[paddedLength];
      System.arraycopy(source, 0, padded, 0, source.length);

      // Starts zeroed, so the first block is simply copied in and later blocks are folded onto it.
      byte[] xor = new byte[8];
      for (int offset = 0; offset < padded.length; offset += 8) {
        for (int i = 0; i < 8; i++) {
          xor[i] ^= padded[offset + i];
        }
      }
      // 8 bytes become 16 uppercase hex characters, which are split into two 8-byte halves.
      byte[] hex = bytesToHexString(xor).getBytes(StandardCharsets.US_ASCII);
      byte[] left = new byte[8];
      byte[] right = new byte[8];
      System.arraycopy(hex, 0, left, 0, 8);
      System.arraycopy(hex, 8, right, 0, 8);

      byte[] encrypted = tridesCrypt(left, macKey);
      for (int i = 0; i < 8; i++) {
        encrypted[i] ^= right[i];
      }
      return bytesToHexString(tridesCrypt(encrypted, macKey));
    } catch (Exception exception) {
      throw new IllegalArgumentException("Invalid MAC key", exception);
    }
  }

  /**
   * A 16-byte key is expanded to K1K2K1 (24 bytes), while other lengths are copied up to 24 bytes
   * with the rest left zero. NoPadding requires 8-byte input, which both calls in getMac provide.
   */
  private static byte[] tridesCrypt(byte[] input, byte[] key) throws Exception {
    byte[] keyBytes = new byte[24];
    if (key.length == 16) {
      System.arraycopy(key, 0, keyBytes, 0, 16);
      System.arraycopy(key, 0, keyBytes, 16, 8);
    } else {
      System.arraycopy(key, 0, keyBytes, 0, Math.min(24, key.length));
    }
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
    return cipher.doFinal(input);
  }

  private static byte[] hexString2Bytes(String value) {
    // With an odd length the last character is parsed alone, e.g. "ABC" gives 0xAB then 0x0C.
    int length = (value.length() + 1) / 2;
    byte[] result = new byte[length];
    for (int i = 0; i < length; i++) {
      int index = i * 2;
      result[i] = (byte) Integer.parseInt(value.substring(index, Math.min(index + 2, value.length())), 16);
    }
    return result;
  }

  private static String bytesToHexString(byte[] input) {
    StringBuilder result = new StringBuilder(input.length * 2);
    for (byte value : input) {
      // Uppercase here, unlike the lowercase digits in HttpParams.md5.
      result.append(String.format(Locale.ROOT, "%02X", value & 0xff));
    }
    return result.toString();
  }
}
