/*
 * Result object that HttpManager fills for every request, whether it succeeded or failed. Its
 * defaults describe a network failure: code ERR_NETOWRK, httpCode -1 and a localized failure
 * message. They stay in place until HttpManager.parse or the two-argument constructor overwrites
 * them. success is true only when code equals SUCCESS. The paging fields are filled only from
 * paged responses.
 */
package com.talvatia.pay.http;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 *
 * 返回值结构为：
 * {
 *     "resultCode": "000000",
 *     "resultMsg": "请求成功",
 *     "data": null
 * }
 * <p>
 * <p>
 * 分页接口返回格式为：
 * <p>
 * {
 *     "resultCode": "000000",
 *     "resultMsg": "请求成功",
 *     "pageNum": 1,
 *     "pageSize": 10,
 *     "totalPages": 10,
 *     "totalCount": 91,
 *     "data": []
 * }
 *
 */
public class HttpStatus<T> {
  /**
   * HttpManager sets this to the same element as rspData. T is not checked, so casting it is the
   * caller's responsibility.
   */
  public T obj;

  /**
   * 请求参数中设置的tag，会回传给返回体
   */
  public String tag;

  /**
   * 同http返回码
   */
  public int httpCode = -1;
  /**
   * 业务返回码
   */
  public String code = ERR_NETOWRK;
  /**
   * 业务返回描述
   */
  public String msg = I18nUtils.getString(R.string.qing_qiu_shi_bai);

  /**
   * Defaults to false; it is set only where code is compared with SUCCESS.
   */
  public boolean success;
  /**
   * 对应返回 data 结构
   */
  public JsonElement rspData;

  /**
   * 完整的返回体
   */
  public JsonObject rspObject;

  /**
   * Null when the response has no such field or it is JSON null; the same holds for the three
   * fields below.
   */
  public Integer pageNum;

  public Integer pageSize;

  public Integer totalPages;

  public Integer totalCount;

  /**
   * Epoch milliseconds set by HttpManager; endTime minus startTime is the logged request cost.
   */
  public long startTime;
  public long endTime;


  // 没网
  public static final String ERR_NETOWRK = "-1";
  // 其他问题
  public static final String OTHER_ERROR = "-3";
  // 请求成功
  public static final String SUCCESS = "000000";


  /**
   * Keeps the network-failure defaults until fields are assigned.
   */
  public HttpStatus() {
  }

  public HttpStatus(String code, String msg) {
    this.code = code;
    this.msg = msg;
    this.success = SUCCESS.equals(code);
  }
}
