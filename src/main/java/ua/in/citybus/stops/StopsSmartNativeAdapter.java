package ua.in.citybus.stops;

import android.support.v4.content.ContextCompat;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.StopsSmartUpdater;
import ua.in.citybus.utils.Utils;

/**
 * Same row layout as StopsSmartAdapter, but fed from StopsSmartUpdater items. It has no distance
 * column, and it does not notify on its own when the items are replaced.
 */
class StopsSmartNativeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<StopsSmartUpdater.ArrivalItem> items;
    private final NativeItemClickListener clickListener;
    public interface NativeItemClickListener { void onClick(View v, int position); }

    StopsSmartNativeAdapter(List<StopsSmartUpdater.ArrivalItem> items, NativeItemClickListener listener) {
        this.items = items;
        this.clickListener  = listener;
    }

    private void onItemClick(NativeViewHolder holder, View view) {
        final int position = holder.e();
        // Clicks that arrive while the row has no position are ignored rather than passed on.
        if (position == RecyclerView.NO_POSITION) return;
        clickListener.onClick(view, position);
    }

    private StopsSmartUpdater.ArrivalItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public NativeViewHolder createNativeViewHolder(ViewGroup parent, int i) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_stops_smart_native_item, parent, false);
        final NativeViewHolder holder = new NativeViewHolder(v);
        final View.OnClickListener listener = view -> onItemClick(holder, view);

        holder.itemView.setOnClickListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final NativeViewHolder holder = (NativeViewHolder) viewHolder;
        final StopsSmartUpdater.ArrivalItem item = getItem(i);
        // item.routeId must exist in the routes database, or the calls on route below fail.
        final Route route = CityBusApplication.getInstance().getRoutesDb().getRoute(item.routeId);
        // The colour index picks a colour resource named like "markerColor3". Locale.US keeps the
        // digits ASCII so the name always matches.
        final int colorId = Utils.getResourceId(String.format(Locale.US, "markerColor%d", route.getColorIndex()), "color");
        final int color = android.support.v4.graphics.a_2.b(ContextCompat.getColor(CityBusApplication.getInstance(), colorId), 192);

        holder.badge.setBackgroundColor(color);
        holder.type.setText(route.getTypeName());

        holder.name.setText(route.getName());
        holder.plates.setVisibility(item.plates.isEmpty() ? View.GONE : View.VISIBLE);
        holder.plates.setText(item.plates);

        String routeDescription = route.getDescription();
        // For example, "A - B - C - D" shows A as start and D as finish, with "B<br>C" in the
        // middle row. A description without " - " clears the start and finish views.
        final String[] routeParts = routeDescription.split(" - ");
        if (routeParts.length > 1) {
            holder.startName.setText(Utils.fromHtml(routeParts[0]));
            holder.finishName.setText(Utils.fromHtml(routeParts[routeParts.length - 1]));
        } else {
            holder.startName.setText(null);
            holder.finishName.setText(null);
        }
        holder.middle.setVisibility(routeParts.length > 2 ? View.VISIBLE : View.GONE);
        if (routeParts.length > 2) {
            // Cuts from just after the first separator (3 is its length) to the start of the last
            // one.
            routeDescription = routeDescription.substring(
                    routeDescription.indexOf(" - ") + 3,
                    routeDescription.lastIndexOf(" - "));

            holder.middleName.setText(Utils.fromHtml(routeDescription.replace(" - ", "<br>")));
        }

        if (route.getPrice() > 0f) {
            holder.priceBadge.setVisibility(View.VISIBLE);
            holder.price.setVisibility(route.getPrice() > 0f ? View.VISIBLE : View.GONE);
            holder.price.setText(String.format(Locale.getDefault(), holder.price.getContext().getString(R.string.search_price), route.getPrice()));
        } else {
            holder.priceBadge.setVisibility(View.GONE);
        }

        holder.lowFloorBadge.setVisibility(item.lowFloor ? View.VISIBLE : View.GONE);
        holder.estimate.setText(String.valueOf(item.estimate));

        // item.time must not be null. An empty string hides the time view.
        if (item.time.length() > 0) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(item.time);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // Status 1 shows the accent colour. Every other status shows the primary colour.
        final int statusColor = item.status == 1
                ? R.color.colorAccent : R.color.colorPrimary;

        final int color1 = ContextCompat.getColor(CityBusApplication.getInstance(), statusColor);
        holder.estimate.setTextColor(color1);
        holder.units.setTextColor(color1);
        holder.time.setTextColor(color1);
    }

    /**
     * Rows match by item id. Contents count as equal on estimate and time only, so other changes
     * such as plates or low floor do not rebind the row.
     */
    static class NativeDiffCallback extends DiffUtil.Callback {

        private List<StopsSmartUpdater.ArrivalItem> oldList;
        private List<StopsSmartUpdater.ArrivalItem> newList;

        NativeDiffCallback(List<StopsSmartUpdater.ArrivalItem> oldList, List<StopsSmartUpdater.ArrivalItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int a() {
            return oldList.size();
        }

        @Override
        public boolean a(int oldPosition, int newPosition) {
            return oldList.get(oldPosition).id == newList.get(newPosition).id;
        }

        @Override
        public int b() {
            return newList.size();
        }

        @Override
        public boolean b(int oldPosition, int newPosition) {
            final StopsSmartUpdater.ArrivalItem oldStop = oldList.get(oldPosition);
            final StopsSmartUpdater.ArrivalItem newStop = newList.get(newPosition);

            return oldStop.estimate == newStop.estimate
                    && oldStop.time.equals(newStop.time);
        }
    }

    /**
     * Replaces the backing list without notifying. A diff must be dispatched after this call.
     */
    public void setItems(List<StopsSmartUpdater.ArrivalItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createNativeViewHolder(viewGroup, i);
    }

    public List<StopsSmartUpdater.ArrivalItem> getItems() {
        return items;
    }

    private static class NativeViewHolder extends RecyclerView.ViewHolder {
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

        NativeViewHolder(View itemView) {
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
        }
    }
}
