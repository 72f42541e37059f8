/*
 * Estimates when one tracked vehicle will reach one stop of its route, and turns that into a
 * clock-time label and a color. The constructor first measures the along-route distance to the
 * stop. computeDelay then picks the vehicle's direction, finds the last stop it has passed and
 * derives the time to arrival from per-stop delay values, setting exactMatch, lastDelay, lastTrip
 * and speed along the way. The constructor subtracts the age of the vehicle's last report and
 * builds the text from the result.
 */
package ua.in.citybus.model;

import android.graphics.Color;

import java.util.ArrayList;

import androidx.collection.LongSparseArray;
import androidx.core.math.MathUtils;

import app.settings.UiUtils;

public class ArrivalEstimate {

  private final ArrivalEstimator vehicle;
  private final RouteArrivals stop;
  /**
   * Ratio of scheduled time to distance between the stops used for the estimate, or 1 when that
   * distance is zero; getColor reads it.
   */
  private double speed;
  private final double offset;
  /**
   * Stays at -1000 unless computeDelay sets it; the constructor uses it as a floor for exact
   * matches.
   */
  private int lastDelay = -1000;
  private int delay;
  private boolean lastTrip;
  private boolean exactMatch;
  private final String text;

  public ArrivalEstimate(ArrivalEstimator vehicle, RouteArrivals stop) {
    this.vehicle = vehicle;
    this.stop = stop;
    this.offset = computeOffset();
    // computeDelay must run before the check below because it sets exactMatch and lastDelay.
    // Elapsed time is the gap in seconds between now and the vehicle's last report. A -1000 result
    // stays far below -30, so the text is left empty.
    this.delay = computeDelay() - (int) ((UiUtils.now() - vehicle.getLastTime()) / 1000);
    // For exact matches the estimate never drops below lastDelay. With lastDelay 600 and a report
    // 30 seconds old, 570 is raised back to 600.
    if (exactMatch && delay < lastDelay) {
      delay = lastDelay;
    }
    // A "+" marks an exact match, and estimates more than 30 seconds in the past show no text.
    text = delay < -30 ? "" :
        (UiUtils.formatDate("HH:mm", UiUtils.now() + (long) delay * 1000) + (exactMatch ? "+" : ""));
  }

  private double computeOffset() {
    if (vehicle.getStopIndex() >= 0) {
      // Vehicle position from the start of the whole graph. The stop's position adds the forward
      // length when it lies on the backward half, so both values use the same scale.
      double offset = vehicle.getRoute().getGraph().distanceAt(0, vehicle.getStopIndex(), false) + vehicle.getOffset();
      double pos = stop.getDistance() + (stop.getDirection() == Route.DIRECTION_BACKWARD ?
          vehicle.getRoute().getForwardLength() : 0);
      // A stop behind the vehicle is reached after wrapping around. With graph length 10000, the
      // vehicle at 9000 and the stop at 1000, this gives 10000 + 1000 - 9000 = 2000. The method
      // returns -1 when the vehicle has no stop index.
      return (pos < offset ? vehicle.getRoute().getGraph().getLength() : 0) + pos - offset;
    }
    return -1;
  }

  // Returns -1000 when no estimate can be made.
  private int computeDelay() {
    if (vehicle.getStopIndex() >= 0) {
      // A vehicle that has missed more than three reports and was last seen over three minutes ago
      // gets no estimate.
      if (vehicle.getMissCount() > 3 && UiUtils.now() - vehicle.getLastTime() > 180000) {
        return -1000;
      }
      lastTrip = vehicle.getMissCount() == 0 && UiUtils.now() - vehicle.getLastTime() < 180000;
      byte direction = getSide();
      Route route = vehicle.getRoute();
      ArrayList<Long> directionIds = route.getStopIds(direction);
      LongSparseArray<RouteArrivals> stops = route.getStopOffsets(direction);
      // current is null when the vehicle has not yet reached the first stop of its direction.
      RouteArrivals current = findPreviousStop(direction, directionIds, stops);

      double speed;
      if (current == null) {
        // Before the first stop, only a stop on the same direction can be estimated, and the
        // stop's own delay is used unchanged.
        if (direction != stop.getDirection()) {
          return -1000;
        }
        exactMatch = true;
        lastDelay = stop.getDelay();
        speed = stop.getDistance() > 0 ? stop.getCumulativeTime() / stop.getDistance() : 1;
      } else if (direction != stop.getDirection() || (route.isCircular() && current.getIndex() >= stop.getIndex())) {
        exactMatch = true;
        RouteArrivals next = stops.get(directionIds.get(directionIds.size() - 1));
        if (next == null) {
          return -1000;
        }
        int timeCorrection = 0;
        if (!current.equals(next)) {
          // When the last passed stop is already the final one, no interpolation is added.
          timeCorrection = interpolateDelay(current, next, direction, route);
        }
        // A circular route also adds the last stop's time offset.
        if (route.isCircular()) {
          timeCorrection += next.getTimeOffset();
        }
        lastDelay = stop.getDelay();
        int estimate = timeCorrection + lastDelay;
        double speedTime = next.getCumulativeTime() - current.getCumulativeTime() + stop.getCumulativeTime();
        double speedDistance = next.getDistance() - current.getDistance() + stop.getDistance();
        // Set here because this branch returns before the shared assignment below.
        this.speed = speedDistance > 0 ? speedTime / speedDistance : 1;
        return estimate;
      } else {
        // When the vehicle is at the first stop and moving slower than 4, it counts as an exact
        // match if it is within 50 of that stop's distance.
        if (current.getIndex() == 0 && vehicle.getSpeed() < 4) {
          double vPos = vehicle.getRoute().getGraph().distanceAt(direction == Route.DIRECTION_FORWARD ? 0 : route.getDirectionSplit(),
              vehicle.getStopIndex(), false) + vehicle.getOffset();
          exactMatch = Math.abs(vPos - current.getDistance()) < 50;
        }
        lastDelay = interpolateDelay(current, stop, direction, route);
        double speedTime = stop.getCumulativeTime() - current.getCumulativeTime();
        double speedDistance = stop.getDistance() - current.getDistance();
        speed = speedDistance > 0 ? speedTime / speedDistance : 1;
      }
      this.speed = speed;
      return lastDelay;
    }
    return -1000;
  }

  /**
   * Returns the last stop whose distance does not exceed the vehicle's position. The loop stops at
   * the first stop beyond the vehicle, so any stop listed after that one is never considered.
   */
  private RouteArrivals findPreviousStop(byte direction, ArrayList<Long> directionIds, LongSparseArray<RouteArrivals> stops) {
    RouteArrivals current = null;
    Route route = vehicle.getRoute();
    // Position is measured from the start of the direction (0 forward, the split backward), and
    // this is the value compared with the stop distances.
    double vPos = vehicle.getRoute().getGraph().distanceAt(direction == Route.DIRECTION_FORWARD ? 0 : route.getDirectionSplit(),
        vehicle.getStopIndex(), false) + vehicle.getOffset();
    for (int i = 0; i < directionIds.size(); i++) {
      RouteArrivals si = stops.get(directionIds.get(i));
      if (si.getDistance() > vPos) {
        break;
      }
      current = si;
    }
    return current;
  }

  private int interpolateDelay(RouteArrivals current, RouteArrivals next, byte direction, Route route) {
    double vPos = vehicle.getRoute().getGraph().distanceAt(direction == Route.DIRECTION_FORWARD ? 0 : route.getDirectionSplit(),
        vehicle.getStopIndex(), false) + vehicle.getOffset();
    // The share of the current segment already travelled is converted to time. With a time offset
    // of 120, a segment length of 600 and the vehicle 300 past current, 60 is subtracted, so next
    // delay 400 minus current delay 100 gives 240.
    double offset = vPos - current.getDistance();
    offset = current.getTimeOffset() * offset / current.getSegmentLength();
    return next.getDelay() - current.getDelay() - (int) offset;
  }

  public ArrivalEstimator getVehicle() {
    return vehicle;
  }

  public int getColor() {
    // A speed of 1 or more gives no delay factor. Data older than one minute ramps a second factor
    // up to 1 at three minutes, and the larger of the two factors wins.
    float delayFactor = MathUtils.clamp(1.0f - (float) speed, 0, 1);
    float timeSinceUpdateFactor = MathUtils.clamp((UiUtils.now() - vehicle.getLastTime() - 60 * 1000) / (2 * 60 * 1000f), 0, 1);
    delayFactor = Math.max(delayFactor, timeSinceUpdateFactor);
    delayFactor += 1;
    // The factor runs from 1 to 2, blending from (24,128,255) at 1 to (255,24,96) at 2; a factor
    // of 1.5 gives about (139,76,175).
    int r = MathUtils.clamp((int) (24 + (delayFactor - 1) * (255 - 24)), 24, 255);
    int g = MathUtils.clamp((int) (24 + 104 * (1 - Math.abs(1 - delayFactor))), 24, 128);
    int b = MathUtils.clamp((int) (96 + 159 * (1 - Math.abs(1 - delayFactor))), 96, 255);
    return Color.rgb(r, g, b);
  }

  /**
   * Backward when the stop index is at or beyond the direction split, and unknown when the vehicle
   * has no stop index.
   */
  public byte getSide() {
    return vehicle.getStopIndex() < 0 ? Route.DIRECTION_UNKNOWN
        : (vehicle.getStopIndex() < vehicle.getRoute().getDirectionSplit()
        ? Route.DIRECTION_FORWARD : Route.DIRECTION_BACKWARD);
  }

  public double getOffset() {
    return offset;
  }

  public int getDelay() {
    return delay;
  }

  public String getText() {
    return text;
  }

  public boolean isLastTrip() {
    return lastTrip;
  }

  public boolean isExactMatch() {
    return exactMatch;
  }
}
