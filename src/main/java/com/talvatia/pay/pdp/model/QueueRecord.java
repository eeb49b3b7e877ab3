/*
 * Models one queue ticket with trimmed, never-null strings, and can fill the gaps in a partial
 * update from an earlier copy of the same ticket. The nested deserializer maps server keys to
 * fields, defaults a missing enable flag to true, and discards records without an id by returning
 * null.
 */
package com.talvatia.pay.pdp.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/** Immutable queue ticket record. */
public final class QueueRecord {
    public final String id, areaId, number, state; public final long callCount; public final boolean enabled;
    public QueueRecord(String id, String areaId, String number, String state, long callCount, boolean enabled) { this.id=clean(id); this.areaId=clean(areaId); this.number=clean(number); this.state=clean(state); this.callCount=callCount; this.enabled=enabled; }
    public boolean isValid() { return !id.isEmpty(); }
    /** Fills empty fields and a zero call count from the previous record. */
    public QueueRecord merge(QueueRecord previous) { return previous==null?this:new QueueRecord(id,areaId.isEmpty()?previous.areaId:areaId,number.isEmpty()?previous.number:number,state.isEmpty()?previous.state:state,callCount==0?previous.callCount:callCount,enabled); }
    /**
     * Ids that are not decimal longs sort as Long.MIN_VALUE.
     */
    public long numericId() { try { return Long.parseLong(id); } catch (NumberFormatException ignored) { return Long.MIN_VALUE; } }
    private static String clean(String value) { return value==null?"":value.trim(); }

    public static final class GsonDeserializer implements JsonDeserializer<QueueRecord> {
        @Override public QueueRecord deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject o=json.getAsJsonObject(); QueueRecord r=new QueueRecord(QueueArea.str(o,"queueId","id"),QueueArea.str(o,"queueSetId","areaId"),QueueArea.str(o,"queueCd","number"),QueueArea.str(o,"queueState","state"),longValue(o),!o.has("enable")||bool(o)); return r.isValid()?r:null;
        }
        /**
         * A missing or non-numeric call count becomes 0, which merge treats as unknown.
         */
        private static long longValue(JsonObject o){String v=QueueArea.str(o,"callNum","callCount");try{return Long.parseLong(v);}catch(NumberFormatException ignored){return 0L;}}
        /**
         * Accepts JSON booleans or strings; only "false" (any case) and "0" disable the record.
         */
        private static boolean bool(JsonObject o){JsonElement e=o.get("enable");if(e==null||e.isJsonNull())return true;if(e.isJsonPrimitive()&&e.getAsJsonPrimitive().isBoolean())return e.getAsBoolean();String v=e.getAsString();return !"false".equalsIgnoreCase(v)&&!"0".equals(v);}
    }
}
