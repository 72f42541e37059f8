/*
 * Shows a stop's routes in a RecyclerView as one flat list in which a null entry stands for a
 * group header and every other entry is a route row. setRoutes turns a SparseArray of route groups
 * into that list through flatten. getItemViewType maps null to type 1 and routes to type 2, and
 * onCreateViewHolder and onBindViewHolder choose the header or the route layout by that type.
 * Clicks on route rows go through onRouteClicked to the listener given at construction, together
 * with the row's position and Route.
 */
package ua.in.citybus.stops;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.utils.Utils;

class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnRouteClickListener {
        void onClick(View v, int position, Route route);
    }

    /**
     * The flat list that every callback indexes; setRoutes replaces it as a whole rather than
     * editing it, so positions refer to the list that was current at the last
     * notifyDataSetChanged.
     */
    private List<Route> routes;
    private final OnRouteClickListener listener;

    RoutesAdapter(List<Route> initialMovies, OnRouteClickListener listener) {
        routes = initialMovies;
        this.listener = listener;
    }

    /**
     * A position equal to RecyclerView.NO_POSITION is dropped, so the list is never indexed with
     * it and the listener only gets a real entry.
     */
    private void onRouteClicked(RouteViewHolder holder, View v) {
        int position = holder.e();
        if (position != RecyclerView.NO_POSITION) {
            listener.onClick(v, position, routes.get(position));
        }
    }

    /**
     * Null entries, inserted by flatten, are headers (type 1) and all others are route rows (type
     * 2); the span lookup in StopsMapFragment also tests for 1 to stretch headers across the grid.
     */
    @Override public int getItemViewType(int position) {
        return (routes.get(position) == null) ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_item, parent, false);
            final RouteViewHolder holder = new RouteViewHolder(view);
            // The listener captures the holder and not a position, because the same holder is
            // rebound to other rows as the list scrolls.
            view.setOnClickListener(v -> onRouteClicked(holder, v));
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.h() != 1) {
            RouteViewHolder routeHolder = (RouteViewHolder) holder;
            Route route = routes.get(position);
            routeHolder.nameView.setText(route.getName());
            // Status 0 gets the gray background; any other status value gets the primary one.
            int bgResId = route.getStatus() == 0
                    ? R.drawable.bg_rounded_selector_gray
                    : R.drawable.bg_rounded_selector_primary;
            routeHolder.nameView.setBackgroundResource(bgResId);
        } else {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // A header is always followed by a route of its vehicle type
            int typeId = routes.get(position + 1).getVehicleType();
            // The vehicle type id picks both resources by name, e.g. type 3 resolves drawable
            // ic_vehicle_type_3 and string vehicle_type_3; Locale.US keeps the digits plain
            // whatever the device locale.
            int iconResId = Utils.getResourceId(
                String.format(Locale.US, "ic_vehicle_type_%d", typeId),
                "drawable"
            );
            headerHolder.iconView.setImageResource(iconResId);
            headerHolder.typeNameView.setText(
                Utils.getResourceId(
                    String.format(Locale.US, "vehicle_type_%d", typeId),
                    "string"
                )
            );
        }
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * Groups come out in the SparseArray's ascending key order, since flatten walks it by index.
     */
    void setRoutes(SparseArray<List<Route>> routes) {
        this.routes = flatten(routes);
        notifyDataSetChanged();
    }

    // Each group is preceded by a null entry that is shown as its header
    private List<Route> flatten(SparseArray<List<Route>> initialRoutes) {
        // Example: groups {1: [A, B], 3: [C]} become [null, A, B, null, C], giving five items, two
        // of them headers; an empty SparseArray gives an empty list.
        List<Route> flatten = new ArrayList<>();
        for (int i = 0; i < initialRoutes.size(); i++) {
            flatten.add(null);
            flatten.addAll(initialRoutes.valueAt(i));
        }
        return flatten;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final android.widget.TextView typeNameView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.stops_routes_type_icon);
            typeNameView = (android.widget.TextView) itemView.findViewById(R.id.stops_routes_type_name);
        }
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final android.widget.TextView nameView;
        RouteViewHolder(View itemView) {
            super(itemView);
            nameView = (android.widget.TextView) itemView.findViewById(R.id.route_name);
        }
    }
}
