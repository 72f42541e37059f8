/*
 * Lists favourite stops by name and passes taps, long presses and remove-icon taps, with the row
 * position, to an ItemClickListener that decides what each does. The list passed in is shared with
 * the owning fragment. Dragging starts from the reorder handle through the ItemTouchHelper set by
 * setTouchHelper. Moves reorder the list, and when the drag ends each stop gets a descending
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.settings.DragSwipeCallback;
import app.settings.ItemClickListener;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.FavStop;

//Adapter for displaying list of favourites Stops in recyclerview
class FavStopsAdapter extends RecyclerView.Adapter<FavStopsAdapter.StopViewHolder>
        implements DragSwipeCallback.ItemTouchAdapter {
    private final List<FavStop> fs;
    private final ItemClickListener listener;
    /**
     * Must be set before any handle is pressed, because onItemTouch calls startDrag on it.
     */
    private androidx.recyclerview.widget.ItemTouchHelper touchHelper;

    FavStopsAdapter(List<FavStop> fs, ItemClickListener listener) {
        this.fs = fs;
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return fs.size();
    }

    static class StopViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView reorderHandle, removeButton;

        StopViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            reorderHandle = v.findViewById(R.id.reorder);
            removeButton = v.findViewById(R.id.remove);
        }
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder,int pos)
    {
        FavStop fStop = fs.get(pos);
        holder.nameView.setText(fStop.getName()); //Set stop name
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_fav_stops_list_item, parent, false);
        final StopViewHolder vh = new StopViewHolder(v);

        View.OnClickListener clk = view -> onItemClick(vh,view);
        // Row taps and the remove icon share one listener, and the receiver tells them apart by
        // the clicked view's id.
        v.setOnClickListener(clk);
        v.setOnLongClickListener(view -> onItemLongClick(vh,view));
        vh.removeButton.setOnClickListener(clk);

        vh.reorderHandle.setOnTouchListener((handle, event) -> onItemTouch(vh,handle,event));

        return vh;
    }

    private void onItemClick(StopViewHolder holder, View v){
        int pos = holder.getBindingAdapterPosition();

        // Rows not bound to current data, such as one being removed, report NO_POSITION and their
        // clicks are dropped.
        if(pos != RecyclerView.NO_POSITION)
            listener.onItemClick(v,pos);
    }

    private boolean onItemLongClick(StopViewHolder holder, View v){
        int pos = holder.getBindingAdapterPosition();

        // The long press is consumed only when a position exists; otherwise returning false lets
        // the view fall back to its default handling.
        if(pos != RecyclerView.NO_POSITION){
            listener.onItemLongClick(v, pos);
            return true;
        }

        return false;
    }

    @Override
    public void onItemDismissed(int position) {
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Remove, then insert at the target index; for [A,B,C,D], moving 3 to 1 gives [A,D,B,C],
        // matching notifyItemMoved.
        fs.add(toPosition, fs.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onDragFinished(){
        // For four stops the values are 4, 3, 2 and 1 from top to bottom, and the whole list is
        // saved at once.
        int size = fs.size();

        for(int i=0;i<size;++i)
            fs.get(i).setPosition(size -i);

        //Save order to DB
        CityBusApplication.getDatabase().saveFavStops(fs);
    }

    void setTouchHelper(ItemTouchHelper touchHelper){
        this.touchHelper = touchHelper;
    }

    /*
     Handle touch events on the reorder handle icon
    */
    private boolean onItemTouch(StopViewHolder holder, View v, MotionEvent event){
        if(event.getActionMasked() ==  MotionEvent.ACTION_DOWN){//If DOWN
            touchHelper.startDrag(holder); //Start Drag and Drop
        }

        // The event is not consumed, so other touch handling on the handle still runs.
        return false;
    }
}
