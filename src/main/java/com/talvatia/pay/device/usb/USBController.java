/*
 * Singleton that owns a broadcast receiver for USB attach, detach and permission-result events,
 * finds printers among attached USB devices and requests USB permission. init must run first: it
 * stores the application context and UsbManager and registers the receiver. Before init,
 * findAllUsbPrinter returns an empty list and requestPermission returns false. Attach and detach
 * events go to one listener, while each permission result goes to every callback queued for that
 * device name, exactly once.
 */
package com.talvatia.pay.device.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.listener.OnUsbPermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * USB 设备管理：插拔监听、打印机查找、权限申请
 */
public class USBController {

    private static final String TAG = "USBController";
    /**
     * The PendingIntent and the receiver filter must both use this action string for permission
     * results to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.talvatia.pay.device.USB_PERMISSION";

    @SuppressLint("StaticFieldLeak")
    private static USBController instance;

    private Context context;
    private UsbManager usbManager;
    private OnUsbListener onUsbListener;
    private boolean receiverRegistered;
    /**
     * 等待权限结果的回调，按设备名归类
     */
    private final Map<String, List<OnUsbPermissionCallback>> permissionCallbacks = new HashMap<>();

    public static USBController getInstance() {
        if (instance == null) {
            synchronized (USBController.class) {
                if (instance == null) {
                    instance = new USBController();
                }
            }
        }
        return instance;
    }

    private USBController() {
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread of the context it is registered with, so the listener and
            // the permission callbacks are called there.
            String action = intent.getAction();
            // EXTRA_DEVICE may be missing. Attach and detach events without a device are dropped,
            // and notifyPermission ignores a permission result without one.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            XLog.i(TAG + " onReceive action=" + action + " device=" + device);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (onUsbListener != null && device != null) {
                    onUsbListener.onUsbAttached(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (onUsbListener != null && device != null) {
                    onUsbListener.onUsbDetached(device);
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                notifyPermission(device, granted);
            }
        }
    };

    public void init(Context context) {
        // The application context is kept so the singleton does not hold an Activity. A context
        // that has no application context is used as it is.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Repeated calls with the same application context do nothing, so init can safely be
        // called from several places.
        if (receiverRegistered && appContext == this.context) {
            return;
        }
        if (receiverRegistered) {
            // init with another application context: the receiver moves to the new one
            try {
                // The receiver is unregistered from the old context first so it is not registered
                // twice. An IllegalArgumentException means it was already gone.
                this.context.unregisterReceiver(usbReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.context = appContext;
        this.usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From Android 13 the export flag can be passed. NOT_EXPORTED stops other apps from
        // sending the permission action to this receiver, while system USB broadcasts still
        // arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(usbReceiver, filter);
        }
        receiverRegistered = true;
    }

    public void setOnUsbListener(OnUsbListener onUsbListener) {
        this.onUsbListener = onUsbListener;
    }

    /**
     * 查找所有 USB 打印机，不会返回 null
     */
    public List<UsbDevice> findAllUsbPrinter() {
        List<UsbDevice> list = new ArrayList<>();
        if (usbManager == null) {
            return list;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null) {
            return list;
        }
        for (UsbDevice device : deviceList.values()) {
            // Only devices that pass all three USBSupper checks are kept. The result order follows
            // the HashMap and is not stable.
            if (USBSupper.isGpLabel(device) && !USBSupper.isIgnore(device) && !USBSupper.isErrorDevice(device)) {
                list.add(device);
            }
        }
        return list;
    }

    public void unbindUSBReceiver() {
        if (receiverRegistered && context != null) {
            try {
                context.unregisterReceiver(usbReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The flag is cleared even if unregistering failed, and the context is kept, so a later
        // init with the same context registers the receiver again.
        receiverRegistered = false;
    }

    /**
     * 申请 USB 权限
     *
     * @return true 已有权限（不会回调）；false 已向系统申请，结果通过 callback 返回
     */
    public boolean requestPermission(UsbDevice device, OnUsbPermissionCallback callback) {
        if (usbManager == null || device == null) {
            return false;
        }
        // If permission is already granted the method returns true at once and never stores or
        // calls the callback. A false return covers both a pending system request and a missing
        // device or UsbManager, and in the second case the callback is never called.
        if (usbManager.hasPermission(device)) {
            return true;
        }
        if (callback != null) {
            synchronized (permissionCallbacks) {
                // Requests for the same device name share one list, so every waiter hears about
                // the single result.
                List<OnUsbPermissionCallback> list = permissionCallbacks.get(device.getDeviceName());
                if (list == null) {
                    list = new ArrayList<>();
                    permissionCallbacks.put(device.getDeviceName(), list);
                }
                list.add(callback);
            }
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Limiting the intent to this package keeps the permission result inside the app.
        intent.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the PendingIntent must be mutable so the system can add the device
            // and granted extras to it.
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every request reuse one PendingIntent.
        // Results are told apart by the device extra, not by the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        XLog.i(TAG + " 申请USB权限 " + device.getDeviceName());
        usbManager.requestPermission(device, pendingIntent);
        return false;
    }

    private void notifyPermission(UsbDevice device, boolean granted) {
        if (device == null) {
            return;
        }
        List<OnUsbPermissionCallback> list;
        synchronized (permissionCallbacks) {
            // The list is removed under the lock and the callbacks run outside it. A callback that
            // asks again therefore starts a new list instead of changing the one being iterated.
            list = permissionCallbacks.remove(device.getDeviceName());
        }
        XLog.i(TAG + " USB权限结果 " + device.getDeviceName() + " granted=" + granted);
        // A result with no queued callbacks, for example from a request made without one, is only
        // logged.
        if (list == null) {
            return;
        }
        for (OnUsbPermissionCallback callback : list) {
            callback.onUsbPermissionEvent(device, granted);
        }
    }
}
