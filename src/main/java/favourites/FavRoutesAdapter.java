/*
 * Shows each saved route group as a row with its name and a nested, toggleable list of its routes,
 * backed by the list passed in, which the caller also edits. Taps on the row or its remove icon go
 * to the OnColorClickListener with the row position, and the listener tells them apart by the
 * clicked view's id. Pressing the reorder handle starts a drag through the ItemTouchHelper given
 * in setTouchHelper. Each move reorders the list, and when the drag ends every item gets a new
 * position value and the list is saved.
 */
package favourites;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.settings.DragSwipeCallback;
import app.settings.OnColorClickListener;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavRoute;

//Adapter for displaying list of FavRoute in recyclerview
class FavRoutesAdapter extends RecyclerView.Adapter<FavRoutesAdapter.RouteGroupViewHolder> implements DragSwipeCallback.ItemTouchAdapter {

    /**
     * Same list object the owning fragment holds, so removals there and moves here change one
     * shared order.
     */
    private final List<FavRoute> favRoutes;
    private final OnColorClickListener listener;
    /**
     * Must be set through setTouchHelper before any handle is pressed, because onItemTouch calls
     * startDrag on it.
     */
    private androidx.recyclerview.widget.ItemTouchHelper touchHelper;

    FavRoutesAdapter(List<FavRoute> favRoutes, OnColorClickListener listener){
        this.favRoutes = favRoutes;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return favRoutes.size();
    }

    @Override
    public void onBindViewHolder(RouteGroupViewHolder holder, int pos){

        FavRoute groupRoute = favRoutes.get(pos);

        // An empty name falls back to the fav_no_name string.
        if(groupRoute.getName().length() > 0)
            holder.nameView.setText(groupRoute.getName());//Set FavRoute name
        else
            holder.nameView.setText(R.string.fav_no_name);

        // With no animator, the notifyItemChanged from a sub-row toggle redraws that row in place
        // without a change animation.
        holder.routesList.setItemAnimator(null);
        // Toggles in this nested list flip isSelected on the Route objects from this group, which
        // the apply action in FavRoutesFragment later reads through getRoutesList.
        holder.routesList.setAdapter( new RouteListAdapter(groupRoute.getRoutesList()));//Get list of sub routes
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public RouteGroupViewHolder onCreateViewHolder(ViewGroup parent, int pos){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_fav_routes_list_item, parent, false);
        final RouteGroupViewHolder vh = new RouteGroupViewHolder(v);

        View.OnClickListener clk = view -> onItemClick(vh,view);
        v.setOnClickListener(clk);
        vh.removeButton.setOnClickListener(clk);

        vh.reorderHandle.setOnTouchListener((handle, event) -> onItemTouch(vh,handle,event));

        return vh;
    }

    static class RouteGroupViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final RecyclerView routesList;
        final ImageView reorderHandle;
        final ImageView removeButton;

        RouteGroupViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            routesList = v.findViewById(R.id.routes_list);
            reorderHandle = v.findViewById(R.id.reorder);
            removeButton = v.findViewById(R.id.remove);
        }
    }

    @Override
    public void onItemDismissed(int position) {
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Removing first and then inserting at the target index shifts the items between; for
        // [A,B,C], moving 0 to 2 gives [B,C,A], which matches notifyItemMoved.
        favRoutes.add(toPosition, favRoutes.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onDragFinished(){

        int size = favRoutes.size();

        //Reorder the items
        for(int i=0;i<size;++i){
            // Positions count down from the size, so the top row gets the largest value: three
            // items get 3, 2 and 1.
            favRoutes.get(i).setPosition(size - i);
        }

        //Save in DB
        CityBusApplication.getDatabase().saveFavRoutes(favRoutes);
    }

    private void onItemClick(RouteGroupViewHolder holder, View v){
        // NO_POSITION means the row is not bound to current data, for example during a pending
        // removal, so the click is ignored.
        int pos = holder.getBindingAdapterPosition();

        if(pos != RecyclerView.NO_POSITION)
            listener.onColorClick(v,pos);
    }

    void setTouchHelper(androidx.recyclerview.widget.ItemTouchHelper touchHelper){
        this.touchHelper = touchHelper;
    }


    /*
     Handle touch events on the reorder handle icon
    */
    private boolean onItemTouch(RouteGroupViewHolder holder, View v, MotionEvent event){
        if(event.getActionMasked() ==  MotionEvent.ACTION_DOWN){//If DOWN
            touchHelper.startDrag(holder); //Start Drag and Drop
        }

        // Returning false leaves the event unconsumed, so the handle's normal touch handling still
        // runs.
        return false;
    }

}
