/*
 * Measures a RecyclerView toward a height of 400dp plus an adjustable extra amount, capped by any
 * size the parent imposes.
 */
package com.talvatia.pay.pdp.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public final class QueueAreaRecyclerView extends RecyclerView {
    private int extraHeight;

    public QueueAreaRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Negative values clamp to 0. Returns true and requests a new layout only when the stored
     * value actually changes.
     */
    public boolean setExtraHeight(int height) {
        int safeHeight = Math.max(0, height);
        if (extraHeight == safeHeight) return false;
        extraHeight = safeHeight;
        requestLayout();
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // For example, at density 2.0 with an extra 100 px, the desired height is 800 + 100 = 900
        // px.
        final int base = Math.round(400 * getResources().getDisplayMetrics().density);
        final int desired = base + extraHeight;
        int mode = MeasureSpec.getMode(heightSpec);
        int size = MeasureSpec.getSize(heightSpec);
        int height;
        int heightMode;
        // With no parent limit, the desired height is used. Otherwise it is capped at the parent's
        // size, so even an exact parent size larger than desired yields the smaller desired
        // height.
        if (mode == MeasureSpec.UNSPECIFIED) {
            height = desired;
            heightMode = MeasureSpec.AT_MOST;
        } else if (mode == MeasureSpec.AT_MOST) {
            height = Math.min(size, desired);
            heightMode = MeasureSpec.AT_MOST;
        } else {
            height = Math.min(size, desired);
            heightMode = MeasureSpec.EXACTLY;
        }
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, heightMode));
    }
}
