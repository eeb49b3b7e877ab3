/*
 * Tracks which queue area is on screen, when rotation to the next area is due, and any called
 * number pinned after a call event. Callers pass the current time into every time-dependent
 * method. replaceAreas loads a new list, onCalled pins an area, tick advances when the deadline
 * has passed, and rotationDelay tells how long to wait. The class uses no timers of its own.
 */
package com.talvatia.pay.pdp.queue;

import com.talvatia.pay.pdp.model.QueueArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 自助排队显示状态；无网络、Activity 或 Glide 依赖。 */
public final class QueueDisplayController {

    /**
     * Rotation happens only when at least this many areas have a non-blank number.
     */
    public static final int MIN_ROTATING_AREA_COUNT = 2;
    public static final long ROTATION_INTERVAL_MS = 10_000L;

    private List<QueueArea> areas = Collections.emptyList();
    /**
     * This is -1 exactly when areas is empty. Every path that fills the list also selects an
     * index.
     */
    private int selectedIndex = -1;
    /**
     * Starts at 0, so the first tick before any restart fires at once.
     */
    private long nextRotationAt;
    private String pushedNumber = "";

    public List<QueueArea> getAreas() { return areas; }
    public int getSelectedIndex() { return selectedIndex; }
    public boolean hasPushedNumber() { return !pushedNumber.isEmpty(); }

    /**
     * A pushed number overrides the selected area's own number until tick or a selection change
     * clears it.
     */
    public String getDisplayedNumber() {
        if (selectedIndex < 0) return "";
        return hasPushedNumber() ? pushedNumber : areas.get(selectedIndex).number;
    }

    public int countAreasWithData() {
        int count = 0;
        for (QueueArea area : areas) if (area.number != null && !area.number.trim().isEmpty()) count++;
        return count;
    }

    /**
     * Null areas are dropped, and for duplicate ids the first occurrence is kept. The previous
     * selection survives only if its id is still present and it has a number or a pushed number is
     * pending. Otherwise the first area with a number is chosen, then index 0. For example, with B
     * previously selected and a new list of A "" and B "12", B stays selected.
     */
    public void replaceAreas(List<QueueArea> loaded, long now) {
        boolean cycleWasRotating = countAreasWithData() >= MIN_ROTATING_AREA_COUNT;
        String previousId = selectedIndex < 0 ? null : areas.get(selectedIndex).id;
        List<QueueArea> copy = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (loaded != null) for (QueueArea area : loaded) if (area != null && seen.add(area.id)) copy.add(area);
        areas = Collections.unmodifiableList(copy);
        selectedIndex = -1;
        if (previousId != null) for (int i = 0; i < areas.size(); i++) if (areas.get(i).id.equals(previousId)) {
            QueueArea area = areas.get(i);
            if (hasPushedNumber() || (area.number != null && !area.number.trim().isEmpty())) selectedIndex = i;
            break;
        }
        if (selectedIndex < 0) for (int i = 0; i < areas.size(); i++) if (areas.get(i).number != null && !areas.get(i).number.trim().isEmpty()) { selectedIndex = i; break; }
        if (selectedIndex < 0 && !areas.isEmpty()) selectedIndex = 0;
        String nextId = selectedIndex >= 0 ? areas.get(selectedIndex).id : null;
        // Going from no selection to any selection counts as a change, and a change drops the
        // pushed number.
        boolean selectionChanged = previousId == null || !previousId.equals(nextId);
        if (selectionChanged) pushedNumber = "";
        // Restart when the selection changed, or when the previous set was not rotating and no pushed number is shown.
        if (selectionChanged || (!cycleWasRotating && !hasPushedNumber())) restart(now);
    }

    /**
     * Returns 0 once the deadline has passed, never a negative delay.
     */
    public long rotationDelay(long now) { return Math.max(0L, nextRotationAt - now); }

    /**
     * Returns false and changes nothing for a blank number or an id not in the list. On a match,
     * that area is selected, its number is pinned and the rotation clock restarts.
     */
    public boolean onCalled(String areaId, String number, long now) {
        if (number == null || number.trim().isEmpty()) return false;
        for (int i = 0; i < areas.size(); i++) if (areas.get(i).id.equals(areaId)) {
            List<QueueArea> copy = new ArrayList<>(areas);
            copy.set(i, copy.get(i).withCalledNumber(number));
            areas = Collections.unmodifiableList(copy);
            selectedIndex = i;
            pushedNumber = number;
            restart(now);
            return true;
        }
        return false;
    }

    public void restart(long now) { nextRotationAt = now + ROTATION_INTERVAL_MS; }

    /** 返回是否发生可见变化。小于两个有号模块时不轮播，但仍清理推送号。 */
    public boolean tick(long now) {
        // Before the deadline nothing happens, including the clearing of a pushed number.
        if (areas.isEmpty() || now < nextRotationAt) return false;
        boolean cleared = hasPushedNumber();
        pushedNumber = "";
        if (countAreasWithData() < MIN_ROTATING_AREA_COUNT) return cleared;
        int next = selectedIndex;
        // Scans forward with wrap-around for the next area with a number. With A "1", B "", C "3"
        // and A selected, B is skipped and C is chosen. From C the scan wraps to A.
        for (int i = 0; i < areas.size(); i++) {
            next = (next + 1) % areas.size();
            if (areas.get(next).number != null && !areas.get(next).number.trim().isEmpty()) break;
        }
        if (next == selectedIndex) return false;
        selectedIndex = next;
        restart(now);
        return true;
    }
}
