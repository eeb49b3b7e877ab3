/*
 * Switches the terminal between its login screen and its main page, and starts or stops the
 * background services around each switch. Each launch path picks a target activity and starts it
 * in a new task with the old task cleared. It also finishes the calling context when that context
 * is an Activity. LoginCtrl's login flag and screen type decide what opens. The terminal heartbeat
 * is stopped before a mode switch or logout, and only startLoginServices or switchMode start it
 * again.
 */
package com.talvatia.pay.saas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvatia.pay.pdp.activity.PDPMainActivity;
import com.talvatia.pay.pdp.activity.PdpLoginActivity;
import com.talvatia.pay.pdp.activity.PdpTakeNumberActivity;
import com.talvatia.pay.saas.BuildConfig;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.manager.TermHeartbeatManager;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.mqtt.MqttMakeupManager;
import com.talvatia.pay.saas.mqtt.MqttManager;

/** 主页面模块入口。 */
public final class MainActivityRouter {
    private MainActivityRouter() {}

    /** 打开当前终端形态对应的主页面。 */
    public static void open(Context context) {
        launchCurrentMode(context);
    }

    /** 已登录时启动 MQTT 和终端心跳。 */
    public static void startLoginServices() {
        // Without a logged-in session nothing is started, and the method returns without a signal.
        if (!LoginCtrl.getInstance().isLogin()) {
            return;
        }
        UserLoginManager.getInstance().mqttConfig(false, null);
        TermHeartbeatManager.getInstance().start();
        // Makeup sync follows the build-time switch LMAppConfig.MQTT_MAKEUP rather than being
        // forced on.
        MqttMakeupManager.getInstance().setEnableSync(LMAppConfig.MQTT_MAKEUP);
    }

    /** 停止心跳，重新打开当前模式的页面后再启动心跳。 */
    public static void switchMode(Context context) {
        // The heartbeat is stopped before the new page is launched. launchCurrentMode returns true
        // on every path, so the heartbeat is started again after each launch.
        TermHeartbeatManager.getInstance().stop();
        if (launchCurrentMode(context)) {
            TermHeartbeatManager.getInstance().start();
        }
    }

    private static boolean launchCurrentMode(Context context) {
        String screenType = LoginCtrl.getInstance().getScreenType();
        // Equality is tested on the literal, so a null screen type falls through safely. "JHP"
        // opens JHPMainActivity and "CDP" opens CDPMainActivity. Any other value lets the build
        // flag IS_SELF_QUEUE choose between PdpTakeNumberActivity (true) and PDPMainActivity
        // (false).
        Class<?> page = "JHP".equals(screenType) ? JHPMainActivity.class
                : "CDP".equals(screenType) ? CDPMainActivity.class
                : BuildConfig.IS_SELF_QUEUE ? PdpTakeNumberActivity.class : PDPMainActivity.class;
        Intent intent = new Intent(context, page);
        // NEW_TASK lets a non-Activity context start the page, and CLEAR_TASK drops the back stack
        // so Back cannot return to the previous screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        return true;
    }

    /** 停止心跳、断开 MQTT、清空登录态并返回登录页。 */
    public static void logoutToQrLogin(Context context) {
        // The heartbeat is stopped and the offline report sent while the login state still exists,
        // before LoginCtrl.logout clears it.
        TermHeartbeatManager.getInstance().stop();
        TermHeartbeatManager.getInstance().reportOffline();
        MqttManager.get(context).disconnect();
        MqttMakeupManager.getInstance().setEnableSync(false);
        LoginCtrl.getInstance().logout();
        // The URL configuration is reset after logout, the same reset QRLoginActivity performs
        // when it opens without a login.
        LMAppConfig.resetUrlInfo();
        Intent intent = new Intent(context, PdpLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

}
