/*
 * Shows route search results in a RecyclerView with two row layouts: one for a trip on a single
 * route and one for a trip with a transfer between two routes. Each RouteSegment chooses its
 * layout through getViewType, where 2 selects the transfer layout and any other value selects the
 * direct layout. The view holders send badge, info-area and checkbox taps to a click handler,
 * which turns the holder back into a list index and passes the view, index and entry to the
 * supplied OnItemClickListener. setJourneys replaces the backing list and rebinds everything.
 * Binding fills in names, prices, type icons, stop names and walk and ride distances from the
 * entry and its routes.
 */
package ua.in.citybus.routessearch;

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
import ua.in.citybus.model.RouteSegment;

class RoutesSearchAdapter extends RecyclerView.Adapter {
    /**
     * getViewType must return this value for the two-route transfer layout. Every other value
     * falls through to the direct layout, so a third layout would need new branches in both
     * onCreateViewHolder and onBindViewHolder.
     */
    private final static int VIEW_TYPE_TRANSFER = 2;

    /**
     * Here view is the tapped child (a badge, the info area or the checkbox), so a receiver can
     * tell taps apart by view. entry is the segment found at adapterPosition at the moment of the
     * tap.
     */
    public interface OnItemClickListener {
        void onClick(View view, int adapterPosition, RouteSegment entry);
    }

    /**
     * This field holds a reference, not a copy, so the positions RecyclerView asks for must match
     * this list's current contents.
     */
    private List<RouteSegment> journeys;
    private final OnItemClickListener listener;

    RoutesSearchAdapter(List<RouteSegment> journeys, OnItemClickListener listener) {
        this.journeys = journeys;
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds every row rather than diffing the old and new lists, so no
     * per-item change is reported.
     */
    public void setJourneys(List<RouteSegment> journeys)
    {
        this.journeys = journeys;
        notifyDataSetChanged();
    }

    /**
     * onCreateViewHolder and onBindViewHolder both branch on this value, so a segment's view type
     * must not change between creating and binding its row.
     */
    @Override
    public int getItemViewType(int position) {
        return journeys.get(position).getViewType();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder viewHolder;
        View.OnClickListener clickListener;
        View checkBox;

        // In the transfer layout both badges and the info area call onTransferClick, and each
        // passes its own view so the listener can tell which badge was tapped.
        if (viewType == VIEW_TYPE_TRANSFER) {
            View view =
                    LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.fragment_search_item_transfer, parent, false);
            TransferViewHolder vh = new TransferViewHolder(view);
            vh.badgeA.setOnClickListener(view1 -> onTransferClick(vh, view1));
            vh.badgeB.setOnClickListener(view1 -> onTransferClick(vh, view1));
            // The info-area listener is kept in clickListener so the checkbox wiring after the
            // branch can reuse it.
            clickListener = view1 -> onTransferClick(vh, view1);
            vh.info.setOnClickListener(clickListener);

            checkBox = vh.check;
            viewHolder = vh;
        } else {
            View view =
                    LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.fragment_search_item_direct, parent, false);

            DirectViewHolder vh = new DirectViewHolder(view);
            clickListener = view1 -> onDirectClick(vh, view1);
            vh.badge.setOnClickListener(clickListener);
            vh.info.setOnClickListener(clickListener);

            checkBox = vh.check;
            viewHolder = vh;
        }

        // In both layouts the checkbox shares the info-area handler, so a checkbox tap reports the
        // checkbox view itself. The checked state shown comes from entry.isChecked at the next
        // bind.
        checkBox.setOnClickListener(clickListener);

        return viewHolder;
    }

    /**
     * The index is read from the holder on every tap instead of being captured at creation,
     * because one holder is rebound to many positions. A NO_POSITION result is dropped, so
     * journeys is never indexed with -1.
     */
    private void onDirectClick(DirectViewHolder vh, View view) {
        int position = vh.e();

        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        listener.onClick(view, position, journeys.get(position));
    }

    /**
     * Follows the same steps as onDirectClick, but for the transfer holder.
     */
    private void onTransferClick(TransferViewHolder vh, View view) {
        int position = vh.e();

        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        listener.onClick(view, position, journeys.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final RouteSegment entry = journeys.get(position);

        // Format strings are read from resources on every bind. The metre format receives a stop's
        // getDistance value unchanged, while the kilometre format receives a ride distance divided
        // by 1000.0.
        final String priceFormat = viewHolder.itemView.getContext().getString(R.string.search_price);
        final String distanceFormatMeters = viewHolder.itemView.getContext().getString(R.string.search_distance_m);
        final String distanceFormatKilometers = viewHolder.itemView.getContext().getString(R.string.search_distance_km);

        final Route routeA = entry.getRouteA();
        final Route routeB = entry.getRouteB();


        final CheckBox check;
        // This uses the same view-type test as onCreateViewHolder, so the holder cast matches the
        // holder that was created for this type.
        if (getItemViewType(position) != VIEW_TYPE_TRANSFER) {
            DirectViewHolder vh = ((DirectViewHolder) viewHolder);
            // Badge color is the route's marker color resource with alpha 192
            int markerColor = Utils.getAppResourceId(String.format(Locale.US, "markerColor%d", routeA.getColorIndex()), "color");
            int badgeColor = ColorUtils.b(ContextCompat.getColor(CityBusApplication.getInstance(), markerColor), 192);
            vh.badge.setBackgroundColor(badgeColor);
            vh.routeName.setText(routeA.getName());
            // The price is hidden when it is zero or negative. Its text is still set, so a reused
            // holder never keeps an earlier entry's price.
            vh.routePrice.setVisibility(routeA.getPrice() > 0.0f ? View.VISIBLE : View.GONE);
            vh.routePrice.setText(String.format(Locale.getDefault(), priceFormat, routeA.getPrice()));
            vh.routeTypeName.setText(routeA.getTypeName());
            vh.routeTypeIcon.setImageResource(routeA.getTypeIcon());

            vh.stopAStartName.setText(entry.getStopAStart().getName());
            // A direct trip has only route A, so the finish field shows getStopAFinish.
            vh.stopBFinishName.setText(entry.getStopAFinish().getName());

            vh.walkDistanceA.setText(String.format(Locale.getDefault(), distanceFormatMeters, entry.getStopAStart().getDistance()));
            vh.walkDistanceB.setText(String.format(Locale.getDefault(), distanceFormatMeters, entry.getStopAFinish().getDistance()));
            // The ride distance is divided by 1000.0 before formatting; for example, a value of
            // 4500 is passed as 4.5.
            vh.rideDistance.setText(String.format(Locale.getDefault(), distanceFormatKilometers, entry.getRideDistanceA() / 1000.0));

            check = vh.check;
        } else {
            TransferViewHolder vh = ((TransferViewHolder) viewHolder);

            // Badge colors are the routes' marker color resources with alpha 192
            int markerColorA = Utils.getAppResourceId(String.format(Locale.US, "markerColor%d", routeA.getColorIndex()), "color");
            int colorA = ColorUtils.b(ContextCompat.getColor(CityBusApplication.getInstance(), markerColorA), 192);
            int markerColorB = Utils.getAppResourceId(String.format(Locale.US, "markerColor%d", routeB.getColorIndex()), "color");
            int colorB = ColorUtils.b(ContextCompat.getColor(CityBusApplication.getInstance(), markerColorB), 192);

            vh.badgeA.setBackgroundColor(colorA);
            vh.badgeB.setBackgroundColor(colorB);

            vh.routeNameA.setText(routeA.getName());
            vh.routeNameB.setText(routeB.getName());

            vh.routePriceA.setVisibility(routeA.getPrice() > 0.0f ? View.VISIBLE : View.GONE);
            vh.routePriceB.setVisibility(routeB.getPrice() > 0.0f ? View.VISIBLE : View.GONE);
            vh.routePriceA.setText(String.format(Locale.getDefault(), priceFormat, routeA.getPrice()));
            vh.routePriceB.setText(String.format(Locale.getDefault(), priceFormat, routeB.getPrice()));

            vh.routeTypeNameA.setText(routeA.getTypeName());
            vh.routeTypeNameB.setText(routeB.getTypeName());

            vh.routeTypeA.setImageResource(routeA.getTypeIcon());
            vh.routeTypeB.setImageResource(routeB.getTypeIcon());

            vh.stopAStartName.setText(entry.getStopAStart().getName());
            vh.stopAFinishName.setText(entry.getStopAFinish().getName());

            // When route A's finish stop and route B's start stop share an id, the transfer
            // happens at one stop, so the second stop name and the walk-between row are hidden.
            // Both visibilities are set on every bind, so a row hidden for an earlier entry is
            // shown again when needed.
            boolean sameStop = entry.getStopAFinish().getId() == entry.getStopBStart().getId();
            vh.stopBStartName.setVisibility(sameStop ? View.GONE : View.VISIBLE);
            vh.stopBStartName.setText(entry.getStopBStart().getName());
            vh.walkAB.setVisibility(sameStop ? View.GONE : View.VISIBLE);
            vh.stopBFinishName.setText(entry.getStopBFinish().getName());

            vh.walkDistanceA.setText(String.format(Locale.getDefault(), distanceFormatMeters, entry.getStopAStart().getDistance()));
            vh.walkDistanceB.setText(String.format(Locale.getDefault(), distanceFormatMeters, entry.getStopBFinish().getDistance()));
            // The walk between the two stops is computed here with distanceTo rather than read
            // from the entry. It is set even when its row is hidden.
            vh.walkDistanceAB.setText(String.format(Locale.getDefault(), distanceFormatMeters, entry.getStopAFinish().distanceTo(entry.getStopBStart())));

            vh.rideDistanceA.setText(String.format(Locale.getDefault(), distanceFormatKilometers, entry.getRideDistanceA() / 1000.0));
            vh.rideDistanceB.setText(String.format(Locale.getDefault(), distanceFormatKilometers, entry.getRideDistanceB() / 1000.0));

            check = vh.check;
        }

        // The checkbox is reset from the entry on every bind, so a reused holder never carries
        // over another entry's checked state.
        check.setChecked(entry.isChecked());
    }

    @Override
    public int getItemCount() {
        return journeys.size();
    }

    /**
     * Looks up child views once when a row is created, so binding never searches the view tree
     * again. Each field relies on its id existing in fragment_search_item_direct; findViewById
     * returns null for a missing id, and that field then fails when first used.
     */
    private static class DirectViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout info;
        final LinearLayout badge;
        final TextView routeName;
        final TextView routeTypeName;
        final TextView routePrice;
        final ImageView routeTypeIcon;
        final TextView stopAStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView rideDistance;
        final CheckBox check;

        DirectViewHolder(View underlying) {
            super(underlying);

            info = (LinearLayout) underlying.findViewById(R.id.search_info);

            badge = (LinearLayout) underlying.findViewById(R.id.search_badge);
            routeName = (TextView) underlying.findViewById(R.id.search_route_name);
            routeTypeName = (TextView) underlying.findViewById(R.id.search_route_type_name);
            routePrice = (TextView) underlying.findViewById(R.id.search_route_price);
            routeTypeIcon = (ImageView) underlying.findViewById(R.id.search_route_type);

            stopAStartName = (TextView) underlying.findViewById(R.id.search_stop_a_start_name);
            stopBFinishName = (TextView) underlying.findViewById(R.id.search_stop_b_finish_name);

            walkDistanceA = (TextView) underlying.findViewById(R.id.search_walk_distance_a);
            walkDistanceB = (TextView) underlying.findViewById(R.id.search_walk_distance_b);
            rideDistance = (TextView) underlying.findViewById(R.id.search_ride_distance);
            check = (CheckBox) underlying.findViewById(R.id.search_check);
        }
    }

    /**
     * Fields ending in A belong to the first route and fields ending in B to the second. walkAB is
     * the container that is hidden together with stopBStartName when both routes use the same
     * stop.
     */
    private static class TransferViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout info;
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

        TransferViewHolder(View underlying) {
            super(underlying);

            // search_info and search_check use the same ids as in the direct layout, so both
            // layouts must keep those ids.
            info = (LinearLayout) underlying.findViewById(R.id.search_info);

            badgeA = (LinearLayout) underlying.findViewById(R.id.search_badge_a);
            badgeB = (LinearLayout) underlying.findViewById(R.id.search_badge_b);

            routeNameA = (TextView) underlying.findViewById(R.id.search_route_name_a);
            routeNameB = (TextView) underlying.findViewById(R.id.search_route_name_b);

            routePriceA = (TextView) underlying.findViewById(R.id.search_route_price_a);
            routePriceB = (TextView) underlying.findViewById(R.id.search_route_price_b);

            routeTypeNameA = (TextView) underlying.findViewById(R.id.search_route_type_name_a);
            routeTypeNameB = (TextView) underlying.findViewById(R.id.search_route_type_name_b);

            routeTypeA = (ImageView) underlying.findViewById(R.id.search_route_type_a);
            routeTypeB = (ImageView) underlying.findViewById(R.id.search_route_type_b);

            stopAStartName = (TextView) underlying.findViewById(R.id.search_stop_a_start_name);
            stopAFinishName = (TextView) underlying.findViewById(R.id.search_stop_a_finish_name);
            stopBStartName = (TextView) underlying.findViewById(R.id.search_stop_b_start_name);
            stopBFinishName = (TextView) underlying.findViewById(R.id.search_stop_b_finish_name);

            walkDistanceA = (TextView) underlying.findViewById(R.id.search_walk_distance_a);
            walkDistanceB = (TextView) underlying.findViewById(R.id.search_walk_distance_b);
            walkDistanceAB = (TextView) underlying.findViewById(R.id.search_walk_distance_ab);
            walkAB = (LinearLayout) underlying.findViewById(R.id.search_walk_ab);

            rideDistanceA = (TextView) underlying.findViewById(R.id.search_ride_distance_a);
            rideDistanceB = (TextView) underlying.findViewById(R.id.search_ride_distance_b);

            check = (CheckBox) underlying.findViewById(R.id.search_check);
        }
    }
}
