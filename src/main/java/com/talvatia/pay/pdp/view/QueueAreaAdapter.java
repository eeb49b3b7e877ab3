/*
 * Supplies coloured cards describing queue areas to a RecyclerView, one card for each QueueArea in
 * a list the adapter owns. submitList replaces the whole list and rebinds every card. findPosition
 * and updateItem together let a caller refresh a single card located by area id.
 * CardItemDecoration spaces the cards within a GridLayoutManager grid.
 */
package com.talvatia.pay.pdp.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvatia.pay.pdp.model.QueueArea;
import com.talvatia.pay.saas.R;

import java.util.ArrayList;
import java.util.List;

public final class QueueAreaAdapter extends RecyclerView.Adapter<QueueAreaAdapter.CardHolder> {
    private final List<QueueArea> items = new ArrayList<>();
    /**
     * Palette cycled by position; it must be non-empty, since binding takes position modulo its
     * length.
     */
    private final int[] colors;

    public QueueAreaAdapter(int[] colors) {
        this.colors = colors;
    }

    /**
     * Copies the elements, treats null as empty, and rebinds every card.
     */
    public void submitList(List<QueueArea> queueAreas) {
        items.clear();
        if (queueAreas != null) items.addAll(queueAreas);
        notifyDataSetChanged();
    }

    /**
     * An out-of-range index is ignored; otherwise only that card is rebound.
     */
    public void updateItem(int index, QueueArea area) {
        if (index < 0 || index >= items.size()) return;
        items.set(index, area);
        notifyItemChanged(index);
    }

    /**
     * Linear search calling equals on each item's id, so every item needs a non-null id; returns
     * -1 when no id matches.
     */
    public int findPosition(String areaId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(areaId)) return i;
        }
        return -1;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_queue_area, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        // The card's background must be a GradientDrawable. mutate gives this card its own copy,
        // so tinting it leaves the other cards alone. For example, with 4 colors, position 5 uses
        // colors[1].
        QueueArea area = items.get(position);
        Context context = holder.itemView.getContext();
        ((GradientDrawable) holder.itemView.getBackground().mutate())
                .setColor(colors[position % colors.length]);
        holder.name.setText(area.name);
        // A null or empty call number shows as "--".
        holder.callNumber.setText(TextUtils.isEmpty(area.number) ? "--" : area.number);
        holder.waiting.setText(context.getString(R.string.pdp_area_calling_status, area.waitingCount));
        // A maxGuests of Integer.MAX_VALUE means no upper bound, so only the minimum is shown,
        // with the open-range text.
        if (area.maxGuests == Integer.MAX_VALUE) {
            holder.range.setText(context.getString(R.string.pdp_area_guest_range_open, area.minGuests));
        } else {
            holder.range.setText(context.getString(R.string.pdp_area_guest_range,
                    area.minGuests, area.maxGuests));
        }
        // The estimate is the waiting count times the average wait; for example, 4 waiting at 5
        // minutes gives 20.
        int estimated = area.waitingCount * area.averageWaitMinutes;
        holder.estimateTime.setText(context.getString(R.string.pdp_area_estimate_time, estimated));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class CardHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView callNumber;
        final TextView waiting;
        final TextView range;
        final TextView estimateTime;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.area_name);
            callNumber = itemView.findViewById(R.id.area_call_number);
            callNumber.getPaint().setFakeBoldText(true);
            waiting = itemView.findViewById(R.id.area_waiting);
            range = itemView.findViewById(R.id.area_guest_range);
            estimateTime = itemView.findViewById(R.id.area_estimate_time);
        }
    }

    /**
     * Grid spacing with gutters only between columns and rows; the outer edges get no offset.
     */
    public static final class CardItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public CardItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // outRect is reused between calls, so it is zeroed before any early return.
            outRect.set(0, 0, 0, 0);
            int position = parent.getChildAdapterPosition(view);
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (position == RecyclerView.NO_POSITION || !(layoutManager instanceof GridLayoutManager)) {
                return;
            }
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            int spans = grid.getSpanCount();
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            int column = lookup.getSpanIndex(position, spans);
            int itemSpan = lookup.getSpanSize(position);
            // The gutters add up to spacing between neighbouring columns and to zero at the outer
            // edges. For example, with spacing 24 and 3 spans, the columns get left/right offsets
            // of 0/16, 8/8 and 16/0.
            outRect.left = spacing * column / spans;
            outRect.right = spacing - (spacing * (column + itemSpan) / spans);
            // Only rows after the first get a top gap, so the grid has no offset above it.
            if (lookup.getSpanGroupIndex(position, spans) > 0) outRect.top = spacing;
        }
    }
}
