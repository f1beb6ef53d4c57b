// Stand-in for the support library's RecyclerView (recyclerview-v7; the real one lays out nothing without a
// LayoutManager, which the code never sets): a vertical LinearLayout that creates and binds one
// holder per item, and builds its rows again on every adapter notification. Touch listeners added
// through addOnItemTouchListener see the rows' touches first and may take them over.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<AdapterDataObserver> observers = new ArrayList<AdapterDataObserver>();

        public abstract int getItemCount();

        public long getItemId(int position) {
            return -1;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /**
         * RecyclerView throws when stable ids are changed after an observer is registered; this
         * stub accepts the value and drops it.
         */
        public void setHasStableIds(boolean hasStableIds) {
            // Every notification builds all rows again, so ids are never needed.
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observers.add(observer);
        }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver observer : observers) {
                observer.onChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (AdapterDataObserver observer : observers) {
                observer.onItemRangeChanged(position, 1);
            }
        }

        public final void notifyItemRemoved(int position) {
            for (AdapterDataObserver observer : observers) {
                observer.onItemRangeRemoved(position, 1);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver observer : observers) {
                observer.onItemRangeMoved(fromPosition, toPosition, 1);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event);

        void onTouchEvent(RecyclerView recyclerView, MotionEvent event);
    }

    private Adapter adapter;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<OnItemTouchListener>();
    private OnItemTouchListener activeTouchListener;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            bindAll();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            bindAll();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            bindAll();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            bindAll();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Unlike RecyclerView, which accepts null and unregisters its observer from the previous
     * adapter, this fails on null and keeps the old registration, so the old adapter's
     * notifications still rebuild the rows from the new one.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(observer);
        bindAll();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public ViewHolder getChildViewHolder(View child) {
        return holders.get(indexOfChild(child));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, event)) {
                activeTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (activeTouchListener == null) {
            return super.onTouchEvent(event);
        }
        activeTouchListener.onTouchEvent(this, event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            activeTouchListener = null;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void bindAll() {
        removeAllViews();
        holders.clear();
        for (int pos = 0; pos < adapter.getItemCount(); pos++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(pos));
            holder.position = pos;
            adapter.onBindViewHolder(holder, pos);
            holders.add(holder);
            addView(holder.itemView);
        }
    }
}
