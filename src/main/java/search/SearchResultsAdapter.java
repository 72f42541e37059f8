/*
 * Binds search-result itineraries to a RecyclerView using two row layouts: view type 2 for a trip
 * with a transfer between two routes, and any other type for a single-route trip. Each row shares
 * one click listener across its badges, body and check box. That listener looks up the holder's
 * current adapter position and passes the clicked view, the position and the itinerary to
 * OnRouteClickListener, which tells the parts apart by view id. updateItems replaces the whole
 * list and redraws every row.
 */
package search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import app.settings.UiUtils;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Itinerary;

class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; every position from getItemCount, binding and clicks indexes into this
     * list.
     */
    private List<Itinerary> items;

    /**
     * The clicked view is passed along so the receiver can tell a badge, the check box or the row
     * body apart by its id.
     */
    public interface OnRouteClickListener {
        void onRouteClick(View v, int position, Itinerary routeFound);
    }

    private final OnRouteClickListener listener;

    SearchResultsAdapter(final List<Itinerary> items, OnRouteClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The position is read at click time rather than captured when the holder is created, because
     * holders are reused for other items. NO_POSITION, for example while the item is being
     * removed, causes the click to be ignored.
     */
    private void onTransferClick(TransferViewHolder vh, View v) {
        int position = vh.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onRouteClick(v, position, items.get(position));
        }
    }

    /**
     * Same as onTransferClick, but for single-route rows.
     */
    private void onDirectClick(DirectViewHolder vh, View v) {
        int position = vh.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onRouteClick(v, position, items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type drives both the layout chosen in onCreateViewHolder and the holder
        // cast in onBindViewHolder, so both places must treat 2 as the transfer layout.
        return items.get(position).getType();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateItems(List<Itinerary> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        Itinerary itinerary = items.get(position);
        Context context = holder.itemView.getContext();
        // distanceM is filled with stop distances as given, and distanceKm with lengths divided by
        // 1000.0. For example, a length of 2500 is shown through the km format as 2.5.
        String distanceM = context.getString(R.string.search_distance_m);
        String distanceKm = context.getString(R.string.search_distance_km);
        Route routeA = itinerary.getRouteA();
        Route routeB = itinerary.getRouteB();

        // view type 2 is a trip with a transfer
        if (getItemViewType(position) == 2) {
            TransferViewHolder vh = (TransferViewHolder) holder;
            UiUtils.setBadgeColor(vh.badgeA, routeA.getColor(), context);
            UiUtils.setBadgeColor(vh.badgeB, routeB.getColor(), context);
            vh.routeNameA.setText(routeA.getName());
            vh.routeNameB.setText(routeB.getName());
            // INVISIBLE hides a zero price but keeps its space in the layout; the price text is
            // still set either way.
            vh.routePriceA.setVisibility(routeA.getPrice() > 0 ? View.VISIBLE : View.INVISIBLE);
            vh.routePriceB.setVisibility(routeB.getPrice() > 0 ? View.VISIBLE : View.INVISIBLE);
            vh.routePriceA.setText(routeA.getPriceText(context));
            vh.routePriceB.setText(routeB.getPriceText(context));
            vh.routeTypeNameA.setText(routeA.getTypeName());
            vh.routeTypeNameB.setText(routeB.getTypeName());
            vh.routeTypeA.setImageResource(routeA.getTypeIcon());
            vh.routeTypeB.setImageResource(routeB.getTypeIcon());
            vh.stopAStartName.setText(itinerary.getStartStopA().getName());
            vh.stopAFinishName.setText(itinerary.getFinishStopA().getName());
            // transfer at the same stop, no walk between the routes
            boolean noWalk = itinerary.getFinishStopA().getId() == itinerary.getStartStopB().getId();
            vh.stopBStartName.setVisibility(noWalk ? View.GONE : View.VISIBLE);
            vh.walkAB.setVisibility(noWalk ? View.GONE : View.VISIBLE);
            vh.stopBStartName.setText(itinerary.getStartStopB().getName());
            vh.stopBFinishName.setText(itinerary.getFinishStopB().getName());
            // Walk A uses the distance stored on the first boarding stop, walk B the distance on
            // the final stop, and the middle walk is computed between the transfer stops.
            vh.walkDistanceA.setText(String.format(Locale.getDefault(), distanceM, itinerary.getStartStopA().getDistance()));
            vh.walkDistanceB.setText(String.format(Locale.getDefault(), distanceM, itinerary.getFinishStopB().getDistance()));
            vh.walkDistanceAB.setText(String.format(Locale.getDefault(), distanceM, itinerary.getFinishStopA().distanceTo(itinerary.getStartStopB())));
            // The first ride uses getLength and the second uses getTransferLength, each converted
            // to km by dividing by 1000.0.
            vh.rideDistanceA.setText(String.format(Locale.getDefault(), distanceKm, itinerary.getLength() / 1000.0));
            vh.rideDistanceB.setText(String.format(Locale.getDefault(), distanceKm, itinerary.getTransferLength() / 1000.0));
            // The selection lives in the itinerary, not the view, so reused holders show the right
            // check state.
            vh.check.setChecked(itinerary.isChecked());
        } else {
            DirectViewHolder vh = (DirectViewHolder) holder;
            // Single-route rows set a badge background resource, while transfer rows tint their
            // badges through UiUtils.setBadgeColor.
            vh.badge.setBackgroundResource(routeA.getBadgeResource());
            vh.routeName.setText(routeA.getName());
            vh.routePrice.setVisibility(routeA.getPrice() > 0 ? View.VISIBLE : View.INVISIBLE);
            vh.routePrice.setText(routeA.getPriceText(context));
            vh.routeTypeName.setText(routeA.getTypeName());
            vh.routeType.setImageResource(routeA.getTypeIcon());
            vh.stopAStartName.setText(itinerary.getStartStopA().getName());
            // The direct layout shows route A's final stop in the view named for the B finish
            // stop.
            vh.stopBFinishName.setText(itinerary.getFinishStopA().getName());
            vh.walkDistanceA.setText(String.format(Locale.getDefault(), distanceM, itinerary.getStartStopA().getDistance()));
            // The walk at the end uses the distance stored on route A's finish stop, since there
            // is no route B.
            vh.walkDistanceB.setText(String.format(Locale.getDefault(), distanceM, itinerary.getFinishStopA().getDistance()));
            vh.rideDistance.setText(String.format(Locale.getDefault(), distanceKm, itinerary.getLength() / 1000.0));
            vh.check.setChecked(itinerary.isChecked());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        View.OnClickListener onClickListener;
        CheckBox check;

        // The listener is built once per holder and captures the holder, not a position, so it
        // stays correct when the holder is rebound.
        if (viewType == 2) {
            TransferViewHolder vh = new TransferViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_search_item_transfer, parent, false));
            holder = vh;
            onClickListener = v -> onTransferClick(vh, v);
            vh.badgeA.setOnClickListener(onClickListener);
            vh.badgeB.setOnClickListener(onClickListener);
            vh.itemView.setOnClickListener(onClickListener);
            check = vh.check;
        } else {
            DirectViewHolder vh = new DirectViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_search_item_direct, parent, false));
            holder = vh;
            onClickListener = v -> onDirectClick(vh, v);
            vh.badge.setOnClickListener(onClickListener);
            vh.itemView.setOnClickListener(onClickListener);
            check = vh.check;
        }

        // The check box shares the row listener; it has already toggled itself when the listener
        // runs, and the receiver identifies it by its id.
        check.setOnClickListener(onClickListener);

        return holder;
    }

    /**
     * Caches the view lookups for a single-route row so binding does not search the layout each
     * time.
     */
    private static class DirectViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shadows RecyclerView.ViewHolder.itemView; both refer to the same inflated view.
         */
        final View itemView;
        final LinearLayout badge;
        final TextView routeName;
        final TextView routeTypeName;
        final TextView routePrice;
        final ImageView routeType;
        final TextView stopAStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView rideDistance;
        final CheckBox check;

        DirectViewHolder(View view) {
            super(view);
            this.itemView = view;
            badge = view.findViewById(R.id.badge);
            routeName = view.findViewById(R.id.route_name);
            routeTypeName = view.findViewById(R.id.route_type_name);
            routePrice = view.findViewById(R.id.route_price);
            routeType = view.findViewById(R.id.route_type);
            stopAStartName = view.findViewById(R.id.stop_a_start_name);
            stopBFinishName = view.findViewById(R.id.stop_b_finish_name);
            walkDistanceA = view.findViewById(R.id.walk_distance_a);
            walkDistanceB = view.findViewById(R.id.walk_distance_b);
            rideDistance = view.findViewById(R.id.ride_distance);
            check = view.findViewById(R.id.check);
        }
    }

    /**
     * Caches the view lookups for a transfer row; walkAB is the container hidden when no walk is
     * needed between the two routes.
     */
    private static class TransferViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final LinearLayout badgeA;
        final LinearLayout badgeB;
        final TextView routeNameA;
        final TextView routeNameB;
        final TextView routePriceA;
        final TextView routePriceB;
        final TextView routeTypeNameA;
        final TextView routeTypeNameB;
        final ImageView routeTypeA;
        final ImageView routeTypeB;
        final TextView stopAStartName;
        final TextView stopAFinishName;
        final TextView stopBStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView walkDistanceAB;
        final LinearLayout walkAB;
        final TextView rideDistanceA;
        final TextView rideDistanceB;
        final CheckBox check;

        TransferViewHolder(View view) {
            super(view);
            this.itemView = view;
            badgeA = view.findViewById(R.id.badge_a);
            badgeB = view.findViewById(R.id.badge_b);
            routeNameA = view.findViewById(R.id.route_name_a);
            routeNameB = view.findViewById(R.id.route_name_b);
            routePriceA = view.findViewById(R.id.route_price_a);
            routePriceB = view.findViewById(R.id.route_price_b);
            routeTypeNameA = view.findViewById(R.id.route_type_name_a);
            routeTypeNameB = view.findViewById(R.id.route_type_name_b);
            routeTypeA = view.findViewById(R.id.route_type_a);
            routeTypeB = view.findViewById(R.id.route_type_b);
            stopAStartName = view.findViewById(R.id.stop_a_start_name);
            stopAFinishName = view.findViewById(R.id.stop_a_finish_name);
            stopBStartName = view.findViewById(R.id.stop_b_start_name);
            stopBFinishName = view.findViewById(R.id.stop_b_finish_name);
            walkDistanceA = view.findViewById(R.id.walk_distance_a);
            walkDistanceB = view.findViewById(R.id.walk_distance_b);
            walkDistanceAB = view.findViewById(R.id.walk_distance_ab);
            walkAB = view.findViewById(R.id.walk_ab);
            rideDistanceA = view.findViewById(R.id.ride_distance_a);
            rideDistanceB = view.findViewById(R.id.ride_distance_b);
            check = view.findViewById(R.id.check);
        }
    }
}
