package ua.in.citybus.utils;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;

public class SwipeCallback extends android.support.v7.widget.a.a_2.a_3 {

    public interface SwipeListener {
        void onItemSwiped(int position);
        void onItemMoved(int fromPosition, int toPosition);
        void onMoveFinished();
    }

    private final SwipeListener listener;
    private final boolean swipeEnabled;
    private final boolean dragEnabled;
    /**
     * -1 means no drag is in progress.
     */
    private int lastFromPosition = -1;
    private int lastToPosition = -1;

    public SwipeCallback(SwipeListener listener, boolean swipeEnabled, boolean dragEnabled) {
        this.listener = listener;
        this.swipeEnabled = swipeEnabled;
        this.dragEnabled = dragEnabled;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = swipeEnabled ? 12 : 0; // LEFT | RIGHT
        int dragFlags = dragEnabled ? 3 : 0; // UP | DOWN
        return b(dragFlags, swipeFlags);
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The start is recorded only on the first move of a gesture, so it survives the many
        // step-by-step moves that follow.
        if (lastFromPosition == -1) {
            lastFromPosition = viewHolder.e();
        }
        lastToPosition = target.e();
        listener.onItemMoved(viewHolder.e(), target.e());
        return true;
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Finish is reported only when the drag ended away from its start. A drag returned to its
        // start reports nothing, and so does no drag at all, since both positions are -1. Both
        // then reset for the next gesture.
        if (lastToPosition != lastFromPosition) {
            listener.onMoveFinished();
        }
        lastFromPosition = lastToPosition = -1;
        super.d(recyclerView, viewHolder);
    }

    @Override
    public void a(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.e());
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState == 1) {
            // Fades linearly with swipe distance, e.g. width 1000 and dX -250 give alpha 0.75, and
            // a full-width swipe reaches 0.
            float alpha = 1 - Math.abs(dX) / recyclerView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
        }
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
