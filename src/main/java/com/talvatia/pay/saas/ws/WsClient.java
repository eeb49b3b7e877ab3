package com.talvatia.pay.saas.ws;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 常链推送 WebSocket 客户端。
 * 设计要点：
 * - 单例。
 * - 断开后按指数退避自动重连（含抖动），并在配置的 [MAX_RECONNECT_ATTEMPTS] 次后停止。
 * - 业务消息通过 [Listener] 回调分发到主线程。
 */
public final class WsClient {

    private static final String TAG = "WsClient";

    /** 默认推送端口。 */
    public static final int DEFAULT_PORT = 46969;

    /**
     * The attempt counter is reset by a successful open, by connect and by stop, so the limit
     * counts consecutive failures only.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    private static final long BACKOFF_BASE_MS = 1_000L;
    private static final long BACKOFF_MAX_MS = 60_000L;

    private static final int SEND_QUEUE_CAPACITY = 100;

    /** 看门狗检查周期（ms）。 */
    private static final long WATCHDOG_INTERVAL_MS = 30_000L;
    /** 推送端无消息的半开连接判定阈值（超过该时长无任何入站消息则主动断开重连）。 */
    private static final long WATCHDOG_IDLE_TIMEOUT_MS = 90_000L;

    /**
     * 连接状态机。
     */
    public enum State {
        /** 未运行：未启动，或调用 [stop] 后回到未运行状态。 */
        IDLE,
        /** 正在（重）连接目标。 */
        CONNECTING,
        /** 已建立 HTTP 握手并触发 [okhttp3.WebSocketListener.onOpen]。 */
        CONNECTED,
        /** 断开，等待下一次重连。 */
        RECONNECTING,
        /** 重连次数达到上限，已停止重连。 */
        FAILED,
        /** 主动停止。 */
        STOPPED,
    }

    public interface Listener {
        /** 状态变化（已切回主线程）。 */
        void onStateChanged(State state, String reason);

        /** 收到业务消息（已切回主线程）。 */
        void onMessage(String text);
    }

    private static volatile WsClient INSTANCE;

    /**
     * Double-checked locking on the volatile INSTANCE; the context matters only on the first call.
     */
    public static WsClient get(Context ctx) {
        if (INSTANCE == null) {
            synchronized (WsClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WsClient(ctx);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Throws until get(Context) has been called at least once.
     */
    public static WsClient getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("WsClient is not initialized");
        }
        return INSTANCE;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Guarded by synchronizing on itself, because send may run on any thread while flushSendQueue
     * runs on the main thread.
     */
    private final Queue<String> sendQueue = new LinkedList<>();
    private final Random random = new Random();

    private OkHttpClient okHttpClient;
    /**
     * Set only after onOpen is accepted and read by send from other threads, which is why it is
     * volatile; current is set as soon as a connection is started.
     */
    private volatile WebSocket socket;
    /** 最近一次发起的连接；旧连接的失败/关闭回调不再触发重连 */
    private WebSocket current;

    private volatile State state = State.IDLE;
    private int attempt;
    private String host;
    private int port = DEFAULT_PORT;

    /**
     * Runs only if still RECONNECTING, so a stop or connect that changed the state in the meantime
     * wins.
     */
    private final Runnable reconnectTask = () -> {
        if (state == State.RECONNECTING) {
            doConnect(host, port);
        }
    };

    /** 最近一次收到入站消息的时间戳（ms），用于空闲看门狗判定半开连接。 */
    private volatile long lastMessageAt;

    /**
     * 看门狗：每 [WATCHDOG_INTERVAL_MS] 检查一次入站活跃度。
     * 若连接已 OPEN 但超过 [WATCHDOG_IDLE_TIMEOUT_MS] 未收到任何消息，
     * 判定为半开连接（推送端断网但 TCP 未及时感知），主动 cancel socket，
     * 由 [webSocketListener.onFailure] 触发 [scheduleReconnect] 重连。
     */
    private final Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {
            if (state != State.CONNECTED) return;
            long idle = System.currentTimeMillis() - lastMessageAt;
            // With a 30 s check interval and a 90 s threshold, a silent connection is detected
            // between 90 and 120 s after its last inbound message.
            if (idle > WATCHDOG_IDLE_TIMEOUT_MS) {
                XLog.tag(TAG).w("看门狗：连接 " + (idle / 1000) + "s 无消息，判定半开连接，主动断开重连");
                WebSocket s = socket;
                if (s != null) {
                    s.cancel(); // cancel → onFailure → scheduleReconnect
                }
                return;
            }
            // Rescheduling happens only while the connection is healthy; after a cancel the chain
            // ends until onOpen starts it again.
            mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    private final WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mainHandler.post(() -> {
                // This drops an open from a connection that has been replaced or stopped, or one
                // arriving in any state other than CONNECTING.
                if (webSocket != current || state != State.CONNECTING) {
                    webSocket.cancel();
                    return;
                }
                socket = webSocket;
                // Resetting the attempt counter means the next drop starts the backoff at about 1
                // s again.
                attempt = 0;
                lastMessageAt = System.currentTimeMillis();
                transition(State.CONNECTED, I18nUtils.getString(R.string.lian_jie_cheng_gong_2) + host + ":" + port);
                String sn = LMAppConfig.appSn;
                if (!TextUtils.isEmpty(sn)) {
                    // The appSn handshake is sent before any queued message is flushed.
                    webSocket.send(sn);
                    XLog.tag(TAG).i("已发送握手 appSn=" + sn);
                }
                flushSendQueue();
                // 启动/重置空闲看门狗
                mainHandler.removeCallbacks(watchdogTask);
                mainHandler.postDelayed(watchdogTask, WATCHDOG_INTERVAL_MS);
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // 任何入站消息均视为连接存活信号，刷新空闲计时
            lastMessageAt = System.currentTimeMillis();
            XLog.tag(TAG).i("收到消息 " + text);
            // CopyOnWriteArraySet lets a listener add or remove listeners during this loop without
            // an exception.
            mainHandler.post(() -> {
                for (Listener l : listeners) {
                    l.onMessage(text);
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            mainHandler.post(() -> {
                // Failures of a replaced connection are ignored, so they neither clear the live
                // socket nor schedule a reconnect.
                if (webSocket != current) return;
                socket = null;
                String reason = t == null ? I18nUtils.getString(R.string.lian_jie_shi_bai) : t.getMessage();
                scheduleReconnect(reason);
            });
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            mainHandler.post(() -> {
                if (webSocket != current) return;
                socket = null;
                scheduleReconnect(I18nUtils.getString(R.string.lian_jie_guan_bi_code) + code + ", reason=" + reason);
            });
        }
    };

    private WsClient(Context context) {
        context.getApplicationContext();
        // With pingInterval set, OkHttp pings every 20 s and fails the socket through onFailure if
        // no pong comes back.
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
    }

    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** 使用默认端口 46969 连接。 */
    public void connect(String host) {
        connect(host, DEFAULT_PORT);
    }

    /**
     * 连接到指定地址和端口。
     * 正在连接中，或已连接同一目标时忽略；已连接其他目标时先断开再连接。
     */
    public void connect(String host, int port) {
        // The arguments are checked on the caller's thread; the state checks and changes run later
        // on the main thread.
        if (TextUtils.isEmpty(host) || port <= 0) {
            XLog.tag(TAG).w("连接参数非法 host=" + host + ", port=" + port);
            return;
        }
        mainHandler.post(() -> {
            if (state == State.CONNECTING) {
                XLog.tag(TAG).w("正在连接中，忽略重复 connect");
                return;
            }
            if (state == State.CONNECTED
                    && host.equals(this.host)
                    && port == this.port) {
                XLog.tag(TAG).w("已连接同一目标，忽略重复 connect");
                return;
            }
            // Switching to another target: closeSocket clears current, so late callbacks from the
            // old socket are ignored.
            if (state == State.CONNECTED) {
                closeSocket();
            }
            this.host = host;
            this.port = port;
            attempt = 0;
            // A pending reconnect is cancelled because this call starts a fresh attempt sequence.
            mainHandler.removeCallbacks(reconnectTask);
            doConnect(host, port);
        });
    }

    /**
     * 主动停止连接与重连，最终回到 [State.IDLE]。
     * 之后可调用 [connect] 重新连接。
     */
    public void stop() {
        mainHandler.post(() -> {
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.removeCallbacks(watchdogTask);
            closeSocket();
            attempt = 0;
            // Listeners see STOPPED and then IDLE, and scheduleReconnect ignores both, so late
            // callbacks cannot restart the connection.
            transition(State.STOPPED, I18nUtils.getString(R.string.zhu_dong_ting_zhi));
            transition(State.IDLE, I18nUtils.getString(R.string.yi_ting_zhi));
        });
    }

    /**
     * 发送文本消息。未连接时入队，连接成功后自动 flush；队列满会丢弃最旧消息。
     */
    public boolean send(String text) {
        if (TextUtils.isEmpty(text)) return false;
        synchronized (sendQueue) {
            WebSocket s = socket;
            // When connected, the message bypasses the queue and the result is OkHttp's own send
            // result. A queued message always returns true, even if it is later dropped or never
            // delivered.
            if (state == State.CONNECTED && s != null) {
                return s.send(text);
            }
            // At 100 queued messages the oldest is evicted, for example the 101st send pushes out
            // the first.
            if (sendQueue.size() >= SEND_QUEUE_CAPACITY) {
                sendQueue.poll();
                XLog.tag(TAG).w("发送队列已满，丢弃最旧消息");
            }
            sendQueue.offer(text);
            return true;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    private void doConnect(String host, int port) {
        // Guards the reconnect path against starting a second socket while one is already open.
        if (state == State.CONNECTED) return;
        transition(State.CONNECTING, I18nUtils.getString(R.string.lian_jie_2) + host + ":" + port);
        String url = "ws://" + host + ":" + port;
        Request request = new Request.Builder().url(url).build();
        XLog.tag(TAG).i("发起连接 url=" + url + ", attempt=" + attempt);
        try {
            // This returns at once, and the outcome arrives through webSocketListener; setting
            // current here is what lets that socket's callbacks be accepted.
            current = okHttpClient.newWebSocket(request, webSocketListener);
        } catch (Exception e) {
            XLog.tag(TAG).e("发起连接异常", e);
            scheduleReconnect(I18nUtils.getString(R.string.fa_qi_lian_jie_yi_chang) + e.getMessage());
        }
    }

    private void scheduleReconnect(String reason) {
        // In these states a late failure or close must not revive the connection.
        if (state == State.IDLE || state == State.STOPPED || state == State.FAILED) return;
        if (attempt >= MAX_RECONNECT_ATTEMPTS) {
            mainHandler.removeCallbacks(watchdogTask);
            mainHandler.removeCallbacks(reconnectTask);
            transition(State.FAILED, reason + I18nUtils.getString(R.string.dlian_xu) + attempt +
                    I18nUtils.getString(R.string.ci_shi_bai_chao_guo_shang_xian) +
                    MAX_RECONNECT_ATTEMPTS + I18nUtils.getString(R.string.dting_zhi_zhong_lian));
            return;
        }
        // The delay uses the counter before the increment. On the first drop, attempt 0 gives a
        // 1000 ms base, jittered to 800–1200 ms, and the message reports reconnect 1.
        long delay = backoffDelay(attempt);
        attempt++;
        transition(State.RECONNECTING,
                reason + "，" + (delay / 1000) + I18nUtils.getString(R.string.s_hou_zhong_lian_qdi) +
                        attempt + I18nUtils.getString(R.string.ci_r));
        // 断线后停止看门狗，避免与重连竞争
        mainHandler.removeCallbacks(watchdogTask);
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.postDelayed(reconnectTask, delay);
    }

    /** 指数退避 + 0.8~1.2 倍抖动，封顶 [BACKOFF_MAX_MS]。 */
    private long backoffDelay(int attemptIdx) {
        // The shift is capped at 6, which gives 64 000 ms and is clamped to 60 000. With the limit
        // of 5, attempts 0 to 4 give bases of 1, 2, 4, 8 and 16 s, so the cap is never reached.
        long base = Math.min(BACKOFF_BASE_MS << Math.min(attemptIdx, 6), BACKOFF_MAX_MS);
        double jitter = 0.8 + random.nextDouble() * 0.4;
        // The cast truncates toward zero, for example 1000 × 1.1999 gives 1199 ms.
        return (long) (base * jitter);
    }

    private void flushSendQueue() {
        WebSocket s = socket;
        // Called from onOpen after socket is set, so it sends queued messages in FIFO order; a
        // concurrent send waits on the lock.
        if (s == null || state != State.CONNECTED) return;
        synchronized (sendQueue) {
            while (!sendQueue.isEmpty()) {
                String msg = sendQueue.poll();
                if (msg != null) {
                    XLog.tag(TAG).i("flush 发送队列消息 " + msg);
                    s.send(msg);
                }
            }
        }
    }

    /**
     * Clearing both references makes later callbacks from either the open socket or a pending one
     * be ignored.
     */
    private void closeSocket() {
        // 关闭 socket 时同步停止看门狗，避免对无效连接做空闲检测
        mainHandler.removeCallbacks(watchdogTask);
        WebSocket s = socket;
        socket = null;
        WebSocket pending = current;
        current = null;
        // A connection still being set up is cancelled, because it never became socket and the
        // close below would not reach it.
        if (pending != null && pending != s) {
            pending.cancel();
        }
        if (s != null) {
            try {
                // Code 1000 is a normal close; cancel follows at once, and exceptions from either
                // call are swallowed.
                s.close(1000, "client stop");
            } catch (Exception ignored) {
            }
            try {
                s.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    private void transition(State newState, String reason) {
        // A repeat of the same state is not reported, except CONNECTED, so every accepted open
        // notifies listeners even without a state change.
        if (state == newState && newState != State.CONNECTED) return;
        XLog.tag(TAG).i("状态迁移 " + state + " → " + newState + "，" + reason);
        state = newState;
        for (Listener l : listeners) {
            l.onStateChanged(newState, reason);
        }
    }

}
