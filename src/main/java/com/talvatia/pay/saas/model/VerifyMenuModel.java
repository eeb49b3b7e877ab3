/*
 * Keeps only the menu ID from its constructor; the icon and name arguments are accepted and not
 * stored.
 */
package com.talvatia.pay.saas.model;

/**
 * 需要验证门店密码的菜单：菜单ID随验证请求发送（调用方还传入图标与菜单名称，验证不需要它们）。
 */
public class VerifyMenuModel {

    private final String menuId;

    public VerifyMenuModel(String icon, String menuId, String menuName) {
        this.menuId = menuId;
    }

    public String getMenuId() {
        return menuId;
    }
}
