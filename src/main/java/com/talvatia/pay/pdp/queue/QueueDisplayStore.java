/*
 * Main-thread singleton holding the queue areas currently shown for one shop, identified by the
 * logged-in shop id as the owner. Network callbacks call replaceAreas or publishCall with the
 * owner captured at request time. These calls are posted to the main thread and dropped if that
 * shop is no longer current. Listeners receive area lists and call events. A new subscriber
 * immediately gets the current list plus a replay of the last call.
 */
package com.talvatia.pay.pdp.queue;

import android.os.Handler;
import android.os.Looper;

import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.saas.login.LoginCtrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 主线程当前展示层。 */
public final class QueueDisplayStore {
    /**
     * onCallRestored defaults to onCalled, so a listener only overrides it to tell a replay apart
     * from a live call.
     */
    public interface Listener {
        void onAreas(List<QueueArea> areas);
        void onCalled(String areaId, String number);
        default void onCallRestored(String areaId, String number) { onCalled(areaId, number); }
    }

    private static final QueueDisplayStore INSTANCE = new QueueDisplayStore();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private List<QueueArea> areas = Collections.emptyList();
    /**
     * Empty until subscribe or an accepted update adopts a shop. Any mismatch with the current
     * shop wipes the areas and the last call.
     */
    private String owner = "";
    private String lastCalledId = "";
    private QueueDisplayStore() { }
    public static QueueDisplayStore getInstance() { return INSTANCE; }

    public static String currentOwner() {
        return LoginCtrl.getInstance().getUserModel().getShopId();
    }

    /**
     * Must run on the main thread. Subscribing the same listener twice registers it once but
     * replays the state again.
     */
    public void subscribe(Listener l) {
        requireMainThread();
        String currentOwner = currentOwner();
        if (!owner.equals(currentOwner)) {
            areas = Collections.emptyList();
            lastCalledId = "";
            owner = currentOwner;
        }
        if (!listeners.contains(l)) listeners.add(l);
        l.onAreas(areas);
        // Replays the area's current number, which publishCall has already replaced with the
        // called number.
        for (QueueArea area : areas) if (area.id.equals(lastCalledId)) l.onCallRestored(area.id, area.number);
    }

    public void unsubscribe(Listener l) {
        requireMainThread();
        listeners.remove(l);
    }

    /**
     * The list is copied on the calling thread before posting, so later changes to the caller's
     * list do not leak in. A throwaway controller is used here only to drop null areas and
     * duplicate ids. Its time argument plays no role in the result.
     */
    public void replaceAreas(String ownerAtRequest, List<QueueArea> loaded) {
        List<QueueArea> copy = loaded == null ? Collections.emptyList() : new ArrayList<>(loaded);
        main.post(() -> {
            if (!accept(ownerAtRequest)) return;
            QueueDisplayController helper = new QueueDisplayController();
            helper.replaceAreas(copy, 0L);
            areas = helper.getAreas();
            // A fresh list resets the last call, so later subscribers get no replay.
            lastCalledId = "";
            // Iterating over a snapshot lets a listener unsubscribe inside its callback without a
            // ConcurrentModificationException.
            for (Listener l : new ArrayList<>(listeners)) l.onAreas(areas);
        });
    }

    /**
     * A blank number or an unknown area id is ignored silently. Only the first area with a
     * matching id is updated.
     */
    public void publishCall(String ownerAtRequest, String areaId, String number) {
        main.post(() -> {
            if (!accept(ownerAtRequest) || number == null || number.trim().isEmpty()) return;
            List<QueueArea> copy = new ArrayList<>(areas);
            for (int i = 0; i < copy.size(); i++) if (copy.get(i).id.equals(areaId)) {
                copy.set(i, copy.get(i).withCalledNumber(number));
                lastCalledId = areaId;
                areas = Collections.unmodifiableList(copy);
                for (Listener l : new ArrayList<>(listeners)) l.onCalled(areaId, number);
                return;
            }
        });
    }

    /**
     * Resetting the owner to empty makes the next subscribe or accepted update adopt whichever
     * shop is current.
     */
    public void clear() {
        requireMainThread();
        areas = Collections.emptyList();
        owner = "";
        lastCalledId = "";
        for (Listener l : new ArrayList<>(listeners)) l.onAreas(areas);
    }

    /**
     * Rejects the update when logged out or when the request's shop differs from the current one.
     * A request made for shop A is dropped if the user switched to B before the post ran. When the
     * store still holds another shop's state, that state is wiped first.
     */
    private boolean accept(String requestOwner) {
        if (!LoginCtrl.getInstance().isLogin() || !currentOwner().equals(requestOwner)) return false;
        if (!owner.equals(requestOwner)) {
            areas = Collections.emptyList();
            lastCalledId = "";
            owner = requestOwner;
        }
        return true;
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Main thread required");
    }
}
