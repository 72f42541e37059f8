package ua.in.citybus.model;

import android.util.SparseArray;

import androidx.core.math.MathUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import app.settings.UiUtils;

/**
 * Matches a reported vehicle position to a segment of the route graph and keeps the matched stop
 * index, the offset along that segment and the time of the match.
 */
public class ArrivalEstimator {

	protected Route route;
	boolean speedChanged;
	boolean stale;

	private int lastDirection = 0;
	private long elapsedMillis = 0;

	// tracker state
	int stopIndex = -1;
	long lastTime = 0;
	double lastOffset = 0;
	boolean moving = true;
	int missCount = 0;

	private final long id;
	private final String plates;
	private final String routeList;
	private LatLng position;
	private int direction, heading, speed, dir;
	private long timeOffset = 0;
	private long windowStart;
	private int searchRange = 60;
	private final boolean visible;
	private final boolean tracked;

	public ArrivalEstimator(TrackingRequest trq) {
		this.id = trq.getId();
		this.plates = trq.getName();
		if (trq.getTime() == 0) {
			trq.setTime(UiUtils.now() - 5000L);
		}
		if (trq.getTime() - UiUtils.now() > 0) {
			// A request time in the future sets an offset truncated to whole seconds. For example,
			// 2750 ms ahead gives 2000.
			timeOffset = (trq.getTime() - UiUtils.now()) / 1000L * 1000L;
		}
		// The -1 makes a first update carrying the same time still count as moving.
		this.windowStart = trq.getTime() - timeOffset - 1;
		this.position = trq.getPosition();
		this.direction = trq.getDirection();
		this.speed = trq.getSpeed();
		this.heading = trq.getHeading();
		this.routeList = trq.getRoutes();
		this.dir = trq.getDir();
		this.tracked = trq.isTracked();
		this.visible = trq.isVisible();
		this.request = trq;
	}

	/**
	 * SparseArray keys are sorted segment indices. In each run of consecutive indices, only the
	 * lowest distance survives. offset grows while the survivor is compared with keys further
	 * along the run. For example, keys 3, 4, 5 with values 10, 20, 5 leave only key 5.
	 */
	private void removeOverlaps(SparseArray<Double> candidates) {
		int offset = 1;
		for (int i = 0; i < candidates.size() - 1; i++) {
			if (candidates.keyAt(i) + offset == candidates.keyAt(i + 1)) {
				if (candidates.valueAt(i) < candidates.valueAt(i + 1)) {
					candidates.removeAt(i + 1);
					offset++;
					i--;
				} else {
					candidates.removeAt(i);
					offset = 1;
					i--;
				}
			} else {
				offset = 1;
			}
		}
	}

	/**
	 * Direction 1 searches only segments before the split index, direction 2 only the segments
	 * from it onward, and any other value searches all. Values are distances to segments in the
	 * same unit as searchRange. Segments at or beyond searchRange are left out.
	 */
	private SparseArray<Double> computeCandidates() {
		final RouteShape g = getGraph();
		final SparseArray<Double> candidates = new SparseArray<>();
		if (g.size() > 0) {
			RoutePoint s, nextPoint;
			int i = direction == Route.DIRECTION_BACKWARD ? route.getDirectionSplit() : 0;
			final int end = direction == Route.DIRECTION_FORWARD ? route.getDirectionSplit() : g.size();
			double dp = SphericalUtil.computeDistanceBetween(position, g.getPoint(i).getPosition());
			for (; i < end; i++) {
				s = g.getPoint(i);
				nextPoint = g.getNextPoint(i);
				double d = SphericalUtil.computeDistanceBetween(position, nextPoint.getPosition());
				double dist = s.getLength();
				double deltaDistance = dp + d - dist;
				double h;
				if (deltaDistance > searchRange) {
					// too far from the segment
					h = searchRange;
				}  else if ((deltaDistance <= 0)) {
					// we are perfectly aligned with the stops
					h = 0;
				} else {
					// compute minimal distance to segment
					h = triangleHeight(dp, d, dist);
				}
				if (h < searchRange) {
					candidates.put(i, h);
				}
				// This segment's end is the next segment's start, so its distance is reused.
				dp = d;
			}
		}
		return candidates;
	}

	/**
	 * Heron's formula gives the height onto side c, e.g. sides 3, 4, 5 give p = 6, area 6 and
	 * height 2.4.
	 */
	private double triangleHeight(double a, double b, double c) {
		// compute shortest distance to segment
		double p = (a + b + c) * 0.5;
		double h = 2 * Math.sqrt(p * (p - a) * (p - b) * (p - c)) / c;
		// unless it is a very obtuse triangle
		if (a > b && a > c) {
			double xc = Math.sqrt(a * a - h * h);
			if (xc > c) {
				// the stop is ahead - return distance to the next
				return b;
			}
		} else if (b > a && b > c) {
			double xc = Math.sqrt(b * b - h * h);
			if (xc > c) {
				return a;
			}
		}
		return h;
	}

	private double projectedDistance(int stopIndex, LatLng p2) {
		// distance of the point along the stop's bearing, zero if it is not ahead of the stop
		final RoutePoint s = getGraph().getPoint(stopIndex);
		double segmentAngle = RouteShape.angleBetween(s.getBearing(), SphericalUtil.computeHeading(s.getPosition(), p2));
		if (segmentAngle >= 90) {
			return 0;
		} else {
			// Projection onto the stop's bearing, e.g. 100 m at 60 degrees gives 50.
			return SphericalUtil.computeDistanceBetween(p2, s.getPosition()) * Math.cos(Math.toRadians(segmentAngle));
		}
	}

	/**
	 * Scores here are the adjusted scores from advance, where higher is better. A lone candidate
	 * needs more than 0.75, and otherwise the lead over the runner-up must exceed 0.6.
	 */
	private boolean isDominant(final SparseArray<Double> candidates, int stopIndex) {
		Double ownScore = candidates.get(stopIndex);
		if (candidates.size() == 0 || ownScore == null) {
			return false;
		} else if (candidates.size() == 1) {
			return ownScore > 0.75;
		}
		double secondBestScore = 0;
		int offset = candidates.indexOfKey(stopIndex);
		for (int i = 0; i < candidates.size(); i++) {
			Double otherScore = candidates.valueAt(i);
			if (i != offset && otherScore > secondBestScore) {
				secondBestScore = otherScore;
			}
		}
		return ownScore - secondBestScore > 0.6;
	}

	public boolean hasSpeed() {
		return speed != -1;
	}

	public boolean isSpeedChanged() {
		return speedChanged;
	}

	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public void setRoute(Route route) {
		this.route = route;
		// searchRange stays 60 until a route is set.
		searchRange = (route != null && route.getType() == 4) ? 100 : 50;
	}

	public void update(TrackingRequest trq) {
		boolean isReset;
		if (trq.getTime() == 0) {
			isReset = speed != trq.getSpeed() || heading != trq.getHeading() || !trq.getPosition().equals(position);
			// Without a time, a changed speed, heading or position counts as a fresh fix 5 s ago.
			// Otherwise windowStart is reused, so the update is not moving.
			trq.setTime(isReset ? UiUtils.now() - 5000L : windowStart);
		}
		if (trq.getTime() - UiUtils.now() > 0) {
			timeOffset = (trq.getTime() - UiUtils.now()) / 1000L * 1000L;
		}
		position = trq.getPosition();
		direction = trq.getDirection();
		speedChanged = speed != trq.getSpeed();
		speed = trq.getSpeed();
		// A stopped vehicle with an invalid heading keeps its last heading.
		if (trq.getSpeed() != 0 || trq.isHeadingValid()) {
			heading = trq.getHeading();
		}
		moving = trq.getTime() - timeOffset > windowStart;
		if (moving) {
			elapsedMillis = trq.getTime() - timeOffset - windowStart;
		}
		windowStart = trq.getTime() - timeOffset;
		dir = trq.getDir();
		stale = false;
		request = trq;
	}

	public synchronized void advance() {
		final SparseArray<Double> candidates = computeCandidates();
		if (candidates.size() == 0) {
			missCount ++;
			return;
		}
		// of adjacent segments keep only the closest one
		removeOverlaps(candidates);
		// speed factor, 1 when the speed is unknown
		final double speedFactor = hasSpeed() ? MathUtils.clamp(speed + 1, 1, 12) / 12.0 : 1;
		// find the best candidate by adjusted projected distance
		int best = -1;
		double bestScore = 0;
		for (int c = 0; c < candidates.size(); c++) {
			int stopIndex = candidates.keyAt(c);
			// Before the call below, the score is (searchRange + 5 - d) / searchRange. With a
			// range of 50, d = 0 gives 1.1 and d = 50 gives 0.1.
			double h = searchRange + 5;
			double d = Math.max(0, candidates.valueAt(c));
			// distance score - closer stops are better
			h = (h - d) / searchRange;
			h = speedFactor * MathUtils.clamp(h, 0, 1);
			// heading score - segments along the current heading are better
			double headingScore = 0.5;
			if (heading != 0) {
				// An angle of 0 scores 1 and 180 scores 0. At speed 0 the heading counts less, so
				// the score is squeezed into 0.3..0.7.
				headingScore = (180 - RouteShape.angleBetween(heading, getGraph().getPoint(stopIndex).getBearing())) / 180;
				if (speed == 0) {
					headingScore = 0.3 + headingScore * 0.4;
				}
			}
			h *= headingScore;
			// recent match - prefer candidates shortly ahead of the last matched position
			if (elapsedMillis < 180000 && lastDirection != 0) {
				double rl = getGraph().getLength();
				// The factor is 1 - ((delta + 50) mod length) / length, where delta is the forward
				// distance from the last match. With length 10000, delta 200 gives 0.975, while
				// delta -100 wraps to 0.005.
				h *= (rl - (50 + rl + (getGraph().getPoint(stopIndex).getRouteDistance() + projectedDistance(stopIndex, position)) - (getGraph().getPoint(this.stopIndex).getRouteDistance() + lastOffset)) % rl) / rl;
			}
			if (h > bestScore) {
				bestScore = h;
				best = stopIndex;
			}
			candidates.put(stopIndex, h);
		}
		if (best > -1) {
			int bestDirection = this.route.getDirectionAt(best);
			// Clearing the direction turns off the recency factor until a dominant match is found again.
			if (isDominant(candidates, best) || bestDirection == lastDirection) {
				lastDirection = bestDirection;
			} else {
				lastDirection = 0;
			}
			stopIndex = best;
			lastOffset = projectedDistance(stopIndex, position);
			lastTime = windowStart;
			if (direction != 0 && !hasHeading()) {
				heading = (int) getGraph().getPoint(stopIndex).getBearing();
			}
			missCount = 0;
		} else {
			missCount++;
		}
	}

	public int getDir() {
		return dir;
	}

	public int getHeading() {
		return heading;
	}

	public long getId() {
		return id;
	}

	public double getOffset() {
		return lastOffset;
	}

	public int getStopIndex() {
		return stopIndex;
	}

	public long getLastTime() {
		return lastTime;
	}

	public int getMissCount() {
		return missCount;
	}

	public RouteShape getGraph() {
		return route.getGraph();
	}

	public String getPlates() {
		return plates;
	}

	public LatLng getPosition() {
		return position;
	}

	public Route getRoute() {
		return route;
	}

	public String getRouteList() {
		return routeList;
	}

	public int getSpeed() {
		return speed;
	}

	public double getSpeedMps() {
		// speed is treated as km/h, so 36 gives 10 m/s. With no speed but a known heading, 6 m/s
		// is assumed.
		return hasSpeed() ? speed / 3.6 : hasHeading() ? 6 : 0;
	}

	public long getWindowStart() {
		return windowStart;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean hasHeading() {
		return heading != 0;
	}

	public boolean isStale() {
		return stale;
	}

	public boolean isTracked() {
		return tracked;
	}

	public boolean isMoving() {
		return moving;
	}

	/** The last report received for the vehicle, with what the server tells beyond its position. */
	private TrackingRequest request;

	/** True if the vehicle is low-floor, as last reported. */
	public boolean isLowFloor() {
		return request.isLowFloor();
	}

	/** True if the vehicle has air conditioning, as last reported. */
	public boolean hasConditioner() {
		return request.hasConditioner();
	}

	/** The timetable (schedule) the vehicle runs, as last reported. */
	public String getSchedule() {
		return request.getSchedule();
	}

	/** The vehicle's delay against its timetable, as last reported. */
	public int getDelay() {
		return request.getDelay();
	}
}
