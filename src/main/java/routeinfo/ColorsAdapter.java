/*
 * Shows thirteen route-colour choices in a RecyclerView: position 0 is a default header row and
 * positions 1–12 are colour swatches. The adapter keeps one selected position. A click updates the
 * clicked row directly, has RecyclerView rebind the previously selected row so its check icon
 * clears, and reports the position to the listener. Each swatch tint comes from a colour resource
 * looked up by name.
 */
package routeinfo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import app.settings.UiUtils;
import app.settings.OnColorClickListener;

import ua.in.citybus.lviv.R;

class ColorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter position of the checked row; 0 means the default header, and only one row is checked
     * at a time.
     */
    private int selectedPosition;
    private final OnColorClickListener listener;

    ColorsAdapter(int selected, OnColorClickListener listener) {
        this.selectedPosition = selected;
        this.listener = listener;
    }


    private void selectItem(RecyclerView.ViewHolder holder, View view, View clickedView) {
        // Read at click time rather than at creation, because recycled holders move between
        // positions; NO_POSITION means the item has no current position, and the click is then
        // ignored.
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            if (selectedPosition != position) {
                int oldSelected = selectedPosition;
                selectedPosition = position;
                // The non-null payload asks for a partial update, but only the two-argument bind
                // is overridden, so the old row is rebound through it and loses its selected state
                // and icon. The clicked row is updated directly below rather than rebound.
                notifyItemChanged(oldSelected, new Object());
                view.setSelected(true);
                view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            }
            // Runs even when the already selected row is clicked again.
            listener.onColorClick(clickedView, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header at position 0; type 2 is every swatch.
        return position == 0 ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemViewType) {
        RecyclerView.ViewHolder holder;
        View view;

        if (itemViewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_routes_info_colors_header, parent, false);
            holder = new ColorHeaderViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_routes_info_colors_item, parent, false);
            holder = new ColorItemViewHolder(view);
        }
        RecyclerView.ViewHolder finalHolder = holder;
        View finalView = view;
        view.setOnClickListener(clickedView -> selectItem(finalHolder, finalView, clickedView));

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == 1) {
            ColorHeaderViewHolder viewHolder = (ColorHeaderViewHolder) holder;
            viewHolder.itemView.setSelected(selectedPosition == position);
            viewHolder.icon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

        } else {
            ColorItemViewHolder viewHolder = (ColorItemViewHolder) holder;
            Context context = viewHolder.badge.getContext();
            viewHolder.itemView.setSelected(selectedPosition == position);
            viewHolder.icon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

            int colorResId = UiUtils.getResourceId(context,
                    String.format(Locale.US, "markerColor%d", (position - 1) % 12), "color");
            ImageViewCompat.setImageTintList(viewHolder.badge, ColorStateList.valueOf(ContextCompat.getColor(context, colorResId)));
        }
    }

    @Override
    public int getItemCount() {
        return 13; // 12 colors + default
    }

    private static class ColorHeaderViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final ImageView icon;

        ColorHeaderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            icon = itemView.findViewById(R.id.icon);
        }
    }

    private static class ColorItemViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final ImageView badge;
        final View icon;

        ColorItemViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            badge = itemView.findViewById(R.id.badge);
            icon = itemView.findViewById(R.id.icon);
        }
    }
}
