/*
 * Holds the state for one login attempt. loginWithAccount or loginWithQr first clears the
 * credential and shop/merchant flags through reset(), then fills one credential pair. After that,
 * setParams can set the bind and activation flags. isScanLogin() tells the two modes apart by
 * whether verifyCode is non-empty.
 */
package com.talvatia.pay.saas.params;

import android.text.TextUtils;

/**
 * @brief 用户登录时，需要综合考虑的额外参数
 */
public class UserLoginParams {

    /**
     * 只登录，不激活
     */
    public boolean onlyLoginWithOutActivation;
    /**
     * 是否激活到门店
     */
    public boolean activationToShop;

    /**
     * 是否绑定到门店
     */
    public boolean bindToShop;
    /**
     * 是否绑定到商户
     */
    public boolean bindToMer;
    /**
     * 登录账号
     */
    public String loginAccount;
    /**
     * 账号密码
     */
    public String loginPwd;
    /**
     * 对应后台 randomCode : 二维码扫描的随机code
     */
    public String verifyCode;
    /**
     * 对应后台 certificateCode : 二维码扫描的随机code
     */
    public String certificateCode;

    /**
     * 是否展示登陆进度条
     */
    public boolean showProgress = true;

    public boolean autoSaveTerm;

    public boolean appStartGetKey;

    /**
     * Sets all four credential fields to empty strings and all four bind/activation flags to
     * false. showProgress, autoSaveTerm and appStartGetKey are left as they were.
     */
    public void reset() {
        this.bindToMer = false;
        this.bindToShop = false;
        this.activationToShop = false;
        this.onlyLoginWithOutActivation = false;
        this.loginPwd = "";
        this.loginAccount = "";
        this.certificateCode = "";
        this.verifyCode = "";

    }

    public void loginWithAccount(String account, String pwd) {
        reset();
        this.loginAccount = account;
        this.loginPwd = pwd;
    }

    public void loginWithQr(String verifyCode, String certificateCode) {
        reset();
        this.verifyCode = verifyCode;
        this.certificateCode = certificateCode;
    }

    /**
     * Also forces both activation flags to false, so use the four-argument overload when
     * activation is needed.
     */
    public void setParams(boolean bindToShop, boolean bindToMer) {
        this.bindToShop = bindToShop;
        this.bindToMer = bindToMer;
        this.activationToShop = false;
        this.onlyLoginWithOutActivation = false;
    }

    public void setParams(boolean bindToShop, boolean bindToMer, boolean onlyLoginWithOutActivation, boolean activationToShop) {
        this.bindToShop = bindToShop;
        this.bindToMer = bindToMer;
        this.onlyLoginWithOutActivation = onlyLoginWithOutActivation;
        this.activationToShop = activationToShop;
    }


    /**
     * Returns false after loginWithAccount, since reset() left verifyCode empty. A null or empty
     * QR code also gives false.
     */
    public boolean isScanLogin() {
        return !TextUtils.isEmpty(verifyCode);
    }

}
