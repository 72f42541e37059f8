/*
 * Lists saved favorite stops in a RecyclerView. Clicks on a row or its remove button go to an
 * OnStopClickListener with the row position, and pressing the reorder handle starts a drag through
 * the ItemTouchHelper set by setItemTouchHelper. Moves reorder the shared stops list in place.
 * When a drag ends, every stop is renumbered and the list is saved through the database helper.
 */
package ua.in.citybus.favorites;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.utils.SwipeCallback;

class FavStopsAdapter extends RecyclerView.Adapter implements SwipeCallback.SwipeListener {
    private final List<FavStop> stops;
    private final OnStopClickListener listener;
    private ItemTouchHelper itemTouchHelper;

    FavStopsAdapter(List<FavStop> stops, OnStopClickListener listener) {
        this.stops = stops;
        this.listener = listener;
    }

    private void onStopClick(FavStopViewHolder holder, View v) {
        // A holder.e() result of NO_POSITION means there is no row to report, so the click is
        // ignored.
        int position = holder.e();
        if (position == RecyclerView.NO_POSITION)
            return;
        listener.onClick(v, position);
    }

    private boolean onStopTouch(FavStopViewHolder holder, View v, MotionEvent motionEvent) {
        // The drag starts on the first press, so itemTouchHelper must be set before any handle is
        // touched. Returning false leaves the event unconsumed.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            itemTouchHelper.startDrag(holder);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStop((FavStopViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createStopHolder(viewGroup, i);
    }

    @Override
    public void onDragFinished() {
        // Orders count down from the list size. Four stops at positions 0 to 3 get 4, 3, 2 and 1,
        // so a larger order means nearer the top.
        final int length = stops.size();
        for (int i = 0; i < length; i++)
            stops.get(i).setOrder(length - i);
        CityBusApplication.getInstance().getDbHelper().updateFavStops(stops);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The item is removed and then inserted at the target index. Moving 2 to 0 in [A, B, C]
        // yields [C, A, B].
        stops.add(toPosition, stops.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismissed(int position) {
    }

    void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void bindStop(FavStopViewHolder holder, int position) {
        FavStop stop = stops.get(position);
        // The name is shown as stored, with no fallback for an empty name.
        holder.nameView.setText(stop.getName());
    }

    public FavStopViewHolder createStopHolder(final ViewGroup parent, int viewType) {
        final FavStopViewHolder stopHolder = new FavStopViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_fav_stops_list_item, parent, false));
        // The shared listener lets the receiver tell a remove from a row click by the clicked
        // view's id.
        View.OnClickListener listener = (view -> onStopClick(stopHolder, view));
        stopHolder.itemView.setOnClickListener(listener);
        stopHolder.removeButton.setOnClickListener(listener);
        stopHolder.reorderHandle.setOnTouchListener((view, motionEvent) ->
                onStopTouch(stopHolder, view, motionEvent));
        return stopHolder;
    }

    public interface OnStopClickListener {
        void onClick(View view, int position);
    }

    static class FavStopViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView removeButton;
        final ImageView reorderHandle;

        FavStopViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            reorderHandle = (ImageView) view.findViewById(R.id.reorder);
            removeButton = (ImageView) view.findViewById(R.id.remove);
        }
    }
}
