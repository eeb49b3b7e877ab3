package com.talvatia.pay.saas.model;

/**
 * 需要验证门店密码的菜单：图标（或上级）标识、菜单ID（随验证请求发送）与菜单名称。
 */
public class VerifyMenuModel {

    private final String icon;
    private final String menuId;
    private final String menuName;

    public VerifyMenuModel(String icon, String menuId, String menuName) {
        this.icon = icon;
        this.menuId = menuId;
        this.menuName = menuName;
    }

    public String getMenuId() {
        return menuId;
    }
}
