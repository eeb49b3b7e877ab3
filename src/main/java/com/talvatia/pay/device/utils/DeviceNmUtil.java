/*
 * Produces a device serial and keeps it in two places: a private SharedPreferences entry and a
 * text file in a shared directory on external storage. init must be called first; until then the
 * cache reads as "" and cache writes are skipped, so only the file is used. generateSerialNm
 * prefers the cache, then the file, then a new value. synchronizePersistentSerial prefers the file
 * and rewrites it from the cache or a new value. readFileData can also move a serial from the
 * legacy file name to the current one when it matches the cache.
 */
package com.talvatia.pay.device.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备序列号生成工具
 */
public final class DeviceNmUtil {

    private DeviceNmUtil() {}

    //公共存储目录
    public static final String SERIAL_NO_PATH = "/sdcard/talvatia/key/";
    //序列号文件名
    public static final String FILE_NAME = "com.talvatia.pay.selfqueue.txt";
    private static final String LEGACY_FILE_NAME = "com.talvatia.pay.saas.txt";
    private static final String PREFS = "mxi_device_info";
    private static final String KEY_UUID = "uuid";
    private static final String TAG = "DeviceNmUtil";
    /**
     * Application context set by init; null until init runs, which makes every cache read return
     * "" and every cache write a no-op.
     */
    private static Context context;

    public static void init(Context context) {
        // Keeping the application context, not the caller's, stops this static field from holding
        // on to a shorter-lived context such as an Activity.
        DeviceNmUtil.context = context.getApplicationContext();
    }

    /**
     * Returns "" both before init and when nothing has been stored yet, so callers cannot tell the
     * two apart.
     */
    public static synchronized String loadCachedSerial() {
        if (context == null) return "";
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences.getString(KEY_UUID, "");
    }

    public static synchronized void cacheSerial(String serial) {
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_UUID, serial).apply();
    }

    /**
     * With forceNew true, both cache and file are skipped and a new serial replaces both. With false,
     * the order is cache, then file, then a new value.
     */
    public static synchronized String generateSerialNm(boolean forceNew) {
        String uuid = forceNew ? "" : loadCachedSerial();
        if (TextUtils.isEmpty(uuid) && !forceNew) {
            // 缓存为空时从公共目录恢复
            uuid = readFileData();
        }
        if (TextUtils.isEmpty(uuid)) {
            // Removes the dashes from a random UUID and keeps the first 16 hex characters in upper
            // case, e.g. 1b4e28ba-2fa1-11d2-883f-0016d3cca427 becomes 1B4E28BA2FA111D2.
            uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
            // The write result is ignored here, so the new serial is still cached and returned
            // even if the file could not be written.
            writeFileData(uuid);
        }
        cacheSerial(uuid);
        return uuid;
    }

    public static synchronized String synchronizePersistentSerial() {
        // The file wins over the cache: when both hold values that differ, the cache is
        // overwritten with the file's value.
        String persistent = readFileData();
        if (!TextUtils.isEmpty(persistent)) {
            cacheSerial(persistent);
            Log.i(TAG, "已从公共文件恢复设备序列号");
            return persistent;
        }

        String uuid = loadCachedSerial();
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.ROOT);
        }

        // A failed write is only logged; the serial is still cached and returned.
        if (!writeFileData(uuid)) {
            Log.e(TAG, "设备序列号写入公共文件失败：" + SERIAL_NO_PATH + FILE_NAME);
        }
        cacheSerial(uuid);
        return uuid;
    }

    //如果文件中的内容不为空则恢复内容
    private static String readFileData() {
        // Migration needs a non-empty cached serial, and generateSerialNm calls this only when the
        // cache is empty, so migration can only happen through synchronizePersistentSerial.
        File filePath = new File(SERIAL_NO_PATH, FILE_NAME);
        String newSerial = readFile(filePath);
        if (!TextUtils.isEmpty(newSerial)) return newSerial;

        String cachedSerial = loadCachedSerial();
        if (!TextUtils.isEmpty(cachedSerial)) {
            File legacyPath = new File(SERIAL_NO_PATH, LEGACY_FILE_NAME);
            String legacyFileSerial = readFile(legacyPath);
            // The legacy value is accepted only if it equals the cache and was copied to the
            // current file name; otherwise "" is returned and the caller creates a new serial.
            if (cachedSerial.equals(legacyFileSerial) && writeFileData(cachedSerial)) {
                Log.i(TAG, "已将旧序列号迁移到应用独立文件：" + FILE_NAME);
                return cachedSerial;
            }
        }
        return "";
    }

    /**
     * Joins all lines with no separator; returns "" for a missing file and whatever was read
     * before an error if reading fails.
     */
    private static String readFile(File filePath) {
        if (!filePath.exists()) return "";
        StringBuilder content = new StringBuilder();
        try (BufferedReader fileReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            String str;
            while ((str = fileReader.readLine()) != null) {
                content.append(str);
            }
        } catch (Exception e) {
            Log.w(TAG, "读取设备序列号文件失败：" + filePath.getAbsolutePath(), e);
        }
        return content.toString();
    }


    /**
     * Creates the directory if needed and overwrites the file, not appending. Returns false when
     * the directory cannot be created or an exception occurs.
     */
    public static boolean writeFileData(String content) {
        File filePath = new File(SERIAL_NO_PATH);
        try {
            if (!filePath.exists() && !filePath.mkdirs()) return false;
            File fileIn = new File(filePath, FILE_NAME);
            try (BufferedWriter fileWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(fileIn, false), StandardCharsets.UTF_8))) {
                fileWriter.write(content);
                fileWriter.flush();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "写入设备序列号文件失败", e);
            return false;
        }
    }

}
