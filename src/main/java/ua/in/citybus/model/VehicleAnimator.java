package ua.in.citybus.model;

import android.animation.TimeAnimator;
import android.graphics.Bitmap;

import androidx.core.math.MathUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import app.settings.BitmapIconBuilder;
import app.settings.UiUtils;

import ua.in.citybus.CityBusApplication;

/**
 * Moves a marker along the route graph between tracker updates. It extrapolates from the last
 * match with an 8 s speed profile that absorbs the gap between the shown and the estimated
 * position.
 */
public class VehicleAnimator implements TimeAnimator.TimeListener {

	public static int sampleInterval = 150;
	public static int maxOffset = 300;
	public static float smoothingMs = 150000;

	private static int mapBearing = 0, mode = 2, minDelay = 0;
	public static final double metersPerPixel = 156543.033984375 /  UiUtils.getDensity(
			CityBusApplication.getInstance());

	private final ArrivalEstimator tracker;
	private Marker marker;
	private Bitmap icon;
	private LatLng displayPosition;

	private TimeAnimator animator;
	public boolean flipped = false;
	private boolean enabled = true, paused = false, idle = true;
	private int segmentIndex = -1, heading, frameSkip = 0, frameCount = 0;
	private double offset, correction, speed, targetSpeed, endSpeed, slowdownSeconds = 8;
	private long lastRedraw = 0, currentTime, lastSampleTime;

	VehicleAnimator(ArrivalEstimator tracker) {
		this.tracker = tracker;
		heading = tracker.getHeading();
	}

	private void updatePosition(boolean force) {
		currentTime = UiUtils.now();
		final RouteShape g = tracker.getGraph();
		int startIndex = tracker.getRoute().getDirectionSplit();
		int i = tracker.getStopIndex();
		if (i < 0) {
			// not initialized
			return;
		}
		// distance travelled since the last sample
		double deltaS = distanceAhead((currentTime - lastSampleTime) / 1000d);
		// get accurate distance from the stop, where we were when the update was received
		double s = tracker.getOffset() + (targetSpeed * (lastSampleTime - tracker.getWindowStart())) * 0.001 - correction;
		// travel back along the route while the distance is negative
		for (s += deltaS; s < 0; s += deltaS) {
			i = g.previousIndex(i);
			deltaS = g.getPoint(i).getLength();
		}
		// travel forward past whole segments
		while (g.getPoint(i).getLength() < s) {
			s -= g.getPoint(i).getLength();
			int i2 = g.nextIndex(i);
			i = i2;
			// Stops at the route start or the split index so the marker does not wrap past a
			// terminal. s may then exceed the segment length.
			if (i2 == 0 || i2 == startIndex) {
				break;
			}
		}
		RoutePoint rs = g.getPoint(i);
		// update bitmap on route segment change or forced refresh
		if (segmentIndex != i || force) {
			segmentIndex = i;
			heading = (int) rs.getBearing();
			redrawBitmap();
		}
		// at the ends of the route, wait for a stop before moving outside the end points
		if ((i != 0 || tracker.getStopIndex() <= g.size() / 2) && (i != startIndex || tracker.getStopIndex() >= startIndex)) {
			offset = s;
			displayPosition = SphericalUtil.computeOffset(rs.getPosition(), s, rs.getBearing());
		} else {
			offset = 0;
			displayPosition = rs.getPosition();
		}
		if (marker != null) {
			marker.setPosition(displayPosition);
		}
	}

	private void updateAlpha(boolean force) {
		final long t = UiUtils.now();
		if (!force && t - lastRedraw <= 2500) {
			// don't update alpha more than once per 2.5 seconds
			return;
		}
		lastRedraw = t;
		// Opacity input falls with the age of the fix: 1.15 when fresh and 0.75 after 60 s.
		final long dt = UiUtils.now() - (mode == 0 ? tracker.getWindowStart() : tracker.getLastTime());
		if (marker != null) {
			marker.setAlpha(MathUtils.clamp(1.15f - dt / smoothingMs, 0.25f, 1f));
		}
	}

	private void suspend() {
		paused = true;
	}

	private void resume() {
		paused = false;
	}

	private void updateMotion() {
		// update the speed with the estimated speed at the last known time, accounting for slowdown
		double t = (currentTime - lastSampleTime) / 1000d;
		// The speed must be sampled from the old profile before targetSpeed is replaced.
		speed = t < slowdownSeconds && slowdownSeconds < 1000 ? speedAt(t) : targetSpeed;
		targetSpeed = targetSpeedFor(tracker.getSpeedMps());
		if (isAnimating() && segmentIndex > -1) {
			lastSampleTime = currentTime;
			final RouteShape g = tracker.getGraph();
			double d = g.getPoint(tracker.getStopIndex()).getRouteDistance() + tracker.getOffset() + targetSpeed * 0.001 * (lastSampleTime - tracker.getWindowStart()) - (g.getPoint(segmentIndex).getRouteDistance() + offset);
			// correct for loop effect
			correction = Math.abs(d) <= g.getLength() / 2.0 ? d : d - Math.signum(d) * g.getLength();
		} else {
			// no correction while the animation is not running
			correction = 0;
			lastSampleTime = currentTime;
			speed = targetSpeed;
		}
		if (Math.abs(correction) > maxOffset) {
			// reset on too big offset
			correction = 0;
			speed = targetSpeed;
		}
		// simple rule-of-thumb stopping trajectory
		if ((endSpeed = (8 * targetSpeed + correction - (speed + targetSpeed) * 0.5) * 0.142857142857142857143) < 0) {
			// trajectory would go negative, stop and compute when to resume
			endSpeed = 0;
			// With endSpeed 0, the profile length is chosen so the distance still equals target*T
			// + correction. The value 1000 marks "never resume" and is checked before speedAt is
			// used.
			slowdownSeconds = targetSpeed == 0 ? 1000 : ((speed + targetSpeed) * 0.5 - correction) / targetSpeed;
		} else {
			slowdownSeconds = 8;
		}
	}

	private void resetHeading() {
		heading = tracker.getHeading();
		if (marker != null) {
			marker.setPosition(tracker.getPosition());
			redrawBitmap();
		}
	}

	private double distanceAhead(double t) {
		if (t >= slowdownSeconds) {
			// after the slowdown: constant target speed plus correction
			return targetSpeed * t + correction;
		} else if (t > slowdownSeconds - 1) {
			// last second: ramp from end speed back to target speed
			t = slowdownSeconds - t;
			double v = (endSpeed - targetSpeed) * t + targetSpeed;
			return slowdownSeconds * targetSpeed + correction - (v + targetSpeed) * 0.5 * t;
		} else if (t >= 1) {
			// cruise at end speed
			return (speed + endSpeed) * 0.5 + endSpeed * (t - 1);
		}
		// first second: ramp from the current speed to end speed
		return (t * (endSpeed - speed) + speed + speed) * 0.5 * t;
	}

	@Override
	public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
		if (paused && displayPosition != null) {
			// keep the last position while paused
			return;
		}
		// throttle position updates
		int oldCount = frameCount;
		frameCount ++;
		if (oldCount < frameSkip) {
			// skip drawing for the given number of frames
			return;
		}
		if (!enabled && frameCount < 60) {
			// redraw hidden vehicles only every 60 frames
			return;
		}
		frameCount = 0;
		// update the marker
		updateAlpha(false);
		if (idle) {
			// stand still if a vehicle is not calibrated yet
			displayPosition = tracker.getPosition();
			if (marker != null) {
				marker.setPosition(displayPosition);
			}
			return;
		}
		updatePosition(false);
	}

	private double speedAt(double t) {
		if (t >= slowdownSeconds) {
			return targetSpeed;
		} else if (t < 1) {
			return speed + (t / 1) * (endSpeed - speed);
		} else if (t > slowdownSeconds - 1) {
			return endSpeed + ((t - (slowdownSeconds - 1)) / 1) * (targetSpeed - endSpeed);
		} else {
			return endSpeed;
		}
	}

	public static int getMapBearing() {
		return mapBearing;
	}

	private double targetSpeedFor(double v) {
		// Compresses speeds, so 10 m/s gives about 6 and 0 gives 0.
		return Math.pow(v * 8.7616, 0.4);
	}

	private void startAnimator() {
		if (this.animator == null) {
			this.animator = new TimeAnimator();
			this.animator.setTimeListener(this);
			this.animator.setInterpolator(null);
			// -1 repeats without end.
			this.animator.setRepeatCount(-1);
		}
		if (mode == 2 && !idle && !this.animator.isStarted()) {
			startAnimation();
		}
	}

	private boolean isAnimating() {
		return this.animator != null && this.animator.isStarted();
	}

	private void onRouteChanged() {
		idle = false;
		updateMotion();
		if (mode == 2) {
			if (tracker.isSpeedChanged()) {
				redrawBitmap();
			} else {
				updateAlpha(true);
			}
			startAnimation();
		} else {
			// no animation, update the marker
			updatePosition(tracker.isSpeedChanged());
		}
	}

	private void resetTracking() {
		cancelAnimation();
		idle = true;
		segmentIndex = -1;
		resetHeading();
	}

	public static void setMode(int prefMode) {
		mode = prefMode;
	}

	static boolean updateMapBearing(float bearing) {
		int degrees = (int) bearing;
		if (mapBearing == degrees) {
			return false;
		} else {
			mapBearing = degrees;
			return true;
		}
	}

	public static void setMinDelay(int delay) {
		minDelay = delay;
	}

	private void startAnimation() {
		lastRedraw = UiUtils.now();
		if (this.animator != null && !this.animator.isStarted()) {
			this.animator.start();
		}
		resume();
	}

	void redrawBitmap() {
		if (marker == null) {
			// ignore bitmap update if there is no marker
			return;
		}
		Bitmap bitmap;
		if (heading == 0 && tracker.getSpeed() <= 0) {
			bitmap = flipped ? BitmapIconBuilder.createIcon(icon, tracker.getRoute().getColor()) : icon;
		} else {
			int h = heading - mapBearing;
			bitmap = BitmapIconBuilder.buildBitmap(icon, tracker.getRoute().getColor(), h, tracker.hasSpeed() ? tracker.getSpeed() : 30, flipped, false);
		}
		marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
		// Only a newly built bitmap is recycled, never the shared icon.
		if (!bitmap.equals(icon)) {
			bitmap.recycle();
		}
		updateAlpha(true);
	}

	void cancelAnimation() {
		suspend();
		if (isAnimating()) {
			this.animator.cancel();
		}
	}

	public ArrivalEstimator getTracker() {
		return tracker;
	}

	Marker getMarker() {
		return marker;
	}

	boolean isInBounds(LatLngBounds startBounds) {
		return startBounds == null || startBounds.contains(
				displayPosition == null ? getTracker().getPosition() : displayPosition);
	}

	synchronized void refresh(boolean sync) {
		if (sync || tracker.isMoving()) {
			if (mode == 0) {
				resetHeading();
				return;
			}
			// pause animation
			suspend();
			if (tracker.getMissCount() == 0) {
				// on update, recalculate and start animation
				onRouteChanged();
			} else {
				// no match, wait for the next update
				resetTracking();
			}
		} else {
			// no new position: refresh alpha and finish the slowdown
			updateAlpha(true);
			// Once the slowdown has run out, the steady speed is reported to updateFrameRate.
			if (currentTime - lastSampleTime >= slowdownSeconds * 1000d) {
				endSpeed = targetSpeed;
			}
			if (mode != 1 || segmentIndex == -1) {
				return;
			}
			updatePosition(false);
		}
	}

	void updateFrameRate(boolean topRank, float mapZoom) {
		double v = Math.max(targetSpeed, endSpeed);
		if (v == 0) {
			// lowest frame rate for stopped vehicles
			if (currentTime - lastSampleTime >= 1000) {
				frameSkip = 60;
			}
		} else {
			double f = ((topRank ? 4.0 : 1.0)
					/ (metersPerPixel * 0.5 / Math.pow(2.0, mapZoom))) * v;
			// The number of frames to skip is 60 / f - 1, e.g. f = 3 gives 19. Vehicles that are
			// not top-ranked are raised to at least 10.
			int limit = f == 0 ? 60 : (int) ((Math.floor(60.0 / f)) - 1);
			if (!topRank && limit < 10) {
				// keep on-route vehicles slightly moving
				limit = 10;
			}
			frameSkip = Math.max(minDelay, limit);
		}
	}

	void attachMarker(Marker marker) {
		// The visibility is applied before the marker is stored, so it matches enabled at once.
		marker.setVisible(enabled);
		this.marker = marker;
		startAnimator();
	}

	void setIcon(Bitmap icon) {
		this.icon = icon;
		redrawBitmap();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (marker != null && marker.isVisible() != enabled) {
			marker.setVisible(enabled);
		}
	}

	void detach() {
		cancelAnimation();
		if (marker != null) {
			// With marker null, the later position and bitmap updates leave the map alone.
			marker.remove();
			marker = null;
		}
	}

}
