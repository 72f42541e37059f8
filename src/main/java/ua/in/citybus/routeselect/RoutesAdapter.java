/*
 * Binds a list of routes to rows that each show a name, a description, a tracking icon and a check
 * box, and passes row taps to a listener along with the row position. Each check box's state comes
 * from a separate list of selected route ids. The owner can swap that list through setSelectedIds,
 * and the new list only takes effect on later binds. Holders are built in createViewHolder, which
 * b delegates to, and filled in bindViewHolder, which a delegates to.
 */
package ua.in.citybus.routeselect;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RoutesAdapter extends RecyclerView.a_2 {

    /**
     * Held by reference, and positions given to getRoute and to the click listener index straight
     * into it.
     */
    private final List<Route> routes;
    private final OnItemClickListener clickListener;
    private List<Long> selectedIds;

    RoutesAdapter(List<Route> routes, List<Long> selectedIds, OnItemClickListener clickListener) {
        this.routes = routes;
        this.selectedIds = selectedIds;
        this.clickListener = clickListener;
    }

    @Override
    public int a() {
        return this.routes.size();
    }

    public RouteViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_routes_select_item, parent, false);
        final RouteViewHolder holder = new RouteViewHolder(view);

        // The listener captures the holder, not a fixed position, so the position is looked up
        // only when the row is tapped.
        view.setOnClickListener((v) -> {
            onItemClicked(holder, v);
        });

        return holder;
    }

    private void onItemClicked(RouteViewHolder holder, View v) {
        int position = holder.e();
        // A tap is dropped when the holder reports NO_POSITION, so the listener never receives
        // that value as an index.
        if (position != RecyclerView.NO_POSITION)
            this.clickListener.onClick(v, position);
    }

    @Override
    public void a(RecyclerView.x holder, int position) {
        this.bindViewHolder((RouteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.x b(ViewGroup p1, int p2) {
        return this.createViewHolder(p1, p2);
    }

    private Route getRoute(int position) {
        return this.routes.get(position);
    }

    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void bindViewHolder(RouteViewHolder holder, int position) {
        Route route = this.getRoute(position);
        holder.nameView.setText(route.getName());
        // Each " - " becomes a line break before the HTML is parsed, so "Center - Airport" shows
        // on two lines.
        holder.descriptionView.setText(Utils.fromHtml(route.getDescription().replace(" - ", "<br>")));
        // A tracker id of 0 shows the location-off icon, and any other value shows location-on.
        holder.trackingIcon.setImageResource(route.getTrackerId() == 0 ? R.drawable.ic_location_off : R.drawable.ic_location_on);
        // A linear search of the selected list, with the route id boxed to Long for the equality
        // check.
        holder.checkBox.setChecked(selectedIds.contains(route.getId()));
    }

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    static class RouteViewHolder extends RecyclerView.x {

        final TextView nameView;
        final TextView descriptionView;
        final ImageView trackingIcon;
        final CheckBox checkBox;

        RouteViewHolder(View v) {
            super(v);

            this.nameView = (TextView) v.findViewById(R.id.routes_select_name);
            this.descriptionView = (TextView) v.findViewById(R.id.routes_select_description);
            this.trackingIcon = (ImageView)v.findViewById(R.id.routes_select_tracking);
            this.checkBox = (CheckBox) v.findViewById(R.id.routes_select_checkbox);
        }
    }
}
