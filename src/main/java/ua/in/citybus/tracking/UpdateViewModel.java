/*
 * Chooses which of two vehicle updaters runs: a lazily built DisabledVehicleTracker as primary and
 * a VehicleTracker as fallback. It turns their UpdateListener callbacks into RouteSelection
 * objects with numeric codes, passed to c_2.a().c. The constructor starts on the primary when
 * RemoteConfig.isNetworkStrategyEnabled() is true and passes itself to c_2.a().a; onCleared passes
 * it to c_2.a().b. Viewport events, route-selection events and repeated errors call
 * restartUpdater, which swaps updaters only when smart view is enabled. routeIds, inBounds and
 * usingPrimary are shared by all these paths.
 */
package ua.in.citybus.tracking;

import android.arch.lifecycle.r;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.c_2;
import org.greenrobot.eventbus.m;

import ua.in.citybus.data.MapViewport;
import ua.in.citybus.data.RouteSelection;
import ua.in.citybus.data.RoutesSelectedEvent;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.networking.BaseUpdater;
import ua.in.citybus.networking.DisabledVehicleTracker;
import ua.in.citybus.networking.VehicleTracker;

public class UpdateViewModel extends r
    implements BaseUpdater.UpdateListener {

  private BaseUpdater primaryUpdater;
  private BaseUpdater fallbackUpdater;
  private BaseUpdater currentUpdater;

  private ArrayList<Long> routeIds;

  private int errorCount = 0;
  private boolean inBounds;
  private boolean preferPrimary = RemoteConfig.isNetworkStrategyEnabled();
  /**
   * usingPrimary starts equal to preferPrimary and is flipped by restartUpdater, while
   * preferPrimary never changes after construction.
   */
  private boolean usingPrimary = preferPrimary;

  public UpdateViewModel() {
    currentUpdater = preferPrimary ? getPrimaryUpdater() : getFallbackUpdater();
    c_2.a().a(this);
  }

  private void restartUpdater() {
    errorCount = 0;

    // The old updater is stopped first. With smart view enabled, its listener is set to null and
    // the other updater takes over, so usingPrimary true becomes false on the fallback. Without
    // smart view, the same updater is restarted with the current ids.
    currentUpdater.stop();
    if (RemoteConfig.isSmartViewEnabled()) {
      currentUpdater.setListener(null);
      currentUpdater = usingPrimary ? getFallbackUpdater() : getPrimaryUpdater();
      usingPrimary = !usingPrimary;
      currentUpdater.setListener(this);
    }
    currentUpdater.onIdsChanged(routeIds);
    currentUpdater.start();
  }

  private BaseUpdater getPrimaryUpdater() {
    if (primaryUpdater == null) {
      primaryUpdater = new DisabledVehicleTracker(this);
    }
    return primaryUpdater;
  }

  private BaseUpdater getFallbackUpdater() {
    if (fallbackUpdater == null) {
      fallbackUpdater = new VehicleTracker(this);
    }
    return fallbackUpdater;
  }

  @Override protected void onCleared() {
    c_2.a().b(this);
    currentUpdater.stop();
    currentUpdater.setListener(null);
    super.onCleared();
  }

  // Switches to the other updater after three failed responses
  @Override public void onError(int responseCode) {
    // On the primary, every error reports 424 and nothing restarts. On the fallback, 424 only
    // reports 424. A code of 400 or more reports 503 and restarts on the third such error: 500,
    // 500, 500 gives three 503 events and then a restart, which resets errorCount. Any other code
    // reports 302 and restarts at once.
    if (usingPrimary) {
      c_2.a().c(new RouteSelection(424));
    } else {
      if (responseCode != 424) {
        if (responseCode >= 400) {
          c_2.a().c(new RouteSelection(503));
          errorCount++;
          if (errorCount < 3) {
            return;
          }
        } else {
          c_2.a().c(new RouteSelection(302));
        }
        restartUpdater();
        return;
      }
      c_2.a().c(new RouteSelection(424));
    }
  }

  @Override public void onItemsLoaded(List<Vehicle> items) {
    RouteSelection selection;
    // A null list and an empty list both report 204; otherwise 200 carries the items.
    if (items == null || items.size() == 0) {
      selection = new RouteSelection(204);
    } else {
      selection = new RouteSelection(200, items);
    }
    c_2.a().c(selection);
  }

  @Override public void onStarted() {
    c_2.a().c(new RouteSelection(1));
  }

  @Override public void onFinished() {
    c_2.a().c(new RouteSelection(408));
  }

  void onIdle() {
  }

  void stop() {
    // Only the current updater is stopped; it keeps its listener, and routeIds is untouched.
    currentUpdater.stop();
  }

  @m
  public void onBoundsChangedEvent(MapViewport viewport) {
    // inBounds is taken from viewport.isAnimated() and is also read later by
    // onRoutesSelectedChangedEvent.
    inBounds = viewport.isAnimated();

    // A restart happens when inside the bounds with an updater that isn't ready, or outside them
    // while on the fallback, with the primary preferred and no more routes than
    // DisabledVehicleTracker.getMaxCount(). loadForBounds then runs on whichever updater is
    // current after that.
    boolean reloadPrimary = inBounds && !currentUpdater.isReady();
    boolean reloadFallback = !inBounds &&
        !usingPrimary &&
        preferPrimary &&
        routeIds.size() <= DisabledVehicleTracker.getMaxCount();

    if (reloadPrimary || reloadFallback) {
      restartUpdater();
    }
    currentUpdater.loadForBounds(viewport.getBounds(), inBounds, viewport.isClearOthers());
  }

  @m(b = true)
  public void onRoutesSelectedChangedEvent(RoutesSelectedEvent event) {
    routeIds = event.getRouteIds();
    currentUpdater.stop();

    // If getMaxCount() returned 5, selecting 6 routes while on the primary restarts. Selecting 5
    // while on the fallback restarts when the primary is preferred and inBounds is false.
    // Otherwise the current updater gets the new ids and starts again.
    boolean moreThanFallbackLimit = routeIds.size() > DisabledVehicleTracker.getMaxCount();

    if (
        (usingPrimary && moreThanFallbackLimit) ||
            (preferPrimary && !usingPrimary && !inBounds && !moreThanFallbackLimit)) {
      restartUpdater();
    } else {
      currentUpdater.onIdsChanged(routeIds);
      currentUpdater.start();
    }
  }
}
