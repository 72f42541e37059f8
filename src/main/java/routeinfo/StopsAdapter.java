package routeinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

/**
 * Stops list adapter for route info dialog
 */
class StopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    interface OnStopClickListener {
        void onStopClick(View stopImage, int position, Stop item);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.text);
        }
    }

    private static class StopViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView name;
        final View icon;
        final View favIcon;
        final View lineTop;
        final View lineBottom;

        StopViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            name = itemView.findViewById(R.id.text);
            icon = itemView.findViewById(R.id.icon);
            favIcon = itemView.findViewById(R.id.fav);
            lineTop = itemView.findViewById(R.id.line_top);
            lineBottom = itemView.findViewById(R.id.line_bottom);
        }
    }

    private final boolean circular;
    private final List<Stop> stops;

    private final int forwardCount;
    private final int backwardCount;

    private final OnStopClickListener listener;

    StopsAdapter(Route route, OnStopClickListener listener) {
        this.listener = listener;
        circular = route.isCircular();
        stops = new ArrayList<>();

        // Null entries are headers. A non-circular list is: header, forward stops, header,
        // backward stops. A circular list has one header followed by all stops.
        stops.add(null); // Forward header

        ArrayList<Long> forwardIds = route.getStopIds((byte) 1);
        ArrayList<Long> backwardIds = route.getStopIds((byte) 2);

        // The counts come from the id lists. The positions in onBindViewHolder hold only if
        // every id names a stop in the database.
        forwardCount = forwardIds.size();
        backwardCount = backwardIds.size();

        stops.addAll(stopsOf(forwardIds));

        if (!circular) {
            stops.add(null); // Backward header
        }

        stops.addAll(stopsOf(backwardIds));

        List<Long> stopIds = new ArrayList<>();
        stopIds.addAll(forwardIds);
        stopIds.addAll(backwardIds);

        List<FavStop> favStopsList = CityBusApplication.getDatabase().getFavStops(stopIds);

        // When no favourites are found, setFavourite is never called and each stop keeps the flag
        // it was loaded with.
        if (favStopsList != null && favStopsList.size() > 0) {
            ArrayList<Long> favStopIds = new ArrayList<>(favStopsList.size());

            for (FavStop favStop : favStopsList) {
                favStopIds.add(favStop.getStopId());
            }

            for (Stop stop : stops) {
                if (stop != null) {
                    stop.setFavourite(favStopIds.contains(stop.getId()));
                }
            }
        }
    }

    /**
     * One stop per id, in the ids' order: a stop passed twice (a circular route starts and ends at
     * the same stop) is listed at each pass. Ids without a stop in the database are left out.
     */
    private static List<Stop> stopsOf(List<Long> ids) {
        java.util.Map<Long, Stop> byId = new java.util.HashMap<>();
        for (Stop stop : CityBusApplication.getDatabase().getStops(ids)) {
            byId.put(stop.getId(), stop);
        }
        List<Stop> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }

    private void onStopItemClick(StopViewHolder holder, View view) {
        // NO_POSITION means the item is being removed or the list awaits a layout update, and such
        // taps are dropped. The position passed on counts header rows.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onStopClick(view, position, stops.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 - direction header, 2 - stop item
        return stops.get(position) == null ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            HeaderViewHolder h = (HeaderViewHolder) holder;

            int iconRes = R.drawable.ic_circular;
            int titleRes = R.string.route_info_circular;

            // On circular routes every header shows the circular title and icon.
            if (!circular) {
                titleRes = position == 0 ? R.string.route_info_forward : R.string.route_info_backward;
                iconRes = position == 0 ? R.drawable.ic_arrow_forward : R.drawable.ic_arrow_backward;
            }

            h.icon.setImageResource(iconRes);
            h.title.setText(titleRes);

        } else {
            StopViewHolder h = (StopViewHolder) holder;
            Stop item = stops.get(position);

            h.name.setText(item.getName());
            h.itemView.setClickable(true);
            h.favIcon.setVisibility(item.isFavourite() ? View.VISIBLE : View.INVISIBLE);

            // Hides the connecting line above the first stop and below the last stop of each
            // direction. With forwardCount 3 and backwardCount 2, forward stops sit at 1–3, the
            // backward header at 4 and backward stops at 5–6. Top lines are hidden at 1 and 5, and
            // bottom lines at 3 and 6. A circular route has one header and one run of stops at
            // 1..forwardCount+backwardCount, so only its first stop and its last stop lose a line.
            h.lineTop.setVisibility(position == 1 || (!circular && position == (forwardCount + 2)) ? View.INVISIBLE : View.VISIBLE);
            h.lineBottom.setVisibility((circular ? position == (forwardCount + backwardCount) : (position == forwardCount || position == (forwardCount + backwardCount + 1))) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_routes_info_stops_header, parent, false);
            return new HeaderViewHolder(itemView);

        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_routes_info_stops_item, parent, false);
            StopViewHolder holder = new StopViewHolder(itemView);

            itemView.setOnClickListener((v) -> onStopItemClick(holder, v));

            return holder;
        }
    }
}
