/*
 * Binds a list of arrival estimates into RecyclerView rows, one per approaching vehicle. Each row
 * looks up its vehicle's route in the application's route cache to fill the colour badge, type,
 * name, start, middle and finish stops, price and low-floor badge. It then shows minutes, distance
 * and an optional time text in the estimate's status colour. Row clicks are reported by adapter
 * position through OnItemClickListener. DiffCallback compares an old and a new list by vehicle id
 * and a few displayed values, and setItems only swaps the reference, so the diff must be taken
 * against getItems before the swap.
 */
package stops;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.Route;
import app.settings.UiUtils;

/**
 * Lists vehicles heading to the current stop. It does not notify on its own when the list is
 * replaced; the caller must dispatch a diff after setItems.
 */
class StopSmartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The backing list is held by reference, not copied, and setItems replaces that reference.
     */
    private List<ArrivalEstimate> arrivals;
    /**
     * Called without a null check on every click that has a valid position, so a listener must be
     * supplied.
     */
    private final OnItemClickListener clickListener;
    public interface OnItemClickListener { void onClick(View v, int position); }

    StopSmartAdapter(List<ArrivalEstimate> arrivals, OnItemClickListener listener) {
        this.arrivals = arrivals;
        this.clickListener  = listener;
    }

    private void onItemClick(RouteViewHolder holder, View view) {
        // The position is read at click time, not captured at bind time, so a row moved by a diff
        // still reports its current index.
        final int position = holder.getBindingAdapterPosition();
        // Clicks that arrive while the row has no position are ignored rather than passed on.
        if (position == RecyclerView.NO_POSITION) return;
        clickListener.onClick(view, position);
    }

    private ArrivalEstimate getArrival(int i) {
        return arrivals.get(i);
    }

    @Override
    public int getItemCount() {
        return arrivals.size();
    }

    /**
     * Each holder gets its click lambda once, at creation. The lambda captures the holder rather
     * than a position, so it stays correct when the holder is rebound to other rows.
     */
    public RouteViewHolder createRouteViewHolder(ViewGroup parent, int i) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stops_smart_item, parent, false);
        final RouteViewHolder holder = new RouteViewHolder(v);
        final View.OnClickListener listener = view -> onItemClick(holder, view);

        holder.itemView.setOnClickListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final RouteViewHolder holder = (RouteViewHolder) viewHolder;
        final ArrivalEstimate arrivalInfo = getArrival(i);
        // Every arrival's route id must exist in the routes database, or the calls on route below
        // fail.
        final Route route = CityBusApplication.getInstance().getRouteCache().getRoute(arrivalInfo.getVehicle().getRoute().getId());
        // The route's colour resource: markerColorN for a picked colour, else the default markerColor.
        final int colorId = route.getColorRes();
        // An alpha of 192 out of 255 leaves the route colour about 75% opaque.
        final int color = androidx.core.graphics.ColorUtils.setAlphaComponent(ContextCompat.getColor(CityBusApplication.getInstance(), colorId), 192);

        holder.badge.setBackgroundColor(color);
        holder.type.setText(route.getTypeName());

        holder.name.setText(route.getName());
        // The plates view is hidden when the string is empty, but its text is still set, so a
        // rebound row never shows stale plates.
        holder.plates.setVisibility(arrivalInfo.getVehicle().getPlates().isEmpty() ? View.GONE : View.VISIBLE);
        holder.plates.setText(arrivalInfo.getVehicle().getPlates());

        String routeDescription = route.getDescription();
        // For example, "A - B - C - D" shows A as start and D as finish, with "B<br>C" in the
        // middle row. A description without " - " shows as both start and finish.
        final String[] routeParts = routeDescription.split(" - ");
        // The guard covers split returning an empty array, which happens when the description is
        // only separators, e.g. " - ". In that case start and finish are not set during this
        // binding.
        if (routeParts.length > 0) {
            holder.startName.setText(UiUtils.fromHtml(routeParts[0]));
            holder.finishName.setText(UiUtils.fromHtml(routeParts[routeParts.length - 1]));
        }
        // The middle row needs at least three parts; with two, only start and finish are shown.
        holder.middle.setVisibility(routeParts.length > 2 ? View.VISIBLE : View.GONE);
        if (routeParts.length > 2) {
            // Cuts from just after the first separator (3 is its length) to the start of the last
            // one.
            routeDescription = routeDescription.substring(
                    routeDescription.indexOf(" - ") + 3,
                    routeDescription.lastIndexOf(" - "));

            // With "A - B - C - D", indexOf gives 1 and lastIndexOf gives 9, so substring(4, 9) is
            // "B - C", and that becomes "B<br>C".
            holder.middleName.setText(UiUtils.fromHtml(routeDescription.replace(" - ", "<br>")));
        }

        // A price of zero or less hides the whole price badge.
        if (route.getPrice() > 0f) {
            holder.priceBadge.setVisibility(View.VISIBLE);
            holder.price.setVisibility(route.getPrice() > 0f ? View.VISIBLE : View.GONE);
            // The search_price format string receives the price as a float, using the device
            // locale for the decimal mark.
            holder.price.setText(String.format(Locale.getDefault(), holder.price.getContext().getString(R.string.search_price), route.getPrice()));
        } else {
            holder.priceBadge.setVisibility(View.GONE);
        }

        holder.lowFloorBadge.setVisibility(arrivalInfo.getVehicle().isLowFloor() ? View.VISIBLE : View.GONE);
        // DiffCallback compares the same quotient of the delay by 60, so a row is rebound only
        // when this shown value changes.
        holder.estimate.setText(String.valueOf(arrivalInfo.getDelay() / 60));

        // Metres along the route to the stop are divided by 1000 before formatting. For example, 1250 is shown as
        // 1.25.
        holder.distance.setText(String.format(Locale.getDefault(), holder.distance.getContext().getString(R.string.stops_distance_format), arrivalInfo.getOffset() / 1000.0));

        // getText() is never null. An empty string hides the time view.
        if (arrivalInfo.getText().length() > 0) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(arrivalInfo.getText());
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // One status colour from the estimate tints the distance, the minutes, the unit label and
        // the time, so they always match.
        final int statusColor = arrivalInfo.getColor();
        holder.distance.setTextColor(statusColor);
        holder.estimate.setTextColor(statusColor);
        holder.units.setTextColor(statusColor);
        holder.time.setTextColor(statusColor);
    }

    /**
     * Rows match by vehicle id. Contents count as equal when estimate, time and distance match, so
     * a change only in other bound fields does not rebind the row.
     */
    static class DiffCallback extends DiffUtil.Callback {

        private List<ArrivalEstimate> oldList;
        private List<ArrivalEstimate> newList;

        DiffCallback(List<ArrivalEstimate> oldList, List<ArrivalEstimate> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            // Row identity is the vehicle id alone, so a vehicle keeps its row across refreshes
            // even when its place in the list changes.
            return oldList.get(oldPosition).getVehicle().getId() == newList.get(newPosition).getVehicle().getId();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            final ArrivalEstimate oldArrival = oldList.get(oldPosition);
            final ArrivalEstimate newArrival = newList.get(newPosition);

            // Plates, route and low-floor state are not compared here, so a change in those alone
            // leaves the row as it was bound.
            return oldArrival.getDelay() / 60 == newArrival.getDelay() / 60
                    && oldArrival.getText().equals(newArrival.getText())
                    && oldArrival.getOffset() == newArrival.getOffset();
        }
    }

    /**
     * Replaces the backing list without notifying. updateList computes the diff first, then calls
     * this, then dispatches.
     */
    public void setItems(List<ArrivalEstimate> arrivals) {
        this.arrivals = arrivals;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row uses the same holder type, whatever view type is passed.
        return createRouteViewHolder(viewGroup, i);
    }

    /**
     * Returns the live list. updateList uses it as the old side of the diff.
     */
    public List<ArrivalEstimate> getItems() {
        return arrivals;
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badge;
        final TextView type;
        final TextView name;
        final TextView plates;
        final LinearLayout info;
        final TextView startName;
        final View middle;
        final TextView middleName;
        final TextView finishName;
        final LinearLayout priceBadge;
        final LinearLayout lowFloorBadge;
        final TextView price;
        final TextView estimate;
        final TextView units;
        final TextView time;
        final TextView distance;

        RouteViewHolder(View itemView) {
            super(itemView);
            badge = itemView.findViewById(R.id.badge);
            type = itemView.findViewById(R.id.type);
            name = itemView.findViewById(R.id.name);
            plates = itemView.findViewById(R.id.plates);
            info = itemView.findViewById(R.id.info);
            startName = itemView.findViewById(R.id.start_name);
            middle = itemView.findViewById(R.id.middle);
            middleName = itemView.findViewById(R.id.middle_name);
            finishName = itemView.findViewById(R.id.finish_name);
            priceBadge = itemView.findViewById(R.id.price_badge);
            lowFloorBadge = itemView.findViewById(R.id.low_floor_badge);
            price = itemView.findViewById(R.id.price);
            estimate = itemView.findViewById(R.id.estimate);
            units = itemView.findViewById(R.id.units);
            time = itemView.findViewById(R.id.time);
            distance = itemView.findViewById(R.id.distance);
        }
    }
}
