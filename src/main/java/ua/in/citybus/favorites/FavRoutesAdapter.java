/*
 * Shows saved favorite route sets in a RecyclerView, one row per entry, and each row holds a
 * nested RouteListAdapter for that entry's routes. Clicks on a row or its remove button go to an
 * OnRouteClickListener with the row position. Pressing the reorder handle starts a drag through
 * the ItemTouchHelper given by setItemTouchHelper. Moves reorder the shared routes list in place,
 * and when a drag ends the whole list is renumbered and saved through the database helper.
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
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.utils.SwipeCallback;

class FavRoutesAdapter extends RecyclerView.Adapter implements SwipeCallback.SwipeListener {
    private final List<FavRoute> routes;
    private final OnRouteClickListener listener;
    private ItemTouchHelper itemTouchHelper;

    FavRoutesAdapter(List<FavRoute> routes, OnRouteClickListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    private void onRowClick(FavRouteViewHolder holder, View v) {
        // A holder.e() result equal to NO_POSITION means there is no row to report, so the click
        // is dropped and the listener only ever gets a real position.
        int position = holder.e();
        if (position == RecyclerView.NO_POSITION)
            return;
        listener.onItemClick(v, position);
    }

    private boolean onRowTouch(FavRouteViewHolder holder, View v, MotionEvent motionEvent) {
        // The drag starts on the first press rather than after a long press, so itemTouchHelper
        // must already be set before any handle is touched. Returning false leaves the event
        // unconsumed.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            itemTouchHelper.startDrag(holder);
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((FavRouteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createRowHolder(viewGroup, i);
    }

    @Override
    public void onDragFinished() {
        // Orders count down so the top row gets the highest value. With three routes, positions 0,
        // 1 and 2 get orders 3, 2 and 1. The whole list is then written back in one call.
        final int length = routes.size();
        for (int i = 0; i < length; i++)
            routes.get(i).setOrder(length - i);
        CityBusApplication.getInstance().getDbHelper().updateFavRoutes(routes);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Removing first shifts the later indices. Moving 0 to 2 in [A, B, C] gives [B, C] and
        // then [B, C, A]. notifyItemMoved keeps the view in step with the list.
        routes.add(toPosition, routes.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onItemDismissed(int position) {
    }

    void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void bindRow(FavRouteViewHolder holder, int position) {
        FavRoute favRoute = routes.get(position);
        // An empty name falls back to the fav_no_name string.
        if (favRoute.getName().length() > 0) {
            holder.nameView.setText(favRoute.getName());
        } else {
            holder.nameView.setText(R.string.fav_no_name);
        }
        holder.routesList.setAdapter(new RouteListAdapter(favRoute.getRoutesList()));
    }

    public FavRouteViewHolder createRowHolder(final ViewGroup parent, int viewType) {
        final FavRouteViewHolder rowHolder = new FavRouteViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_fav_routes_list_item, parent, false));
        // One listener serves both the row and its remove button, and the receiving listener tells
        // them apart by the clicked view's id.
        View.OnClickListener listener = (view) -> onRowClick(rowHolder, view);
        rowHolder.itemView.setOnClickListener(listener);
        rowHolder.removeButton.setOnClickListener(listener);
        rowHolder.reorderHandle.setOnTouchListener((view, motionEvent) ->
                onRowTouch(rowHolder, view, motionEvent));
        return rowHolder;
    }

    public interface OnRouteClickListener {
        void onItemClick(View view, int position);
    }

    static class FavRouteViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final RecyclerView routesList;
        final ImageView removeButton;
        final ImageView reorderHandle;

        FavRouteViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            routesList = (RecyclerView) view.findViewById(R.id.routes_list);
            reorderHandle = (ImageView) view.findViewById(R.id.reorder);
            removeButton = (ImageView) view.findViewById(R.id.remove);
        }
    }
}
