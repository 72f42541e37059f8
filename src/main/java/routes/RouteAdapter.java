/*
 * Shows routes as selectable RecyclerView rows. Each row has the name, a waypoint description, an
 * optional note, a live vehicle count with a matching location icon, and a checkbox whose state
 * comes from a private copy of the selected route ids. Row and checkbox clicks look up the
 * holder's current position and pass it to the ItemClickListener. A long press on the checkbox
 * goes through onItemLongClick. The adapter never changes the selection itself: the owner replaces
 * the copy through setSelectedIds and then notifies the rows that must redraw.
 */
package routes;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.ItemClickListener;
import app.settings.UiUtils;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteViewHolder> {

    private final List<Route> routes;
    private List<Long> selectedIds;
    private final ItemClickListener listener;

    RouteAdapter(List<Route> routes, List<Long> selectedIds, ItemClickListener listener) {
        this.routes = routes;
        // The copy matters because the owner changes its selection list in place: the adapter's
        // list keeps the old state until setSelectedIds replaces it.
        this.selectedIds = new ArrayList<>(selectedIds);
        this.listener = listener;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_routes_select_item, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);

        // One listener serves both the row and its checkbox, so a tap on either reaches
        // onItemClick with the tapped view, and the listener tells them apart by id.
        View.OnClickListener onClickListener = v -> onItemClick(holder, v);
        view.setOnClickListener(onClickListener);
        holder.checkBox.setOnClickListener(onClickListener);

        // Only the checkbox takes long presses; a long press elsewhere on the row is not handled.
        holder.checkBox.setOnLongClickListener(v -> onItemLongClick(holder, v));
        return holder;
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        Route route = getRoute(position);
        holder.nameView.setText(route.getName());
        // Splits on a dash with whitespace on both sides. For "A - B - C - D" the four parts
        // become "A", then "B, C", then "D", on three lines joined with <br> for UiUtils.fromHtml.
        // One or two parts are each put on their own line.
        String[] waypoints = route.getDescription().split("\\s-\\s");
        String description;
        if (waypoints.length > 2) {
            // subList(1, length - 1) keeps only the middle waypoints, leaving out the first and
            // the last.
            String[] waypointsRest = Arrays.asList(waypoints).subList(1, waypoints.length - 1)
                    .toArray(new String[waypoints.length - 2]);
            description = TextUtils.concat(waypoints[0], "<br>",
                    TextUtils.join(", ", waypointsRest), "<br>",
                    waypoints[waypoints.length - 1])
                    .toString();
        } else {
            description = TextUtils.join("<br>", waypoints);
        }
        holder.descriptionView.setText(UiUtils.fromHtml(description));
        holder.itemView.setAlpha(
                route.isDisabled() ? 0.75f : 1f);
        // A disabled route shows the fixed disabled text in place of its own note. Every branch
        // sets visibility, because recycled holders keep the state of the row they last showed.
        if (route.isDisabled()) {
            holder.noteView.setText(R.string.routes_disabled);
            holder.noteView.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null
                &&   route.getNote().length() > 0) {
            holder.noteView.setText(
                    UiUtils.fromHtml(route.getNote()));
            holder.noteView.setVisibility(View.VISIBLE);
        } else {
            holder.noteView.setVisibility(View.GONE);
        }

       // A count above zero shows the number and the on icon. A zero count with a nonzero tracker
       // id shows the plain location icon. Otherwise the off icon is shown. INVISIBLE keeps the
       // count's space, so the row layout does not shift.
       int icon = R.drawable.ic_location_off;
       if (route.getVehiclesCount() > 0) {
           holder.vehiclesCountView.setText(String.valueOf(route.getVehiclesCount()));
           holder.vehiclesCountView.setVisibility(View.VISIBLE);
           icon = R.drawable.ic_location_on;
       } else {
           holder.vehiclesCountView.setVisibility(View.INVISIBLE);
           if (route.getTrackerId() != 0) {
               icon = R.drawable.ic_location;
           }
       }
       holder.iconView.setImageResource(icon);

        holder.checkBox.setChecked(selectedIds.contains(route.getId()));
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    private void onItemClick(RouteAdapter.RouteViewHolder holder, View view) {
        // NO_POSITION means the holder is not bound to a row right now, so the click is dropped.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position);
        }
    }

    private boolean onItemLongClick(RouteAdapter.RouteViewHolder holder, View view) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemLongClick(view, position);
            return true;
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    private Route getRoute(int i) {
        return routes.get(i);
    }

    /**
     * Returns the internal list itself; updateSelection reads it as the old selection before
     * replacing it.
     */
    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Does not notify any rows; the caller must do that after this call.
     */
    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = new ArrayList<>(selectedIds);
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final TextView nameView;
        final TextView descriptionView;
        final ImageView iconView;
        final CheckBox checkBox;
        final TextView noteView;
        final TextView vehiclesCountView;

        RouteViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = view.findViewById(R.id.name);
            descriptionView = view.findViewById(R.id.description);
            iconView = view.findViewById(R.id.tracking_enabled);
            checkBox = view.findViewById(R.id.check);
            noteView = view.findViewById(R.id.note);
            vehiclesCountView = view.findViewById(R.id.vehicles_count);
        }
    }
}
