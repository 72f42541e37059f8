/*
 * Shows a list of routes, each item with the route's name and icon. Tapping an item flips that
 * Route's selected flag in the given list. The selection lives on the Route objects themselves, so
 * any code holding the same list sees the toggles.
 */
package ua.in.citybus.favorites;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Route> routes;

    RouteListAdapter(List<Route> routes) {
        this.routes = routes;
    }

    private void onRouteClick(RouteViewHolder holder, View v) {
        // Clicks whose holder.e() is NO_POSITION are ignored. Otherwise the route is toggled and
        // every item is rebound, which refreshes its selected state in onBindViewHolder.
        int position = holder.e();
        if (position == RecyclerView.NO_POSITION)
            return;
        routes.get(position).toggleSelected();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Route route = routes.get(position);
        RouteViewHolder viewHolder = (RouteViewHolder) holder;
        viewHolder.nameView.setText(route.getName());
        viewHolder.iconView.setImageResource(route.getIconRes());
        // On every bind, the root view's selected state is set to match route.isSelected().
        viewHolder.container.setSelected(route.isSelected());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder rowHolder = new RouteViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dialog_fav_routes_list_subitem, parent, false));
        rowHolder.itemView.setOnClickListener((view) -> onRouteClick((RouteViewHolder) rowHolder, view));
        return rowHolder;
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final View container;
        final TextView nameView;
        final ImageView iconView;

        RouteViewHolder(View view) {
            super(view);
            container = view;
            nameView = (TextView) view.findViewById(R.id.name);
            iconView = (ImageView) view.findViewById(R.id.icon);
        }
    }
}
