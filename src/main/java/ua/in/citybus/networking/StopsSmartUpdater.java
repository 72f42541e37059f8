/*
 * Base for loading upcoming arrivals at a stop. Progress goes out through loadingState and results
 * through arrivals. Subclasses implement fetchArrivals and register subscriptions in disposables.
 * reset returns the state to 0 and calls c on disposables, and the override of a runs reset before
 * the superclass's a.
 */
package ua.in.citybus.networking;

import android.arch.lifecycle.r;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.utils.ValueLiveData;
import ua.in.citybus.model.Stop;

public abstract class StopsSmartUpdater extends r {
    /**
     * 0 is idle and 1 is loading. The subclass writes 200 on success and 500 on failure.
     */
    public ValueLiveData<Integer> loadingState = new ValueLiveData<>(0);
    public List<ArrivalItem> arrivals;
    io.b.b.a_2 disposables = new io.b.b.a_2();

    public abstract void fetchArrivals(Stop stop);

    public void reset() {
        loadingState.a(0);
        disposables.c();
    }

    @Override
    protected void a() {
        reset();
        super.a();
    }

    public boolean isLoading() {
        // Only state 1 counts as loading; 200 and 500 mean finished.
        return loadingState.a() == 1;
    }

    public static class ArrivalItem {
        public int vehicleId;
        public long time;
        public String licensePlates;
        public boolean lowFloor;
        public int minutes;
        public String timeText;
        public int status;

        ArrivalItem(int vehicleId, long time, String licensePlates, boolean lowFloor, int minutes, String timeText, int status) {
            this.vehicleId = vehicleId;
            this.time = time;
            this.licensePlates = licensePlates;
            this.lowFloor = lowFloor;
            this.minutes = minutes;
            this.timeText = timeText;
            this.status = status;
        }
    }

    abstract static class ArrivalConverter<T> {
        abstract ArrivalItem convert(T item);

        /**
         * Items that convert to null are dropped, so the result can be shorter than the input. An
         * empty list gives an empty result.
         */
        List<ArrivalItem> convertAll(List<T> list) {
            List<ArrivalItem> result = new ArrayList<>();
            for (T item : list) {
                ArrivalItem converted = convert(item);
                if (converted != null) {
                    result.add(converted);
                }
            }
            return result;
        }
    }
}
