/*
 * Binds a list of arrival estimates to RecyclerView rows for a tracked stop, each row showing a
 * route badge, a whole-minute count and one of several trip markers. Route details come from the
 * application route cache by the vehicle's route id. Badge drawables are loaded once in the
 * constructor and picked per row by color index, using the palette flag. Badge clicks reach the
 * listener with the current adapter position. setItems and setStandardPalette only swap state
 * without notifying, so a refresh has to follow, for example a DiffUtil result built from
 * StopDiffCallback.
 */
package app.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import app.settings.ItemClickListener;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalEstimate;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.Route;

class TrackingStopAdapter
        extends RecyclerView.Adapter<TrackingStopAdapter.StopViewHolder> {

    // Badge backgrounds keyed by route color index; -1 is the gray fallback.
    private final LongSparseArray<Drawable> backgrounds = new LongSparseArray<>(23);
    private final ItemClickListener listener;
    /**
     * Compared with equals against each row's vehicle to decide the badge's selected state.
     */
    private ArrivalEstimator selectedTrip;
    private boolean standardPalette;
    private List<ArrivalEstimate> items;

    TrackingStopAdapter(Context context, List<ArrivalEstimate> items,
                        boolean standardPalette, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.standardPalette = standardPalette;
        backgrounds.put(-1, ContextCompat.getDrawable(context, R.drawable.bg_rounded_all_gray));
        // Fills keys 0 through 11 by resolving drawables by name, so together with -1 there are
        // thirteen entries; any other color index has no entry and get returns null.
        for (int i = 0; i < 12; i++) {
            backgrounds.put(i, ContextCompat
                    .getDrawable(context, UiUtils.getResourceId(context,
                            String.format(Locale.US, "bg_rounded_all_%d", i), "drawable")));
        }
    }

    private ArrivalEstimate getItem(int position) {
        return items.get(position);
    }

    private void dispatchClick(StopViewHolder vh, View view) {
        // getBindingAdapterPosition returns NO_POSITION while the holder is not bound to a current
        // position, such as during a pending update, so the click is dropped.
        int position = vh.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position);
        }
    }

    private boolean dispatchLongClick(StopViewHolder vh, View view) {
        int position = vh.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemLongClick(view, position);
        }
        // Returning true consumes the long click even when it was dropped, so no ordinary click
        // follows it.
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item id is the vehicle id, the same key StopDiffCallback uses to match items.
        return getItem(position).getVehicle().getId();
    }

    public List<ArrivalEstimate> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        final ArrivalEstimate item = getItem(position);
        final Route route = CityBusApplication.getInstance().getRouteCache()
                .getRoute(item.getVehicle().getRoute().getId());
        final Context context = holder.itemView.getContext();
        // Every bind rewrites the selected state, because recycled holders keep the state of the
        // row they showed before.
        holder.badge.setSelected(item.getVehicle().equals(selectedTrip));
        if (standardPalette) {
            holder.badge.setBackground(backgrounds.get(route.getColorIndex()));
        } else {
            holder.badge.setBackground(backgrounds.get(route.getDefaultColorIndex()));
        }

        // Tracked vehicles get yellow type text and a yellow name background; all others get white
        // text and the non-dark background.
        int textColor = item.getVehicle().isTracked() ? R.color.yellow : android.R.color.white;
        holder.type.setTextColor(ContextCompat.getColor(context, textColor));
        holder.type.setText(route.getTypeName());

        int nameRes = item.getVehicle().isTracked() ? R.drawable.bg_rounded_all_yellow :
                R.drawable.bg_rounded_all_non_dark;
        holder.name.setBackgroundResource(nameRes);
        holder.name.setTextColor(
                standardPalette ? route.getTextColor() : ContextCompat.getColor(context, route.getDefaultTextColorRes()));
        holder.name.setText(route.getName());
        int color = item.getColor();
        holder.estimate.setTextColor(color);
        // Integer division truncates to whole units of 60: a delay of 150 shows 2 and a delay of
        // 59 shows 0.
        holder.estimate.setText(String.valueOf(item.getDelay() / 60));
        holder.units.setTextColor(color);
        // Three marker states: last trip with exact match shows plus, last trip without exact
        // match shows units, and any other trip shows only the question mark.
        holder.units.setVisibility(item.isLastTrip() && !item.isExactMatch() ?
                View.VISIBLE : View.GONE);
        holder.question.setVisibility(item.isLastTrip() ? View.GONE : View.VISIBLE);
        holder.plus.setVisibility(item.isLastTrip() && item.isExactMatch() ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tracking_stops_smart_item, parent, false);
        final StopViewHolder vh = new StopViewHolder(v);
        vh.badge.setOnClickListener(view -> dispatchClick(vh, view));
        vh.badge.setOnLongClickListener(view -> dispatchLongClick(vh, view));
        return vh;
    }

    /**
     * Replaces the list reference only; the adapter is not notified here.
     */
    public void setItems(List<ArrivalEstimate> items) {
        this.items = items;
    }

    public void setSelectedTrip(ArrivalEstimator vehicle) {
        ArrivalEstimator previouslySelectedTrip = selectedTrip;
        selectedTrip = vehicle;
        // Only rows whose vehicle matches either the old or the new selection are refreshed, not
        // the whole list.
        for (int i = 0; i < items.size(); i++) {
            ArrivalEstimator item = items.get(i).getVehicle();
            if (item.equals(previouslySelectedTrip) || item.equals(selectedTrip)) {
                // A non-null payload lets the default item animator rebind the existing holder
                // rather than cross-fade to a new one; onBindViewHolder ignores payloads and
                // redraws the full row.
                notifyItemChanged(i, new Object());
            }
        }
    }

    /**
     * Takes effect only on rows bound after this call; no notification is sent.
     */
    public void setStandardPalette(boolean standardPalette) {
        this.standardPalette = standardPalette;
    }

    /**
     * Looks up each row's views once at inflation so binding does not repeat findViewById.
     */
    static class StopViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badge;
        final TextView type;
        final TextView name;
        final TextView estimate;
        final TextView units;
        final View plus;
        final View question;

        StopViewHolder(View view) {
            super(view);

            badge = view.findViewById(R.id.badge);
            type = view.findViewById(R.id.type);
            name = view.findViewById(R.id.name);
            estimate = view.findViewById(R.id.estimate);
            units = view.findViewById(R.id.units);
            plus = view.findViewById(R.id.plus);
            question = view.findViewById(R.id.question);
        }
    }

    static class StopDiffCallback extends DiffUtil.Callback {
        private final List<ArrivalEstimate> oldItems;
        private final List<ArrivalEstimate> newItems;

        StopDiffCallback(List<ArrivalEstimate> oldItems, List<ArrivalEstimate> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final ArrivalEstimate oldItem = oldItems.get(oldItemPosition);
            final ArrivalEstimate newItem = newItems.get(newItemPosition);
            // Identity is the vehicle id, so a vehicle whose estimate changes stays the same item
            // and is updated in place rather than removed and inserted.
            return oldItem.getVehicle().getId() == newItem.getVehicle().getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final ArrivalEstimate oldItem = oldItems.get(oldItemPosition);
            final ArrivalEstimate newItem = newItems.get(newItemPosition);
            // Delays compare at the same truncated resolution as the display, so 120 and 179 both
            // give 2 and count as unchanged, avoiding rebinds for sub-minute changes.
            return (oldItem.getDelay() / 60 == newItem.getDelay() / 60 &&
                    oldItem.getText().equals(newItem.getText()) &&
                    oldItem.getOffset() == newItem.getOffset() &&
                    oldItem.isExactMatch() == newItem.isExactMatch() &&
                    oldItem.isLastTrip() == newItem.isLastTrip());
        }
    }
}
