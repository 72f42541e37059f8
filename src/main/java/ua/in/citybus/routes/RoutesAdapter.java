package ua.in.citybus.routes;

import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

/**
 * Binds routes to rows. selectedIds is the list shared through the ViewModel. After setSelectedIds
 * the caller must notify the adapter for checkboxes to refresh.
 */
class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnRouteClickListener {
        void onClick(View view, int position);
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout routesInfo;
        final LinearLayout routesBadge;
        final TextView routesName;
        final TextView routesPrice;
        final TextView routesType;
        final TextView startName;
        final TextView finishName;
        final TextView middleName;
        final View middle;
        final TextView lengthForward;
        final TextView lengthBackward;
        final View lengthBackwardBadge;
        final ImageView trackingIcon;
        final CheckBox check;

        RouteViewHolder(View view) {
            super(view);
            routesInfo = (LinearLayout) view.findViewById(R.id.routes_info);
            routesBadge = (LinearLayout) view.findViewById(R.id.routes_badge);
            routesName = (TextView) view.findViewById(R.id.routes_name);
            routesPrice = (TextView) view.findViewById(R.id.routes_price);
            routesType = (TextView) view.findViewById(R.id.routes_type);
            startName = (TextView) view.findViewById(R.id.routes_start_name);
            finishName = (TextView) view.findViewById(R.id.routes_finish_name);
            middleName = (TextView) view.findViewById(R.id.routes_middle_name);
            middle = view.findViewById(R.id.routes_middle);
            lengthForward = (TextView) view.findViewById(R.id.routes_length_forward);
            lengthBackward = (TextView) view.findViewById(R.id.routes_length_backward);
            lengthBackwardBadge = view.findViewById(R.id.routes_length_backward_badge);
            trackingIcon = (ImageView) view.findViewById(R.id.routes_tracking_enabled);
            check = (CheckBox) view.findViewById(R.id.routes_check);
        }
    }

    private final List<Route> routes;
    private List<Long> selectedIds;
    private final OnRouteClickListener clickListener;

    RoutesAdapter(List<Route> routes, List<Long> selectedIds, OnRouteClickListener clickListener) {
        this.routes = routes;
        this.selectedIds = selectedIds;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public RouteViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_routes_item, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);
        // The row and its checkbox share one listener. The clicked view is passed on so the
        // fragment can tell them apart.
        View.OnClickListener listener = view1 -> onItemClick(holder, view1);
        holder.itemView.setOnClickListener(listener);
        holder.check.setOnClickListener(listener);
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
        RouteViewHolder holder = (RouteViewHolder) _holder;
        Route route = getRoute(position);

        // The resource name is built from the colour index, e.g. 2 gives markerColor2. Alpha 192
        // of 255 leaves the badge about 75% opaque.
        String resourceName = String.format(Locale.US, "markerColor%d", route.getColorIndex());
        int colorRes = Utils.getAppResourceId(resourceName, "color");
        int color = ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getInstance(), colorRes), 192);
        holder.routesBadge.setBackgroundColor(color);

        holder.routesName.setText(route.getName());
        holder.routesType.setText(route.getTypeName());

        // The price is hidden when it is zero or negative.
        if (route.getPrice() > 0.0f) {
            holder.routesPrice.setVisibility(View.VISIBLE);
            String text = String.format(Locale.getDefault(),
                    holder.routesPrice.getContext().getString(R.string.search_price), route.getPrice());
            holder.routesPrice.setText(text);
        } else {
            holder.routesPrice.setVisibility(View.GONE);
        }

        String description = route.getDescription();
        // Stops are separated by " - ", and each name is parsed as HTML. "A - B - C - D" gives
        // start A, finish D, and middle "B<br>C".
        String[] names = description.split(" - ");

        if (names.length > 1) {
            holder.startName.setText(Utils.fromHtml(names[0]));
            holder.finishName.setText(Utils.fromHtml(names[names.length - 1]));
        } else {
            holder.startName.setText(null);
            holder.finishName.setText(null);
        }
        holder.middle.setVisibility(names.length > 2 ? View.VISIBLE : View.GONE);
        if (names.length > 2) {
            // The middle text is everything between the first and last separator, with the inner
            // separators turned into line breaks.
            String replaced = description.substring(
                    description.indexOf(" - ") + 3, description.lastIndexOf(" - ")).replace(" - ", "<br>");
            holder.middleName.setText(Utils.fromHtml(replaced));
        }

        String lengthText = holder.lengthForward.getContext().getString(R.string.route_info_length);
        // Lengths are multiplied by 0.001 for display, e.g. 12500 becomes 12.5.
        holder.lengthForward.setText(String.format(Locale.getDefault(),
                lengthText, route.getLengthForward() * 0.001f));
        holder.lengthBackward.setText(String.format(Locale.getDefault(),
                lengthText, route.getLengthBackward() * 0.001f));
        // The backward length badge is shown only when the backward length is non-zero.
        holder.lengthBackwardBadge.setVisibility(route.getLengthBackward() != 0 ? View.VISIBLE : View.GONE);
        // A tracker id of 0 means the route has no tracking.
        boolean noTracker = route.getTrackerId() == 0;
        holder.trackingIcon.setImageResource(noTracker ? R.drawable.ic_location_off : R.drawable.ic_location_on);

        // Set on every bind because rows are recycled and would otherwise keep another route's
        // state.
        holder.check.setChecked(selectedIds.contains(route.getId()));
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    private void onItemClick(RouteViewHolder holder, View view) {
        // The position is looked up at click time. NO_POSITION means the row is mid-removal or the
        // data changed before layout, so such clicks are dropped.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onClick(view, position);
        }
    }
}
