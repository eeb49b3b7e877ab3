/*
 * Lists the server environments the app can target, each with a string resource for its localized
 * label. EnvironmentManager persists the chosen constant by name(), so renaming a constant makes a
 * saved value fall back to PRODUCTION.
 */
package com.talvatia.pay.saas.config;

import com.talvatia.pay.saas.R;
import com.talvatia.pay.translate.I18nUtils;

/**
 * 服务端环境。XIASHABACKUP 使用云端配置中各地址的备用地址（remark2）。
 */
public enum AppEnvironment {
    TEST(R.string.env_test),
    UAT(R.string.env_uat),
    PRODUCTION(R.string.env_production),
    XIASHABACKUP(R.string.env_xiasha);

    private final int nameRes;

    AppEnvironment(int nameRes) {
        this.nameRes = nameRes;
    }

    /** 当前语言下的环境名称。 */
    public String displayName() {
        // Looked up on every call, so the label follows the current language.
        return I18nUtils.getString(nameRes);
    }
}
