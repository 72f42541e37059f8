/*
 * Binds Route objects to the rows of one vehicle-type page. Each row shows the route's badge,
 * name, price, note, start, middle and finish stops, lengths, live vehicle count and a selection
 * checkbox. Checkbox state comes from the adapter's own copy of the selected ids. The owning
 * fragment replaces that copy through setSelectedIds before asking for rebinds. Taps on the row,
 * badge or checkbox, and long presses on the checkbox, are turned into adapter positions and
 * passed to the ItemClickListener, which decides what they mean.
 */
package routes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.settings.ItemClickListener;
import app.settings.UiUtils;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RoutesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Route> routes;
    /**
     * Always a private copy of the caller's list. Later in-place edits to the view model's list
     * therefore do not reach it, and RoutesSelectFragment relies on that difference to work out
     * what changed.
     */
    private List<Long> selectedIds;
    private final ItemClickListener listener;

    RoutesListAdapter(List<Route> routes, List<Long> selectedIds, ItemClickListener listener) {
        this.routes = routes;
        this.selectedIds = new ArrayList<>(selectedIds);
        this.listener = listener;
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    /**
     * getBindingAdapterPosition returns NO_POSITION while a holder is being removed or rebound,
     * and such taps are dropped.
     */
    private void onItemClick(RouteViewHolder holder, View view) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position);
        }
    }

    /**
     * Returns true, which consumes the long press, only when the position is valid.
     */
    private boolean onItemLongClick(RouteViewHolder holder, View view) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        listener.onItemLongClick(view, position);
        return true;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    /**
     * Returns the stored copy itself, which the fragment compares against the new selection.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_routes_item, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);
        View.OnClickListener onClickListener = clickedView -> onItemClick(holder, clickedView);
        holder.itemView.setOnClickListener(onClickListener);
        // The row, the badge and the checkbox share one listener. The receiver tells them apart by
        // the id of the clicked view.
        holder.badgeLayout.setOnClickListener(onClickListener);
        holder.checkBox.setOnClickListener(onClickListener);
        holder.checkBox.setOnLongClickListener(clickedView -> onItemLongClick(holder, clickedView));
        return holder;
    }

    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = new ArrayList<>(selectedIds);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder routeHolder = (RouteViewHolder) holder;
        Route route = getRoute(position);

        // Disabled routes are drawn at 75% opacity.
        routeHolder.rootView.setAlpha(route.isDisabled() ? 0.75f : 1f);
        routeHolder.badgeLayout.setBackgroundResource(route.getBackgroundResource());
        routeHolder.nameView.setText(route.getName());
        routeHolder.typeView.setText(route.getTypeName());
        if (route.getPrice() > 0) {
            routeHolder.priceView.setVisibility(View.VISIBLE);
            routeHolder.priceView.setText(route.getPriceText(routeHolder.priceView.getContext()));
        } else {
            // INVISIBLE rather than GONE keeps the price's space, so the row layout does not shift
            // between routes.
            routeHolder.priceView.setVisibility(View.INVISIBLE);
        }

        // The disabled notice takes precedence over the route's own note, which is rendered as
        // HTML.
        if (route.isDisabled()) {
            routeHolder.noteView.setText(R.string.routes_disabled);
            routeHolder.noteView.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            routeHolder.noteView.setText(UiUtils.fromHtml(route.getNote()));
            routeHolder.noteView.setVisibility(View.VISIBLE);
        } else {
            routeHolder.noteView.setVisibility(View.GONE);
        }

        // The path lists stop names separated by " - "
        String[] stations = route.getDescription().split("\\s-\\s");
        // split can return an empty array when the text holds only separators. Example: "A - B - C
        // - D" gives start A, finish D and middle "B, C". "A - B" hides the middle line, and "A"
        // hides the finish line as well.
        if (stations.length > 0) {
            String startName = stations[0];
            String finishName = stations[stations.length - 1];

            routeHolder.startNameView.setText(UiUtils.fromHtml(startName));
            routeHolder.finishNameView.setText(UiUtils.fromHtml(finishName));
        }
        routeHolder.middleView.setVisibility(stations.length > 2 ? View.VISIBLE : View.GONE);
        routeHolder.finishView.setVisibility(stations.length > 1 ? View.VISIBLE : View.GONE);
        if (stations.length > 2) {
            List<String> list = Arrays.asList(stations);
            // Takes every stop except the first and the last.
            String[] middleStations = list.subList(1, stations.length - 1).toArray(new String[stations.length - 2]);
            routeHolder.middleNameView.setText(TextUtils.join(", ", middleStations));
        }

        // The title is a format string filled with a float. Each stored length is scaled by 0.001,
        // so 12500 becomes 12.5.
        String lengthTitle = routeHolder.lengthForwardChip.getContext().getString(R.string.route_info_length);
        boolean circular = route.isCircular();
        String lengthText;
        // A circular route shows one chip with the longer of its two lengths. Any other route
        // shows separate forward and backward chips.
        if (circular) {
            Chip chip = routeHolder.lengthCircularChip;
            lengthText = String.format(Locale.getDefault(), lengthTitle, Math.max(route.getForwardLength(), route.getBackwardLength()) * 0.001f);
            chip.setText(lengthText);

        } else {
            lengthText = String.format(Locale.getDefault(), lengthTitle, route.getForwardLength() * 0.001f);
            routeHolder.lengthForwardChip.setText(lengthText);
            lengthText = String.format(Locale.getDefault(), lengthTitle, route.getBackwardLength() * 0.001f);
            routeHolder.lengthBackwardChip.setText(lengthText);
        }
        // Every visibility is set on each bind because holders are recycled between circular and
        // non-circular routes.
        routeHolder.lengthForwardChip.setVisibility(circular ? View.GONE : View.VISIBLE);
        routeHolder.lengthBackwardChip.setVisibility(circular ? View.GONE : View.VISIBLE);
        routeHolder.lengthCircularChip.setVisibility(circular ? View.VISIBLE : View.GONE);

        int icon;
        // With live vehicles, the row shows their count and the on icon. Otherwise the count is
        // hidden and the icon depends on whether the route has a non-zero tracker id.
        if (route.getVehiclesCount() > 0) {
            routeHolder.vehiclesCountView.setText(String.valueOf(route.getVehiclesCount()));
            routeHolder.vehiclesCountView.setVisibility(View.VISIBLE);
            icon = R.drawable.ic_location_on;

        } else {
            routeHolder.vehiclesCountView.setVisibility(View.INVISIBLE);
            icon = route.getTrackerId() != 0 ? R.drawable.ic_location : R.drawable.ic_location_off;
        }
        routeHolder.trackingIcon.setImageResource(icon);

        // Checked only when the adapter's copy of the selection contains the route id.
        routeHolder.checkBox.setChecked(selectedIds.contains(route.getId()));
    }

    /**
     * Looks up every child view once per inflated row, so binding does no view searches.
     */
    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final LinearLayout infoLayout;
        final LinearLayout badgeLayout;
        final TextView nameView;
        final TextView priceView;
        final TextView typeView;
        final TextView noteView;
        final TextView startNameView;
        final TextView finishNameView;
        final TextView middleNameView;
        final View middleView;
        final View finishView;
        final Chip lengthForwardChip;
        final Chip lengthBackwardChip;
        final Chip lengthCircularChip;
        final ImageView trackingIcon;
        final TextView vehiclesCountView;
        final CheckBox checkBox;

        RouteViewHolder(View view) {
            super(view);
            rootView = view;
            infoLayout = view.findViewById(R.id.info);
            badgeLayout = view.findViewById(R.id.badge);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.price);
            typeView = view.findViewById(R.id.type);
            noteView = view.findViewById(R.id.note);
            startNameView = view.findViewById(R.id.start_name);
            finishNameView = view.findViewById(R.id.finish_name);
            middleNameView = view.findViewById(R.id.middle_name);
            middleView = view.findViewById(R.id.middle);
            finishView = view.findViewById(R.id.finish);
            lengthForwardChip = view.findViewById(R.id.length_forward);
            lengthBackwardChip = view.findViewById(R.id.length_backward);
            lengthCircularChip = view.findViewById(R.id.length_circular);
            trackingIcon = view.findViewById(R.id.tracking_enabled);
            vehiclesCountView = view.findViewById(R.id.vehicles_count);
            checkBox = view.findViewById(R.id.check);
        }
    }
}
