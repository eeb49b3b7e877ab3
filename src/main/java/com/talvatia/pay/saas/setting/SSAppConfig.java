/*
 * Keeps one process-wide ticket-print config and one device config. init() restores them from
 * private shared preferences, and saveLocal() writes both back as Gson JSON. init() must run
 * first: before it, the getters return defaults and saveLocal() does nothing.
 */
package com.talvatia.pay.saas.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.setting.model.BaseConfig;
import com.talvatia.pay.saas.setting.model.DeviceConfig;
import com.talvatia.pay.saas.setting.model.TicketPrintConfig;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 类描述： App配置中心，使用前需调用init()初始化
 */
public final class SSAppConfig {
    private final static String SP_NAME = "AppSettingBackup";
    private final static String KEY_TICKET_CONFIG = "ticketConfig";
    private final static String KEY_DEVICE_CONFIG = "deviceConfig";
    private static SharedPreferences sp;

    private static TicketPrintConfig ticketConfig = new TicketPrintConfig();
    private static DeviceConfig deviceConfig = new DeviceConfig();

    public static void init(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        loadLocal(ticketConfig, KEY_TICKET_CONFIG);
        loadLocal(deviceConfig, KEY_DEVICE_CONFIG);
    }

    /**
     * A missing or empty key leaves the defaults. A parse failure is logged and init() goes on to
     * the other key.
     */
    private static void loadLocal(BaseConfig config, String key) {
        try {
            String storedJson = sp.getString(key, "");
            if (!TextUtils.isEmpty(storedJson)) {
                config.setData(new JSONObject(storedJson));
            }
        } catch (Exception e) {
            XLog.e("SSAppConfig 恢复本地配置失败 " + key, e);
        }
    }

    //持久化保存App配置
    public static void saveLocal() {
        if (sp==null) {
            return;
        }
        // Both configs are written in one commit(), which blocks until stored. Changes made
        // through the getters persist only once this runs.
        Gson gson = new Gson();
        sp.edit().putString(KEY_TICKET_CONFIG, gson.toJson(ticketConfig))
                .putString(KEY_DEVICE_CONFIG, gson.toJson(deviceConfig)).commit();
    }

    /**
     * Returns the shared mutable instance, not a copy.
     */
    public static TicketPrintConfig getTicketConfig() {
        return ticketConfig;
    }

    public static DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

}
