/*
 * Runs the app-wide initializers in a fixed order at process start, then logs version, environment
 * and device details.
 */
package com.talvatia.pay.saas;

import android.app.Application;
import android.os.Build;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.baselibrary.FULog;
import com.talvatia.pay.device.SSDeviceManager;
import com.talvatia.pay.saas.calc.AppCalcManager;
import com.talvatia.pay.saas.jhp.voice.VoiceSpeaker;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.ApkUpdateManager;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.setting.SSAppConfig;
import com.talvatia.pay.saas.ws.WsClient;
import com.talvatia.pay.translate.I18nUtils;

/**
 * Application 启动编排：按顺序调用各全局初始化入口
 */
public final class CustomApplicaiton extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        I18nUtils.init(this);

        // 日志
        FULog.init(this, false);

        // 应用配置
        LMAppConfig.init(this);
        // LMAppConfig.init, just above, stays ahead of the later services because its environment
        // getters throw IllegalStateException until it has cached the context. The environment
        // name logged below also depends on it.
        SSAppConfig.init(this);

        // 登录信息
        LoginCtrl.getInstance().init(this);
        // OTA APK updater
        ApkUpdateManager.getInstance().init(this);

        // 金额计算
        AppCalcManager.getInstance().init(this);

        MqttManager.get(this).init();

        VoiceSpeaker.getInstance().init(this);

        // The returned client is not kept; the call only makes sure the instance exists.
        WsClient.get(this);

        SSDeviceManager.getInstance().init(this);

        // This literal repeats BuildConfig.VERSION_NAME and VERSION_CODE instead of reading them,
        // so the two must be changed together.
        final String version = "1.0.0 code:2026092900";
        XLog.i("");
        XLog.i("------------------------------------------------------");
        XLog.i("Application onCreate " + getPackageName());
        XLog.i("版本信息：" + version);
        XLog.i("软件信息：示例智慧屏 " + LMAppConfig.getEnvironmentName() + " 动态URL（发布签名）");
        XLog.i("设备系统版本：Android" + Build.VERSION.RELEASE + " code=" + Build.VERSION.SDK_INT);
        XLog.i("设备型号MODEL：" + Build.MODEL + "，BRAND：" + Build.BRAND);
        XLog.i("日志文件：" + FULog.getLogPath());
    }
}
