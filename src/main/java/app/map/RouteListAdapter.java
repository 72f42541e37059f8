/*
 * Shows a list of route ids as RecyclerView rows, looking each id up in the application's shared
 * RouteCache at bind time to fill in name, colour, an optional vehicle count and a type label. The
 * type label appears only when the list holds routes of more than one type. That mixed-type flag
 * is worked out in the constructor and again in setRouteIds, before any rebind, so
 * onBindViewHolder can read it. Clicks and long clicks go to the ItemClickListener with the row's
 * position at the moment of the click.
 */
package app.map;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.settings.ItemClickListener;
import app.settings.RouteCache;
import app.settings.Settings;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ItemClickListener clickListener;
    /**
     * Replaced as a whole by setRouteIds; positions passed to the listener index into this list.
     */
    private ArrayList<Long> routeIds;
    private final RouteCache routeCache;
    private boolean hasMixedTypes;
    /**
     * Read once when the adapter is built, so a later change to the setting shows only in a new
     * adapter.
     */
    private final boolean showRouteNumbers = Settings.isRouteCountEnabled();

    RouteListAdapter(ArrayList<Long> items, ItemClickListener listener) {
        routeIds = items;
        clickListener = listener;
        routeCache = CityBusApplication.getInstance().getRouteCache();
        updateMixedTypes();
    }

    /**
     * Sets hasMixedTypes when any cached route differs in type from the first; for example, types
     * 1, 1, 3 stop at index 2 with true. Ids missing from the cache are skipped, and an empty list
     * or a missing first route gives false.
     */
    private synchronized void updateMixedTypes() {
        if (routeIds.size() > 0) {
            Route firstRoute = routeCache.getRoute(routeIds.get(0));
            if (firstRoute != null) {
                int referenceType = firstRoute.getType();
                for (int i = 1; i < routeIds.size(); i++) {
                    Route route = routeCache.getRoute(routeIds.get(i));
                    if (route != null && referenceType != route.getType()) {
                        hasMixedTypes = true;
                        return;
                    }
                }
            }
        }
        hasMixedTypes = false;
    }

    private void onItemClick(RecyclerView.ViewHolder holder, View v) {
        // NO_POSITION comes back while the row is being removed or the data is mid-update, so such
        // clicks are dropped.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(v, position);
        }
    }

    private boolean onItemLongClick(RecyclerView.ViewHolder holder, View v) {
        if (holder.getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            clickListener.onItemLongClick(v, holder.getBindingAdapterPosition());
        }
        // Returns true even for a dropped long click, so the event is always consumed.
        return true;
    }

    @Override
    public int getItemCount() {
        return routeIds.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    void setRouteIds(ArrayList<Long> items) {
        routeIds = items;
        // Must run before notifyDataSetChanged, since every rebind reads hasMixedTypes.
        updateMixedTypes();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder viewHolder = (RouteViewHolder) holder;
        Route route = routeCache.getRoute(routeIds.get(position));

        viewHolder.itemView.setSelected(route.isSelected());
        viewHolder.nameView.setText(route.getName());
        viewHolder.nameView.setTextColor(route.getColor());

        // Show route count if enabled
        viewHolder.countView.setVisibility(showRouteNumbers ? View.VISIBLE : View.GONE);
        if (showRouteNumbers) {
            viewHolder.countView.setText(String.valueOf(route.getVehiclesCount()));
            viewHolder.countView.setTextColor(route.getColor());
        }

        // Show route type for mixed-type lists
        if (hasMixedTypes) {
            viewHolder.typeView.setVisibility(View.VISIBLE);
            viewHolder.typeView.setText(route.getTypeName());
        } else {
            viewHolder.typeView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.map_routes_list_item, parent, false);
        RecyclerView.ViewHolder holder = new RouteViewHolder(itemView);

        // The lambdas keep the holder, not a position, so the position is looked up when the click
        // happens and stays correct after rows move.
        itemView.setOnClickListener(v -> onItemClick(holder, v));
        itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
        return holder;
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView typeView;
        TextView countView;
        View itemView;

        RouteViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = view.findViewById(R.id.route_name);
            typeView = view.findViewById(R.id.route_type);
            countView = view.findViewById(R.id.route_count);
        }
    }
}
