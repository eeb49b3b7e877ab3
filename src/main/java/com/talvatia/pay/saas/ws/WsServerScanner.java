/*
 * Finds a host on the local network that accepts TCP connections on a given port. Each scan bumps
 * a generation counter, replaces the probe thread pool, and starts a coordinator thread. The
 * coordinator tries the preferred IP, then gives the pool one probe task per /24 host and keeps
 * the first that connects. The result is posted to the main thread and dropped if another scan or
 * stop has bumped the generation meanwhile. The singleton's pool and counter are shared by all
 * callers, so only the latest scan ever reports.
 */
package com.talvatia.pay.saas.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网主收银扫描：先探测上次保存的 IP，再并发探测本机所在 /24 网段内每个主机的端口。
 * 只做 TCP 端口连通判断，对端身份由调用方在收到首包后确认。结果在主线程回调。
 */
public final class WsServerScanner {

    private static final String TAG = "WsServerScanner";
    /** 单个主机的连接超时 */
    private static final int PROBE_TIMEOUT_MS = 400;
    /** 并发探测数 */
    private static final int PARALLEL_PROBES = 32;

    public interface Callback {
        /** found 为 false 时 ip 为 null（主线程） */
        void onResult(boolean found, String ip);
    }

    /**
     * One scanner for the whole process, so a new scan from any caller cancels the previous one.
     */
    private static final WsServerScanner INSTANCE = new WsServerScanner();

    public static WsServerScanner get() {
        return INSTANCE;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Bumped by each scan and by stop(); a result is delivered only while it still matches. */
    private volatile int generation;
    /**
     * The current pool, replaced by scan and shut down by stop, always under the lock.
     */
    private ExecutorService probes;

    private WsServerScanner() {
    }

    public void scan(int port, Callback callback) {
        scan(port, null, callback);
    }

    /** 开始新的扫描；进行中的扫描被取消，其回调不再触发。 */
    public void scan(int port, String preferredIp, Callback callback) {
        final int seq;
        final ExecutorService executor;
        synchronized (this) {
            // Shutting down the old pool interrupts its probes; the old coordinator then finishes
            // early, and its result fails the generation check.
            cancelProbes();
            seq = ++generation;
            // 32 daemon probe threads; this pool belongs to this scan and is captured by its
            // coordinator.
            executor = Executors.newFixedThreadPool(PARALLEL_PROBES, r -> {
                Thread thread = new Thread(r, "ws-scan-probe");
                thread.setDaemon(true);
                return thread;
            });
            probes = executor;
        }
        // All blocking work runs here, away from the calling thread.
        Thread coordinator = new Thread(() -> {
            String found = null;
            // A saved IP that answers within 400 ms ends the scan without a subnet sweep.
            if (!TextUtils.isEmpty(preferredIp) && probe(preferredIp, port)) {
                found = preferredIp;
            }
            if (found == null) {
                List<Callable<String>> tasks = new ArrayList<>();
                for (String host : subnetHosts()) {
                    // Skips the preferred IP, since it has just been probed.
                    if (host.equals(preferredIp)) continue;
                    tasks.add(() -> {
                        if (probe(host, port)) return host;
                        // A closed host throws, because invokeAny counts only normal completion as
                        // an answer.
                        throw new IOException("closed " + host);
                    });
                }
                // Worst case, with no host answering: 254 hosts in rounds of 32 is 8 rounds of up
                // to 400 ms, about 3.2 s, plus the preferred probe.
                try {
                    // invokeAny returns the first host that answered and cancels the rest; it
                    // throws when none did.
                    if (!tasks.isEmpty()) found = executor.invokeAny(tasks);
                } catch (Exception ignored) {
                }
            }
            // Stops probes still waiting after the first answer or after an empty result.
            executor.shutdownNow();
            final String ip = found;
            XLog.tag(TAG).i("扫描结束 port=" + port + ", result=" + ip);
            mainHandler.post(() -> {
                // Checked on the main thread against the current generation, so a stopped or
                // replaced scan never reaches its callback.
                if (seq != generation) return;
                callback.onResult(ip != null, ip);
            });
        }, "ws-scan");
        coordinator.setDaemon(true);
        coordinator.start();
    }

    /** 取消进行中的扫描，其回调被丢弃。 */
    public synchronized void stop() {
        // Bumping the generation alone is enough to drop a result already posted but not yet
        // delivered.
        generation++;
        cancelProbes();
    }

    private void cancelProbes() {
        if (probes != null) {
            probes.shutdownNow();
            probes = null;
        }
    }

    private static boolean probe(String host, int port) {
        try (Socket socket = new Socket()) {
            // Timeouts, refusals and unreachable hosts all give false.
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 本机 IPv4 所在 /24 网段的 1..254 号主机（含本机自身）；取不到本机地址时为空。 */
    private static List<String> subnetHosts() {
        List<String> hosts = new ArrayList<>();
        Inet4Address local = deviceAddress();
        if (local == null) {
            XLog.tag(TAG).w("未获取到本机 IPv4 地址，无法扫描");
            return hosts;
        }
        byte[] b = local.getAddress();
        String prefix = (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + ".";
        for (int i = 1; i <= 254; i++) {
            hosts.add(prefix + i);
        }
        return hosts;
    }

    /** 系统报告的本机地址：优先当前网络的链路地址，其次 Wi-Fi 连接信息。 */
    private static Inet4Address deviceAddress() {
        Context context = applicationContext();
        if (context == null) return null;
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network network = cm == null ? null : cm.getActiveNetwork();
            LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
            if (properties != null) {
                // Takes the first IPv4 address on the active network and skips IPv6 ones.
                for (LinkAddress address : properties.getLinkAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        return (Inet4Address) address.getAddress();
                    }
                }
            }
            WifiManager wifi = context.getSystemService(WifiManager.class);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            // 0 means no Wi-Fi address. Example: the int 0x0A01A8C0 becomes the bytes C0 A8 01 0A,
            // that is 192.168.1.10.
            if (ip != 0) {
                // WifiInfo reports the address as a little-endian int.
                return (Inet4Address) InetAddress.getByAddress(new byte[]{
                        (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
            }
        } catch (Exception e) {
            XLog.tag(TAG).w("读取本机地址失败 " + e.getMessage());
        }
        return null;
    }

    /** The callers pass no Context, so the running Application is looked up. */
    private static Context applicationContext() {
        // If this lookup fails, deviceAddress returns null, the subnet list is empty, and only the
        // preferred IP is probed.
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
