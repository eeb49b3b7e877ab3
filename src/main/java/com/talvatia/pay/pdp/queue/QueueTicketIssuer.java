/*
 * Creates a single self-service queue entry through the batch insert endpoint and turns the server
 * reply into a ShopQueuePrintModel for printing. A generation counter ties each response to the
 * issue call that started it. Starting a new issue or calling cancel makes any earlier response be
 * ignored. A static helper separately posts a cashier print request.
 */
package com.talvatia.pay.pdp.queue;

import com.talvatia.pay.http.HttpCallback;
import com.talvatia.pay.http.HttpParams;
import com.talvatia.pay.http.HttpStatus;
import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.saas.http.HttpUri;
import com.talvatia.pay.saas.http.HttpUtils;
import com.talvatia.pay.saas.model.ShopQueuePrintModel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;

/** 创建自助排队票据，并可提交收银打印。可主动取消。 */
public final class QueueTicketIssuer {
    public interface Callback {
        void onSuccess(ShopQueuePrintModel ticket);
        void onFailure(String message);
    }

    private Call call;
    /**
     * Incremented by every cancel. A response whose captured generation no longer matches is
     * stale.
     */
    private int generation;

    public void issue(QueueArea area, int guestCount, String phone, String email, Callback callback) {
        // Cancels the previous request first, so at most one issue callback is ever delivered per
        // active request.
        cancel();
        final int requestGeneration = generation;
        // The waiting count is read before sending and printed as the queue position, not taken
        // from the response.
        final int position = area.waitingCount;
        // One timestamp fills all three time fields. It uses the device time zone, with Locale.US
        // to keep digits ASCII.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        JsonObject queue = new JsonObject();
        queue.addProperty("queueState", "00");
        queue.addProperty("guestsNum", guestCount);
        queue.addProperty("updateTime", now);
        queue.addProperty("createTime", now);
        queue.addProperty("startTime", now);
        queue.addProperty("queueTime", 0);
        queue.addProperty("callNum", 0);
        // A numeric id is sent as a number and anything else as a string. "42" becomes 42, while
        // "A1" stays "A1".
        try { queue.addProperty("queueSetId", Long.parseLong(area.id)); }
        catch (NumberFormatException e) { queue.addProperty("queueSetId", area.id); }
        queue.addProperty("queueSetName", area.name);
        queue.addProperty("phone", phone);
        queue.addProperty("email", email);
        queue.addProperty("queueChannel", "00");
        JsonArray queueList = new JsonArray();
        queueList.add(queue);
        HttpParams params = HttpUtils.getHttpParams();
        params.put("queueList", queueList);
        call = HttpUtils.asyncWithUri(HttpUri.BATCH_INSERT_QUEUE_INFO, params, new HttpCallback() {
            @Override public void onResponse(HttpStatus status) {
                // A stale response returns without clearing call, because call belongs to the
                // newer request.
                if (requestGeneration != generation) return;
                call = null;
                // Any failure, including a reply with no recognizable ticket, reports status.msg.
                if (!status.success || !(status.obj instanceof JsonElement)) {
                    callback.onFailure(status.msg); return;
                }
                JsonObject ticket = findQueueTicket((JsonElement) status.obj);
                if (ticket == null) { callback.onFailure(status.msg); return; }
                ShopQueuePrintModel print = new ShopQueuePrintModel();
                print.setQueueCd(QueueArea.str(ticket, "queueCd", "queueNumber", "number"));
                String ticketAreaName = QueueArea.str(ticket, "queueSetName");
                // Falls back to the local area name when the reply has no queueSetName.
                print.setQueueSetName(ticketAreaName.isEmpty() ? area.name : ticketAreaName);
                print.setGuestsNum(String.valueOf(guestCount));
                print.setQueueNum(String.valueOf(position));
                print.setQrCode(QueueArea.str(ticket, "qrCodeUrl", "qrCode"));
                print.setYdCodeUrl(QueueArea.str(ticket, "ydCodeUrl"));
                callback.onSuccess(print);
            }
        });
    }

    /** Posts the given payload as the data field of a cashier print request. */
    public static Call requestCashierPrint(JsonObject payload, HttpCallback callback) {
        HttpParams params = HttpUtils.getHttpParams();
        params.put("data", payload.toString());
        return HttpUtils.asyncWithUri(HttpUri.QUEUE_CASHIER_PRINT, params, callback);
    }

    /**
     * Advances the generation even when no request is in flight, so any late callback is still
     * discarded.
     */
    public void cancel() {
        generation++;
        if (call != null) call.cancel();
        call = null;
    }

    /**
     * Takes up to three steps. An array is replaced by its first element, an object with a
     * non-empty queue code is returned, and any other object descends into data. For example,
     * {"data":[{"queueCd":"A012"}]} goes from object to array to object and returns the last one.
     * Deeper nesting yields null.
     */
    private static JsonObject findQueueTicket(JsonElement body) {
        JsonElement current = body;
        for (int depth = 0; depth < 3 && current != null && !current.isJsonNull(); depth++) {
            if (current.isJsonArray()) {
                JsonArray array = current.getAsJsonArray();
                current = array.size() == 0 ? null : array.get(0);
                continue;
            }
            if (!current.isJsonObject()) return null;
            JsonObject object = current.getAsJsonObject();
            if (!QueueArea.str(object, "queueCd", "queueNumber", "number").isEmpty()) return object;
            current = object.get("data");
        }
        return null;
    }
}
