/*
 * Tracks the latest number for each queue id and the area for each number, each in its own
 * insertion-ordered map capped at 5,000 entries. resolve records every add or update event and
 * returns a number to announce only for updates in state "01", reusing the remembered number when
 * the event carries none.
 */
package com.talvatia.pay.pdp.queue;

import java.util.LinkedHashMap;
import java.util.Map;

final class QueueCallResolver {
    private static final int ACTION_ADD = 1, ACTION_UPDATE = 2;
    private static final int MAX_NUMBERS = 5_000;
    private final LinkedHashMap<String, String> numbers = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> areaIds = new LinkedHashMap<>();

    void clear() { numbers.clear(); areaIds.clear(); }
    void rememberArea(String number, String areaId) {
        final String key=clean(number), area=clean(areaId);
        if(key.isEmpty()||area.isEmpty())return;
        // Removing before putting moves the number to the end, so eviction drops the least
        // recently remembered one.
        areaIds.remove(key); areaIds.put(key, area);
        // The first key is the oldest, so the map stays at MAX_NUMBERS.
        if(areaIds.size()>MAX_NUMBERS)areaIds.remove(areaIds.keySet().iterator().next());
    }
    String resolveArea(String number) { return clean(areaIds.get(clean(number))); }
    void remember(String queueId, String number) {
        final String id = clean(queueId);
        final String value = clean(number);
        if (id.isEmpty() || value.isEmpty()) return;
        numbers.remove(id); // Preserve recency.
        numbers.put(id, value);
        if (numbers.size() > MAX_NUMBERS) numbers.remove(numbers.keySet().iterator().next());
    }

    Map<String,String> snapshot() { return new LinkedHashMap<>(numbers); }

    /** Returns the number to announce: only for an update whose state is "01", falling back to the remembered number. */
    String resolve(int action, String queueId, String embeddedNumber, String state) {
        if (action != ACTION_ADD && action != ACTION_UPDATE) return "";
        final String id=clean(queueId); final String call=clean(embeddedNumber);
        if(id.isEmpty())return "";
        // Example: with "7" remembered as "A5", resolve(2, "7", "", "01") returns "A5", while
        // action 1 only records it. If nothing is remembered, the null is cleaned to "" and the
        // call returns "".
        String number=call.isEmpty()?numbers.get(id):call; remember(id,number);
        return action==ACTION_UPDATE&&"01".equals(clean(state))?clean(number):"";
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
