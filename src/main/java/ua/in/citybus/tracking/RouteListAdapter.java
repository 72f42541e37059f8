/*
 * Feeds a RecyclerView with one row per route id plus a trailing footer row, looking each id up in
 * the application's route store when the row is bound. Rows of view type 0 show a route's name,
 * colour and selected state, and optionally its count and a short vehicle-type label. The single
 * type-1 row inflates map_routes_more and binds nothing. The type label appears only when
 * updateMixedTypes finds differing vehicle types; it runs in the constructor and in setRouteIds
 * before the list is redrawn. Taps and long presses on any row, the footer included, go to the
 * OnItemClickListener with the adapter position.
 */
package ua.in.citybus.tracking;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.RouteCache;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RouteListAdapter extends RecyclerView.Adapter {

    private ArrayList<Long> routeIds;
    private OnItemClickListener listener;

    private RouteCache routeRepository;
    /**
     * Read once when the adapter is created, so a later change to the setting shows only in a new
     * adapter.
     */
    private boolean showRouteCount = Settings.isShowBusesCount();
    /**
     * True when at least two resolvable routes in routeIds differ in vehicle type; it controls the
     * type label on every route row.
     */
    private boolean hasMixedTypes;

    RouteListAdapter(ArrayList<Long> routeIds, OnItemClickListener listener) {
        this.routeIds = routeIds;
        this.listener = listener;
        this.routeRepository = CityBusApplication.getInstance().getRouteStore();
        updateMixedTypes();
    }

    /**
     * Returns true whatever the position, so the long press is consumed.
     */
    private boolean onItemLongClick(RecyclerView.ViewHolder holder, View itemView) {
        int position = holder.e();
        // Rows without a valid adapter position (NO_POSITION) are not reported.
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemLongClick(itemView, position);
        }
        return true;
    }

    /**
     * Compares each route's type with the first route's type. Ids the store cannot resolve are
     * skipped, but if the first one is unresolved the result is false. For example, types 1, 1, 2
     * give true on the third id, and an empty list gives false.
     */
    private synchronized void updateMixedTypes() {
        if (routeIds.size() > 0) {

            Route firstRoute = routeRepository.getRoute(routeIds.get(0));
            if (firstRoute != null) {

                int type = firstRoute.getVehicleType();

                for (int i = 1; i < routeIds.size(); i++) {
                    Route route = routeRepository.getRoute(routeIds.get(i));
                    if (route != null && type != route.getVehicleType()) {
                        hasMixedTypes = true;
                        return;
                    }
                }
            }
        }
        // Reached only when no mismatch was found or the list or first route gave nothing to
        // compare; the loop returns early on the first mismatch.
        hasMixedTypes = false;
    }

    private void onItemClick(RecyclerView.ViewHolder holder, View itemView) {
        int position = holder.e();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(itemView, position);
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer row: three route ids give four items, positions 0 to 2 for
        // routes and 3 for the footer.
        return routeIds.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer position has view type 1 and needs no binding.
        if (getItemViewType(position) == 0) {
            RouteViewHolder holder0 = (RouteViewHolder) holder;
            Route route = routeRepository.getRoute(routeIds.get(position));

            holder0.view.setSelected(route.isSelected());
            holder0.nameView.setText(route.getName());
            holder0.nameView.setTextColor(route.getColor());

            // Visibility is set on every bind because holders are recycled, so a count shown or
            // hidden for another row does not carry over.
            holder0.countView.setVisibility(showRouteCount ? View.VISIBLE : View.GONE);
            if (showRouteCount) {
                holder0.countView.setText(String.valueOf(route.getCount()));
                holder0.countView.setTextColor(route.getColor());
            }
            holder0.typeView.setVisibility(hasMixedTypes ? View.VISIBLE : View.GONE);
            if (hasMixedTypes) {
                holder0.typeView.setText(route.getVehicleTypeShortResId());
            }
        }
    }

    /**
     * Replaces the list reference, then recomputes the mixed-type flag before
     * notifyDataSetChanged, so the redrawn rows use the new flag.
     */
    void setRouteIds(ArrayList<Long> routeIds) {
        this.routeIds = routeIds;
        updateMixedTypes();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last id is the footer.
        return position == routeIds.size() ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView;
        RecyclerView.ViewHolder holder;

        if (viewType == 0) {
            inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.map_routes_list_item, parent, false);
            holder = new RouteViewHolder(inflatedView);
        } else {
            inflatedView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.map_routes_more, parent, false);
            holder = new MoreViewHolder(inflatedView);
        }

        // Both listeners capture the holder rather than a fixed position, so the position is read
        // when the click happens.
        inflatedView.setOnClickListener(v -> onItemClick(holder, v));
        inflatedView.setOnLongClickListener(v -> onItemLongClick(holder, v));
        return holder;
    }

    public interface OnItemClickListener {

        void onItemClick(View itemView, int position);

        void onItemLongClick(View itemView, int position);
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {

        View view;
        TextView nameView;
        TextView typeView;
        TextView countView;

        RouteViewHolder(View view) {
            super(view);
            this.view = view;
            this.nameView = view.findViewById(R.id.route_name);
            this.typeView = view.findViewById(R.id.route_type);
            this.countView = view.findViewById(R.id.route_count);
        }
    }

    private static class MoreViewHolder extends RecyclerView.ViewHolder {

        MoreViewHolder(View view) {
            super(view);
        }
    }
}
