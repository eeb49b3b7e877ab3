/*
 * Ordered request-parameter map that ignores null values and always starts with the device
 * language. Values that must be signed go into signHashMap via putSignParam. calcMd5Sign or
 * calcMacSign then computes "sign" over their sorted key=value text and copies them into the map
 * itself, so both the signature and the signed values are sent. The public flags tell HttpManager
 * which client to use, whether to log and which files to upload.
 */
package com.talvatia.pay.http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpParams extends LinkedHashMap<String, Object> {
  /**
   * Default tag built from the creation time in milliseconds, passed back in HttpStatus.tag.
   */
  public String tag = "__" + System.currentTimeMillis();
  public List<HttpFile> httpFiles;
  public boolean longRequest = true;
  public boolean enableSign = true;
  public boolean showLog = true;
  public final Map<String, String> signHashMap = new LinkedHashMap<>();

  public HttpParams() {
    String locale = Locale.getDefault().getLanguage();
    put("language", locale);
  }

  @Override
  public void clear() {
    super.clear();
    signHashMap.clear();
    // Resets files and signed values too, which also removes the language entry the constructor
    // added.
    httpFiles = null;
  }

  @Override
  public Object put(String key, Object value) {
    // A null value is neither stored nor used to remove an existing entry for the key.
    return null == value ? null : super.put(key, value);
  }

  public void putSignParam(String key, String value) {
    if (value != null) {
      signHashMap.put(key, value);
    }
  }

  public void calcMd5Sign(String md5Key) {
    // With signed values {b=2, a=1} the hashed text is "a=1&b=2" followed by the key, and a null
    // key adds nothing.
    put("sign", md5(signText() + (null == md5Key ? "" : md5Key)));
    putAll(signHashMap);
  }

  public void calcMacSign(String macKey) {
    put("sign", MacEcbUtils.getMac(macKey, signText()));
    putAll(signHashMap);
  }

  private String signText() {
    // Keys are sorted in String natural order and values are not encoded; an empty map gives "".
    List<String> keys = new ArrayList<>(signHashMap.keySet());
    Collections.sort(keys);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < keys.size(); i++) {
      if (i > 0) {
        text.append('&');
      }
      String key = keys.get(i);
      text.append(key).append('=').append(signHashMap.get(key));
    }
    return text.toString();
  }

  public static String md5(String text) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder(32);
      for (byte value : bytes) {
        // Two lowercase hex digits per byte, giving 32 characters for the 16-byte digest.
        result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      return result.toString();
    } catch (Exception exception) {
      throw new IllegalStateException(exception);
    }
  }
}
