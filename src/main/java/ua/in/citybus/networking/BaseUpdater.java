/*
 * Base for updaters that load vehicles and report them through UpdateListener. It holds the
 * listener, an api field and a shared disposables holder, plus an active flag. start sets the
 * flag; stop clears it and calls c on the holder. Subclasses must supply onIdsChanged and isReady,
 * and may override loadForBounds, which does nothing here.
 */
package ua.in.citybus.networking;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.Vehicle;

public abstract class BaseUpdater {
    ApiClientFactory api;
    UpdateListener listener;
    io.b.b.a_2 disposables = new io.b.b.a_2();
    private boolean active = false;

    BaseUpdater(UpdateListener listener) {
        this.listener = listener;
    }

    public void start() {
        active = true;
    }

    public abstract void onIdsChanged(ArrayList<Long> ids);

    public void loadForBounds(LatLngBounds bounds, boolean loadingMore, boolean force) {
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void stop() {
        active = false;
        disposables.c();
    }

    public boolean isActive() {
        return active;
    }

    public abstract boolean isReady();

    static class TextTuple {
        String label;
        String code;
        String title;
        String subtitle;

        TextTuple(String label, String code, String title, String subtitle) {
            this.label = label;
            this.code = code;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public interface UpdateListener {
        void onItemsLoaded(List<Vehicle> items);

        void onError(int error);

        void onStarted();

        void onFinished();
    }
}
