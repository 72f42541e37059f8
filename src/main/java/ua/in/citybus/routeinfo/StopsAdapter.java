/*
 * Lists a route's stops in a RecyclerView, with a header row before the forward stops and one
 * before the backward stops unless the route has zero length. Header slots are null entries, which
 * getItemViewType maps to type 1; creation and binding branch on that type, and clicks reach the
 * listener only for stops marked visible.
 */
package ua.in.citybus.routeinfo;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

class StopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Stop> stops;
    private final OnStopClickListener listener;

    StopsAdapter(Route route, OnStopClickListener listener) {
        this.listener = listener;
        boolean hasZeroLength = route.hasZeroLength();
        this.stops = new ArrayList<>();

        // Three forward and two backward stops give [null, f1, f2, f3, null, b1, b2], headers at 0
        // and 4; a zero-length route has no nulls and lists both directions in one run.
        if (!hasZeroLength) {
            this.stops.add(null);
        }
        ArrayList<Long> forwardStopIds = route.getStopIdsForDirection((byte) 1);
        ArrayList<Long> backwardStopIds = route.getStopIdsForDirection((byte) 2);
        stops.addAll(CityBusApplication.getInstance().getDbHelper().getStops(forwardStopIds));
        if (!hasZeroLength) {
            stops.add(null);
        }
        stops.addAll(CityBusApplication.getInstance().getDbHelper().getStops(backwardStopIds));

        List<Long> selectedStopIds = new ArrayList<>();
        selectedStopIds.addAll(forwardStopIds);
        selectedStopIds.addAll(backwardStopIds);

        List<FavStop> favourites = CityBusApplication.getInstance().getDbHelper().getFavStops(selectedStopIds);
        // Favourite flags are only written when at least one favourite exists; with none, stops
        // keep the flag they already had.
        if (favourites != null && favourites.size() > 0) {
            ArrayList<Long> favStopIds = new ArrayList<>(favourites.size());
            for (FavStop favourite : favourites) {
                favStopIds.add(favourite.getStopId());
            }
            for (Stop stop : stops) {
                if (stop != null) {
                    stop.setFavourite(favStopIds.contains(stop.getId()));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
        if (rawHolder.h() != 1) {
            StopHolder holder = (StopHolder) rawHolder;
            Stop stop = stops.get(position);
            holder.nameText.setText(stop.getName());
            // Visible stops show the smart icon and accept clicks; others show the plain stop icon
            // and are not clickable.
            holder.smartIcon.setVisibility(stop.isVisible() ? View.VISIBLE : View.INVISIBLE );
            holder.stopIcon.setVisibility(stop.isVisible() ? View.INVISIBLE : View.VISIBLE );
            holder.itemView.setClickable(stop.isVisible());
            holder.favIcon.setVisibility(stop.isFavourite() ? View.VISIBLE : View.INVISIBLE );
        } else {
            HeaderHolder holder = (HeaderHolder) rawHolder;
            // Only position 0 gets the forward arrow and text; any other header, such as position
            // 4 above, is labelled backward.
            holder.icon.setImageResource(position == 0 ?
                    R.drawable.ic_arrow_downward :
                    R.drawable.ic_arrow_upward);
            holder.text.setText(position == 0 ?
                    R.string.route_info_forward :
                    R.string.route_info_backward);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // null entries are headers (type 1), every other entry a stop row (type 2).
        return stops.get(position) == null ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_routes_info_stops_header, parent, false);
            return new HeaderHolder(view);
        }
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_routes_info_stops_item, parent, false);

        final StopHolder holder = new StopHolder(view);
        // The lambda captures the holder, not a position, so the row's current position is looked
        // up at click time in onItemClick.
        view.setOnClickListener(v -> onItemClick(holder, v));
        return holder;
    }

    private void onItemClick(StopHolder holder, View v) {
        int position = holder.e();
        // Clicks are dropped for RecyclerView.NO_POSITION and for stops that are not visible; the
        // index passed on is the list position, so header slots count and the first forward stop
        // is 1.
        if (position != RecyclerView.NO_POSITION) {
            Stop stop = stops.get(position);
            if (stop.isVisible()) {
                listener.onClick(v, position, stop);
            }
        }
    }

    interface OnStopClickListener {

        void onClick(View v, int index, Stop stop);
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {

        final TextView text;
        final ImageView icon;

        HeaderHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.text = (TextView) view.findViewById(R.id.text);
        }
    }

    private static class StopHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final View stopIcon;
        final View smartIcon;
        final View favIcon;
        final View itemView;

        StopHolder(View view) {
            super(view);
            this.itemView = view;
            this.nameText = (TextView) view.findViewById(R.id.text);
            this.stopIcon = view.findViewById(R.id.icon);
            this.smartIcon = view.findViewById(R.id.icon_smart);
            this.favIcon = view.findViewById(R.id.fav);
        }
    }
}
