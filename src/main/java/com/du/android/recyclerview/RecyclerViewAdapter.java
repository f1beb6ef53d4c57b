/*
 * Adds selection and click handling to a RecyclerView adapter. Positions toggled by the caller are
 * kept in a sorted set. Each bind marks the row as activated or not and wires its clicks to the
 * listener. Drag moves delegate the data change to the subclass and then notify the move.
 */
package com.du.android.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps the selected positions and passes row clicks to a listener. Selected rows are shown
 * activated. Reordering is left to subclasses through swapPositions.
 */
public abstract class RecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    /**
     * Holds adapter positions, not items; moveItem leaves this set unchanged.
     */
    private SortedSet<Integer> selectedPositions = new TreeSet<Integer>();
    private OnItemClickListener onItemClickListener;

    /**
     * Ascending positions.
     */
    public List<Integer> getSelectedItemsPositions() {
        return new ArrayList<Integer>(selectedPositions);
    }

    public void toggleSelection(int position) {
        // remove returns false when the position was absent, so one call adds it and the next
        // removes it. The notify rebinds the row so its activated state updates.
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        notifyItemChanged(position);
    }

    /**
     * Nothing is notified; the caller must notify.
     */
    public void clearSelection() {
        selectedPositions.clear();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Drag-to-reorder: moves the row at fromPos to toPos.
     */
    public void moveItem(int fromPos, int toPos) {
        swapPositions(fromPos, toPos);
        notifyItemMoved(fromPos, toPos);
    }

    public abstract void swapPositions(int fromPos, int toPos);

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        holder.itemView.setActivated(selectedPositions.contains(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not when the row is bound, so moved
                // rows report where they are now. The listener must be set before any row is
                // clicked.
                onItemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemClickListener.onItemLongClick(holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }
}
