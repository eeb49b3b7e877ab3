/*
 * Works out a device serial string for the terminal and hands it to a listener. configure must run
 * before the static lookups so the permission check and DeviceNmUtil have a context. init stores
 * the result of handleAppSn in the single DeviceInfo and then notifies. getSerialNo tries
 * Build.SERIAL, then Build.getSerial, then the ro.serialno system property, then the value
 * DeviceNmUtil has cached, moving on whenever isErrorSn rejects the current value. handleAppSn
 * trims long serials and, when nothing usable is found, takes a cached or newly generated value
 * and caches it.
 */
package com.talvatia.pay.device.ext;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.talvatia.pay.device.utils.DeviceNmUtil;

import java.lang.reflect.Method;

/**
 * 读取终端设备信息
 */
public class ReadDeviceInfoAction{
    public static class DeviceInfo {
        private String appSn;
        public String getAppSn() {
            return appSn;
        }
        public void setAppSn(String appSn) {
            this.appSn = appSn;
        }
        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "appSn='" + appSn + '\'' +
                    '}';
        }
    }

    /**
     * One instance is reused, so every notification passes the same object and a listener holding
     * it sees later updates.
     */
    private final DeviceInfo deviceInfo = new DeviceInfo();

    private OnReadDeviceListener onReadDeviceListener;
    /**
     * Static so the static lookups can check permissions; it stays null until configure runs, and
     * then getSystemSerialNo skips Build.getSerial.
     */
    private static Context applicationContext;
    public static void configure(Context context) {
        applicationContext = context.getApplicationContext();
        DeviceNmUtil.init(applicationContext);
    }
    public void init(Context context,boolean isPos) {
        configure(context);

        // Both branches notify synchronously with isFinish true, so a listener must be set before
        // init to receive the result.
        if (isPos) {
            newAppSn();
        } else {
            deviceInfo.appSn = handleAppSn(null,false);
            notifyDeviceInfo(true);
        }
    }

    public void setOnReadDeviceListener(OnReadDeviceListener onReadDeviceListener) {
        this.onReadDeviceListener = onReadDeviceListener;
    }

    public static String getSystemSerialNo(){
        String serialno = null;
        try {
            // On API 28 and up, Build.getSerial is only called when READ_PHONE_STATE is granted;
            // any exception is swallowed and leaves serialno null.
            if (Build.VERSION.SDK_INT >= 28) {
                // Build.getSerial() requires READ_PHONE_STATE
                if(applicationContext != null && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                    serialno = Build.getSerial();
                }

            }
        }catch (Exception e){
        }

        if(android.text.TextUtils.isEmpty(serialno)){
            try {
                serialno = Build.SERIAL;
            }catch (Exception e){
            }
        }
        return serialno;

    }


    /**
     * Returns "" when the reflective lookup fails for any reason, and isErrorSn then treats that
     * as a bad serial.
     */
    private static String getMethodSerialNo(){
        String serialnumberId = "";
        try{
            // read the ro.serialno system property via reflection
            Class<?> c =Class.forName("android.os.SystemProperties");
            Method get =c.getMethod("get", String.class);
            serialnumberId = (String) get.invoke(c,"ro.serialno");
        }catch (Exception e){
        }
        return serialnumberId;
    }

    /***
     * 获取手机系统序列号
     * @return
     */
    public static String getSerialNo(){
        String serialNo = null;
        try{
            serialNo = Build.SERIAL;
        }catch (Exception e){
        }
        // Each fallback runs only when the previous value was rejected; the cached value from the
        // last step is returned even if it fails the check too, and it may be null.
        if (isErrorSn(serialNo)) {
            //尝试方法2
            serialNo = getSystemSerialNo();
        }
        if (isErrorSn(serialNo)) {
            //尝试方法3
            serialNo = getMethodSerialNo();
        }

        if (isErrorSn(serialNo)) {
            //尝试方法4 缓存一个
            serialNo = DeviceNmUtil.loadCachedSerial();
        }
        return serialNo;
    }

    /**
     * Example: null, "", "Unknown" and "XY123456Z" are rejected. "ABCDE" is only caught in all
     * upper or all lower case, so "Abcde" passes.
     */
    private static boolean isErrorSn(String sn) {
        return TextUtils.isEmpty(sn) || "unknown".equalsIgnoreCase(sn)
                || sn.contains("123456") || sn.contains("ABCDE") || sn.contains("abcde");
    }

    public String handleAppSn(String appSn,boolean isPos) {
        // Only an empty input is resolved; a non-empty appSn is returned untouched. Both callers
        // in this class pass null.
        if (android.text.TextUtils.isEmpty(appSn)) {
            appSn = getSerialNo();
            // A null serial is turned into "" so the length and equals calls below cannot throw.
            if (appSn == null) {
                appSn = "";
            }

            // In POS mode a serial equal to the cached one is discarded, which forces the empty
            // branch below to generate a new value.
            if (isErrorSn(appSn) || (isPos && appSn.equals(DeviceNmUtil.loadCachedSerial()))) {
                appSn = "";
            }

            int maxSnLen = 20;
            int appSnLen = appSn.length();

            // Example: a 24-character serial keeps its last 12 characters when the manufacturer is
            // LANDI and its last 20 otherwise. Serials of 1 to 20 characters pass through
            // unchanged and are not cached.
            if (appSnLen > maxSnLen) {
                // landi pos机取后12位
                maxSnLen = "LANDI".equalsIgnoreCase(Build.MANUFACTURER) ? 12 : maxSnLen;
                appSn = appSn.substring(appSnLen- maxSnLen);
            } else if(android.text.TextUtils.isEmpty(appSn)){
                String sourceAppSn = "";

                // Non-POS mode reuses the cached value if there is one; POS mode always generates
                // a fresh value through generateSerialNm(true).
                if(!isPos){
                    sourceAppSn = DeviceNmUtil.loadCachedSerial();
                }

                if(android.text.TextUtils.isEmpty(sourceAppSn)){
                    appSn = DeviceNmUtil.generateSerialNm(isPos);
                }else{
                    appSn = sourceAppSn;
                }

                // Whatever was chosen overwrites the cache, so the next non-POS call returns the
                // same value.
                DeviceNmUtil.cacheSerial(appSn);
            }
        }

        return appSn;
    }

    /***
     * 生成新的机器设备唯一编号
     */
    public void newAppSn(){
        // A valid hardware serial is still returned here unless it matches the cached value; only
        // then is a new one generated.
        deviceInfo.appSn =  handleAppSn(null,true);
        notifyDeviceInfo(true);
    }
    private void notifyDeviceInfo(boolean isFinish){
        if (onReadDeviceListener != null) {
            onReadDeviceListener.deviceNotify(isFinish,deviceInfo);
        }
    }

    public interface OnReadDeviceListener{
        void deviceNotify(boolean isFinished, DeviceInfo deviceInfo);
    }

    /***
     * 根据上下文获取<b>标识设备的唯一字符串</b>
     * @param context
     * @return
     */
    public static String getAndroidId(Context context){
        // Looks up the Settings.Secure.ANDROID_ID key through Settings.System.getString and
        // returns what that table holds for it.
        return Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    public void release(){

    }
}
