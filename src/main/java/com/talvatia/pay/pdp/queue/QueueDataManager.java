/*
 * Keeps the current owner's queue areas and queue records in step with the server and pushes
 * display copies to QueueDisplayStore. start restores the owner's last SharedPreferences snapshot,
 * publishes it, subscribes to MQTT queue changes and starts a refresh. Each refresh runs an area
 * request and a paged record request side by side and schedules the next refresh 60 seconds later.
 * Every async callback passes through accept, which drops results from a stopped or replaced
 * session or another owner. Successful loads and applied calls are written back to the cache, and
 * adverts are downloaded one at a time before they are delivered.
 */
package com.talvatia.pay.pdp.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.pdp.model.QueueAdvert;
import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.pdp.model.QueueRecord;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.login.LoginCtrl;
import com.talvatia.pay.saas.mqtt.MqttDefaultHandler;
import com.talvatia.pay.saas.mqtt.MqttManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public final class QueueDataManager implements MqttDefaultHandler.Listener {

    public interface AdvertListener { void onAdverts(List<QueueAdvert> adverts); }

    public interface CallListener { void onCalled(String number); }

    private static final String TAG = "QueueDataManager";
    /**
     * Time between periodic refreshes; each refreshNow call moves the next run a full interval
     * ahead.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000L;
    /**
     * Page size sent on every queue-list request; more pages are fetched only when the response
     * reports more total pages.
     */
    private static final int MAX_PAGE_SIZE = 999;
    /**
     * Preference file and keys for the single cached snapshot; only one owner's data is held, and
     * the stored owner decides whether it may be restored.
     */
    private static final String CACHE_PREFS = "pdp_queue_cache";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_AREAS = "areas";
    private static final String KEY_RECORDS = "records";
    private static final String KEY_CALL_NUMBERS = "call_numbers";
    private static final String KEY_RECORDS_LOADED = "records_loaded";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CallListener callListener;
    /**
     * Keyed by record id, in server order; replaced as a whole by replaceRecords, never merged.
     */
    private final Map<String, QueueRecord> records = new LinkedHashMap<>();
    private final QueueCallResolver callResolver = new QueueCallResolver();
    private List<QueueArea> configuredAreas = new ArrayList<>();
    private String owner = "";
    /**
     * Incremented on each start; requests capture it so accept can reject callbacks issued before
     * a stop and restart.
     */
    private int session;
    private boolean started;
    private boolean areaRequestRunning;
    private boolean queueRequestRunning;
    /**
     * Set when a refresh is asked for while one is running; finishRefreshIfReady runs one more
     * refresh once both requests end, so several requests collapse into one.
     */
    private boolean refreshPending;
    /**
     * While false, waitingCount reports each area's own stored count instead of counting records,
     * because the record map may be empty or stale.
     */
    private boolean queueSnapshotLoaded;
    private Call areaCall;
    private Call queueCall;
    private Call advertCall;
    private QueueAdvertCache.Load advertLoad;
    private AdvertListener advertListener;
    /**
     * Incremented each time an MQTT call updates an area; loadAreas discards its result if the
     * value changed during the request, so an older server currentCall cannot overwrite a newer
     * called number.
     */
    private long callRevision;
    /**
     * Null while stopped, which turns saveToCache and restoreFromCache into no-ops.
     */
    private SharedPreferences cachePrefs;

    public QueueDataManager(CallListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Must be set before start, because start only loads adverts when a listener is already
     * present.
     */
    public void setAdvertListener(AdvertListener listener) { this.advertListener = listener; }

    public QueueDataManager() {
        this(null);
    }

    /**
     * Calling start again before stop does nothing. The owner is read before restoreFromCache
     * because the cache is only used for the same owner, and cached areas are published before the
     * network refresh so the display is not empty while it runs.
     */
    public void start(Context context) {
        if (started) return;
        started = true;
        session++;
        queueSnapshotLoaded = false;
        Context app = context.getApplicationContext();
        cachePrefs = app.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        owner = QueueDisplayStore.currentOwner();
        configuredAreas = new ArrayList<>();
        records.clear();
        callResolver.clear();
        restoreFromCache();
        publishAreas();
        MqttManager.get(context).getDefaultHandler().addListener(this);
        refreshNow();
        if (advertListener != null) loadAdverts(app);
    }

    /**
     * Clearing started makes accept reject any callback still in flight. The session number is
     * left as is; the next start increments it.
     */
    public void stop() {
        if (!started) return;
        started = false;
        MqttManager.getInstance().getDefaultHandler().removeListener(this);
        main.removeCallbacks(refreshTask);
        if (areaCall != null) areaCall.cancel();
        if (queueCall != null) queueCall.cancel();
        if (advertCall != null) advertCall.cancel();
        if (advertLoad != null) advertLoad.cancel();
        advertLoad = null;
        advertCall = areaCall = queueCall = null;
        queueRequestRunning = areaRequestRunning = refreshPending = false;
        cachePrefs = null;
    }

    public void refreshNow() {
        // A call from another thread reposts the runnable to the main looper, so the flags and the
        // schedule are only changed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(refreshTask);
            return;
        }
        if (!started) return;
        // Removing before posting keeps a single pending periodic refresh however often refreshNow
        // is called.
        main.removeCallbacks(refreshTask);
        main.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
        // For example, an MQTT event during a refresh only sets refreshPending; the follow-up
        // refresh starts when the later of the two responses calls finishRefreshIfReady.
        if (areaRequestRunning || queueRequestRunning) {
            refreshPending = true;
            return;
        }
        // Both flags are set before either request starts, so finishRefreshIfReady waits for both
        // responses.
        areaRequestRunning = true;
        queueRequestRunning = true;
        loadAreas();
        String createTime = LoginCtrl.getInstance().getUserModel()
                .getBusinessStartTime(System.currentTimeMillis());
        // Owner and session are passed along explicitly because later pages are requested from
        // callbacks, and each page must be checked against the values that started the chain.
        loadQueuePage(owner, session, createTime, 1, new ArrayList<>());
    }

    private final Runnable refreshTask = new Runnable() {
        @Override public void run() { refreshNow(); }
    };

    /**
     * Captures session and owner so that responses and downloads from an earlier start are
     * ignored.
     */
    private void loadAdverts(Context appContext) {
        int requestSession = session;
        String requestOwner = owner;
        HttpParams params = HttpUtils.getHttpParams();
        params.put("deviceType", "4");
        params.put("advertType", "7");
        advertCall = HttpUtils.asyncWithUri(HttpUri.QUERY_TABLET_ADVERT_LIST, params, new HttpCallback() {
            @Override public void onResponse(HttpStatus status) {
                // Checked before advertCall is cleared so a stale response cannot touch the fields
                // of a newer session.
                if (!accept(requestOwner, requestSession)) return;
                advertCall = null;
                if (!status.success || !(status.obj instanceof JsonElement)) {
                    XLog.tag(TAG).e("自助排队广告加载失败：" + status.msg);
                    return;
                }
                try {
                    List<QueueAdvert> adverts = QueueDataParser.parseAdverts((JsonElement) status.obj);
                    cacheAdverts(appContext, adverts, 0, new ArrayList<>(), requestOwner, requestSession);
                } catch (RuntimeException e) {
                    XLog.tag(TAG).e("自助排队广告解析失败", e);
                }
            }
        });
    }

    /**
     * Downloads adverts one at a time: each completion callback starts the next index. An advert
     * whose file comes back null is dropped. For example, with three adverts where the second
     * fails, the listener receives the first and third; an empty source list delivers an empty
     * list at once.
     */
    private void cacheAdverts(Context appContext, List<QueueAdvert> source, int index,
            List<QueueAdvert> cached, String requestOwner, int requestSession) {
        if (!accept(requestOwner, requestSession)) return;
        if (index >= source.size()) {
            if (advertListener != null) advertListener.onAdverts(cached);
            return;
        }
        QueueAdvert advert = source.get(index);
        advertLoad = QueueAdvertCache.load(appContext, advert.mediaUrl(), file -> {
            if (!accept(requestOwner, requestSession)) return;
            advertLoad = null;
            if (file != null) {
                advert.localMediaFile = file;
                cached.add(advert);
            }
            cacheAdverts(appContext, source, index + 1, cached, requestOwner, requestSession);
        });
    }

    /**
     * Server area data is applied only when the list is non-empty and no call has been applied
     * since the request began; otherwise the cached areas stay in use.
     */
    private void loadAreas() {
        int requestSession = session;
        String requestOwner = owner;
        long requestCallRevision = callRevision;
        HttpParams params = HttpUtils.getHttpParams();
        areaCall = HttpUtils.asyncWithUri(HttpUri.QUERY_QUEUE_DETAIL_LIST, params,
                new HttpCallback() {
            @Override
                    public void onResponse(HttpStatus status) {
                        if (!accept(requestOwner, requestSession)) return;
                        areaCall = null;
                        if (status.success && status.obj instanceof JsonElement) {
                            try {
                                QueueDataParser.AreaResult result = QueueDataParser
                                        .parseAreas((JsonElement) status.obj);
                                if (!result.areas.isEmpty()
                                        && requestCallRevision == callRevision) {
                                    configuredAreas = result.areas;
                                    // Records included in the area response only feed the
                                    // number-to-area index; they do not replace the record map.
                                    for (QueueRecord record : result.records) {
                                        callResolver.rememberArea(record.number, record.areaId);
                                    }
                                    saveToCache();
                                }
                            } catch (RuntimeException e) {
                                XLog.tag(TAG).e("排队区域解析失败，沿用缓存", e);
                            }
                        } else {
                            XLog.tag(TAG).e("排队区域加载失败，沿用缓存：" + status.msg);
                        }
                        // Runs on success and failure alike, so cached areas are republished with
                        // up-to-date waiting counts.
                        publishAreas();
                        areaRequestRunning = false;
                        finishRefreshIfReady();
                    }
                });
    }

    /**
     * Fetches the queue list page by page, collecting into one list, and replaces the record map
     * only after the last page. If totalPages is 3, pages 1, 2 and 3 are requested and the replace
     * happens after page 3; a null totalPages means a single page. A failure part way keeps the
     * previous records and just clears the running flag.
     */
    private void loadQueuePage(String requestOwner, int requestSession, String createTime,
            int pageNum, List<QueueRecord> collected) {
        HttpParams params = HttpUtils.getHttpParams();
        params.put("id", 0L);
        params.put("createTime", createTime);
        params.put("queueState", "00");
        params.put("pageNum", pageNum);
        params.put("pageSize", MAX_PAGE_SIZE);
        queueCall = HttpUtils.asyncWithUri(HttpUri.QUERY_QUEUE_INFO_LIST, params,
                new HttpCallback() {
            @Override
                    public void onResponse(HttpStatus status) {
                        if (!accept(requestOwner, requestSession)) return;
                        queueCall = null;
                        if (status.success && status.obj instanceof JsonElement) {
                            try {
                                List<QueueRecord> pageRecords = QueueDataParser
                                        .parseRecordList((JsonElement) status.obj);
                                collected.addAll(pageRecords);
                                // Returns without clearing queueRequestRunning, because the chain
                                // is still running until the final page arrives.
                                if (status.totalPages != null && pageNum < status.totalPages) {
                                    loadQueuePage(requestOwner, requestSession, createTime,
                                            pageNum + 1, collected);
                                    return;
                                }
                                replaceRecords(collected);
                                queueSnapshotLoaded = true;
                                saveToCache();
                                publishAreas();
                            } catch (RuntimeException e) {
                                XLog.tag(TAG).e("排队列表解析失败", e);
                            }
                        } else {
                            XLog.tag(TAG).e("排队列表加载失败：" + status.msg);
                        }
                        queueRequestRunning = false;
                        finishRefreshIfReady();
                    }
                });
    }

    /**
     * Fields are read on the calling thread and the work is posted to the main thread. The isNull
     * checks turn a JSON null into an empty string rather than the text "null".
     */
    @Override
    public void onQueueChange(String type, JSONObject message) {
        final int requestSession = session;
        final String requestOwner = owner;
        final int actionType = message.optInt("actionType", -1);
        final String id = message.isNull("id") ? "" : message.optString("id", "");
        final String queueCd = message.isNull("queueCd")
                ? "" : message.optString("queueCd", "");
        final String queueState = message.isNull("queueState")
                ? "" : message.optString("queueState", "");
        main.post(() -> {
            if (!accept(requestOwner, requestSession)) return;
            // A non-empty result is treated as a called number; any other event only saves the
            // cache and refreshes.
            String calledNumber = callResolver.resolve(actionType, id, queueCd, queueState);
            if (!calledNumber.isEmpty()) {
                String calledAreaId = callResolver.resolveArea(calledNumber);
                // Only the first area whose id matches is updated and published to the store. If
                // no area matches, the call listener is still told.
                for (int i = 0; i < configuredAreas.size(); i++) {
                    QueueArea cached = configuredAreas.get(i);
                    if (!cached.id.equals(calledAreaId)) continue;
                    configuredAreas.set(i, cached.withCalledNumber(calledNumber));
                    callRevision++;
                    QueueDisplayStore.getInstance().publishCall(
                            owner, calledAreaId, calledNumber);
                    break;
                }
                if (callListener != null) callListener.onCalled(calledNumber);
            }
            // Saves and refreshes after every event so that state changes without a call also
            // reach the display.
            saveToCache();
            refreshNow();
        });
    }

    /**
     * Besides rebuilding the map, each record teaches the resolver its id-to-number and
     * number-to-area mappings. The resolver is not cleared here, so mappings from earlier
     * snapshots remain.
     */
    private void replaceRecords(List<QueueRecord> incoming) {
        records.clear();
        for (QueueRecord record : incoming) {
            records.put(record.id, record);
            callResolver.remember(record.id, record.number);
            callResolver.rememberArea(record.number, record.areaId);
        }
    }

    /**
     * Builds fresh display copies with computed waiting counts and leaves configuredAreas
     * unchanged; each area's number is also indexed to its id for call resolution.
     */
    private void publishAreas() {
        List<QueueArea> display = new ArrayList<>();
        for (QueueArea area : configuredAreas) {
            callResolver.rememberArea(area.number, area.id);
            display.add(area.withQueueState(area.number, area.currentCall, waitingCount(area)));
        }
        QueueDisplayStore.getInstance().replaceAreas(owner, display);
    }

    /**
     * Counts enabled records in the area whose state is "00". For example, three records in area
     * A, one disabled and one in another state, give 1. Before any snapshot is loaded, the area's
     * stored count is returned instead.
     */
    private int waitingCount(QueueArea area) {
        if (!queueSnapshotLoaded) return area.waitingCount;
        int count = 0;
        for (QueueRecord record : records.values()) {
            if (area.id.equals(record.areaId) && record.enabled && "00".equals(record.state)) count++;
        }
        return count;
    }

    // Rejects results that belong to an earlier session or to a different store owner.
    private boolean accept(String requestOwner, int requestSession) {
        return started && session == requestSession
                && owner.equals(requestOwner)
                && owner.equals(QueueDisplayStore.currentOwner());
    }

    /**
     * Called at the end of both response handlers, so only the second one to finish starts the
     * pending refresh.
     */
    private void finishRefreshIfReady() {
        if (!areaRequestRunning && !queueRequestRunning && refreshPending) {
            refreshPending = false;
            refreshNow();
        }
    }

    /**
     * A missing field, JSON null or null object yields an empty string, so restored fields are
     * never null.
     */
    private static String text(JsonObject object, String name) {
        return object == null || !object.has(name) || object.get(name).isJsonNull()
                ? "" : object.get(name).getAsString();
    }

    /**
     * Writes areas, records, the loaded flag and the resolver's number index in one asynchronous
     * apply. Areas are saved with their stored waitingCount, not the computed one. The owner key
     * lets restoreFromCache refuse another owner's data.
     */
    private void saveToCache() {
        if (cachePrefs == null || TextUtils.isEmpty(owner)) return;
        try {
            JsonArray areaArray = new JsonArray();
            for (QueueArea area : configuredAreas) {
                JsonObject object = new JsonObject();
                object.addProperty("id", area.id);
                object.addProperty("name", area.name);
                object.addProperty("prefix", area.prefix);
                object.addProperty("number", area.number);
                object.addProperty("currentCall", area.currentCall);
                object.addProperty("minGuests", area.minGuests);
                object.addProperty("maxGuests", area.maxGuests);
                object.addProperty("averageWaitMinutes", area.averageWaitMinutes);
                object.addProperty("waitingCount", area.waitingCount);
                areaArray.add(object);
            }
            JsonArray recordArray = new JsonArray();
            for (QueueRecord record : records.values()) {
                JsonObject object = new JsonObject();
                object.addProperty("id", record.id);
                object.addProperty("areaId", record.areaId);
                object.addProperty("number", record.number);
                object.addProperty("state", record.state);
                object.addProperty("callCount", record.callCount);
                object.addProperty("enabled", record.enabled);
                recordArray.add(object);
            }
            JsonObject numbers = new JsonObject();
            for (Map.Entry<String, String> entry : callResolver.snapshot().entrySet()) {
                numbers.addProperty(entry.getKey(), entry.getValue());
            }
            cachePrefs.edit()
                    .putString(KEY_OWNER, owner)
                    .putString(KEY_AREAS, areaArray.toString())
                    .putString(KEY_RECORDS, recordArray.toString())
                    .putBoolean(KEY_RECORDS_LOADED, queueSnapshotLoaded)
                    .putString(KEY_CALL_NUMBERS, numbers.toString())
                    .apply();
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("保存排队缓存失败", e);
        }
    }

    /**
     * Areas, records and the number index are restored in separate try blocks, so damaged JSON in
     * one key does not stop the others from loading.
     */
    private void restoreFromCache() {
        if (cachePrefs == null || TextUtils.isEmpty(owner)) return;
        String cachedOwner = cachePrefs.getString(KEY_OWNER, "");
        if (!owner.equals(cachedOwner)) return;
        try {
            String areaJson = cachePrefs.getString(KEY_AREAS, "");
            JsonArray areaArray = TextUtils.isEmpty(areaJson)
                    ? new JsonArray() : JsonParser.parseString(areaJson).getAsJsonArray();
            List<QueueArea> restored = new ArrayList<>();
            for (JsonElement element : areaArray) {
                JsonObject object = element.getAsJsonObject();
                // Missing fields take defaults: currentCall falls back to number, minGuests to 1,
                // maxGuests to Integer.MAX_VALUE, and the other counts to 0.
                restored.add(new QueueArea(text(object, "id"), text(object, "name"),
                        text(object, "prefix"), text(object, "number"),
                        object.has("currentCall")
                                ? text(object, "currentCall") : text(object, "number"),
                        object.has("minGuests") ? object.get("minGuests").getAsInt() : 1,
                        object.has("maxGuests") ? object.get("maxGuests").getAsInt() : Integer.MAX_VALUE,
                        object.has("averageWaitMinutes") ? object.get("averageWaitMinutes").getAsInt() : 0,
                        object.has("waitingCount") ? object.get("waitingCount").getAsInt() : 0));
            }
            configuredAreas = restored;
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("恢复区域缓存失败", e);
        }
        try {
            String recordJson = cachePrefs.getString(KEY_RECORDS, "");
            if (!TextUtils.isEmpty(recordJson)) {
                JsonArray recordArray = JsonParser.parseString(recordJson).getAsJsonArray();
                List<QueueRecord> restored = new ArrayList<>();
                for (JsonElement element : recordArray) {
                    JsonObject object = element.getAsJsonObject();
                    // A missing enabled field counts as enabled, so records saved without it still
                    // count toward waiting totals.
                    restored.add(new QueueRecord(text(object, "id"),
                            text(object, "areaId"), text(object, "number"),
                            text(object, "state"),
                            object.has("callCount") ? object.get("callCount").getAsLong() : 0L,
                            !object.has("enabled") || object.get("enabled").getAsBoolean()));
                }
                replaceRecords(restored);
                // Without a stored flag, a non-empty restored list counts as a loaded snapshot.
                queueSnapshotLoaded = cachePrefs.getBoolean(KEY_RECORDS_LOADED, !restored.isEmpty());
            }
            XLog.tag(TAG).i("从本地缓存恢复排队数据：区域="
                    + configuredAreas.size() + ", 记录=" + records.size());
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("恢复排队记录缓存失败", e);
            // Clears the map so a failed restore leaves no partial records, and waiting counts
            // fall back to the stored area values if no snapshot flag was set.
            records.clear();
        }
        try {
            // Defaults to an empty object, so a missing key restores nothing and raises no error.
            String numberJson = cachePrefs.getString(KEY_CALL_NUMBERS, "{}");
            JsonObject numbers = JsonParser.parseString(numberJson).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : numbers.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    callResolver.remember(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (RuntimeException e) {
            XLog.tag(TAG).e("恢复叫号牌号索引失败", e);
        }
    }
}
