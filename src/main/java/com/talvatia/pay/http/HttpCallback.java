/*
 * Callback hooks: onHttpStart before sending, then onParseRspData and onResponse on the main
 * thread.
 */
package com.talvatia.pay.http;

abstract public class HttpCallback {

  abstract public void onResponse(HttpStatus status);

  public void onParseRspData(HttpStatus status) {

  }

  public void onHttpStart() {

  }
}
