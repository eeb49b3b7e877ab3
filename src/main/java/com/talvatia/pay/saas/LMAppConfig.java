/*
 * Holds the app's global configuration as static state: a device-derived AppSn, fixed app
 * constants, and service URLs parsed from a cloud-supplied JSON object. init caches the
 * application context, builds the AppSn, forces the production environment and loads the saved URL
 * JSON. Every accessor that goes through manager() throws until init has run. configUrlInfo parses
 * a configGroupList into per-type URL fields, and resetUrlInfo clears those fields before an
 * environment switch.
 */
package com.talvatia.pay.saas;

import android.content.Context;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.ext.ReadDeviceInfoAction;
import com.talvatia.pay.device.utils.DeviceNmUtil;
import com.talvatia.pay.saas.config.AppEnvironment;
import com.talvatia.pay.saas.config.EnvironmentManager;
import com.talvatia.pay.saas.http.HttpUri;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 应用配置：设备序列号、版本和环境 URL。
 */
public final class LMAppConfig {

    public static final String KEY_MQTT = "YOUR_MQTT_KEY";

    public static final String KEY_SAAS_MD5 = "YOUR_SAAS_MD5_KEY";

    /**
     * 调试开关
     */
    public static final boolean APP_DEBUG = false;

    /**
     * 通道类型
     */
    public static final String CHANNEL_TYPE = "01";

    /**
     * 应用类型
     */
    public static String APP_TYPE = "CDS";

    /**
     * 系统类型，Android、IOS
     */
    public static final String SYSTEM_TYPE = "Android";

    /**
     * 应用版本
     */
    public static final String appVersion = BuildConfig.VERSION_NAME;

    public static final String configEnv = "MX";

    /**
     * OEM代码
     */
    public static final String oemType = "00";

    /**
     * OEM终端类型
     */
    public static final String specialVersionType = "01";

    /**
     * 应用安装识别符
     */
    public static String appSn = "";

    public static String mchntCd;

    public static String shopId;

    /**
     * 签名密钥
     */
    public static String signKey;

    /**
     * server端返回的URL解析，存储Decca支付域名
     */
    public static String payUrl;

    /**
     * server端返回的URL解析，存储OfflinePay支付域名
     */
    public static String offlinePayUrl;

    public static final boolean IS_PAD = false;

    /**
     * 平板的AppSn
     */
    public static String padAppSn = "";

    /**
     * AppSn 前缀
     */
    private static final String APP_SN_PREFIX = "PDP";

    /**
     * Caps the whole AppSn, prefix included, so at most 17 serial characters follow "PDP".
     */
    private static final int APP_SN_MAX_LENGTH = 20;

    /**
     * Set only by init; while it is null, manager() throws.
     */
    private static Context applicationContext;

    /**
     * Each URL field below is filled by switchConfigUrl from a config detail type and cleared by
     * resetUrlInfo.
     */
    private static String saasUrl;

    private static String hignSaasUrl;

    private static String scanAppUrl;

    private static String spUrl;

    private static String spDataUrl;

    private static String crmUrl;

    private static String tpayUrl;

    private static String reportUrl;

    /**
     * Set true only after configUrlInfo parses successfully; cleared by resetUrlInfo.
     */
    private static boolean initCloudConfig;

    public static final boolean HTTP_HEART_ENABLE = true;

    /**
     * 是否由云端下发 URL
     */
    public static final boolean URL_BY_CLOUD = true;

    /**
     * 是否由云端下发 MQTT 配置
     */
    public static final boolean MQTT_BY_CLOUD = true;

    public static final boolean MQTT_MAKEUP = true;

    public static final boolean MQTT_ENABLE = true;

    /**
     * 缓存Application，初始化环境
     */
    public static void init(Context context) {
        // Stores the application context, so the static getters never hold an activity.
        applicationContext = context.getApplicationContext();
        ReadDeviceInfoAction.configure(applicationContext);
        String physicalSerial = new ReadDeviceInfoAction().handleAppSn(null, false);
        appSn = buildAppSn(physicalSerial);
        AppDebug.init();
        XLog.i("初始化AppSn，打包模式=排队屏，AppSn=" + appSn);
        // APP_TYPE is overwritten here, so its "CDS" initial value holds only before init.
        APP_TYPE = "ZZPD";
        // 强制使用生产环境
        EnvironmentManager environmentManager = EnvironmentManager.get(applicationContext);
        // Whatever environment was saved, start-up always switches to production before loading
        // URLs.
        if (environmentManager.current() != AppEnvironment.PRODUCTION) {
            environmentManager.switchTo(AppEnvironment.PRODUCTION);
        }
        // Loads the URL JSON the manager has saved. If none is stored, it returns false and the
        // cloud URL fields stay null.
        updateConfig();
        logEnvironment("初始化环境");
    }

    /**
     * 根据给定序列号重新生成 AppSn。
     */
    public static void initAppSn(String serialNo) {
        // The given serial goes through the device reader, and its result follows the same prefix
        // and length rules as in init.
        appSn = buildAppSn(new ReadDeviceInfoAction().handleAppSn(serialNo, false));
        AppDebug.init();
        XLog.i("重新生成AppSn=" + appSn);
    }

    /**
     * 同步公共文件中的序列号并重新生成 AppSn。
     */
    public static synchronized void synchronizePersistentAppSn() {
        // This call runs for its file synchronization even when the device serial is used, because
        // its value is only the fallback.
        String persistentSerial = DeviceNmUtil.synchronizePersistentSerial();
        // 优先使用设备读取到的序列号，为空时使用公共文件中的序列号
        String readMetadataSerial = new ReadDeviceInfoAction().handleAppSn(null, false);
        appSn = buildAppSn(!TextUtils.isEmpty(readMetadataSerial)
                ? readMetadataSerial : persistentSerial);
        AppDebug.init();
        XLog.i("公共文件序列号同步完成，AppSn=" + appSn
                + "，文件=/sdcard/talvatia/key/com.talvatia.pay.selfqueue.txt");
    }

    /**
     * Example: null becomes "PDP", and "A123" becomes "PDPA123". A 25-character serial without the
     * prefix keeps its last 17 characters after "PDP". A value already starting with "PDP" is
     * trimmed only if it is longer than 20 characters.
     */
    static String buildAppSn(String physicalAppSn) {
        String normalizedAppSn = physicalAppSn == null ? "" : physicalAppSn.trim();
        if (normalizedAppSn.startsWith(APP_SN_PREFIX)) {
            return trimAppSn(normalizedAppSn, APP_SN_PREFIX);
        }
        int maxPhysicalLength = APP_SN_MAX_LENGTH - APP_SN_PREFIX.length();
        int start = Math.max(0, normalizedAppSn.length() - maxPhysicalLength);
        return APP_SN_PREFIX + normalizedAppSn.substring(start);
    }

    /**
     * Keeps the prefix and the tail: a 24-character "PDP..." value becomes "PDP" plus its last 17
     * characters, dropping four from the middle.
     */
    private static String trimAppSn(String appSn, String fixedPrefix) {
        if (appSn.length() <= APP_SN_MAX_LENGTH) {
            return appSn;
        }
        int suffixLength = APP_SN_MAX_LENGTH - fixedPrefix.length();
        return fixedPrefix + appSn.substring(appSn.length() - suffixLength);
    }

    /**
     * Every environment-dependent getter goes through here, so calling one before init throws
     * IllegalStateException.
     */
    private static EnvironmentManager manager() {
        Context context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("LMAppConfig.init must be called first");
        }
        return EnvironmentManager.get(context);
    }

    /** 当前环境的云端配置入口。 */
    public static String getCloudConfigUrl() {
        return manager().cloudConfigUrl();
    }

    public static String getSaasUrl() {
        return manager().saasUrl();
    }

    /**
     * The high URL is used only when forced and only after a cloud detail of type "02" has set it.
     * Otherwise the environment's default SaaS URL is returned.
     */
    public static String getSaasUrl(boolean forceHight) {
        if (!forceHight || TextUtils.isEmpty(hignSaasUrl)) {
            return getSaasUrl();
        }
        return hignSaasUrl;
    }

    public static String getMqttUrl() {
        return manager().mqttUrl();
    }

    public static String getMqttUser() {
        return "";
    }

    public static String getMqttPwd() {
        return "";
    }

    public static String getQrQueryKey() {
        return manager().qrSignKey();
    }

    /**
     * A cloud-set value wins, with a trailing slash ensured. Otherwise a fixed host is chosen per
     * environment, and any environment other than TEST and UAT, production included, takes the
     * default branch.
     */
    public static String getSpDataUrl() {
        if (!TextUtils.isEmpty(spDataUrl)) {
            return normalize(spDataUrl);
        }
        switch (getEnvironment()) {
            case TEST:
                return "https://sp-test.example/";
            case UAT:
                return "https://sp-uat.example/";
            default:
                return "https://sp.example/";
        }
    }

    /**
     * 获取心跳地址
     */
    public static String getHearyBeat(boolean forceSaveSetting) {
        // Always built from the non-forced SaaS URL, so heartbeats never use the high URL.
        return getSaasUrl(false) + HttpUri.HEART_BEAT;
    }

    /**
     * @return 当前环境名称。
     */
    public static String getEnvironmentName() {
        return manager().current().displayName();
    }

    public static AppEnvironment getEnvironment() {
        return manager().current();
    }

    /** 当前运行期内是否已经成功应用过云端配置。 */
    public static boolean isInitCloudConfig() {
        return initCloudConfig;
    }

    /** 当前环境对应的 URL 配置类型。 */
    public static int getUrlDataType() {
        // Numeric codes: UAT is 1, PRODUCTION is 2, XIASHABACKUP is 3, and every other environment
        // is 0.
        switch (manager().current()) {
            case UAT:
                return 1;
            case PRODUCTION:
                return 2;
            case XIASHABACKUP:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 切换到生产环境，参数不生效。
     */
    public static void setUrlDataType(int type) {
        AppEnvironment environment = AppEnvironment.PRODUCTION;
        // 先清理云端配置再切换环境
        resetUrlInfo();
        // The old cloud URLs and sign key are already cleared at this point. The switch and the
        // reload from saved JSON therefore keep nothing from the previous environment unless the
        // saved JSON supplies it again.
        manager().switchTo(environment);
        updateConfig();
        logEnvironment("切换环境");
    }

    /**
     * 根据本地保存的 URL 信息更新配置。
     */
    public static void updateConfig() {
        configUrlInfo(null, false);
    }

    public static String getAppUrlJson() {
        return manager().getAppUrlJson();
    }

    /**
     * @return 是否解析URLJSONArray数据完成
     */
    public static boolean configUrlInfo(JsonObject urlInfo, boolean saveLocal) {
        // A null argument means reload the saved JSON, which is then not written back. A non-null
        // argument is cloud data and is saved after a successful parse.
        boolean readLocal = urlInfo == null;
        if (readLocal) {
            String json = getAppUrlJson();
            if (TextUtils.isEmpty(json)) {
                XLog.e("configUrlInfo 读取本地URL信息为空");
                return false;
            }
            try {
                urlInfo = new JsonParser().parse(json).getAsJsonObject();
            } catch (Exception e) {
                XLog.e("configUrlInfo 初始化JSONObject失败", e);
                return false;
            }
        }

        // An object with no entries is rejected whether it came from the caller or from storage.
        if (urlInfo == null || urlInfo.entrySet().isEmpty()) {
            XLog.e("configUrlInfo JSONObject对象为空！");
            return false;
        }

        try {
            // The sign key comes from manager storage, not from urlInfo; an empty stored key
            // becomes null.
            signKey = emptyToNull(manager().getSignKey());
            // These two URLs are stored as read, without the trailing-slash normalization the
            // detail URLs get. They keep their new values even if parsing fails further down.
            payUrl = string(urlInfo, "deccaPayUrl");
            offlinePayUrl = string(urlInfo, "offlinePayUrl");
            JsonArray configGroups = urlInfo.has("configGroupList")
                    && urlInfo.get("configGroupList").isJsonArray()
                    ? urlInfo.getAsJsonArray("configGroupList") : null;
            if (configGroups == null) {
                // A missing or non-array configGroupList ends in the catch below, which returns
                // false without saving.
                throw new IllegalStateException("configGroupList is null");
            }
            for (JsonElement groupElement : configGroups) {
                JsonObject group = groupElement.getAsJsonObject();
                // Only groups of configType "01" are parsed. Each one must have a non-empty
                // configDetailList or the whole call fails, though fields already assigned by
                // earlier details stay set.
                if ("01".equals(string(group, "configType"))) {
                    JsonArray details = group.has("configDetailList")
                            && group.get("configDetailList").isJsonArray()
                            ? group.getAsJsonArray("configDetailList") : null;
                    parseUrlJsonArray(details);
                }
            }
            // 传入的配置才保存到本地
            if (!readLocal) {
                manager().saveAppUrlJson(urlInfo.toString());
            }
            // initCloudConfig is raised only here, so a failure leaves its previous value.
            initCloudConfig = true;
            return true;
        } catch (Exception e) {
            XLog.e("configUrlInfo JSON解析数据失败", e);
            return false;
        }
    }

    /**
     * Each detail supplies a type, a default URL in remark1 and a backup URL in remark2. When a
     * type repeats, the later detail overwrites the earlier one.
     */
    private static void parseUrlJsonArray(JsonArray array) {
        if (array == null || array.size() < 1) {
            throw new IllegalStateException("parseUrlJSONObject JSONArray is null!");
        }
        for (JsonElement jsonElement : array) {
            JsonObject itemObj = jsonElement.getAsJsonObject();
            String detailType = string(itemObj, "detailType");
            String defaultUrl = normalize(string(itemObj, "remark1"));
            String backupUrl = normalize(string(itemObj, "remark2"));
            switchConfigUrl(detailType, defaultUrl, backupUrl);
        }
        XLog.d("configUrlInfo 配置后的URL信息：\n"
                + "saasUrl=" + saasUrl + "\n"
                + "hignSaasUrl=" + hignSaasUrl + "\n"
                + "scanAppUrl=" + scanAppUrl + "\n"
                + "spUrl=" + spUrl + "\n"
                + "spDataUrl=" + spDataUrl + "\n"
                + "crmUrl=" + crmUrl + "\n"
                + "tpayUrl=" + tpayUrl + "\n"
                + "payUrl=" + payUrl + "\n"
                + "offlinePayUrl=" + offlinePayUrl + "\n"
                + "reportUrl=" + reportUrl);
    }

    private static void switchConfigUrl(String type, String defaultUrl, String backupUrl) {
        String switchUrl = defaultUrl;
        // The backup URL replaces the default only in the XIASHABACKUP environment, and only when
        // the backup is non-empty.
        if (getEnvironment() == AppEnvironment.XIASHABACKUP && !TextUtils.isEmpty(backupUrl)) {
            switchUrl = backupUrl;
        }
        switch (type) {
            case "01":
                saasUrl = switchUrl;
                // Type "01" is the only type also handed to the environment manager, through
                // applyCloudDomains.
                manager().applyCloudDomains(saasUrl, null);
                break;
            case "02":
                hignSaasUrl = switchUrl;
                break;
            case "03":
                scanAppUrl = switchUrl;
                break;
            case "05":
                spUrl = switchUrl;
                break;
            case "06":
                spDataUrl = switchUrl;
                break;
            case "07":
                crmUrl = switchUrl;
                break;
            case "08":
                tpayUrl = switchUrl;
                break;
            case "10":
                reportUrl = switchUrl;
                break;
            // Types not listed, such as "04" or "09", are ignored.
            default:
                break;
        }
    }

    /**
     * Updates the in-memory key and passes it to the manager. configUrlInfo later reloads the key
     * from the manager's getSignKey.
     */
    public static void saveSignKey(String signKey) {
        LMAppConfig.signKey = signKey;
        manager().saveSignKey(signKey);
    }

    /**
     * payUrl and offlinePayUrl are not cleared here; they change only when configUrlInfo reads
     * them again.
     */
    public static void resetUrlInfo() {
        initCloudConfig = false;
        signKey = null;
        reportUrl = null;
        tpayUrl = null;
        crmUrl = null;
        spDataUrl = null;
        spUrl = null;
        scanAppUrl = null;
        hignSaasUrl = null;
        saasUrl = null;
        manager().clearCloudLoginConfig();
    }

    /**
     * Every value logged comes from manager-backed getters, so init must have run first.
     */
    private static void logEnvironment(String action) {
        XLog.i(action + "：APP_DEBUG=false，environment=" + getEnvironmentName()
                + "，cloudConfigUrl=" + getCloudConfigUrl()
                + "，saasUrl=" + getSaasUrl()
                + "，spDataUrl=" + getSpDataUrl()
                + "，mqttUrl=" + getMqttUrl());
    }

    /**
     * A missing key or a JSON null gives "". A value that is not a primitive can make getAsString
     * throw, which configUrlInfo catches.
     */
    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Example: "abc" becomes "abc/", a value already ending in "/" is unchanged, and null or empty
     * gives "".
     */
    private static String normalize(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
