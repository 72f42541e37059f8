/*
 * Turns a set of routes grouped by type into one flat row list and shows it in a RecyclerView,
 * with a full header row before each group and one clickable tile per route. setRoutes rebuilds
 * that list and redraws everything. getItemCount, getItemViewType and onBindViewHolder all read
 * the same list, so a position names the same row in each of them. onCreateViewHolder attaches the
 * click handler to route tiles only. A click passes the tile's row position and route to the
 * listener.
 */
package stops;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int VIEW_TYPE_HEADER = 1;
    static final int VIEW_TYPE_ITEM = 2;

    private final OnRouteSelectedListener listener;
    /**
     * Flat row list in which a null entry is a header and every other entry is a route; the
     * constructor's list is used as given until setRoutes replaces it.
     */
    private List<Route> routes;

    RoutesAdapter(List<Route> routes, OnRouteSelectedListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    /**
     * The position is read at click time, not when the holder is created, because holders are
     * reused for other rows. NO_POSITION (for example while the data is being swapped) makes the
     * click a no-op. The position counts header rows, so with rows [null, A, B] a click on B
     * passes 2.
     */
    private void onRouteClick(RouteItemHolder holder, View v) {
        int pos = holder.getBindingAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) {
            listener.onRouteSelected(v, pos, routes.get(pos));
        }
    }

    // A null entry marks the header of each route type group
    private List<Route> buildRows(SparseArray<List<Route>> routesMap) {
        // Groups come out in the SparseArray's index order, which follows its keys in ascending
        // order. For example, groups [A, B] and [C] give [null, A, B, null, C], and an empty group
        // leaves a lone null.
        List<Route> rows = new ArrayList<>();
        for (int i = 0; i < routesMap.size(); i++) {
            rows.add(null);
            rows.addAll(routesMap.valueAt(i));
        }
        return rows;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public int getItemViewType(int position) {
        return routes.get(position) == null ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @SuppressLint("NotifyDataSetChanged")
    void setRoutes(SparseArray<List<Route>> routes) {
        this.routes = buildRows(routes);
        // Header and route rows can all change at once, so the whole list is redrawn rather than
        // computing item-level changes; the lint warning about this is suppressed.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            RouteTypeHeaderHolder headerHolder = (RouteTypeHeaderHolder) holder;
            // A header takes its type from the next row, which is the first route of its group.
            // The null check covers an empty group that is followed by another header or ends the
            // list.
            Route route = position + 1 < routes.size() ? routes.get(position + 1) : null;
            if (route != null) {
                headerHolder.typeIcon.setImageResource(route.getTypeIcon());
                headerHolder.typeName.setText(route.getTypeName());
            }
        } else {
            RouteItemHolder routeHolder = (RouteItemHolder) holder;
            Route route = routes.get(position);
            routeHolder.nameView.setText(route.getName());
            routeHolder.container.setBackgroundResource(route.getBackgroundResource());
            // Routes with no vehicles at the moment are drawn at 60% opacity, others fully opaque.
            routeHolder.container.setAlpha(route.getVehiclesCount() == 0 ? .6f : 1f);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_header, parent, false);
            return new RouteTypeHeaderHolder(headerView);
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_stops_routes_item, parent, false);
        RouteItemHolder holder = new RouteItemHolder(itemView);
        // The listener goes only on route tiles; header rows are never clickable.
        itemView.setOnClickListener(v -> onRouteClick(holder, v));
        return holder;
    }

    /**
     * Receives the clicked tile view, its row position (headers included) and the route on that
     * row.
     */
    public interface OnRouteSelectedListener {
        void onRouteSelected(View v, int position, Route route);
    }

    /**
     * The container is the inflated root view itself, so background and alpha apply to the whole
     * tile.
     */
    private static class RouteItemHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final View container;

        RouteItemHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.route_name);
            container = view;
        }
    }

    /**
     * Holds the icon and label views that onBindViewHolder fills from the first route after the
     * header.
     */
    private static class RouteTypeHeaderHolder extends RecyclerView.ViewHolder {
        private final ImageView typeIcon;
        private final TextView typeName;

        RouteTypeHeaderHolder(View view) {
            super(view);
            typeIcon = view.findViewById(R.id.stops_routes_type_icon);
            typeName = view.findViewById(R.id.stops_routes_type_name);
        }
    }
}
