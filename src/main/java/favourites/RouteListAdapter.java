/*
 * Shows routes with their name, type icon and selected state. Tapping a row flips that route's
 * selection flag in place, so any holder of the same Route objects sees the change.
 */
package favourites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.Route;

//Adapter for displaying Routes in list
class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final List<Route> routes;

    RouteListAdapter(List<Route> routes)
    {
        this.routes = routes;
    }

    @Override
    public int getItemCount()
    {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int pos)
    {
        Route route = routes.get(pos);
        // The cast holds because onCreateViewHolder only ever creates RouteViewHolder.
        RouteViewHolder vh = (RouteViewHolder)holder;
        vh.nameView.setText(route.getName());
        vh.iconView.setImageResource(route.getTypeIcon());
        // The selected state controls how the row is drawn and mirrors the flag toggled in
        // onItemClick.
        vh.itemView.setSelected(route.isSelected());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_fav_routes_list_subitem, parent, false);
        final RouteViewHolder holder = new RouteViewHolder(v);
        v.setOnClickListener(view -> onItemClick(holder, view));
        return holder;
    }

    //handle item click inside the list
    private void onItemClick(RouteViewHolder holder, View v){
        int pos = holder.getBindingAdapterPosition();

        // Taps on rows not bound to current data are ignored.
        if(pos != RecyclerView.NO_POSITION){
            routes.get(pos).toggleSelected();
            // Rebinds the row so its selected state matches the flag that was just toggled.
            notifyItemChanged(pos);
        }
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder{
        final TextView nameView;
        final ImageView iconView;
        final View itemView;

        RouteViewHolder(View v)
        {
            super(v);
            itemView = v;
            nameView = v.findViewById(R.id.name);
            iconView = v.findViewById(R.id.icon);
        }
    }
}
