/*
 * Lists Bluetooth devices that pass one device-class filter. A scan first adds the already bonded
 * devices, then registers a broadcast receiver and starts system discovery. Each ACTION_FOUND
 * result goes through the same filter and the same address check for duplicates. State changes and
 * found devices reach the single OnScanListener on the main thread through runOnMain. Callers
 * start with startScan or restartScan, pass the permission result to onPermissionGranted, and
 * finish with release, which unregisters the receiver and drops queued callbacks. The device list
 * lasts as long as the manager and is cleared only by restartScan.
 */
package com.talvatia.pay.saas.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.constants.BluetoothType;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备扫描：已配对设备 + 系统发现，按设备类型过滤、按地址去重，回调都在主线程
 */
public class BluetoothScanManager {

    private static final String TAG = "BluetoothScanManager";
    /**
     * 蓝牙权限请求码，SettingsActivity 收到后转给扫描弹窗
     */
    public static final int REQUEST_CODE_BLUETOOTH = 2001;

    /**
     * FAILED is also sent just before a permission request, so a listener can see FAILED and later
     * SCANNING once permission arrives and onPermissionGranted runs.
     */
    public enum ScanState {
        /**
         * 扫描中
         */
        SCANNING,
        /**
         * 扫描结束
         */
        FINISHED,
        /**
         * 蓝牙不可用或无权限
         */
        FAILED
    }

    public interface OnScanListener {
        /**
         * Can fire more than once per scan: doScan reports SCANNING after startDiscovery succeeds,
         * and the receiver reports SCANNING again on ACTION_DISCOVERY_STARTED.
         */
        void onScanStateChanged(ScanState state);

        /**
         * @param device     新发现的设备
         * @param allDevices 目前发现的全部设备
         */
        void onDeviceFound(BluetoothDevice device, List<BluetoothDevice> allDevices);
    }

    /**
     * Serves as the Context for the receiver, toasts, permission checks and the system service,
     * and it also issues the permission request.
     */
    private final BaseActivity activity;
    private final BluetoothType bluetoothType;
    /**
     * Delivers callbacks that arrive off the main thread; release removes whatever it still holds.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Devices are added only inside runOnMain, so the duplicate check and the add happen together
     * on the main thread.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private OnScanListener scanListener;
    /**
     * Stops repeated scans from registering the receiver twice, and lets release skip
     * unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered;

    public static BluetoothScanManager create(BaseActivity activity, BluetoothType type) {
        return new BluetoothScanManager(activity, type);
    }

    private BluetoothScanManager(BaseActivity activity, BluetoothType type) {
        this.activity = activity;
        this.bluetoothType = type;
    }

    public void setScanListener(OnScanListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * Bound to the activity in doScan; discovered devices go through addDevice just like bonded
     * ones, so filtering and duplicate checks apply to both.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A missing extra yields null, which addDevice drops.
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                notifyState(ScanState.SCANNING);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                notifyState(ScanState.FINISHED);
            }
        }
    };

    /**
     * 开始扫描；缺少权限时先申请，授权后由 onPermissionGranted 继续
     */
    public void startScan() {
        String[] missing = missingPermissions();
        // The listener gets FAILED while the request is pending; the scan resumes only through
        // onPermissionGranted, never from here.
        if (missing.length > 0) {
            XLog.d(TAG + " 缺少蓝牙权限，发起申请");
            notifyState(ScanState.FAILED);
            activity.appRequestPermissions(missing, activity.getString(R.string.bluetooth_permission_required), REQUEST_CODE_BLUETOOTH);
            return;
        }
        doScan();
    }

    public void restartScan() {
        // Stops the running discovery and forgets the list, so bonded devices are reported again
        // as new through onDeviceFound.
        cancelDiscovery();
        devices.clear();
        startScan();
    }

    public void onPermissionGranted() {
        // Checks the full set again, because a partial grant leaves something missing; in that
        // case nothing is started and nothing is reported.
        if (missingPermissions().length == 0) {
            doScan();
        }
    }

    public void release() {
        // Discovery is stopped before the receiver goes, and queued main-thread callbacks are
        // removed last, so the listener is not called for work posted before release.
        cancelDiscovery();
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception e) {
                XLog.e(TAG + " unregisterReceiver", e);
            }
            receiverRegistered = false;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("MissingPermission")
    private void doScan() {
        // Every early exit shows a toast and reports FAILED, so the listener always gets a
        // terminal state.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            Toast.makeText(activity, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            notifyState(ScanState.FAILED);
            return;
        }
        if (!adapter.isEnabled()) {
            Toast.makeText(activity, R.string.bluetooth_not_enabled, Toast.LENGTH_SHORT).show();
            notifyState(ScanState.FAILED);
            return;
        }
        try {
            // Bonded devices are reported first and pass the same type filter as discovered ones.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addDevice(device);
            }
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                // From API 33 the receiver is registered as not exported; the Bluetooth broadcasts
                // come from the system and still reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(receiver, filter);
                }
                receiverRegistered = true;
            }
            // A discovery already in progress is cancelled so that startDiscovery begins a fresh
            // cycle.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            boolean started = adapter.startDiscovery();
            XLog.d(TAG + " startDiscovery=" + started);
            // If discovery cannot start, FINISHED is reported and only the bonded devices remain
            // in the list.
            notifyState(started ? ScanState.SCANNING : ScanState.FINISHED);
        } catch (SecurityException e) {
            XLog.e(TAG + " 扫描蓝牙失败", e);
            notifyState(ScanState.FAILED);
        }
    }

    @SuppressLint("MissingPermission")
    private void cancelDiscovery() {
        BluetoothAdapter adapter = getAdapter();
        // Returns quietly when there is no adapter or permissions are missing, so restartScan and
        // release can be called before any scan.
        if (adapter == null || missingPermissions().length > 0) {
            return;
        }
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            XLog.e(TAG + " cancelDiscovery", e);
        }
    }

    /**
     * The type filter runs on the calling thread, while the duplicate check and the add run on the
     * main thread. Addresses compare without case, so "AA:BB:CC:DD:EE:FF" and "aa:bb:cc:dd:ee:ff"
     * count as one device. The listener gets a copy of the list, which later additions do not
     * change.
     */
    private void addDevice(final BluetoothDevice device) {
        if (device == null || !isTypeMatch(device)) {
            return;
        }
        runOnMain(() -> {
            for (BluetoothDevice d : devices) {
                if (d.getAddress().equalsIgnoreCase(device.getAddress())) {
                    return;
                }
            }
            devices.add(device);
            if (scanListener != null) {
                scanListener.onDeviceFound(device, new ArrayList<>(devices));
            }
        });
    }

    /**
     * 按设备大类过滤，-1 不过滤；未上报类型的设备保留
     */
    @SuppressLint("MissingPermission")
    private boolean isTypeMatch(BluetoothDevice device) {
        // Example: with filter major M, a device whose class reports M is kept, one reporting
        // another major is dropped, and one reporting no class is kept.
        int major = bluetoothType.getMajorDeviceClass();
        if (major == -1) {
            return true;
        }
        try {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            return bluetoothClass == null || bluetoothClass.getMajorDeviceClass() == major;
        } catch (SecurityException e) {
            // When the class cannot be read without permission, the device is kept rather than
            // hidden.
            return true;
        }
    }

    /**
     * The listener field is read when the posted task runs, not when it is queued.
     */
    private void notifyState(final ScanState state) {
        runOnMain(() -> {
            if (scanListener != null) {
                scanListener.onScanStateChanged(state);
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline on the main thread, so receiver callbacks, which arrive there, reach the
        // listener synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * API 31 and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need fine
     * location. The result is an empty array when everything is granted.
     */
    private String[] missingPermissions() {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        }
        List<String> missing = new ArrayList<>();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing.toArray(new String[0]);
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the service or the adapter is absent; callers treat null as "not supported" or
        // skip the call.
        return manager != null ? manager.getAdapter() : null;
    }
}
