/*
 * Fits the number keyboard into the height left by the rest of the content. After a normal measure
 * it clamps the keyboard to 300–600 dp of that space and gives any surplus to the queue list. It
 * measures again only when the keyboard height or the list changes.
 */
package com.talvatia.pay.pdp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.talvatia.pay.saas.R;

/**
 * 拿号页根滚动容器。
 * <p>
 * 测量时按可用高度限定数字键盘的高度，超出键盘上限的剩余高度交给排队区列表。
 * </p>
 */
public final class TakeNumberScrollView extends NestedScrollView {

    /** 键盘最小高度（dp）。 */
    private static final int KEYBOARD_MIN_DP = 300;

    /** 键盘最大高度（dp）；超过后剩余空间交给排队区列表。 */
    private static final int KEYBOARD_MAX_WIDE_DP = 600;

    public TakeNumberScrollView(Context context,
                                AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View list = findViewById(R.id.queue_area_list);
        QueueAreaRecyclerView queueList = list instanceof QueueAreaRecyclerView ?
                (QueueAreaRecyclerView) list : null;
        if (queueList != null) {
            // Clearing the extra height first keeps this first measure from counting space granted
            // on the previous pass.
            queueList.setExtraHeight(0);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no child or an unbounded height there is no visible height to fit, so the result of
        // the first measure is kept.
        if (getChildCount() == 0
                || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        View content = getChildAt(0);
        View keyboard = content.findViewById(R.id.number_keyboard);
        if (keyboard == null || keyboard.getVisibility() == View.GONE) {
            return;
        }
        MarginLayoutParams contentParams =
                (MarginLayoutParams) content.getLayoutParams();
        // This is the height inside the padding and the child's margins.
        int resolvedHeight = getMeasuredHeight() - getPaddingTop()
                - getPaddingBottom() - contentParams.topMargin
                - contentParams.bottomMargin;
        // 内容中除键盘以外部分的高度
        int nonKeyboardHeight = content.getMeasuredHeight()
                - keyboard.getMeasuredHeight();
        float density = getResources().getDisplayMetrics().density;
        int keyboardMin = Math.round(KEYBOARD_MIN_DP * density);
        int keyboardMax = Math.round(KEYBOARD_MAX_WIDE_DP * density);
        int availableHeight = resolvedHeight - nonKeyboardHeight;
        // Example at density 2: min is 600 px and max is 1200 px. A 2000 px resolved height minus
        // 500 px of other content leaves 1500 available, so the keyboard gets 1200 and the list
        // 300. With less than 600 available, the keyboard stays at 600 and the list gets 0.
        int targetHeight = Math.max(keyboardMin,
                Math.min(keyboardMax, availableHeight));
        boolean listChanged = queueList != null
                && queueList.setExtraHeight(
                Math.max(0, availableHeight - targetHeight));
        ViewGroup.LayoutParams keyboardParams = keyboard.getLayoutParams();
        boolean heightChanged = keyboardParams.height != targetHeight;
        if (heightChanged) {
            keyboardParams.height = targetHeight;
            keyboard.setLayoutParams(keyboardParams);
        }
        // The second measure applies the new keyboard height and list extra. On the next call the
        // height already matches, so it repeats only if the list reports a change.
        if (heightChanged || listChanged) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
