/*
 * Names the ways a device can be connected, pairing each with an integer code and a display title.
 */
package com.talvatia.pay.device.constants;

import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

/**
 * Des ：设备的连接类型
 */
public enum DeviceConnectType {
    /**
     * Titles are fetched through I18nUtils once, when the enum class is initialized, so they keep
     * the language in force at that moment.
     */
    IN_DEVICE(0, I18nUtils.getString(R.string.nei_zhi)),
    USB(1, "USB"),
    NETWORK(2, I18nUtils.getString(R.string.wang_luo)),
    BLTTOCH(3, I18nUtils.getString(R.string.lan_ya));

    int value;
    String title;

    DeviceConnectType(int value, String title) {
        this.value = value;
        this.title = title;
    }

    @Override
    public String toString() {
        return title + "/" + value;
    }

    public int getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null for a code that matches no constant.
     */
    public static DeviceConnectType getDeviceConnectType(int value) {
        for (DeviceConnectType type : DeviceConnectType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
