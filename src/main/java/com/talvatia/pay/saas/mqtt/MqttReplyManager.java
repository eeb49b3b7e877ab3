/*
 * Acknowledges a handled MQTT message by posting its id to the MQTT_UPDATE_MSG_STATE endpoint on
 * the SaaS URL; the outcome is only logged.
 */
package com.talvatia.pay.saas.mqtt;

import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;

import java.util.Collections;

public final class MqttReplyManager {
  private static final String TAG = "MqttReplyManager";

  private MqttReplyManager() {
  }

  public static void acknowledge(String mqttId) {
    // Empty ids and "0" are skipped, and no request is sent.
    if (TextUtils.isEmpty(mqttId) || "0".equals(mqttId)) {
      return;
    }
    HttpParams params = HttpUtils.getHttpParams();
    // The id is sent as a one-element list.
    params.put("mqttIdList", Collections.singletonList(mqttId));
    HttpUtils.asyncWithUri(LMAppConfig.getSaasUrl(true), HttpUri.MQTT_UPDATE_MSG_STATE, params, new HttpCallback() {
      @Override
      public void onResponse(HttpStatus status) {
        // A null status counts as failure and is logged with an empty code and message.
        if (status != null && status.success) {
          XLog.tag(TAG).d("MQTT消息应答成功 mqttId=" + mqttId);
        } else {
          XLog.tag(TAG).w("MQTT消息应答失败 mqttId=" + mqttId + ", code=" + (status == null ? "" : status.code)
              + ", msg=" + (status == null ? "" : status.msg));
        }
      }
    });
  }
}
