/*
 * Plain data holder for the state of a QR-code login: codes, app and cashier identifiers, and
 * scan, operation and expiry times, all kept as strings with no checks. The four boolean
 * predicates each compare loginState with one fixed two-character code, so at most one of them is
 * true, and a null or unknown state makes all of them false.
 */
package com.talvatia.pay.saas.model;

public class UserQrStateModel {
    /**
     * A public field read and written directly, with no accessor, unlike every other field here.
     */
    public boolean isQrCreate;
    private String loginState;
    private String verifyCode;
    private String loginCashierId;
    private String loginAppSn;
    private String scanAppSn;
    private String scanTime;
    private String operTime;
    private String expireTime;
    private String scanCashierId;
    private String certificateCode;

    public String getLoginState() {
        return loginState;
    }

    public void setLoginState(String loginState) {
        this.loginState = loginState;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getLoginCashierId() {
        return loginCashierId;
    }

    public void setLoginCashierId(String loginCashierId) {
        this.loginCashierId = loginCashierId;
    }

    public String getLoginAppSn() {
        return loginAppSn;
    }

    public void setLoginAppSn(String loginAppSn) {
        this.loginAppSn = loginAppSn;
    }

    public String getScanAppSn() {
        return scanAppSn;
    }

    public void setScanAppSn(String scanAppSn) {
        this.scanAppSn = scanAppSn;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public String getOperTime() {
        return operTime;
    }

    public void setOperTime(String operTime) {
        this.operTime = operTime;
    }

    public String getScanCashierId() {
        return scanCashierId;
    }

    public void setScanCashierId(String scanCashierId) {
        this.scanCashierId = scanCashierId;
    }

    public String getCertificateCode() {
        return certificateCode;
    }

    public void setCertificateCode(String certificateCode) {
        this.certificateCode = certificateCode;
    }

    /**
     * Stored exactly as given; null is not replaced with an empty string.
     */
    private String screenType;
    private String templateId;

    public String getScreenType() {
        return screenType;
    }

    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * 等待登录
     */
    public boolean isLoginWait() {
        // The constant is on the left of equals, so a null loginState returns false instead of
        // throwing; the three predicates below follow the same pattern.
        return "00".equals(this.loginState);
    }

    /**
     * 取消登录
     */
    public boolean isCancel() {
        return "03".equals(this.loginState);
    }

    /**
     * 众众宝扫一扫
     */
    public boolean isZzbScan() {
        return "01".equals(this.loginState);
    }

    /**
     * 登录成功
     */
    public boolean isLoginSuc() {
        return "02".equals(this.loginState);
    }
}
