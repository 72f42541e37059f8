/*
 * A tracker that takes part in the BaseUpdater lifecycle but never fetches anything: it ignores
 * route id changes and always reports itself as not ready.
 */
package ua.in.citybus.networking;

import java.util.ArrayList;

public class DisabledVehicleTracker extends BaseUpdater {
    /*
    /* Constructors
    /*-------------------------------------------------------------------------------------------*/
    public DisabledVehicleTracker(UpdateListener listener) {
        super(listener);
    }


    /*
    /* API
    /*-------------------------------------------------------------------------------------------*/
    public static int getMaxCount() {
        return Integer.MAX_VALUE;
    }


    /*
    /* Default methods
    /*-------------------------------------------------------------------------------------------*/
    @Override
    public void start() {
        // Guard so a second start while already active does not run the base start again.
        if (isActive()) return;
        super.start();
    }

    /**
     * Route ids are dropped on purpose, since this tracker never issues a request that could use
     * them.
     */
    @Override
    public void onIdsChanged(ArrayList<Long> ids) { /* nothing */ }

    @Override
    public boolean isReady() {
        // Always false, unlike VehicleTracker, which reports true.
        return false;
    }
}
