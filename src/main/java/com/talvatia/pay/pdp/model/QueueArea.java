/*
 * Models one queue set for display and guest routing: the guest range, average wait, waiting count
 * and the displayed and currently called numbers. Instances are immutable, so each update goes
 * through a copy method that calls back into the full constructor and its clamping. The nested
 * Gson deserializer reads either the server keys or the plain field names and leaves both numbers
 * empty. The static str, integer and optionalInteger helpers are shared with QueueRecord.
 */
package com.talvatia.pay.pdp.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.math.BigInteger;

/** Queue set with its guest range, waiting state and current numbers. */
public final class QueueArea {
    public final String id, name, prefix, number, currentCall; public final int minGuests, maxGuests, averageWaitMinutes, waitingCount;
    public QueueArea(String id, String name, String prefix, String number) { this(id,name,prefix,number,number,1,Integer.MAX_VALUE,0,0); }
    public QueueArea(String id, String name, String prefix, String number, int min, int max, int avgWait, int waiting) { this(id,name,prefix,number,number,min,max,avgWait,waiting); }
    public QueueArea(String id, String name, String prefix, String number, String currentCall, int min, int max, int avgWait, int waiting) {
        if(id==null||id.trim().isEmpty())throw new IllegalArgumentException("Missing queueSetId");
        this.id=id; this.name=name==null?"":name; this.prefix=prefix==null?"":prefix; this.number=number==null?"":number; this.currentCall=currentCall==null?"":currentCall;
        // Clamps ranges: min 0 becomes 1, max 0 or below means no upper limit, and min 5 with max
        // 3 gives max 5; negative waits and counts become 0.
        minGuests=Math.max(1,min); maxGuests=max<=0?Integer.MAX_VALUE:Math.max(minGuests,max); averageWaitMinutes=Math.max(0,avgWait); waitingCount=Math.max(0,waiting);
    }
    /**
     * Uses the eight-argument constructor, so currentCall is reset to the new number rather than
     * kept.
     */
    public QueueArea withNumber(String number) { return new QueueArea(id,name,prefix,number,minGuests,maxGuests,averageWaitMinutes,waitingCount); }
    /** Takes the called number unless its trailing digits do not exceed those of the current number. */
    public QueueArea withCalledNumber(String called) {
        if(called==null||called.trim().isEmpty())return this;
        if(number.isEmpty())return withNumber(called);
        String oldDigits=trailingDigits(number), calledDigits=trailingDigits(called);
        // Compares digit runs as BigInteger, so long runs cannot overflow: with number "A012",
        // "A009" keeps this and "A013" replaces it. If either side has no trailing digits, the
        // called number is always taken.
        if(!oldDigits.isEmpty()&&!calledDigits.isEmpty()&&new BigInteger(calledDigits).compareTo(new BigInteger(oldDigits))<=0)return this;
        return withNumber(called);
    }
    /**
     * Walks back from the end over ASCII digits: "A012" gives "012", and "A" gives "".
     */
    private static String trailingDigits(String value){int start=value.length();while(start>0&&value.charAt(start-1)>='0'&&value.charAt(start-1)<='9')--start;return value.substring(start);}
    public QueueArea withQueueState(String number, String currentCall, int waiting) { return new QueueArea(id,name,prefix,number,currentCall,minGuests,maxGuests,averageWaitMinutes,waiting); }
    public boolean accepts(int guests){return guests>=minGuests&&guests<=maxGuests;}

    /**
     * Returns null when neither id key holds a value; otherwise missing or unparsable numbers fall
     * back to 1, no limit, 0 and 0.
     */
    public static final class GsonDeserializer implements JsonDeserializer<QueueArea> { @Override public QueueArea deserialize(JsonElement json, Type t, JsonDeserializationContext c) { JsonObject o=json.getAsJsonObject(); String id=str(o,"queueSetId","id"); return id.isEmpty()?null:new QueueArea(id,str(o,"queueSetName","name"),str(o,"queuePrefix","prefix"),"",optionalInteger(o,1,"minNum","minGuests"),optionalInteger(o,Integer.MAX_VALUE,"maxNum","maxGuests"),optionalInteger(o,0,"queueAvgTime","averageWaitMinutes"),optionalInteger(o,0,"waitNum","waitingCount")); } }
    /** First non-empty primitive value among the given keys, or an empty string. */
    public static String str(JsonObject o,String...names){for(String n:names){JsonElement e=o.get(n);if(e==null||e.isJsonNull()||!e.isJsonPrimitive())continue;String v=e.getAsString();if(!v.isEmpty())return v;}return "";}
    /**
     * An empty or non-numeric value yields Integer.MAX_VALUE instead of throwing.
     */
    public static int integer(JsonObject o,String...names){try{return Integer.parseInt(str(o,names));}catch(NumberFormatException ignored){return Integer.MAX_VALUE;}}
    private static int optionalInteger(JsonObject o,int fallback,String...names){String value=str(o,names);if(value.isEmpty())return fallback;try{return Integer.parseInt(value);}catch(NumberFormatException ignored){return fallback;}}
}
