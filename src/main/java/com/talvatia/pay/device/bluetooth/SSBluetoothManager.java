/*
 * Process-wide pool that maps a normalized MAC key to one SSBluetoothDataWork, so every caller
 * printing to the same printer shares one connection. All access goes through synchronized methods
 * on the single instance.
 */
package com.talvatia.pay.device.bluetooth;

import android.content.Context;

import com.talvatia.pay.device.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙连接池，按 MAC 地址复用连接
 */
public class SSBluetoothManager {

    private static final SSBluetoothManager instance = new SSBluetoothManager();

    private final Map<String, SSBluetoothDataWork> works = new HashMap<>();

    public static SSBluetoothManager getInstance() {
        return instance;
    }

    private SSBluetoothManager() {
    }

    private static String key(String address) {
        // Upper-casing makes addresses that differ only in letter case share one entry.
        return DeviceUtils.getBluetoothMac(address).toUpperCase();
    }

    public synchronized SSBluetoothDataWork get(String address) {
        return works.get(key(address));
    }

    public synchronized SSBluetoothDataWork getOrCreate(Context context, String address) {
        String key = key(address);
        SSBluetoothDataWork work = works.get(key);
        // A new connection keeps the first caller's context and address, and later callers with
        // the same MAC get that same object.
        if (work == null) {
            work = new SSBluetoothDataWork(context, address);
            works.put(key, work);
        }
        return work;
    }

    /**
     * 移除并断开连接
     */
    public synchronized void remove(String address) {
        // remove disconnects as well as forgets the entry, so a later getOrCreate builds a new
        // connection.
        SSBluetoothDataWork work = works.remove(key(address));
        if (work != null) {
            work.reset();
        }
    }
}
