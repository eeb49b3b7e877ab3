/*
 * Shows a dialog that lists Bluetooth devices of one BluetoothType found by a BluetoothScanManager
 * and lets the user pick one of them. onCreate builds the views, an adapter that reads straight
 * from deviceList, and the scan listener. show then starts the scan, and dismiss stops the spinner
 * and releases the manager. Each found device replaces deviceList with the manager's full list,
 * applies the pre-selected MAC and redraws the list. The row click, the pre-select step, the
 * refresh button and the confirm button all read or write the shared selectIndex, and confirm
 * hands the chosen device to the listener.
 */
package com.talvatia.pay.saas.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.constants.BluetoothType;
import com.talvatia.pay.device.utils.DeviceUtils;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.activity.BaseActivity;
import com.talvatia.pay.saas.manager.BluetoothScanManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙扫描对话框
 * <p>
 * 功能：
 * 1. 扫描并列出指定类型的蓝牙设备
 * 2. 支持单选，选中后可点击"确认"回调选中设备
 * 3. 支持预选设备（preSelectedMac），扫描到该设备时自动选中
 * 4. 支持刷新按钮，点击后重新扫描，扫描中显示旋转动画
 * <p>
 * 数据更新链路：
 * BluetoothScanManager.onDeviceFound → updatePreSelectIndex → adapter.notifyDataSetChanged
 *
 */
public class ScanBluetoothDialog extends Dialog implements View.OnClickListener {

    /**
     * Prefixed to every XLog message in this class so its log lines can be filtered together.
     */
    private static final String TAG = "ScanBluetoothDialog";

    /** 页面上下文 */
    private final BaseActivity baseActivity;
    /** 蓝牙扫描类型 */
    private final BluetoothType bluetoothType;
    /** 扫描到的设备列表 */
    private final List<BluetoothDevice> deviceList = new ArrayList<>();
    /** 预选设备 MAC 地址 */
    private final String preSelectedMac;
    /** 选中回调 */
    private final OnBluetoothSelectedListener selectedListener;
    /** 扫描管理器 */
    private BluetoothScanManager scanManager;
    /** 列表适配器 */
    private ArrayAdapter<BluetoothDevice> adapter;
    /** 标题文本 */
    private TextView titleTv;
    /** 刷新按钮（点击后触发重新扫描，支持旋转动画） */
    private ImageView refreshBtn;
    /** 当前选中索引，-1 表示未选中 */
    private int selectIndex = -1;

    /**
     * 创建扫描蓝牙对话框
     *
     * @param baseActivity       页面上下文
     * @param bluetoothType      蓝牙类型
     * @param preSelectedMac     预选设备 MAC 地址（可为 null）
     * @param selectedListener   选中回调
     */
    public ScanBluetoothDialog(BaseActivity baseActivity, BluetoothType bluetoothType,
                               String preSelectedMac, OnBluetoothSelectedListener selectedListener) {
        // The activity passed in becomes the dialog's owner context; getContext() is used for all
        // strings, colors and toasts below.
        super(baseActivity);
        this.baseActivity = baseActivity;
        this.bluetoothType = bluetoothType;
        this.preSelectedMac = preSelectedMac;
        this.selectedListener = selectedListener;
        // bluetoothType.getTitle is called here, so a null bluetoothType fails at construction
        // rather than later in onCreate.
        XLog.d(TAG + " 创建，type=" + bluetoothType.getTitle(baseActivity)
                + " preSelectedMac=" + preSelectedMac);
    }

    /**
     * 创建扫描蓝牙对话框（无预选设备）
     *
     * @param baseActivity     页面上下文
     * @param bluetoothType    蓝牙类型
     * @param selectedListener 选中回调
     */
    public ScanBluetoothDialog(BaseActivity baseActivity, BluetoothType bluetoothType,
                                OnBluetoothSelectedListener selectedListener) {
        // A null preSelectedMac makes updatePreSelectIndex return at once, so no row is ever
        // auto-selected with this constructor.
        this(baseActivity, bluetoothType, null, selectedListener);
    }

    /**
     * 蓝牙设备选中回调
     * <p>
     * 用户点击"确认"后触发，回调选中的蓝牙设备对象。
     * 调用方可在回调中获取设备信息（名称、MAC 地址）。
     */
    public interface OnBluetoothSelectedListener {
        /**
         * 设备选中回调
         *
         * @param device 选中的蓝牙设备
         */
        void onSelected(BluetoothDevice device);
    }

    /**
     * 对话框创建时调用
     * <p>
     * 初始化流程：
     * 1. 设置对话框无标题栏
     * 2. 绑定布局及控件
     * 3. 设置标题文本（如"扫描 xxx"）
     * 4. 初始化列表适配器，渲染设备名称和 MAC 地址，选中项高亮
     * 5. 绑定列表点击事件，点击切换选中状态并刷新列表
     * 6. 创建蓝牙扫描管理器，监听扫描状态和设备发现回调
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_scan_bluetooth_layout);

        // 设置背景为透明色，使自定义布局的圆角和阴影效果生效
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 绑定标题文本和刷新按钮控件
        this.titleTv = findViewById(R.id.titleTv);
        this.refreshBtn = findViewById(R.id.refreshBtn);
        // Held only as a local; the adapter and the click listener keep it reachable, so no field
        // is needed.
        final ListView listView = findViewById(R.id.listView);

        // 设置标题为"扫描 xxx"
        titleTv.setText(getContext().getString(R.string.scan_bluetooth) + bluetoothType.getTitle(getContext()));
        // 绑定刷新按钮点击事件
        refreshBtn.setOnClickListener(this);
        // 绑定关闭和取消按钮点击事件
        findViewById(R.id.closeIv).setOnClickListener(this);
        // Close and cancel share one branch in onClick, and neither one calls the listener.
        findViewById(R.id.cancelBtn).setOnClickListener(this);
        // 绑定确认按钮点击事件
        findViewById(R.id.confirmBtn).setOnClickListener(this);

        // 初始化列表适配器：根据选中索引决定选中项，使用 R.layout.item_bluetooth_device_layout 渲染每一行
        this.adapter = new ArrayAdapter<BluetoothDevice>(getContext(), R.layout.item_bluetooth_device_layout) {

            /**
             * 获取列表项总数
             *
             * @return 已扫描到的设备数量
             */
            @Override
            public int getCount() {
                // The count comes from deviceList, not from the ArrayAdapter's own item store,
                // which is never filled; changing deviceList and then calling notifyDataSetChanged
                // is what updates the list.
                return deviceList.size();
            }

            /**
             * 获取指定位置的列表项视图（显示蓝牙设备名称 + MAC 地址，选中项高亮）
             * <p>
             * 渲染逻辑：
             * 1. 复用或新建布局视图
             * 2. 获取设备的名称和 MAC 地址（无权限时保持为空）
             * 3. 若名称为空则显示"未知设备"
             * 4. 选中项：名称和 MAC 地址文字变红，名称右侧显示红色标记
             * 5. 未选中项：文字使用主/次文本色，名称右侧为箭头
             *
             * @param position    列表项位置
             * @param convertView 可复用的视图
             * @param parent      父容器
             * @return 渲染后的列表项视图
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Rows are inflated only when the ListView has no recycled view to hand over.
                    convertView = View.inflate(getContext(), R.layout.item_bluetooth_device_layout, null);
                }
                final TextView nameTv = convertView.findViewById(R.id.nameTv);
                final TextView macTv = convertView.findViewById(R.id.macTv);

                BluetoothDevice device = deviceList.get(position);
                String deviceName = "";
                String address = "";
                // If getName throws SecurityException, getAddress is never reached and both texts
                // stay empty; if only getAddress throws, the name is kept and the MAC line is
                // blank.
                try {
                    deviceName = device.getName();
                    address = device.getAddress();
                } catch (SecurityException ignored) {
                }
                // Both a null and an empty name fall back to the unknown_device string.
                nameTv.setText(TextUtils.isEmpty(deviceName)
                        ? getContext().getString(R.string.unknown_device)
                        : deviceName);
                macTv.setText(address);

                // Each branch sets every color and drawable because recycled rows keep the last
                // styling; without the else, a reused row could stay red.
                if (position == selectIndex) {
                    nameTv.setTextColor(Color.RED);
                    macTv.setTextColor(Color.RED);
                    nameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.round_red_bg, 0);
                } else {
                    nameTv.setTextColor(getContext().getResources().getColor(R.color.text_primary));
                    macTv.setTextColor(getContext().getResources().getColor(R.color.text_secondary));
                    nameTv.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.od_arrow_right_black, 0);
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        // 列表项点击：切换选中状态，刷新列表回显
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is looked up here only to log it; the selection itself is stored by
                // position.
                final BluetoothDevice device = deviceList.get(position);
                XLog.d(TAG + " 列表点击 position=" + position
                        + " device=" + getDisplayText(view.getContext(), device));
                // A manual pick overwrites any pre-selection, and updatePreSelectIndex will not
                // replace it later because it only writes while selectIndex is below zero.
                selectIndex = position;
                adapter.notifyDataSetChanged();
            }
        });

        // scanManager exists only after onCreate, which is why dismiss and onPermissionGranted
        // check it for null.
        scanManager = BluetoothScanManager.create(baseActivity, bluetoothType);

        // 扫描状态 & 设备发现监听：状态变更时控制刷新动画，设备发现时更新列表并尝试预选
        // - SCANNING 状态：启动旋转动画（1 秒周期，无限循环）
        // - 其他状态：停止动画，恢复刷新按钮状态
        // - 设备发现：更新原始集合 → 预选匹配 → 刷新列表回显
        scanManager.setScanListener(new BluetoothScanManager.OnScanListener() {
            @Override
            public void onScanStateChanged(BluetoothScanManager.ScanState state) {
                XLog.d(TAG + " 扫描状态变化 state=" + state);
                // Every state other than SCANNING stops the spinner and re-enables the refresh
                // button.
                switch (state) {
                    case SCANNING:
                        startRefreshAnimation();
                        break;
                    default:
                        stopRefreshAnimation();
                        break;
                }
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, List<BluetoothDevice> allDevices) {
                XLog.d(TAG + " 扫描到设备 device="
                        + getDisplayText(getContext(), device) + " 当前共" + allDevices.size() + "台");
                // The list is rebuilt from allDevices rather than by appending device, so
                // deviceList always mirrors the manager's current list and its order.
                deviceList.clear();
                deviceList.addAll(allDevices);
                // Pre-select runs before the redraw so that the matching row already shows as
                // selected in the same refresh.
                updatePreSelectIndex();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 对话框显示时调用
     * <p>
     * 显示对话框后立即启动蓝牙扫描。
     */
    @Override
    public void show() {
        // super.show() runs onCreate on the first show, and onCreate creates scanManager, so
        // startScan must come after it.
        super.show();
        XLog.d(TAG + " show() 开始扫描蓝牙 type=" + bluetoothType.getTitle(getContext()));
        // 开始扫描设备
        scanManager.startScan();
    }

    /**
     * 对话框关闭时调用
     * <p>
     * 停止刷新动画，释放蓝牙扫描资源。
     */
    @Override
    public void dismiss() {
        XLog.d(TAG + " dismiss() 关闭弹窗，释放蓝牙资源");
        // The spinner is stopped directly here rather than waiting for a state callback after
        // release.
        stopRefreshAnimation();
        // 释放扫描管理器资源
        if (scanManager != null) {
            // scanManager is still null if the dialog is dismissed before it was ever shown.
            scanManager.release();
        }
        super.dismiss();
    }

    /**
     * 权限授予回调
     * <p>
     * 权限获得后由外部调用，通知扫描管理器重试扫描，无需用户再次点击刷新按钮。
     */
    public void onPermissionGranted() {
        // Forwarded to the manager so that a scan blocked by missing permission can be retried.
        XLog.d(TAG + " onPermissionGranted() 权限已授予，重试扫描");
        if (scanManager != null) {
            scanManager.onPermissionGranted();
        }
    }

    /**
     * 按钮点击事件分发
     * <p>
     * 处理以下按钮点击：
     * - 刷新按钮（refreshBtn）：清空列表、重置选中状态、重新开始扫描
     * - 关闭按钮（closeIv）、取消按钮（cancelBtn）：什么都不回调，直接关闭
     * - 确认按钮（confirmBtn）：当前已选中设备时回调选中设备并关闭；未选中时提示"请选择xxx"
     *
     * @param v 被点击的视图
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.refreshBtn) {
            XLog.d(TAG + " 点击刷新搜索");
            // The list and selection are reset before restartScan so that no stale rows or indexes
            // survive; with selectIndex back at -1, the pre-selected MAC can match again as
            // devices arrive.
            deviceList.clear();
            selectIndex = -1;
            adapter.notifyDataSetChanged();
            scanManager.restartScan();
        } else if (id == R.id.closeIv || id == R.id.cancelBtn) {
            XLog.d(TAG + " 点击取消/关闭");
            dismiss();
        } else if (id == R.id.confirmBtn) {
            // This covers both "nothing chosen" (-1) and an index that no longer fits; for
            // example, selectIndex 2 with a 2-item list shows the toast instead of throwing.
            if (selectIndex < 0 || selectIndex >= deviceList.size()) {
                XLog.d(TAG + " 点击确认：未选中设备");
                Toast.makeText(getContext(),
                        getContext().getString(R.string.please_select) + bluetoothType.getTitle(getContext()),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            final BluetoothDevice selectedDevice = deviceList.get(selectIndex);
            XLog.d(TAG + " 点击确认 device=" + getDisplayText(getContext(), selectedDevice));
            // 回调给页面：用户完成蓝牙设备选择
            if (selectedListener != null) {
                // The listener runs while the dialog is still showing; dismiss, and so scanner
                // release, follows right after it.
                selectedListener.onSelected(selectedDevice);
            }
            dismiss();
        }
    }

    /**
     * 开始刷新按钮旋转动画（1 秒线性无限旋转）
     * <p>
     * 使用 LinearInterpolator 保证匀速旋转，设置 RESTART 模式和无限次数。
     * 同时禁用刷新按钮，防止重复点击。
     */
    private void startRefreshAnimation() {
        // 禁用刷新按钮，防止扫描过程中重复点击
        refreshBtn.setEnabled(false);
        // 创建旋转动画：从 0° 到 360°，匀速无限旋转
        final RotateAnimation anim = new RotateAnimation(
                0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        );
        // One full 0–360° turn per 1000 ms around the view's centre (pivot 0.5/0.5), repeated
        // without end until it is cancelled.
        anim.setDuration(1000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        refreshBtn.startAnimation(anim);
    }

    /**
     * 停止刷新按钮旋转动画
     * <p>
     * 扫描结束后恢复刷新按钮为可点击状态，清除旋转动画。
     */
    private void stopRefreshAnimation() {
        // refreshBtn is null when dismiss runs before onCreate.
        if (refreshBtn == null) return;
        refreshBtn.setEnabled(true);
        try {
            Animation animation = refreshBtn.getAnimation();
            if (animation != null) {
                // The animation is cancelled and then cleared so the icon drops back to its
                // unrotated state; any exception from this is ignored.
                animation.cancel();
                refreshBtn.clearAnimation();
            }
        } catch (Exception ignored) {

        }
    }


    /**
     * 获取设备的展示文本（通过 DeviceUtils.getDeviceUUID 获取设备唯一标识）
     *
     * @param context 页面上下文
     * @param device  蓝牙设备
     * @return 设备唯一标识字符串
     */
    public static String getDisplayText(Context context, BluetoothDevice device) {
        // Returns whatever DeviceUtils.getDeviceUUID gives for the device; in this class it is
        // used only in log messages.
        return DeviceUtils.getDeviceUUID(context, device);
    }

    /**
     * 尝试匹配预选设备 MAC 地址，若找到则更新选中索引（仅在未选中时）
     */
    private void updatePreSelectIndex() {
        // A null or empty MAC disables pre-selection.
        if (TextUtils.isEmpty(preSelectedMac)) return;
        for (int i = 0; i < deviceList.size(); i++) {
            final BluetoothDevice device = deviceList.get(i);
            try {
                // The comparison ignores case, so a lower-case preSelectedMac matches an
                // upper-case address; a null address simply fails to match.
                if (preSelectedMac.equalsIgnoreCase(device.getAddress())) {
                    if (selectIndex < 0) {
                        selectIndex = i;
                    }
                    // The loop stops at the first match even when selectIndex is already set, so
                    // only one row is ever checked against the MAC.
                    break;
                }
            } catch (SecurityException ignored) {

            }
        }
    }
}
