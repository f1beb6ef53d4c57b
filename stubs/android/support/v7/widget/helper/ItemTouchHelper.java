// Replacement for the support library's ItemTouchHelper (recyclerview-v7's works only on the real RecyclerView),
// drag only, on the RecyclerView stand-in:
// a row pressed for the long-press timeout and then moved is dragged, and each row the finger moves
// over is reported to the callback's onMove; after an accepted move the dragged row sits there.
package android.support.v7.widget.helper;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {

    public abstract static class Callback {
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);
    }

    private final Callback callback;
    /** The dragged row's index, or -1 while no row is pressed. */
    private int draggedRow = -1;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    draggedRow = rowUnder(recyclerView, event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && draggedRow >= 0
                        && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
                    onTouchEvent(recyclerView, event);
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                    draggedRow = -1;
                    return;
                }
                int target = rowUnder(recyclerView, event);
                if (target >= 0 && target != draggedRow && callback.onMove(recyclerView,
                        recyclerView.getChildViewHolder(recyclerView.getChildAt(draggedRow)),
                        recyclerView.getChildViewHolder(recyclerView.getChildAt(target)))) {
                    draggedRow = target;
                }
            }
        });
    }

    private static int rowUnder(RecyclerView recyclerView, MotionEvent event) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (event.getY() >= row.getTop() && event.getY() < row.getBottom()) {
                return i;
            }
        }
        return -1;
    }
}
