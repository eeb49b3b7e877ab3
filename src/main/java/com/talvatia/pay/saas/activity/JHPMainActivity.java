/*
 * Drives a queue-calling display that keeps two order lists, in preparation and ready for pickup,
 * and replaces both in full with each payload pushed over MQTT or the LAN TCP client. It then
 * redraws either the plain grids or a decoration board. A status indicator follows the TCP client
 * state through updatePageState and setPageState, and shows connected only after the link has
 * stayed up for a stable window. When there is no saved address, or reconnection runs out of
 * retries, it scans the LAN once and then falls back to a manual IP dialog. A scanned address is
 * saved only after an order payload confirms it, and listeners are attached only between onStart
 * and onStop.
 */
package com.talvatia.pay.saas.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.saas.LMAppConfig;
import com.talvatia.pay.saas.R;
import com.talvatia.pay.saas.dialog.WsIpDialog;
import com.talvatia.pay.saas.jhp.adapter.OrderGridAdapter;
import com.talvatia.pay.saas.jhp.model.JhpDecorateConfig;
import com.talvatia.pay.saas.jhp.model.OrderItem;
import com.talvatia.pay.saas.jhp.view.JhpDecorationBoardView;
import com.talvatia.pay.saas.jhp.voice.VoiceCallInfo;
import com.talvatia.pay.saas.jhp.voice.VoiceSpeaker;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.model.DecorationData;
import com.talvatia.pay.saas.mqtt.MqttDefaultHandler;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.talvatia.pay.saas.tcp.JhpTcpClient;
import com.talvatia.pay.saas.ws.WsServerScanner;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 叫号屏主界面。页面状态跟随局域网 TCP 连接状态，
 * 并展示制作中和待取餐的订单号。
 */
public final class JHPMainActivity extends BaseDecorationActivity
        implements MqttDefaultHandler.Listener, JhpTcpClient.Listener {

    private static final String TAG = "JHPMainActivity";

    /** 内部页面状态，与局域网 TCP 状态同步 */
    private enum PageState { SCANNING, CONNECTING, RECONNECTING, CONNECTED, DISCONNECTED }

    /** 通道稳定窗口（ms），避免瞬时连通影响叫号屏当前状态显示 */
    private static final long CONNECTION_STABLE_DELAY_MS = 1000L;

    /**
     * Exactly one of mainLayout and decorationBoard is visible at a time; setPageState chooses
     * between them by usingDecoration.
     */
    private LinearLayout mainLayout;
    private JhpDecorationBoardView decorationBoard;
    private View statusDot;
    private TextView statusText;

    private TextView makingTitle;
    private TextView pickupTitle;
    private GridView makingGrid;
    private GridView pickupGrid;
    private LinearLayout makingEmptyLayout;
    private LinearLayout pickupEmptyLayout;

    /**
     * Both adapters are handed the backing order lists on every refresh, and they share the same
     * number style and icon config.
     */
    private final OrderGridAdapter makingAdapter = new OrderGridAdapter(this);
    private final OrderGridAdapter pickupAdapter = new OrderGridAdapter(this);
    private JhpDecorateConfig decorateConfig;
    private DecorationData decorationData;

    /**
     * Replaced in full by each order payload, never merged; both lists are also passed to the
     * decoration board.
     */
    private final List<OrderItem> makingOrders = new ArrayList<>();
    private final List<OrderItem> pickupOrders = new ArrayList<>();
    private final Gson gson = new Gson();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Key and elapsed-realtime timestamp of the last spoken call, used to drop the same call
     * repeated within 3000 ms.
     */
    private String lastVoiceKey;
    private long lastVoiceTime;

    /**
     * Only setPageState writes this; updatePageState reads it so it does not schedule the
     * connected display again once CONNECTED is already shown.
     */
    private PageState pageState = PageState.CONNECTING;
    /**
     * True between onStart and onStop; setPageState starts board media only while this is set.
     */
    private boolean pageStarted;
    /**
     * True only while a decoration is loaded; it decides which of the two layouts is visible.
     */
    private boolean usingDecoration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jhp_main);
        // Views must be bound first, because initAdapters and loadDecorateConfig both style the
        // bound grids and titles.
        initViews();
        setPoweredBy();
        // initAdapters applies the config before loadDecorateConfig sets it, so the adapters first
        // receive null styles and are restyled on the next line.
        initAdapters();
        loadDecorateConfig();
        requestDecoration(true);
        initLanChannel();
        MainActivityRouter.startLoginServices();
    }

    private void setPoweredBy() {
        TextView poweredBy = findViewById(R.id.powered_by);
        // Formats the powered-by string resource with a fixed literal and LMAppConfig.appSn.
        poweredBy.setText(getString(R.string.pdp_powered_by, "1.0.0",
                LMAppConfig.appSn));
    }

    /**
     * 有历史 IP 时直连，没有历史 IP 时延迟后扫描局域网主收银。
     */
    private void initLanChannel() {
        // A page opened again drops the previous page's connection: the cashier sends its board when one opens.
        JhpTcpClient.get().stop();
        // A saved IP skips scanning; if that connection later runs out of retries, onStateChanged
        // starts a scan because lanScanAttempted is still false.
        String lastIp = WsIpDialog.getSavedIp(this);
        if (!TextUtils.isEmpty(lastIp)) {
            XLog.tag(TAG).i("自动连接上次保存的服务端 IP=" + lastIp);
            JhpTcpClient.get().connect(lastIp, JhpTcpClient.DEFAULT_PORT);
            return;
        }
        // Posted rather than run inline; scanLanServer rechecks finishing and connection state
        // when it runs, so a connection made in the meantime cancels the scan.
        handler.postDelayed(this::scanLanServer, 300L);
    }

    /** 串行扫描局域网主收银，同一时间只进行一次扫描。 */
    private void scanLanServer() {
        // Keeps scans serial and skips them once the activity is ending or the client is already
        // connected; only the scan callback clears lanScanning.
        if (lanScanning || isFinishing() || isDestroyed()
                || JhpTcpClient.get().isConnected()) {
            return;
        }
        lanScanning = true;
        // lanScanAttempted stays true for the life of the activity, so later failures go to the
        // manual dialog instead of scanning again.
        lanScanAttempted = true;
        setPageState(PageState.SCANNING);
        XLog.tag(TAG).i("开始扫描局域网主收银，端口=46969");
        String lastIp = WsIpDialog.getSavedIp(this);
        WsServerScanner.get().scan(JhpTcpClient.DEFAULT_PORT, lastIp,
                (success, scannedIp) -> {
                    // Cleared first so that every exit path below lets a later scan run.
                    lanScanning = false;
                    if (isFinishing() || isDestroyed() || JhpTcpClient.get().isConnected()) {
                        return;
                    }
                    if (success && !TextUtils.isEmpty(scannedIp)) {
                        XLog.tag(TAG).i("扫描到局域网主收银 IP=" + scannedIp
                                + "，端口=46969");
                        // 扫描结果可能是其它同网段服务，推送首包确认前不污染上次保存的 IP。
                        pendingScannedIp = scannedIp;
                        // The outcome arrives through onStateChanged; the IP is saved only in
                        // confirmScannedServer.
                        JhpTcpClient.get().connect(scannedIp, JhpTcpClient.DEFAULT_PORT);
                    } else {
                        XLog.tag(TAG).w("未扫描到局域网主收银，转为手动设置 IP");
                        // lanScanning is already false here, so the status leaves SCANNING and
                        // follows the TCP client state.
                        updatePageState();
                        maybeShowIpDialog();
                    }
                });
    }

    /**
     * ipDialogShown prevents repeated dialogs; onStateChanged resets it on FAILED so the dialog
     * can appear again after a later failure.
     */
    private boolean ipDialogShown;
    private boolean lanScanAttempted;
    private boolean lanScanning;
    private boolean versionCheckedAfterEnter;
    /**
     * Address from the last successful scan that is waiting for an order payload to confirm it;
     * null when the target came from the saved IP or the dialog.
     */
    private String pendingScannedIp;

    private void maybeShowIpDialog() {
        if (ipDialogShown || isFinishing() || isDestroyed()
                || JhpTcpClient.get().isConnected()) {
            return;
        }
        ipDialogShown = true;
        WsIpDialog.show(this, ip -> {
            XLog.tag(TAG).i("手动设置服务端 IP=" + ip);
            // Clearing the pending scanned IP stops a later payload from saving the scanned
            // address in place of the typed one.
            pendingScannedIp = null;
            JhpTcpClient.get().connect(ip, JhpTcpClient.DEFAULT_PORT);
        });
    }

    private void initViews() {
        mainLayout = findViewById(R.id.mainLayout);
        decorationBoard = findViewById(R.id.jhpDecorationBoard);
        statusDot = findViewById(R.id.statusDot);
        statusText = findViewById(R.id.statusText);

        makingTitle = findViewById(R.id.makingTitle);
        pickupTitle = findViewById(R.id.pickupTitle);
        makingGrid = findViewById(R.id.makingGrid);
        pickupGrid = findViewById(R.id.pickupGrid);
        makingEmptyLayout = findViewById(R.id.makingEmptyLayout);
        pickupEmptyLayout = findViewById(R.id.pickupEmptyLayout);
    }

    private void initAdapters() {
        makingGrid.setAdapter(makingAdapter);
        pickupGrid.setAdapter(pickupAdapter);
        applyDecorateConfig();
    }

    private void loadDecorateConfig() {
        // Falls back to a default-constructed config when the logged-in user has none, so
        // decorateConfig is non-null from here on.
        decorateConfig = LoginCtrl.getInstance().getUserModel().getJhpDecorate();
        if (decorateConfig == null) {
            decorateConfig = new JhpDecorateConfig();
        }
        applyDecorateConfig();
    }

    private void applyDecorateConfig() {
        // With no number component, the adapters get null styles, and the titles and grid spacing
        // keep their layout values.
        if (decorateConfig == null || decorateConfig.numberComponent == null) {
            makingAdapter.setConfig(null, null);
            pickupAdapter.setConfig(null, null);
            return;
        }
        JhpDecorateConfig.NumberComponentConfig nc = decorateConfig.numberComponent;

        if (nc.makingSection != null) {
            // When showTitle is off the title is emptied and hidden; refreshDisplay may still
            // write a count into it, but the view stays GONE.
            makingTitle.setText(nc.makingSection.showTitle ? nc.makingSection.title : "");
            makingTitle.setTextSize(nc.makingSection.fontSize);
            makingTitle.setVisibility(nc.makingSection.showTitle ? View.VISIBLE : View.GONE);
        }
        if (nc.pickupSection != null) {
            pickupTitle.setText(nc.pickupSection.showTitle ? nc.pickupSection.title : "");
            pickupTitle.setTextSize(nc.pickupSection.fontSize);
            pickupTitle.setVisibility(nc.pickupSection.showTitle ? View.VISIBLE : View.GONE);
        }

        JhpDecorateConfig.GridConfig gc = nc.gridConfig;
        if (gc != null) {
            makingGrid.setNumColumns(gc.columns);
            // Spacing values are in dp and are converted to pixels through dp().
            makingGrid.setHorizontalSpacing(dp(gc.columnSpacing));
            makingGrid.setVerticalSpacing(dp(gc.rowSpacing));
            pickupGrid.setNumColumns(gc.columns);
            pickupGrid.setHorizontalSpacing(dp(gc.columnSpacing));
            pickupGrid.setVerticalSpacing(dp(gc.rowSpacing));
        }
        makingAdapter.setConfig(nc.numberStyle, nc.iconConfig);
        pickupAdapter.setConfig(nc.numberStyle, nc.iconConfig);
    }

    @Override
    protected String decorationScreenName() {
        return "叫号屏";
    }

    @Override
    protected void onDecorationLoaded(DecorationData data) {
        // Setting usingDecoration and calling updatePageState makes setPageState show the board
        // and hide mainLayout; the current orders are passed in so the board does not wait for the
        // next push.
        decorationData = data;
        usingDecoration = true;
        decorationBoard.setDecoration(data);
        decorationBoard.setOrders(makingOrders, pickupOrders);
        updatePageState();
        XLog.tag(TAG).i("叫号屏装修加载成功 componentCount=" + data.components.size());
    }

    @Override
    protected void onDecorationNotConfigured() {
        clearDecorationBoard();
        XLog.tag(TAG).w("当前叫号屏模板没有可显示的装修组件");
    }

    @Override
    protected void onDecorationTemplateIdEmpty() {
        clearDecorationBoard();
        XLog.tag(TAG).e("叫号屏模板ID为空，使用默认叫号页面");
    }

    @Override
    protected void onDecorationLoadFailed(String message, boolean keepPrevious) {
        // When keepPrevious is set, any board already shown stays in place; otherwise the page
        // falls back to the plain grids.
        if (!keepPrevious) {
            clearDecorationBoard();
        }
    }

    private void clearDecorationBoard() {
        // Clearing usingDecoration before updatePageState makes the next setPageState show
        // mainLayout again.
        decorationData = null;
        usingDecoration = false;
        decorationBoard.setDecoration(null);
        updatePageState();
    }

    // ── MQTT 通用事件 ──

    /**
     * 订单推送同时包含 workList 和 getList 时刷新订单显示。
     */
    @Override
    public void onOrder(String action, JSONObject json) {
        // optJSONArray returns null for a missing or non-array field, so MQTT payloads lacking
        // either list are ignored; the TCP path in onMessage has no such check.
        JSONArray workList = json.optJSONArray("workList");
        JSONArray getList = json.optJSONArray("getList");
        if (workList != null && getList != null) {
            // The object is turned back into text so MQTT and TCP share the single Gson parse in
            // handleOrderUpdate.
            handleOrderUpdate(json.toString());
        }
    }

    @Override
    public void onMenuTemplateRefresh(String topic, JSONObject json) {
        XLog.tag(TAG).i("收到叫号屏装修刷新通知，重新获取模板详情 templateId="
                + LoginCtrl.getInstance().getTemplateId());
        // Passes false, unlike the first request made in onCreate.
        requestDecoration(false);
    }

    // ── 局域网 TCP 事件（与 MQTT 共用同一套业务处理） ──

    @Override
    public void onStateChanged(JhpTcpClient.State state, String message) {
        // Posted to the main looper because views are touched; updatePageState re-reads the state
        // from the client, and only the FAILED check uses the passed value.
        handler.post(() -> {
            updatePageState();
            if (state == JhpTcpClient.State.FAILED) {
                // 重连次数耗尽：先尝试自动扫描同一网络内的新 IP；
                // 已扫描过则走手动输入兜底。
                XLog.tag(TAG).i("局域网通道重连超限：" + message);
                if (!lanScanAttempted) {
                    scanLanServer();
                } else {
                    // Reset so the dialog can appear again even if it was shown after an earlier
                    // failure.
                    ipDialogShown = false;
                    maybeShowIpDialog();
                }
            }
        });
    }

    @Override
    public void onMessage(String text) {
        handler.post(() -> {
            // 只有当前局域网目标再次收到主收银数据包后，才记住该 IP。
            confirmScannedServer(text);
            // Any text is passed on; handleOrderUpdate silently drops payloads that are not JSON
            // objects.
            handleOrderUpdate(text);
        });
    }

    /** 推送包含 workList 和 getList 时确认扫描目标为主收银并保存其 IP。 */
    private void confirmScannedServer(String payload) {
        // Nothing to confirm when the target came from the saved IP or the dialog.
        if (TextUtils.isEmpty(pendingScannedIp)) {
            return;
        }
        try {
            // A payload that is not a JSON object throws and is ignored, leaving the scanned IP
            // pending for a later message.
            JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
            boolean identified = json.has("workList") && json.has("getList");
            if (identified) {
                XLog.tag(TAG).i("扫描目标已确认为主收银，保存 IP=" + pendingScannedIp);
                WsIpDialog.saveIp(this, pendingScannedIp);
                pendingScannedIp = null;
            }
        } catch (Exception ignored) {
        }
    }

    private void updatePageState() {
        // Cancels any pending connected display first; for example, connected at 0 ms and dropped
        // at 400 ms shows RECONNECTING and never CONNECTED, while reconnecting at 900 ms schedules
        // CONNECTED for 1900 ms.
        handler.removeCallbacks(showConnectedTask);
        // A scan in progress takes priority over the TCP state.
        if (lanScanning) {
            setPageState(PageState.SCANNING);
            return;
        }
        JhpTcpClient.State tcpState = JhpTcpClient.get().getState();
        switch (tcpState) {
            case CONNECTING:
                setPageState(PageState.CONNECTING);
                break;
            case RECONNECTING:
                setPageState(PageState.RECONNECTING);
                break;
            case CONNECTED:
                // Nothing is posted once CONNECTED is shown; before that, each repeated CONNECTED
                // call restarts the CONNECTION_STABLE_DELAY_MS wait while the previous status
                // stays on screen.
                if (pageState != PageState.CONNECTED) {
                    handler.postDelayed(showConnectedTask, CONNECTION_STABLE_DELAY_MS);
                }
                break;
            // Any other client state, FAILED included, shows DISCONNECTED.
            default:
                setPageState(PageState.DISCONNECTED);
                break;
        }
    }

    /** 连续稳定后才允许页面从连接中切换到已连接。 */
    private final Runnable showConnectedTask = () -> {
        // Rechecks the client when it fires, so a link that dropped without a callback is not
        // shown as connected.
        if (JhpTcpClient.get().isConnected()) {
            setPageState(PageState.CONNECTED);
        }
    };

    private void handleOrderUpdate(String msg) {
        try {
            // Non-object JSON throws here and the whole update is dropped, leaving both lists
            // unchanged.
            JsonObject root = JsonParser.parseString(msg).getAsJsonObject();

            List<OrderItem> newMaking = parseOrderList(root, "workList");
            List<OrderItem> newPickup = parseOrderList(root, "getList");

            // Both lists are cleared even when a key is missing, so a payload carrying only
            // workList empties the pickup list.
            makingOrders.clear();
            pickupOrders.clear();
            if (newMaking != null) makingOrders.addAll(newMaking);
            if (newPickup != null) pickupOrders.addAll(newPickup);

            refreshDisplay();
            // Voice runs after the display refresh and catches its own exceptions, so a bad voice
            // block does not affect the lists already shown.
            trySpeakVoice(root);

        } catch (Exception e) {
            // 解析失败不弹窗
        }
    }

    private void trySpeakVoice(JsonObject root) {
        if (!root.has("voiceCallInfo")) return;
        try {
            // Throws if voiceCallInfo is not an object; the catch below then skips the call.
            JsonObject voiceJson = root.getAsJsonObject("voiceCallInfo");
            // Top-level voice settings fill in fields missing from voiceCallInfo; values already
            // inside it take precedence.
            mergeIfAbsent(voiceJson, root, "callVoiceType");
            mergeIfAbsent(voiceJson, root, "autoCallMsg");
            mergeIfAbsent(voiceJson, root, "callCount");
            mergeIfAbsent(voiceJson, root, "voiceCompatMode");

            VoiceCallInfo info = gson.fromJson(voiceJson, VoiceCallInfo.class);
            if (info != null && info.isValid()) {
                // 同一订单、状态、渠道和取餐号在 3 秒内不重复播报。
                String voiceKey = info.orderNo + "_" + info.status
                        + "_" + info.channelType + "_" + info.mealCode;
                // With the same key, calls at 10000 ms and 12500 ms differ by 2500 ms and the
                // second is dropped; a call at 13000 ms plays and resets the timestamp.
                long now = SystemClock.elapsedRealtime();
                if (voiceKey.equals(lastVoiceKey) && now - lastVoiceTime < 3000) {
                    return;
                }
                lastVoiceKey = voiceKey;
                lastVoiceTime = now;
                VoiceSpeaker.getInstance().mealSpeaker(info);
            }
        } catch (Exception ignored) {
        }
    }

    private void mergeIfAbsent(JsonObject target, JsonObject source, String key) {
        // Only adds a key that target lacks and source has; it never overwrites.
        if (!target.has(key) && source.has(key)) {
            target.add(key, source.get(key));
        }
    }

    private List<OrderItem> parseOrderList(JsonObject root, String key) {
        // Returns null, not an empty list, for a missing or non-array key; handleOrderUpdate
        // treats that as an empty section.
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return null;
        }
        JsonArray array = root.getAsJsonArray(key);
        List<OrderItem> result = new ArrayList<>();
        // The TypeToken keeps the generic element type so Gson builds OrderItem objects rather
        // than maps.
        java.lang.reflect.Type type = new TypeToken<List<OrderItem>>() {}.getType();
        return gson.fromJson(array, type);
    }

    private void refreshDisplay() {
        // Emptiness is read up front; each section shows either its grid or its empty placeholder,
        // never both.
        boolean makingEmpty = makingOrders.isEmpty();
        boolean pickupEmpty = pickupOrders.isEmpty();

        makingAdapter.setItems(makingOrders);
        pickupAdapter.setItems(pickupOrders);
        decorationBoard.setOrders(makingOrders, pickupOrders);

        makingGrid.setVisibility(makingEmpty ? View.GONE : View.VISIBLE);
        makingEmptyLayout.setVisibility(makingEmpty ? View.VISIBLE : View.GONE);

        pickupGrid.setVisibility(pickupEmpty ? View.GONE : View.VISIBLE);
        pickupEmptyLayout.setVisibility(pickupEmpty ? View.VISIBLE : View.GONE);

        if (decorateConfig != null && decorateConfig.numberComponent != null) {
            JhpDecorateConfig.NumberComponentConfig nc = decorateConfig.numberComponent;
            if (nc.makingSection != null && nc.makingSection.showCount) {
                // A title of Making with 3 orders becomes "Making (3)"; the raw title is used even
                // if showTitle emptied it in applyDecorateConfig.
                makingTitle.setText(nc.makingSection.title + " (" + makingOrders.size() + ")");
            }
            if (nc.pickupSection != null && nc.pickupSection.showCount) {
                pickupTitle.setText(nc.pickupSection.title + " (" + pickupOrders.size() + ")");
            }
        }
    }

    /**
     * Every state applies the same layout rule and differs only in dot colour and status text.
     */
    private void setPageState(PageState state) {
        pageState = state;
        switch (state) {
            case SCANNING:
                statusDot.setBackgroundResource(R.drawable.bg_dot_yellow);
                statusText.setText(R.string.jhp_scanning);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                mainLayout.setVisibility(usingDecoration ? View.GONE : View.VISIBLE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
            case CONNECTING:
            case RECONNECTING:
                statusDot.setBackgroundResource(R.drawable.bg_dot_yellow);
                statusText.setText(state == PageState.RECONNECTING
                        ? R.string.jhp_reconnecting : R.string.jhp_connecting);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                mainLayout.setVisibility(usingDecoration ? View.GONE : View.VISIBLE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
            case CONNECTED:
                statusDot.setBackgroundResource(R.drawable.bg_dot_green);
                statusText.setText(R.string.jhp_connected);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                mainLayout.setVisibility(usingDecoration ? View.GONE : View.VISIBLE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
            default:
                statusDot.setBackgroundResource(R.drawable.bg_dot_red);
                statusText.setText(R.string.jhp_disconnected);
                decorationBoard.setVisibility(usingDecoration ? View.VISIBLE : View.GONE);
                mainLayout.setVisibility(usingDecoration ? View.GONE : View.VISIBLE);
                if (usingDecoration && pageStarted) decorationBoard.startMedia();
                break;
        }
    }

    private int dp(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, which is cast to
        // 5.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageStarted = true;
        // Called whether or not a decoration is loaded; setPageState calls it again only when
        // usingDecoration is set.
        decorationBoard.startMedia();
        // Listeners are added here and removed in onStop, so pushes that arrive while the page is
        // stopped are not applied.
        MqttManager.get(this).getDefaultHandler().addListener(this);
        JhpTcpClient.get().addListener(this);
        updatePageState();
        // 通道已失败时延迟处理：未扫描过则扫描局域网，否则弹出手动设置 IP。
        if (JhpTcpClient.get().getState() == JhpTcpClient.State.FAILED) {
            // FAILED may have been reached while no listener was attached, so the retry flow
            // starts here instead of waiting for onStateChanged.
            handler.postDelayed(() -> {
                if (!lanScanAttempted) {
                    scanLanServer();
                    return;
                }
                maybeShowIpDialog();
            }, 300L);
        }
    }

    @Override
    protected void onStop() {
        pageStarted = false;
        // Removing the pending task keeps a stopped page from switching to CONNECTED; onStart
        // recomputes the state.
        handler.removeCallbacks(showConnectedTask);
        decorationBoard.pauseMedia();
        MqttManager.get(this).getDefaultHandler().removeListener(this);
        JhpTcpClient.get().removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Asks the scanner to stop, then drops every posted task, including a delayed scan and the
        // connected display.
        WsServerScanner.get().stop();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
