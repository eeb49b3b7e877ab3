/*
 * Parses queue-service JSON into adverts, queue areas and queue records, and does no network work
 * itself. The parse methods share the same helpers. unwrap descends through nested data fields,
 * extractArray picks the first array found under a list of candidate keys, and GSON handles each
 * element, using custom deserializers for areas and records. Most element-level problems make a
 * parser skip that element. parseRecordList instead rejects the whole list, and parseAdverts
 * throws when its advert array is absent.
 */
package com.talvatia.pay.pdp.queue;

import com.elvishew.xlog.XLog;
import com.talvatia.pay.pdp.model.QueueAdvert;
import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.pdp.model.QueueRecord;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 自助排队 JSON 配置和号码解析。网络调度不在这里发生。 */
final class QueueDataParser {

    /**
     * Custom deserializers are registered for QueueArea and QueueRecord only. QueueAdvert gets no
     * adapter here, so it uses Gson's default binding. Lenient mode lets loosely formed JSON
     * parse.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(QueueArea.class, new QueueArea.GsonDeserializer())
            .registerTypeAdapter(QueueRecord.class, new QueueRecord.GsonDeserializer())
            .setLenient()
            .create();

    /**
     * Keys in each array are tried in order, and the first key that holds an array wins. For
     * example, an object with both list and records yields list.
     */
    private static final String[] AREA_KEYS = {"queueSetList", "list", "records"};
    private static final String[] RECORD_KEYS = {"queueInfoList", "queueList", "list", "records"};
    private static final String[] RECORD_OBJ_KEYS = {"queueInfo", "record", "queue"};

    private QueueDataParser() { }

    /**
     * Throws when tabletAdvertList is not found. A bare array response is also accepted, but then
     * no tabletConfigList can be read and the interval stays null.
     */
    static List<QueueAdvert> parseAdverts(JsonElement response) {
        JsonArray source = extractArray(response, "tabletAdvertList");
        if (source == null) throw new IllegalArgumentException("未找到 tabletAdvertList 数组");
        JsonArray config = response.isJsonObject()
                ? extractArray(response.getAsJsonObject().get("tabletConfigList"))
                : null;
        String interval = null;
        if (config != null && config.size() > 0 && config.get(0).isJsonObject()) {
            JsonElement value = config.get(0).getAsJsonObject().get("carouselInterval");
            if (value != null && !value.isJsonNull()) {
                // Round-tripping through Integer.parseInt normalizes the value, so "08" becomes
                // "8". A non-numeric value leaves the interval null and logs the failure.
                try { interval = String.valueOf(Integer.parseInt(value.getAsString())); }
                catch (RuntimeException e) { XLog.e("自助排队图片轮播间隔无效，使用默认 8 秒", e); }
            }
        }
        List<QueueAdvert> adverts = new ArrayList<>();
        // Each advert is parsed on its own, so one bad element is logged and skipped without
        // losing the rest. Only playable adverts are kept, and all of them receive the same
        // interval.
        for (JsonElement item : source) {
            try {
                QueueAdvert advert = GSON.fromJson(item, QueueAdvert.class);
                if (advert != null && advert.isPlayable()) { advert.carouselInterval = interval; adverts.add(advert); }
            } catch (RuntimeException e) { XLog.e("自助排队广告配置解析失败", e); }
        }
        // A null sort counts as Long.MAX_VALUE, so those adverts go last. Sort values 3, null, 1
        // come out as 1, 3, null. The sort is stable, so ties keep their input order.
        Collections.sort(adverts, (a, b) -> Long.compare(
                a.sort == null ? Long.MAX_VALUE : a.sort, b.sort == null ? Long.MAX_VALUE : b.sort));
        return adverts;
    }

    /**
     * Returns an empty result when no area array is found. Every parsed nested record goes into
     * result.records, whether or not it becomes the area's displayed number.
     */
    static AreaResult parseAreas(JsonElement response) {
        AreaResult result = new AreaResult();
        JsonArray source = extractArray(unwrap(response), AREA_KEYS);
        if (source == null) return result;
        List<AreaEntry> entries = new ArrayList<>();
        for (JsonElement item : source) {
            if (!item.isJsonObject()) continue;
            JsonObject object = item.getAsJsonObject();
            QueueArea parsed = GSON.fromJson(object, QueueArea.class);
            if (parsed == null) continue;
            JsonArray queueRecords = extractArray(object, "queueInfoList", "queueList");
            QueueRecord latest = null;
            if (queueRecords != null) for (JsonElement match : queueRecords) {
                if (!match.isJsonObject()) continue;
                QueueRecord record = GSON.fromJson(match, QueueRecord.class);
                if (record == null) continue;
                result.records.add(record);
                // The displayed record must be enabled, in state "01", have an empty or matching
                // area id, and not have a numericId of Long.MIN_VALUE. Among those, the highest
                // numericId wins. For records 5 and 7 both in "01", 7 is shown; if 7 is in "00", 5
                // is shown.
                if (record.enabled && "01".equals(record.state)
                        && (record.areaId.isEmpty() || parsed.id.equals(record.areaId))
                        && record.numericId() != Long.MIN_VALUE
                        && (latest == null || record.numericId() > latest.numericId())) {
                    latest = record;
                }
            }
            // An area with no qualifying record gets an empty number. The order key is the integer
            // QueueArea.integer reads from minNum or queueSn.
            entries.add(new AreaEntry(parsed.withNumber(latest == null ? "" : latest.number),
                    QueueArea.integer(object, "minNum", "queueSn")));
        }
        // Collections.sort is stable, so areas with equal order keys keep their source order.
        Collections.sort(entries, new Comparator<AreaEntry>() {
            @Override public int compare(AreaEntry a, AreaEntry b) {
                return Integer.compare(a.order, b.order);
            }
        });
        for (AreaEntry entry : entries) result.areas.add(entry.area);
        return result;
    }

    /** Every element must carry an area id and a number, otherwise the whole list is rejected. */
    static List<QueueRecord> parseRecordList(JsonElement response) {
        // Throws when no record array exists. A Gson exception on any element also propagates,
        // unlike parseRecords, which only skips null rows.
        JsonArray source = extractArray(unwrap(response), RECORD_KEYS);
        if (source == null) throw new IllegalArgumentException("Missing queue record list");
        List<QueueRecord> records = new ArrayList<>();
        for (JsonElement item : source) {
            QueueRecord record = GSON.fromJson(item, QueueRecord.class);
            if (record == null || record.areaId.isEmpty() || record.number.isEmpty()) {
                throw new IllegalArgumentException("Invalid queue record");
            }
            records.add(record);
        }
        return records;
    }

    /** Null rows are skipped; without a record list a single record object is looked up. */
    static List<QueueRecord> parseRecords(JsonElement response) {
        List<QueueRecord> records = new ArrayList<>();
        JsonElement body = unwrap(response);
        // An array found under a record key takes precedence. The single-object lookup runs only
        // when no array is present.
        JsonArray array = extractArray(body, RECORD_KEYS);
        if (array != null) {
            for (JsonElement item : array) {
                QueueRecord parsed = GSON.fromJson(item, QueueRecord.class);
                if (parsed != null) records.add(parsed);
            }
        } else {
            JsonObject object = findRecordObject(body);
            if (object != null) {
                QueueRecord parsed = GSON.fromJson(object, QueueRecord.class);
                if (parsed != null) records.add(parsed);
            }
        }
        return records;
    }

    /** Single-record variant; null input gives null. */
    static QueueRecord parseRecord(JsonObject object) {
        return object == null ? null : GSON.fromJson(object, QueueRecord.class);
    }

    /**
     * Follows data fields for up to three levels. It stops at the first object that carries a
     * queue marker key or has no usable data. For example, {"data":{"data":{"queueSetList":[]}}}
     * returns the inner object after two steps. A data value that is an array ends the loop and is
     * returned as is.
     */
    private static JsonElement unwrap(JsonElement body) {
        for (int i = 0; i < 3 && body != null && body.isJsonObject(); i++) {
            JsonObject object = body.getAsJsonObject();
            if (hasAny(object, "queueSetList", "queueInfoList", "queueList", "queueSetId",
                    "areaId", "queueCd", "queueState")) return body;
            JsonElement data = object.get("data");
            if (data == null || data.isJsonNull()) return body;
            body = data;
        }
        return body;
    }

    /**
     * A bare array is returned regardless of the keys. When no keys are given, as for
     * tabletConfigList, only a bare array qualifies.
     */
    private static JsonArray extractArray(JsonElement body, String... preferredKeys) {
        if (body == null || body.isJsonNull()) return null;
        if (body.isJsonArray()) return body.getAsJsonArray();
        if (!body.isJsonObject()) return null;
        JsonObject object = body.getAsJsonObject();
        for (String key : preferredKeys) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonArray()) return value.getAsJsonArray();
        }
        return null;
    }

    /**
     * The body itself counts as a record when it has areaId or queueSetId, or when it has id
     * together with a state or operation key. Otherwise, only the first object directly under
     * queueInfo, record or queue is used, one level deep.
     */
    private static JsonObject findRecordObject(JsonElement body) {
        if (body == null || !body.isJsonObject()) return null;
        JsonObject object = body.getAsJsonObject();
        if (object.has("areaId") || object.has("queueSetId")
                || (object.has("id") && hasAny(object, "queueState", "state", "oprType", "operation"))) return object;
        for (String key : RECORD_OBJ_KEYS) {
            JsonElement value = object.get(key);
            if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        }
        return null;
    }

    private static boolean hasAny(JsonObject object, String... keys) {
        for (String key : keys) if (object.has(key)) return true;
        return false;
    }

    /**
     * areas holds the sorted areas. records holds every nested record parsed from all areas, in
     * source order.
     */
    static final class AreaResult {
        final List<QueueArea> areas = new ArrayList<>();
        final List<QueueRecord> records = new ArrayList<>();
    }

    /**
     * Pairs an area with its order key only for the sort. Callers see just the area.
     */
    private static final class AreaEntry {
        final QueueArea area;
        final int order;
        AreaEntry(QueueArea area, int order) { this.area = area; this.order = order; }
    }
}
