package com.talvatia.pay.saas.listener;

import com.talvatia.pay.saas.model.VerifyMenuModel;

/**
 * 门店密码验证结果。
 */
public interface OnVerifyActionListener {

    /**
     * @param success 是否验证通过
     * @param msg     服务端返回的说明
     * @param action  被验证的菜单
     */
    void onVerifyAction(boolean success, String msg, VerifyMenuModel action);
}
