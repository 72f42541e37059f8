/*
 * Turns ItemTouchHelper gestures into ItemTouchAdapter calls. Each drag step goes to onItemMoved,
 * a completed swipe goes to onItemDismissed, and the end of a drag that changed position goes to
 * onDragFinished. The two position fields carry one drag gesture's start and end from onMove to
 * clearView, which resets them.
 */
package app.settings;

import android.graphics.Canvas;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class DragSwipeCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchAdapter {
        void onItemDismissed(int position);
        void onItemMoved(int fromPosition, int toPosition);
        void onDragFinished();
    }

    private final ItemTouchAdapter listener;
    private final boolean swipeEnabled;
    private final boolean dragEnabled;
    /**
     * -1 means no drag is in progress.
     */
    private int lastFromPosition = -1;
    /**
     * Position of the latest drop target in the current drag, or -1.
     */
    private int lastToPosition = -1;

    public DragSwipeCallback(ItemTouchAdapter listener, boolean swipeEnabled, boolean dragEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A disabled gesture gets 0 flags, so ItemTouchHelper never starts it.
        int swipeFlags = swipeEnabled ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        int dragFlags = dragEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag starts only when the owner calls ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The start is recorded only on the first move of a gesture, so it survives the many
        // step-by-step moves that follow.
        if (lastFromPosition == -1) {
            lastFromPosition = viewHolder.getBindingAdapterPosition();
        }
        lastToPosition = target.getBindingAdapterPosition();
        // The adapter gets every step, so a drag from 2 to 5 may arrive as 2 to 3, 3 to 4 and 4 to
        // 5 while the fields end as 2 and 5. Returning true tells ItemTouchHelper the move
        // happened.
        listener.onItemMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Finish is reported only when the drag ended away from its start. A drag returned to its
        // start reports nothing, and so does no drag at all, since both positions are -1. Both
        // then reset for the next gesture.
        if (lastToPosition != lastFromPosition) {
            listener.onDragFinished();
        }
        lastFromPosition = lastToPosition = -1;
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read from the holder before the adapter has changed anything.
        listener.onItemDismissed(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only swipes fade; dragged items keep their alpha.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades linearly with swipe distance, e.g. width 1000 and dX -250 give alpha 0.75, and
            // a full-width swipe reaches 0.
            float alpha = 1 - Math.abs(dX) / recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
