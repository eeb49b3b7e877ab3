/*
 * Keeps one TCP connection to a push terminal alive on a single worker thread. connect starts
 * runLoop, whose readLoop blocks on the socket and splits the stream into bare JSON documents or
 * length-prefixed Java-serialization frames, posting each JSON payload to listeners on the main
 * thread. When a read ends, runLoop waits an exponential, jittered delay and reconnects, ending in
 * FAILED once five retries in a row have failed. On the framed format, main-thread heartbeat and
 * watchdog tasks send "f" and drop the socket after 30 s without inbound bytes. connectSeq, bumped
 * by connect and stop, makes stale loops exit, and pauseLock orders state changes against backoff
 * waits.
 */
package com.talvatia.pay.saas.tcp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.translate.I18nUtils;
import com.talvatia.translateLib.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 接收终端主动推送的应用层 TCP 客户端（默认端口 46969）。
 *
 * <p>线路上支持两种格式：</p>
 * <ul>
 *   <li><b>RAW_JSON</b>（无前缀）：单独出现的原始 JSON 文本（{@code {...}} 或 {@code [...]}）；</li>
 *   <li><b>MINA 序列化流</b>：形如
 *       {@code [msgLen(uint32 BE)][0xac 0xed 0x00 0x05][0x79|0x74 len(uint16 BE) <utf8>]}。</li>
 * </ul>
 * 本类负责连接管理、自动重连、心跳与状态/消息回调。
 * <p>
 * <b>存活策略（双层，仅 MINA 线路）</b>：
 * <ul>
 *   <li>第一层-心跳：周期发送 "f"，发送失败即断开重连。</li>
 *   <li>第二层-看门狗：记录最近一次收到下行数据的时间，超过阈值未收到任何下行
 *       （含 "F" 回复）即判定连接半开/假死，主动 {@link #closeSocket()} 触发重连。</li>
 * </ul>
 */
public final class JhpTcpClient {

    private static final String TAG = "JhpTcpClient";
    public static final int DEFAULT_PORT = 46969;

    /** 单次连接超时 */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /** 心跳间隔 */
    private static final long HEARTBEAT_INTERVAL_MS = 5_000L;
    /** 半开连接判定：多久没收到任何下行数据（含 "F" 回复）即踢 */
    private static final long WATCHDOG_IDLE_TIMEOUT_MS = 30_000L;
    /** 看门狗巡检间隔 */
    private static final long WATCHDOG_INTERVAL_MS = 10_000L;
    /** 最大重连退避 */
    private static final long BACKOFF_MAX_MS = 60_000L;
    /** 初始退避 */
    private static final long BACKOFF_BASE_MS = 1_000L;
    /**
     * Compared with attempt, which counts backoffs since the last successful connect, so the sixth
     * consecutive failure stops the loop in FAILED.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;

    /** 终端心跳上行 */
    private static final String HEART_REQ = "f";
    /** 终端心跳下行 */
    private static final String HEART_RSP = "F";

    /** Java 序列化对象流头 0xac 0xed 0x00 0x05 */
    private static final byte[] SERIAL_STREAM_HEADER =
            {(byte) 0xac, (byte) 0xed, 0x00, 0x05};
    /**
     * Tags inside a serialized body: decodePayload skips TC_RESET bytes until a TC_STRING, and
     * writeFrame emits only TC_STRING.
     */
    private static final byte TC_STRING = 0x74;
    private static final byte TC_RESET = 0x79;

    /** 单帧最大长度，防恶意/损坏报文导致 OOM */
    private static final int MAX_FRAME_SIZE = 1024 * 1024;

    public enum State {IDLE, CONNECTING, CONNECTED, RECONNECTING, FAILED, STOPPED}

    /** 报文流的传输格式（见类注释），由下行报文首字节判定 */
    private enum WireFormat {UNKNOWN, RAW_JSON, MINA}

    public interface Listener {
        /** 状态变更（已切到主线程） */
        void onStateChanged(State state, String reason);

        /** 收到 JSON 业务消息（已切到主线程） */
        void onMessage(String json);
    }

    /**
     * Volatile so the double-checked creation in get() publishes a fully built instance to other
     * threads.
     */
    private static volatile JhpTcpClient instance;

    public static JhpTcpClient get() {
        if (instance == null) {
            synchronized (JhpTcpClient.class) {
                if (instance == null) instance = new JhpTcpClient();
            }
        }
        return instance;
    }

    /**
     * Runs listener callbacks plus the heartbeat and watchdog chains, so those timers share the
     * main thread with UI work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * A single thread means only one runLoop runs at a time; a new connect queues behind the old
     * loop, which leaves once connectSeq changes and its read is unblocked.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Separate from worker, which sits blocked in readLoop, so heartbeat writes can proceed while
     * reading.
     */
    private final ExecutorService heartbeatExecutor = Executors.newSingleThreadExecutor();
    /**
     * Starts true; connect clears it and stop sets it, and both loops test it each pass.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(true);
    /**
     * Serves as both the monitor for backoff waits and the lock that makes state changes atomic
     * with runLoop's final stale-session check.
     */
    private final Object pauseLock = new Object();
    /**
     * Keeps the four header bytes and the body of one frame from interleaving with another write.
     */
    private final Object writeLock = new Object();
    private final Random random = new Random();

    private volatile State state = State.IDLE;
    private volatile Socket socket;
    private volatile String host;
    private volatile int port = DEFAULT_PORT;
    private volatile int attempt;
    /** 当前连接的报文格式 */
    private volatile WireFormat wireFormat = WireFormat.UNKNOWN;
    /** 最近一次收到下行数据（含 "F"）的时间，用于看门狗判定半开 */
    private volatile long lastMessageAt;
    /** 连接序列，每次 connect/stop 递增，作废旧会话 */
    private volatile int connectSeq;

    /**
     * Posts to the main thread; the copy-on-write set lets listeners be added or removed during
     * delivery without breaking the loop.
     */
    private void dispatchJson(String json) {
        XLog.tag(TAG).i("收到消息 " + json);
        mainHandler.post(() -> {
            for (Listener l : listeners) l.onMessage(json);
        });
    }

    /** 心跳：定期发 "f"，未收到回复由看门狗(无下行)兜底判定假死 */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // Once the state leaves CONNECTED the task returns without reposting, which ends the
            // chain.
            if (state != State.CONNECTED) return;
            if (wireFormat == WireFormat.RAW_JSON) {
                // 原始 JSON 线路不发心跳
                return;
            }
            // Format is unknown until the first non-whitespace inbound byte, so the task keeps
            // polling every 5 s without writing.
            if (wireFormat == WireFormat.UNKNOWN) {
                // 等格式探测完再说，不在无前缀线路上乱写
                mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                return;
            }
            // 发送移出主线程队列，防止对端不读导致 write 阻塞拖死主线程
            heartbeatExecutor.execute(() -> {
                if (!writeFrame(HEART_REQ)) {
                    XLog.tag(TAG).w("心跳发送失败，主动断开重连");
                    closeSocket();
                }
            });
            // Reposted even while a send is still pending on heartbeatExecutor, so sends stay on a
            // fixed 5 s cadence.
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    /**
     * 看门狗：超过阈值未收到任何下行数据即判定连接半开/假死，主动断开触发重连。
     * 适用于服务端不响应心跳、但 socket 仍处于半开状态（write 不报错）的场景。
     */
    private final Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {
            if (state != State.CONNECTED) return;
            if (wireFormat == WireFormat.RAW_JSON) {
                // 原始 JSON 线路不做空闲判定
                return;
            }
            // lastMessageAt is set at connect time, so on a silent link the ticks at 10 and 20 s
            // pass, and the kick lands at the 30 or 40 s tick, depending on whether idle has
            // passed 30,000 ms.
            long idle = System.currentTimeMillis() - lastMessageAt;
            if (idle > WATCHDOG_IDLE_TIMEOUT_MS) {
                XLog.tag(TAG).w("看门狗：连接 " + (idle / 1000) + "s 无数据，判定半开连接，主动断开重连");
                // Closing makes the blocked read in readLoop throw, which returns control to
                // runLoop for backoff and reconnect.
                closeSocket();
                return;
            }
            mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    private JhpTcpClient() {
    }

    public void addListener(Listener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** 用默认端口 46969 建连 */
    public void connect(String host) {
        connect(host, DEFAULT_PORT);
    }

    /**
     * Rejects an empty host or a non-positive port without touching the current connection.
     */
    public void connect(String host, int port) {
        if (TextUtils.isEmpty(host) || port <= 0) {
            XLog.tag(TAG).w("连接参数非法 host=" + host + ", port=" + port);
            return;
        }
        // 同一目标且已在连/已连，忽略重复调用
        if ((state == State.CONNECTING || state == State.CONNECTED)
                && TextUtils.equals(host, this.host) && port == this.port) {
            XLog.tag(TAG).w("已连接同一目标，忽略重复 connect");
            return;
        }
        this.host = host;
        this.port = port;
        // A fresh connect starts its own retry budget.
        this.attempt = 0;
        // Bumped before closing, so the old loop sees a mismatched seq when its read or wait ends.
        final int seq = ++connectSeq;
        closeSocket();
        // Cuts short an old loop's backoff wait so it exits promptly and the queued new loop can
        // start.
        wakePause();
        stopped.set(false);
        worker.execute(() -> runLoop(seq));
    }

    /** 主动停止并断开连接 */
    public void stop() {
        // The flag is set and seq bumped before closing, so the read error that follows is treated
        // as an intended stop.
        stopped.set(true);
        connectSeq++;
        closeSocket();
        wakePause();
        // Listeners receive two callbacks, STOPPED and then IDLE.
        transition(State.STOPPED, I18nUtils.getString(R.string.zhu_dong_ting_zhi));
        transition(State.IDLE, I18nUtils.getString(R.string.yi_ting_zhi));
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        Socket s = socket;
        // Requires both the state and a live socket, since the state changes slightly before and
        // after the socket field does.
        return state == State.CONNECTED && s != null && s.isConnected();
    }

    /** 工作线程主循环：连接 -> 读帧派发 -> 断开 -> 退避重连 */
    private void runLoop(int seq) {
        // Both checks are needed: stopped covers stop(), while seq covers a newer connect() that
        // replaced this loop.
        while (!stopped.get() && seq == connectSeq) {
            transition(State.CONNECTING, I18nUtils.getString(R.string.lian_jie_2) + host + ":" + port);
            Socket s = connectSocket(host, port);
            if (s == null) {
                // A failed connect consumes a retry the same way a dropped connection does.
                if (!backoffOrFail(seq, I18nUtils.getString(R.string.lian_jie_shi_bai))) return;
                continue;
            }
            socket = s;
            // Resetting on success means the retry limit counts only consecutive failures.
            attempt = 0;
            // Each new socket has its format detected again from its first bytes.
            wireFormat = WireFormat.UNKNOWN;
            // 重置看门狗基准：刚连上，给一个完整超时窗口
            lastMessageAt = System.currentTimeMillis();
            // A stop() or connect() that lands after the socket is stored closes it through
            // closeSocket(). Its state change waits for this lock, so it comes after CONNECTED.
            synchronized (pauseLock) {
                // Checked under pauseLock so a stop() or connect() whose closeSocket() ran before
                // the socket was stored is still honored here.
                if (stopped.get() || seq != connectSeq) {
                    if (socket == s) socket = null;
                    try {
                        s.close();
                    } catch (IOException ignore) {
                    }
                    return;
                }
                transition(State.CONNECTED, I18nUtils.getString(R.string.lian_jie_cheng_gong_2) + host + ":" + port);
            }
            startHeartbeat();
            startWatchdog();

            // 阻塞读帧直到断开
            readLoop(s);

            stopHeartbeat();
            stopWatchdog();
            // Only cleared if no newer connection has already replaced the field.
            if (socket == s) socket = null;
            // A deliberate stop or reconnect ends this loop without a backoff or a RECONNECTING
            // report.
            if (stopped.get() || seq != connectSeq) return;
            if (!backoffOrFail(seq, I18nUtils.getString(R.string.lian_jie_duan_kai))) return;
        }
    }

    /** 建立并返回已连接的 socket，失败返回 null */
    private Socket connectSocket(String host, int port) {
        // Connects with a 10 s timeout; on any failure the unconnected socket is closed and null
        // is returned, leaving retries to the caller.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setKeepAlive(true);
            s.setTcpNoDelay(true);
            XLog.tag(TAG).i("TCP 已建立 " + host + ":" + port);
            return s;
        } catch (Exception e) {
            XLog.tag(TAG).w("TCP 连接失败 " + host + ":" + port + "，" + e.getMessage());
            try {
                s.close();
            } catch (IOException ignore) {
            }
            return null;
        }
    }

    /** 退避等待后判断是否继续重连，返回 false 表示应终止循环 */
    private boolean backoffOrFail(int seq, String reason) {
        // The check runs before the increment, so attempts 0 through 4 each get a retry and
        // attempt 5 fails.
        if (attempt >= MAX_RECONNECT_ATTEMPTS) {
            transition(State.FAILED, reason + I18nUtils.getString(R.string.dlian_xu) + attempt
                    + I18nUtils.getString(R.string.ci_shi_bai_chao_guo_shang_xian) + MAX_RECONNECT_ATTEMPTS
                    + I18nUtils.getString(R.string.dting_zhi_zhong_lian));
            return false;
        }
        // Uses the count before incrementing, so the first retry waits about 1 s and the fifth
        // about 16 s.
        long delay = backoffDelay(attempt);
        attempt++;
        transition(State.RECONNECTING, reason + "，" + delay / 1000
                + I18nUtils.getString(R.string.s_hou_zhong_lian_qdi) + attempt
                + I18nUtils.getString(R.string.ci_r));
        pause(delay);
        // The wait may end early from wakePause, so the session is rechecked before the caller
        // reconnects.
        return !stopped.get() && seq == connectSeq;
    }

    /**
     * Returns after at most ms; an interrupt or a notify from wakePause just shortens the wait.
     */
    private void pause(long ms) {
        synchronized (pauseLock) {
            try {
                pauseLock.wait(ms);
            } catch (InterruptedException ignore) {
            }
        }
    }

    private void wakePause() {
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /** 指数退避 ±20% 抖动 */
    private long backoffDelay(int n) {
        // The base doubles per attempt up to a 60 s cap; for n=3 the base is 8,000 ms and the
        // jitter factor 0.8 to 1.2 gives 6,400 to 9,600 ms.
        long base = Math.min(BACKOFF_BASE_MS << Math.min(n, 6), BACKOFF_MAX_MS);
        double jitter = 0.8 + random.nextDouble() * 0.4;
        return (long) (base * jitter);
    }

    /** 读帧循环，按首字节分流两种格式（见类注释），解析成业务 JSON 后派发 */
    private void readLoop(Socket s) {
        DataInputStream in;
        try {
            in = new DataInputStream(s.getInputStream());
            while (!stopped.get()) {
                int head = in.readUnsignedByte();
                // 空白字符直接跳过
                if (head == 0x20 || head == 0x0A || head == 0x0D || head == 0x09) {
                    continue;
                }
                // 裸心跳字节：刷新下行时间
                if (head == 'f' || head == 'F') {
                    lastMessageAt = System.currentTimeMillis();
                    continue;
                }
                String payload;
                // An opening brace or bracket marks the raw format, and the whole document is read
                // by bracket matching.
                if (head == '{' || head == '[') {
                    // 无前缀 json 流：单独的 json 本身就是完整报文
                    if (wireFormat == WireFormat.UNKNOWN) {
                        XLog.tag(TAG).i("检测到原始 JSON 推送");
                    }
                    wireFormat = WireFormat.RAW_JSON;
                    payload = readRawJson(in, head);
                } else {
                    // MINA 4 字节大端长度头，首字节参与组帧
                    int len = (head << 24) | (in.readUnsignedByte() << 16)
                            | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
                    // Returning lets finally close the socket, and runLoop then treats this as a
                    // dropped connection.
                    if (len <= 0 || len > MAX_FRAME_SIZE) {
                        XLog.tag(TAG).w("非法帧长度 " + len + "，断开重连");
                        return;
                    }
                    if (wireFormat == WireFormat.UNKNOWN) {
                        XLog.tag(TAG).i("检测到 MINA 帧推送");
                    }
                    wireFormat = WireFormat.MINA;
                    byte[] frame = new byte[len];
                    in.readFully(frame);
                    payload = decodePayload(frame);
                }
                // Any complete message counts as inbound traffic for the watchdog, including
                // heartbeats and ignored ones.
                lastMessageAt = System.currentTimeMillis();
                if (payload == null || HEART_RSP.equals(payload) || HEART_REQ.equals(payload)) {
                    // 心跳、空帧丢弃
                    continue;
                }
                // 非 JSON 直接丢弃
                if (payload.startsWith("{") || payload.startsWith("[")) {
                    dispatchJson(payload);
                } else {
                    XLog.tag(TAG).d("忽略非JSON消息 " + payload);
                }
            }
        } catch (EOFException e) {
            XLog.tag(TAG).w("连接被服务端关闭");
        } catch (IOException e) {
            // After stop() the read error comes from closing the socket, so it is not logged.
            if (!stopped.get()) XLog.tag(TAG).w("读取异常，" + e.getMessage());
        } catch (Exception e) {
            XLog.tag(TAG).e("读取异常", e);
        } finally {
            // The socket is closed on every exit path, including the length-check return, so
            // runLoop never reuses it.
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * 无前缀 JSON 流的拆包（括号配平，正确处理字符串与转义）：
     * 报文不带帧头且连续发送，需按 JSON 边界切分。
     */
    private static String readRawJson(DataInputStream in, int firstByte) throws IOException {
        // depth starts at 1 for the opening byte and the loop ends when it returns to 0; in
        // {"a":"}"} the brace inside quotes is skipped, and an escaped quote does not end a
        // string. Bytes of multibyte UTF-8 characters are all 0x80 or above, so none can match a
        // bracket or quote.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(firstByte);
        int depth = 1;
        boolean inString = false;
        boolean escaped = false;
        while (depth > 0) {
            // Checked before each read, so a document that never closes throws once it reaches 1
            // MiB, ending readLoop.
            if (buf.size() >= MAX_FRAME_SIZE) {
                throw new IOException("JSON 消息超过大小上限");
            }
            int b = in.readUnsignedByte();
            buf.write(b);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (b == '\\') {
                    escaped = true;
                } else if (b == '"') {
                    inString = false;
                }
                continue;
            }
            if (b == '"') {
                inString = true;
            } else if (b == '{' || b == '[') {
                depth++;
            } else if (b == '}' || b == ']') {
                depth--;
            }
        }
        return new String(buf.toByteArray(), "UTF-8");
    }

    /** 解析帧体，得到业务字符串；非 Java 序列化流格式返回 null */
    private static String decodePayload(byte[] data) {
        try {
            if (data.length >= 4 && data[0] == SERIAL_STREAM_HEADER[0]
                    && data[1] == SERIAL_STREAM_HEADER[1]
                    && data[2] == SERIAL_STREAM_HEADER[2]
                    && data[3] == SERIAL_STREAM_HEADER[3]) {
                int i = 4;
                while (i < data.length) {
                    byte tag = data[i++];
                    if (tag == TC_RESET) continue;
                    if (tag == TC_STRING) {
                        if (i + 2 > data.length) return null;
                        int utfLen = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                        i += 2;
                        if (i + utfLen > data.length) return null;
                        return new String(data, i, utfLen, "UTF-8");
                    }
                    return null;
                }
            }
        } catch (Exception e) {
            XLog.tag(TAG).w("帧解析失败，" + e.getMessage());
        }
        return null;
    }

    private void startHeartbeat() {
        // Removing first keeps a repeated start from running two chains at once.
        mainHandler.removeCallbacks(heartbeatTask);
        mainHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL_MS);
    }

    private void stopHeartbeat() {
        mainHandler.removeCallbacks(heartbeatTask);
    }

    private void startWatchdog() {
        // Same guard as startHeartbeat, so only one watchdog chain exists per connection.
        mainHandler.removeCallbacks(watchdogTask);
        mainHandler.postDelayed(watchdogTask, WATCHDOG_INTERVAL_MS);
    }

    private void stopWatchdog() {
        mainHandler.removeCallbacks(watchdogTask);
    }

    /** 发送一条序列化流帧，失败返回 false 让调用方丢弃连接触发重连 */
    private boolean writeFrame(String text) {
        Socket s = socket;
        if (s == null || state != State.CONNECTED) return false;
        try {
            byte[] utf = text.getBytes("UTF-8");
            int bodyLen = 4 + 3 + utf.length;
            byte[] body = new byte[bodyLen];
            System.arraycopy(SERIAL_STREAM_HEADER, 0, body, 0, 4);
            body[4] = TC_STRING;
            body[5] = (byte) (utf.length >> 8);
            body[6] = (byte) utf.length;
            System.arraycopy(utf, 0, body, 7, utf.length);
            synchronized (writeLock) {
                OutputStream out = s.getOutputStream();
                out.write((bodyLen >> 24) & 0xFF);
                out.write((bodyLen >> 16) & 0xFF);
                out.write((bodyLen >> 8) & 0xFF);
                out.write(bodyLen & 0xFF);
                out.write(body);
                out.flush();
            }
            return true;
        } catch (Exception e) {
            XLog.tag(TAG).w("发送帧失败，" + e.getMessage());
            return false;
        }
    }

    /**
     * Callable from any thread; it clears the field before closing, and the close unblocks
     * readLoop's pending read.
     */
    private void closeSocket() {
        stopHeartbeat();
        stopWatchdog();
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    private void transition(State newState, String reason) {
        State old;
        synchronized (pauseLock) {
            old = state;
            // Repeats of the same state are dropped, except CONNECTED, so every new connection is
            // reported.
            if (state == newState && newState != State.CONNECTED) return;
            state = newState;
        }
        XLog.tag(TAG).i("状态迁移 " + old + " → " + newState + "，" + reason);
        // Listeners are told asynchronously, after the state field has already changed.
        mainHandler.post(() -> {
            for (Listener l : listeners) l.onStateChanged(newState, reason);
        });
    }
}
