/*
 * Animates one vehicle's map marker between position reports. update drops reports no newer than
 * the model. In mode 0 it snaps the marker to the reported point; otherwise it asks the model to
 * match the report to a route segment. A match starts movement along the route path, and no match
 * restarts the marker at rest. A repeating frame timer drives onTick, which either pins the marker
 * to the model position or extrapolates distance along the path from speed and elapsed time, with
 * a drift correction blended in. mode, skipInterval and lastZoom are static and shared by every
 * marker.
 */
package ua.in.citybus.model;

import android.animation.TimeInterpolator;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import ua.in.citybus.utils.FrameTimer;
import ua.in.citybus.utils.MarkerIcon;
import ua.in.citybus.utils.Utils;

/** Marker */
public class VehicleMarker implements FrameTimer.FrameListener {
	
	private final VehicleModel model;
	/** Marker */
	private Marker marker;
	/** Marker icons */
	private Bitmap icon;
	/**
	 * drift is the gap in metres between animated and reported progress; offsetMeters is the
	 * animated distance into the current segment.
	 */
	private double drift, offsetMeters;
	/**
	 * arrivalTime is when moveAlongRoute last ran; anchorTime copies it when drift is computed, so
	 * drift fades relative to that moment.
	 */
	private long arrivalTime, anchorTime;
	private long lastAnimTime = 0;
	/**
	 * -1 means no segment has been animated yet, which forces drift to 0.
	 */
	private int segment = -1;
	private LatLng lastPosition;
	private int frameCounter = 0;
	private boolean paused = false, atRest = true;
	private FrameTimer animator;
	/** Movement animation modes */
	private static int mode = 2;
	private static int lastZoom;
	private static int skipInterval;

	@Override
	public void onTick(FrameTimer timer, long duration, long timestamp) {
		if (paused && lastPosition != null)
			return;
			
		/** Skip frames to limit the rate of updates */
		if (skipInterval > frameCounter++)
			return;
		else
			frameCounter = 0;

		updateScale(false);
		if (atRest) {
			lastPosition = model.getPosition();
            if (marker != null)
                marker.setPosition(lastPosition);
		} else {
			moveAlongRoute();
		}
	}

    VehicleMarker(VehicleModel model) {
        this.model = model;
    }

	/** Damped pace in meters per millisecond for a speed in m/s */
	private double stopDistanceKm(double ms) {
		// The rate is damped: 12 m/s gives (6 + 0.5) × 0.001 = 0.0065 m per ms, about half the
		// real 0.012.
		return (ms * 0.5 + Math.sqrt(ms / 12.0) * 0.5) * 0.001;
	}

	/** Update the marker according to the age of the vehicle data */
	private void updateScale(boolean force) {
        long time = Utils.getServerTime();
		
		/** Limit animation updates */
		if (force || (time - lastAnimTime) > 2500l) {
			lastAnimTime = time;
			
			long interval = mode != 0
                    ? Utils.getServerTime() - model.getLastTime()
                    : Utils.getServerTime() - model.getTime();
			if (marker != null)
				marker.b(android.support.v4.c.a_2.a((170000L - interval) / 150000.0F, 0.25F, 1.0F));
		}
	}

	public static void setMode(int mode) {
		VehicleMarker.mode = mode;
	}

    public static void setSkipInterval(int interval) {
        skipInterval = interval;
    }

    public static boolean zoomChanged(float zoom) {
        // Stores the truncated level that redraw subtracts from the bearing.
        int zoomInt = (int) zoom;
        if (lastZoom != zoomInt) {
            lastZoom = zoomInt;
            return true;
        }
        return false;
    }

	/** Update properties */
	private void applyVehicle(Vehicle vehicle) {
		model.update(vehicle);
        if (marker != null) {
            marker.setPosition(vehicle.getLatLng());
            redraw();
        }
	}

	/** Real time changed - compute drift between client and server predictions */
	private void updateMoving(Vehicle vehicle) {
		atRest = false;
        // Drift must be computed before model.update, because it compares the animation against
        // the model's previous index and distance.
        computeDrift(vehicle);
	 	model.update(vehicle);
		
		if (mode == 2)
			stopAnimation();
		else
			advanceAndRedraw();
        redraw();
	}

	private void restart(Vehicle vehicle) {
		/** No assigned, start anew */
		resetAnimation();
		atRest = true;
		// Resetting the segment makes the next computeDrift start from zero drift.
		segment = -1;
		applyVehicle(vehicle);
	}
	
	/** Drift between the animated position and the reported one, dropped if too large */
	private void computeDrift(Vehicle vehicle) {
		if (!isAnimating() || segment <= -1)
			drift = 0;
		else {
            anchorTime = arrivalTime;
			// The first term is the predicted travel from the report time to the last frame. It is
			// compared with the path distance from the model's index to the animated segment, plus
			// the offset into that segment, minus the model's own distance. Gaps beyond 400 m are
			// discarded.
			double relay = (anchorTime - vehicle.getTimeMillis()) * stopDistanceKm(vehicle.getSpeedMps())
								- (model.getPath().getDistance(model.getIndex(), segment, true)
								+ offsetMeters - model.getDistance());
			drift = relay;
		}
		if (Math.abs(drift) > 400)
			drift = 0;
	}

	private void ensureAnimator() {
		if (animator == null) {
			animator = new FrameTimer();
			animator.setListener(this);
			animator.setInterpolator((TimeInterpolator) null);
			// Repeats indefinitely and has no interpolator. In mode 2, a moving marker whose timer
			// is idle is started through stopAnimation.
			animator.setRepeatCount(-1);
		}
		if (mode == 2 && !atRest && !animator.isRunning())
			stopAnimation();
	}

    public static int getLastZoom() {
        return lastZoom;
    }

    private void moveAlongRoute() {
		arrivalTime = Utils.getServerTime();
		double pace = stopDistanceKm(model.getSpeedMs());
		// Elapsed ms since the model time × damped pace, plus the model's distance into its
		// segment.
		double distance = (arrivalTime - model.getTime()) * pace + model.getDistance();
		int sequence = model.getIndex();
		
		if (drift != 0) {
			long earlier = (arrivalTime - anchorTime);
			if (drift > 0) {
				if (earlier < 5 * 1000) {
					// Animation ahead: part of the drift is subtracted, fading to nothing over 5
					// s. A drift of 50 m, 2 s after the anchor, pulls back 50 × 3 / 5 = 30 m.
					distance -= drift * (5 * 1000 - earlier) / (5d * 1000d);
					if (distance < 0)
						distance = 0;
				} else {
					drift = 0;
				}
			} else {
				// Animation behind: a small lag is added back over 10 s, a lag beyond 200 m is
				// dropped, and otherwise the frame is skipped while the lag exceeds the distance
				// paced since the anchor.
				if (earlier < 10 * 1000 && -drift < 10 * 1000 * pace)
					distance -= drift * (10 * 1000 - earlier) / (10d * 1000d);
				else if (drift < -200)
					drift = 0;
				else if (-drift >=  earlier * pace)
					return;
			}
		}

		/** Estimate distance along the route and find out the right
		 * route segment to assign marker to */
		for (double segment; (segment = model.getPath().getPoint(sequence).getSegmentLength()) < distance;) {
            distance -= segment;
            sequence = model.getPath().nextIndex(sequence);
        }

		// Landing on index 0 from one of the last five points means the walk passed the route's
		// end, so the marker parks at the first point.
		if (sequence == 0 && model.getIndex() > model.getPath().getPointCount() - 5) {
	    	/** Reached the route end, no more animation */
			this.segment = 0;
			atRest = true;
			lastPosition = model.getPath().getPoint(sequence).getPosition();
			offsetMeters = 0;
		} else {
			/** Predicted position along the route */
			RoutePoint src = model.getPath().getPoint(sequence);
			offsetMeters = distance;
			// The position is derived from the segment start, the remaining distance and the
			// segment bearing.
			lastPosition = SphericalUtil.a(src.getPosition(), distance, src.getBearing());
			segment = sequence;
		}
		if (marker != null)
			marker.setPosition(lastPosition);
	}

	private void markMoving() {
		// Sets paused, which makes onTick skip once a position exists. Only markStopped clears it.
		paused = true;
	}

	private void markStopped() {
		paused = false;
	}

	private void advanceAndRedraw() {
		moveAlongRoute();
		redraw();
	}
    
    /** Run the animation */
	private void stopAnimation() {
		// Starts an idle timer and clears paused. Resetting lastAnimTime holds off the next
		// unforced scale update for 2.5 s.
		lastAnimTime = Utils.getServerTime();
		if (animator != null && !animator.isRunning())
			animator.start();
		markStopped();
	}

	private boolean isAnimating() {
		return animator != null && animator.isRunning();
	}

	void resetAnimation() {
		markMoving();
		if (isAnimating())
			animator.stop();
	}

	VehicleModel getModel() {
		return model;
	}

	Marker getMarker() {
		return marker;
	}

	void setIcon(Bitmap icon) {
		this.icon = icon;
		redraw();
	}

	void setMarker(Marker marker) {
		this.marker = marker;
		// Markers that never get a map marker never get a frame timer.
		ensureAnimator();
	}

    void release() {
		// The animation is stopped first so onTick no longer moves this marker, and the reference
		// is cleared so later calls skip it.
		resetAnimation();

        if (marker != null) {
            marker.a();
            marker = null;
        }
    }

    void redraw() {
        Bitmap bitmap = null;
        if (model.isTurning() || model.getSpeed() > 0) {		// draw marker with arc when vehicle has a turning direction
            // The shared cached icon is copied before the arc is drawn, so other markers using the
            // same bitmap stay unmarked. Without a speed, 30 is used for the arc.
            bitmap = this.icon.copy(this.icon.getConfig(), true);
            MarkerIcon.drawArc(bitmap, model.getRoute().getColor(), model.getBearing() - VehicleMarker.getLastZoom(), model.hasSpeed()
                ? model.getSpeed() : 30);
        } else
            bitmap = this.icon;

        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            updateScale(true);
        }
    }

    synchronized void update(Vehicle vehicle) {
		long time = vehicle.getTimeMillis();

		if (time == 0) {	// no timestamp: keep the model time unless the vehicle changed
			// A timeless report that matches the model is reprocessed with the model's time, while
			// a changed one is dated 5 s ago. Reports not newer than the model only refresh the
			// scale.
			boolean immobile = vehicle.getSpeed() == model.getSpeed()
					&& vehicle.getHeading() == model.getBearing()
                    && vehicle.getLatLng().equals(model.getPosition());
			vehicle.setTimeMillis(immobile ? model.getTime() : Utils.getServerTime() - 5000);
		} else if (vehicle.getTimeMillis() <= model.getTime()) {
			updateScale(true); // don't process old states
			return;
		}

		if (mode == 0) {
			applyVehicle(vehicle);
			return;
		}

		// Pausing first keeps onTick from moving the marker while the model is being reassigned.
		markMoving();
		if (model.assignSegment(vehicle) > -1)
			updateMoving(vehicle);
		else
			restart(vehicle);
	}
}
