/*
 * Lists the Bluetooth device kinds the app tells apart, each with a numeric code, a display string
 * resource and the Android BluetoothClass major class it corresponds to.
 */
package com.talvatia.pay.device.constants;

import android.bluetooth.BluetoothClass;
import android.content.Context;

import com.talvatia.pay.saas.R;

public enum BluetoothType {
    BT_TICKET_PRINT(0, R.string.bt_type_printer, BluetoothClass.Device.Major.IMAGING),
    BT_SCALE(1, R.string.bt_type_scale, BluetoothClass.Device.Major.PERIPHERAL),
    BT_OTHER(99, R.string.bt_type_other, -1),
    ;
    final int value;
    final int titleRes;
    final int majorDeviceClass;

    BluetoothType(int value, int title, int majorDeviceClass) {
        this.value = value;
        this.titleRes = title;
        this.majorDeviceClass = majorDeviceClass;
    }

    @Override
    public String toString() {
        return value + "";
    }

    public int getValue() {
        return value;
    }

    public String getTitle(Context context) {
        return context.getString(this.titleRes);
    }

    public int getMajorDeviceClass() {
        return majorDeviceClass;
    }

    /**
     * Scans values() in order; an unknown code such as 2 yields null, so callers must check for
     * it.
     */
    public static BluetoothType getBluetoothType(int value) {
        for (BluetoothType type : BluetoothType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
