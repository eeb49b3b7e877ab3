/*
 * Holds one Bluetooth SPP connection to a printer, identified by a MAC taken from the configured
 * address. connect opens an RFCOMM socket, trying a secure socket first and an insecure one if
 * that fails, then keeps the socket and its output stream. write sends bytes on that stream, and
 * reset closes both so the next connect starts fresh. The socket and stream are shared state
 * guarded by the object's lock, except that isConnected reads them without it.
 */
package com.talvatia.pay.device.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.device.utils.DeviceUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 一台蓝牙打印机的 SPP（RFCOMM）连接
 */
public class SSBluetoothDataWork {
    private static final String TAG = "SSBluetoothDataWork";
    /**
     * 串口服务 SPP
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    /**
     * 配置的地址，可能是 “名称 Mac:XX:XX...” 形式
     */
    private final String address;
    private final String mac;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public SSBluetoothDataWork(Context context, String address) {
        this.context = context;
        this.address = address;
        // The MAC is upper-cased because BluetoothAdapter.checkBluetoothAddress accepts only
        // upper-case hex digits.
        this.mac = DeviceUtils.getBluetoothMac(address).toUpperCase();
    }

    /**
     * 阻塞连接，已连接时直接返回 true
     */
    @SuppressLint("MissingPermission")
    public synchronized boolean connect(StringBuilder log) {
        // A live connection is reused. Otherwise the call blocks inside BluetoothSocket.connect,
        // so callers keep it off the main thread. log must not be null, because every failure and
        // the success path append a line to it.
        if (isConnected()) {
            return true;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            log.append(TAG).append(" 蓝牙不可用\n");
            XLog.e(TAG + " 蓝牙不可用 address=" + address);
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            log.append(TAG).append(" 蓝牙地址无效 ").append(address).append('\n');
            XLog.e(TAG + " 蓝牙地址无效 address=" + address);
            return false;
        }
        BluetoothSocket newSocket = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            // Discovery is cancelled first because an ongoing scan slows down or disrupts an
            // RFCOMM connect.
            adapter.cancelDiscovery();
            try {
                newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                newSocket.connect();
            } catch (IOException e) {
                // The failed secure socket is closed before the insecure attempt so it is not
                // leaked. An IOException from the second attempt falls through to the outer catch.
                closeQuietly(newSocket);
                log.append(TAG).append(" 安全连接失败，尝试非安全连接 ").append(e.getMessage()).append('\n');
                newSocket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                newSocket.connect();
            }
            // The fields are set only after a successful connect, so a failed attempt never leaves
            // a half-open socket visible to write or isConnected.
            socket = newSocket;
            outputStream = newSocket.getOutputStream();
            log.append(TAG).append(" 连接成功 ").append(mac).append('\n');
            XLog.i(TAG + " 蓝牙打印机连接成功 " + mac);
            return true;
        } catch (IOException | RuntimeException e) {
            log.append(TAG).append(" 连接失败 ").append(e.getMessage()).append('\n');
            XLog.e(TAG + " 蓝牙打印机连接失败 " + mac, e);
            closeQuietly(newSocket);
            // reset also clears the fields, which matters if getOutputStream failed after the
            // socket was already stored.
            reset();
            return false;
        }
    }

    public synchronized void write(byte[] data) throws IOException {
        // Writing before a successful connect, or after reset, fails with an IOException that
        // names the MAC.
        if (outputStream == null) {
            throw new IOException("bluetooth not connected: " + mac);
        }
        outputStream.write(data);
        // Flushing after each write pushes the bytes out at once, and the lock keeps writes from
        // two threads from interleaving.
        outputStream.flush();
    }

    public boolean isConnected() {
        // The field is read once so that the null check and isConnected use the same socket, even
        // if reset runs in between.
        BluetoothSocket s = socket;
        return s != null && outputStream != null && s.isConnected();
    }

    /**
     * 关闭连接，下次打印重新连接
     */
    public synchronized void reset() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
        closeQuietly(socket);
        // The fields are nulled even if closing failed, so isConnected returns false and write
        // throws until the next connect.
        outputStream = null;
        socket = null;
    }

    private BluetoothAdapter getAdapter() {
        // The adapter from BluetoothManager is preferred, with the default adapter as a fallback
        // when the manager gives none.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null && manager.getAdapter() != null) {
            return manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
