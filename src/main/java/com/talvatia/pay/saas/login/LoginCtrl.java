/*
 * Keeps the login flag and the logged-in UserModel in memory and in private preferences, and
 * copies the merchant and shop IDs into LMAppConfig's static fields. init loads the saved state
 * and must run before any change can be persisted. Every change to the user goes through saveUser,
 * which replaces userModel, updates LMAppConfig and writes the model as JSON.
 * syncShopInfoOnStartup fetches a sign key first if none is set, then asks the server for shop
 * data and merges it over the cached user. The merge keeps screenType and templateId, and onDone
 * runs exactly once on every path.
 */
package com.talvatia.pay.saas.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.manager.UserLoginManager;
import com.talvatia.pay.saas.model.UserModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 登录信息：登录状态与登录用户（含屏幕类型、模版ID），保存在本地，重启后仍然有效。
 * <p>商户号、门店号同步到 LMAppConfig，之后每个请求都带上它们。</p>
 */
public final class LoginCtrl {

    private static final String TAG = "LoginCtrl";
    private static final String PREFS = "mxi_login_info";
    private static final String KEY_LOGIN = "isLogin";
    private static final String KEY_USER = "userInfo";

    private static final LoginCtrl INSTANCE = new LoginCtrl();

    /**
     * Used to run the completion callback on the main looper when no network callback is involved.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences preferences;
    /**
     * volatile because network callbacks read it and logout may change it from another thread.
     */
    private volatile boolean login;
    /** 从不为 null；未登录时为空的 UserModel。 */
    private volatile UserModel userModel = new UserModel();

    private LoginCtrl() {
    }

    public static LoginCtrl getInstance() {
        return INSTANCE;
    }

    /** 读取本地保存的登录信息。 */
    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        login = preferences.getBoolean(KEY_LOGIN, false);
        userModel = UserModel.fromJson(preferences.getString(KEY_USER, ""));
        // Restores the merchant and shop IDs in LMAppConfig, so requests after a restart carry
        // them before any login.
        applyShop(userModel);
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
        // Before init, only the in-memory flag changes.
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_LOGIN, login).apply();
        }
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public String getScreenType() {
        return userModel.getScreenType();
    }

    public String getTemplateId() {
        return userModel.getTemplateId();
    }

    /**
     * 保存登录接口返回的用户信息；返回中没有屏幕类型时保留之前保存的（扫码登录在登录前就保存了屏幕信息）。
     */
    public void saveUserInfo(JsonElement json) {
        UserModel user = UserModel.from(json);
        // For example, a scan login saves the screen type first; a later login response without
        // screenType keeps that screen type and template.
        if (TextUtils.isEmpty(user.getScreenType())) {
            user.setScreenInfo(userModel.getScreenType(), userModel.getTemplateId());
        }
        saveUser(user);
    }

    public void saveScreenInfo(String screenType, String templateId) {
        // Modifies the current UserModel object in place, so any reference earlier obtained from
        // getUserModel sees the change too.
        UserModel user = userModel;
        user.setScreenInfo(screenType, templateId);
        saveUser(user);
    }

    public void saveTemplateId(String templateId) {
        UserModel user = userModel;
        user.setTemplateId(templateId);
        saveUser(user);
    }

    /** 退出登录：清空登录状态、用户信息与商户/门店号。 */
    public void logout() {
        login = false;
        // A new empty model keeps the invariant that userModel is never null.
        userModel = new UserModel();
        LMAppConfig.mchntCd = null;
        LMAppConfig.shopId = null;
        if (preferences != null) {
            // Clearing the flag and removing the user happen in a single edit.
            preferences.edit().putBoolean(KEY_LOGIN, false).remove(KEY_USER).apply();
        }
    }

    /**
     * 启动时同步商户/门店信息（cashierSyncMerInfo），成功则更新本地用户信息，失败保留本地缓存。
     * 无论结果如何，onDone 都在主线程执行且只执行一次。
     */
    public void syncShopInfoOnStartup(Runnable onDone) {
        // Guards finish, so onDone runs once even if more than one path reaches it.
        AtomicBoolean done = new AtomicBoolean();
        Runnable finish = () -> {
            if (done.compareAndSet(false, true) && onDone != null) {
                onDone.run();
            }
        };
        if (!login) {
            // Posted rather than called directly, so onDone runs after this method returns and not
            // inside it.
            mainHandler.post(finish);
            return;
        }
        if (TextUtils.isEmpty(LMAppConfig.signKey)) {
            // 签名密钥未恢复时先获取密钥，否则签名请求无法发出
            UserLoginManager.getInstance().getKeyNoCheck(false, false, false, status -> {
                if (status.success) {
                    requestShopSync(finish);
                } else {
                    XLog.tag(TAG).w("同步商户信息前获取密钥失败：" + status.code + " " + status.msg);
                    finish.run();
                }
            });
            return;
        }
        requestShopSync(finish);
    }

    private void requestShopSync(Runnable finish) {
        try {
            HttpUtils.asyncWithUri(HttpUri.SHOP_SYNC_DATA, HttpUtils.getHttpParams(), new HttpCallback() {
                @Override
                public void onResponse(HttpStatus status) {
                    // login is checked again because a logout while the request was in flight
                    // would otherwise bring the user back. A success without an object body merges
                    // nothing and logs nothing.
                    if (status.success && status.rspData != null && status.rspData.isJsonObject() && login) {
                        mergeShopInfo(status.rspData.getAsJsonObject());
                    } else if (!status.success) {
                        XLog.tag(TAG).w("同步商户信息失败，使用本地缓存：" + status.code + " " + status.msg);
                    }
                    finish.run();
                }
            });
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("同步商户信息请求失败", e);
            // A request that fails synchronously still completes through the main looper.
            mainHandler.post(finish);
        }
    }

    private void mergeShopInfo(JsonObject data) {
        // Starts from the cached user, so fields the server omits keep their local values while
        // the server's values overwrite matching keys.
        JsonObject merged = userModel.toJsonObject();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            // The screen type and template come from a login or a mode switch; the sync keeps them.
            if ("screenType".equals(entry.getKey()) || "templateId".equals(entry.getKey())) continue;
            merged.add(entry.getKey(), entry.getValue());
        }
        // Goes through saveUserInfo, so the merged model also updates LMAppConfig and the
        // preferences.
        saveUserInfo(merged);
    }

    private void saveUser(UserModel user) {
        userModel = user;
        applyShop(user);
        if (preferences != null) {
            preferences.edit().putString(KEY_USER, user.toJson()).apply();
        }
    }

    private static void applyShop(UserModel user) {
        // Empty IDs are stored as null rather than as empty strings.
        LMAppConfig.mchntCd = TextUtils.isEmpty(user.getMchntCd()) ? null : user.getMchntCd();
        LMAppConfig.shopId = TextUtils.isEmpty(user.getShopId()) ? null : user.getShopId();
    }
}
