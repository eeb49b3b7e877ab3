package com.talvatia.pay.device;

import android.app.Application;

import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.translate.I18nUtils;

/**
 * The device layer's part of CustomApplicaiton.onCreate, in the same order, without the app's
 * network services (MQTT, WebSocket, updates).
 */
public class DeviceTestApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        I18nUtils.init(this);
        XLog.init(LogLevel.ALL);
        SSAppConfig.init(this);
        LoginCtrl.getInstance().init(this);
        SSDeviceManager.getInstance().init(this);
    }
}
