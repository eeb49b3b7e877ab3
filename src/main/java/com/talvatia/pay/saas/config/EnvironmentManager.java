/*
 * Chooses the server addresses the app talks to, based on the persisted current environment, and
 * lets a system property redirect them to a local host. Each URL getter first tries localHost()
 * and then falls back to a fixed table per environment. saasUrl checks a domain pushed at runtime
 * through applyCloudDomains even before the local property. Preference keys for URL JSON and sign
 * keys end with the environment name, so values saved under one environment are not visible after
 * switchTo another. One instance per application context is created lazily with double-checked
 * locking.
 */
package com.talvatia.pay.saas.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * 环境管理：当前环境（持久化），各环境的云端配置、SaaS、MQTT、语音合成地址与二维码查询签名密钥，
 * 以及按环境保存的云端 URL 配置 JSON 与终端签名密钥。
 * <p>本机运行：Java 系统属性 {@value #LOCAL_HOST_PROPERTY}（格式 {@code 主机:HTTP端口[:MQTT端口]}，
 * 例如 {@code -Dtalvatia.localHost=127.0.0.1:18080:1883}）把每个环境的云端配置、SaaS、语音地址指向
 * {@code http://主机:HTTP端口/}，MQTT 指向 {@code tcp://主机:MQTT端口}（缺省 1883）。每次读取地址时
 * 都会读取该属性，无需重启。未设置时使用下表的正式地址。</p>
 */
public final class EnvironmentManager {

    /** 把云端配置、MQTT 与语音地址指向本机的设置项。 */
    public static final String LOCAL_HOST_PROPERTY = "talvatia.localHost";

    private static final String PREFS = "mxi_environment";
    private static final String KEY_ENVIRONMENT = "environment";
    /**
     * Prefix to which the environment name is appended, giving keys such as "appUrlJson_UAT".
     * KEY_SIGN_KEY below works the same way.
     */
    private static final String KEY_URL_JSON = "appUrlJson_";
    private static final String KEY_SIGN_KEY = "signKey_";
    private static final int DEFAULT_MQTT_PORT = 1883;

    /**
     * volatile so that the double-checked read in get never sees a partly built instance.
     */
    private static volatile EnvironmentManager instance;

    private final Context appContext;
    private final SharedPreferences preferences;
    /** 云端配置下发的 SaaS 域名（detailType 01），每个环境一份，仅本次运行有效；启动时由 LMAppConfig 重新下发。 */
    private final Map<AppEnvironment, String> cloudSaasUrls = new EnumMap<>(AppEnvironment.class);
    /**
     * volatile because switchTo may write this field while getters on other threads read it.
     */
    private volatile AppEnvironment current;

    private EnvironmentManager(Context context) {
        appContext = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing or unrecognised saved name resolves to PRODUCTION.
        current = parse(preferences.getString(KEY_ENVIRONMENT, AppEnvironment.PRODUCTION.name()));
    }

    /** 每个 Application 一个实例（只保留应用上下文）。 */
    public static EnvironmentManager get(Context context) {
        Context app = context.getApplicationContext();
        EnvironmentManager manager = instance;
        // A different application context replaces the cached instance, so the manager always
        // belongs to the caller's application.
        if (manager == null || manager.appContext != app) {
            synchronized (EnvironmentManager.class) {
                // Read again under the lock so that two racing callers create only one instance.
                manager = instance;
                if (manager == null || manager.appContext != app) {
                    manager = new EnvironmentManager(app);
                    instance = manager;
                }
            }
        }
        return manager;
    }

    public AppEnvironment current() {
        return current;
    }

    public void switchTo(AppEnvironment environment) {
        // A null environment is ignored and the current one stays.
        if (environment == null) {
            return;
        }
        current = environment;
        // The in-memory value changes at once; the preference write happens asynchronously.
        preferences.edit().putString(KEY_ENVIRONMENT, environment.name()).apply();
    }

    /** 云端配置入口（getSaasConfig、扫码登录查询、版本检测）。 */
    public String cloudConfigUrl() {
        // The local property takes precedence over every environment.
        String local = localHttpUrl();
        if (local != null) {
            return local;
        }
        switch (current) {
            case TEST:
                return "https://cloud-test.example/";
            case UAT:
                return "https://cloud-uat.example/";
            case XIASHABACKUP:
                return "https://cloud-backup.example/";
            default:
                return "https://cloud.example/";
        }
    }

    /** SaaS 接口地址：云端配置下发过的域名优先，否则为本环境的默认地址。 */
    public String saasUrl() {
        // A domain pushed for the current environment wins even over the local property.
        String cloud = cloudSaasUrls.get(current);
        if (!TextUtils.isEmpty(cloud)) {
            return cloud;
        }
        String local = localHttpUrl();
        if (local != null) {
            return local;
        }
        switch (current) {
            case TEST:
                return "https://saas-test.example/";
            case UAT:
                return "https://saas-uat.example/";
            case XIASHABACKUP:
                return "https://saas-backup.example/";
            default:
                return "https://saas.example/";
        }
    }

    /** MQTT 认证参数不可用时的备用 Broker 地址。 */
    public String mqttUrl() {
        String[] local = localHost();
        if (local != null) {
            return "tcp://" + local[0] + ":" + (local.length > 2 ? local[2] : String.valueOf(DEFAULT_MQTT_PORT));
        }
        switch (current) {
            case TEST:
                return "tcp://mqtt-test.example:1883";
            case UAT:
                return "tcp://mqtt-uat.example:1883";
            case XIASHABACKUP:
                return "tcp://mqtt-backup.example:1883";
            default:
                return "tcp://mqtt.example:1883";
        }
    }

    /** 指定环境的在线语音合成服务地址（以 "/" 结尾）。 */
    public String speechUrl(AppEnvironment environment) {
        String local = localHttpUrl();
        if (local != null) {
            return local + "tts/";
        }
        switch (environment) {
            case TEST:
                return "https://tts-test.example/";
            case UAT:
                return "https://tts-uat.example/";
            case XIASHABACKUP:
                return "https://tts-backup.example/";
            default:
                return "https://tts.example/";
        }
    }

    /** 扫码登录状态查询的 MD5 签名密钥。 */
    public String qrSignKey() {
        // The same value is returned whatever the current environment is.
        return "YOUR_QR_SIGN_KEY";
    }

    public String getAppUrlJson() {
        // Returns an empty string when nothing has been saved for this environment.
        return preferences.getString(KEY_URL_JSON + current.name(), "");
    }

    public void saveAppUrlJson(String json) {
        preferences.edit().putString(KEY_URL_JSON + current.name(), json).apply();
    }

    public String getSignKey() {
        return preferences.getString(KEY_SIGN_KEY + current.name(), "");
    }

    public void saveSignKey(String signKey) {
        preferences.edit().putString(KEY_SIGN_KEY + current.name(), signKey).apply();
    }

    /**
     * 应用云端配置下发的域名。
     *
     * @param saasUrl 新的 SaaS 地址，空值表示不变
     * @param second  备用地址（当前未使用）
     */
    public void applyCloudDomains(String saasUrl, String second) {
        if (!TextUtils.isEmpty(saasUrl)) {
            cloudSaasUrls.put(current, saasUrl.endsWith("/") ? saasUrl : saasUrl + "/");
        }
    }

    /** 清除本环境的云端 URL 配置、签名密钥与已下发的域名（退出登录、未登录启动时）。 */
    public void clearCloudLoginConfig() {
        // Removing the in-memory domain makes saasUrl fall back to the local or default address.
        cloudSaasUrls.remove(current);
        preferences.edit()
                .remove(KEY_URL_JSON + current.name())
                .remove(KEY_SIGN_KEY + current.name())
                .apply();
    }

    /** 本机设置的 HTTP 基础地址，未设置时为 null。 */
    private static String localHttpUrl() {
        String[] local = localHost();
        return local == null ? null : "http://" + local[0] + ":" + local[1] + "/";
    }

    /** 解析 {@value #LOCAL_HOST_PROPERTY}：[主机, HTTP端口, 可选 MQTT端口]，未设置或格式不对时为 null。 */
    private static String[] localHost() {
        // The property is read on every call, so setting or clearing it at runtime takes effect on
        // the next lookup.
        String value = System.getProperty(LOCAL_HOST_PROPERTY, "").trim();
        // An unset property yields [""], which has one part and is rejected. "host" alone is
        // rejected for the same reason, and four or more parts are rejected as well.
        String[] parts = value.split(":");
        if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty()) {
            return null;
        }
        for (int i = 1; i < parts.length; i++) {
            // Each port has to be 1 to 5 ASCII digits; "host:80x" returns null.
            if (!parts[i].matches("[0-9]{1,5}")) {
                return null;
            }
        }
        return parts;
    }

    private static AppEnvironment parse(String name) {
        try {
            return AppEnvironment.valueOf(name);
        } catch (RuntimeException e) {
            return AppEnvironment.PRODUCTION;
        }
    }
}
