package ua.in.citybus.model;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import ua.in.citybus.utils.Utils;

/**
 * A model represents moving objects
 */
public class VehicleModel {

	private final long id;
	private final String routeName;
	protected Route route;
	
	private long timestamp;
	private LatLng position;
	private int speed;
	private int bearing, kind;
	private boolean ready;
	private String tag;
	
	int currentIndex = -1;
	long lastTime = 0;
	double distanceAlong = 0;

    public long getId() {
		return id;
	}

    /** Last direction that vehicle was moving */
    private int lastSegment = 0;
    private long timeOffset = 0;

	/**
	 * timestamp starts at -1, so any real report time is newer than it; currentIndex stays -1
	 * until assignSegment finds a segment.
	 */
	public VehicleModel(Vehicle vehicle) {
        this.id = vehicle.getId();
        this.routeName = vehicle.getPlates();
        this.timestamp = -1;
        this.position = vehicle.getLatLng();
        this.speed = vehicle.getSpeed();
        this.bearing = vehicle.getHeading();
        this.tag = vehicle.getSchedule();
        this.kind = vehicle.getDelay();
        this.ready = vehicle.isLowFloor();
	}

	/**
	 * Heron's formula that computes the triangle's height or
	 * when segment falls outside - the second triangle side.
	 * Triangle sides are @a, @b, @c, and @height will be orthogonal to the base @c
	 */
	private double heightOrSide(double a, double b, double c) {
		// Heron's formula
		double p = (a + b + c) / 2f;
		// Heron's formula. For a=3, b=4, c=5: p=6, S=sqrt(3*6*2*1)=6, height=12/5=2.4. Requires c
		// > 0.
		double S = Math.sqrt((p - a) * p * (p - b) * (p - c));
		double height = S * 2 / c;
		// If the longest side's projection on the base is longer than the base, the foot of the
		// height falls outside the segment, so the nearer end distance is returned instead.
		if (a > b && a > c) {
			double xa = Math.sqrt(a * a - height * height);
			if (xa > c)
				return b;
		}
		if (b > a && b > c) {
			double xb = Math.sqrt(b * b - height * height);
			if (xb > c)
				return a;
		}
		return height;
	}

	/** Cosine distance from the starting point is an approximate distance that was traveled over segment */
	private double cosineDistance(int i, LatLng next) {
		RoutePoint src = getPath().getPoint(i);
		double segmentBearing = src.getBearing();
		double nextBearing = SphericalUtil.a(src.getPosition(), next);
		double alpha = RouteShape.angularDistance(segmentBearing, nextBearing);
		// At 90 degrees or more the point is at or behind the segment start, so nothing is counted
		// along it. Below that, the value is scaled by cos(alpha), which halves it at 60 degrees.
		return alpha >= 90f ? 0 : SphericalUtil.c(next, src.getPosition()) * Math.cos(Math.toRadians(alpha));
	}

	/**
	 * Distances from the vehicle to the route segments of its direction, keyed by segment index.
	 * Segments where the detour over the vehicle (a + b - c) exceeds 40 m are skipped,
	 * a vehicle lying on the segment gets zero.
	 */
	private SparseArray<Double> computeDistances(Vehicle vehicle) {
		// Direction 2 scans from the midpoint to the end, direction 1 from the start to the
		// midpoint, and any other value scans the whole path.
		final int start = vehicle.getDirection() == 2 ? route.getMidpoint() : 0;
		final int end = vehicle.getDirection() == 1 ? route.getMidpoint()
                : getPath().getPointCount();

		// c is carried over: each point's value becomes the next segment's a, so c = b must come
		// after a reads it.
		double c = SphericalUtil.c(vehicle.getLatLng(), getPath().getPoint(start).getPosition());	// the first segment as a start
		final SparseArray<Double> distances = new SparseArray<Double>();
		for (int i = start; i < end; i++) {
			RoutePoint src = getPath().getPoint(i);
			RoutePoint next = getPath().getNextPoint(i);
			final double a = c;
			final double b = SphericalUtil.c(vehicle.getLatLng(), next.getPosition());
			final double base = src.getSegmentLength();
			c = b;

			/** if co-linear (the point and src and next is on a line) - then: b + a - c = 0 */
			double detour = a + b - base;
			// A detour of zero or less (collinear, or rounding) gives distance 0. Any stored value
			// is below 40.
			if (detour > 40)
				continue;

			double distance = 0;
			if (!(detour <= 0))
				distance = heightOrSide(a, b, base);

			if (distance < 40)
				distances.put(i, Double.valueOf(distance));
		}
		
		return distances;
	}
	
	/** Merge the segments with equal end-start coordinates.
	 * Not only merge but determine the minimal deviation segment as well */
	private void mergeDuplicates(SparseArray<Double> distances) {
		// Keys that are position apart form a series. The smaller value survives and i-- rechecks
		// the same slot. Keys 3,4,5 with values 1,2,3 collapse to {3:1}.
		int position = 1;	// the length of series
		for (int i = 0; i < distances.size() - 1; i++)
			if (distances.keyAt(i) + position == distances.keyAt(i + 1)) {
				if (distances.valueAt(i).doubleValue() < distances.valueAt(i + 1).doubleValue())
					position += 1;
				else
					position = 1;
				
				if (distances.valueAt(i).doubleValue() < distances.valueAt(i + 1).doubleValue()) {
					distances.removeAt(i + 1);
				} else {
					distances.removeAt(i);
				}
				i--;
			} else {
				position = 1;	// reset the length of series
			}
	}
	
	/** Detect the most probable line */
	private boolean isDominant(SparseArray<Double> distances, int index) {
		// The values here are the weights written by assignSegment, not distances. Empty or absent
		// key gives false. A lone entry needs more than .75; otherwise the winner must beat every
		// other by more than .6.
		Double maximal = distances.get(index);
		if (distances.size() == 0 || maximal == null)
			return false;
		if (distances.size() == 1)
			return maximal > .75d;
		
		double max = 0;
		int current = distances.indexOfKey(index);
		for (int i = 0; i < distances.size(); i++) {
			Double value = distances.valueAt(i);
			if (i != current && value > max)
				max = value;
		}

		return maximal - max > .6d ? true : false;
	}

	/** Assign the most probable route segment and update the movement direction */
	public synchronized int assignSegment(Vehicle vehicle) {
		final SparseArray<Double> distances = computeDistances(vehicle);	// compute distances to neighbor segments
		if (distances.size() == 0)
			return -1;
		
		mergeDuplicates(distances);

		// Without a reported speed the factor is 1.
		double velocity = vehicle.hasSpeed()
			? android.support.v4.c.a_2.a(vehicle.getSpeed() + 1, 1, 12) / 12d
			: 1d;

		int heading = vehicle.hasHeading()
			? vehicle.getHeading()
			: bearing;
		int index = -1;
		double sum = 0;

		for (int i = 0; i < distances.size(); i++) {
			int current = distances.keyAt(i);

			// Closer segments score higher: 0 m gives 45/40 = 1.125, 39 m gives 0.15.
			double maxDistance = 45d - Math.max(0d, distances.valueAt(i).doubleValue());
			double diff = maxDistance / 40d;
			
			// weigh the segment by how well the heading matches its direction
			double alpha = 0.75;
			// With a heading, a matching bearing gives 1, 45 degrees off gives .75, and opposite
			// gives 0. With neither a heading nor turning, .75 is used.
			if (vehicle.hasHeading() || isTurning())
				alpha = (180 - RouteShape.angularDistance(heading, getPath().getPoint(current).getBearing())) / 180d;

			diff = android.support.v4.c.a_2.a(diff, 0d, 1d) * velocity * alpha;

			// Prefer segments ahead of the previously assigned position along the route
			if (vehicle.getTimeMillis() - timestamp < 100000 && lastSegment != 0) {
				double length = getPath().getTotalLength();
				double distance = 10 + length + (getPath().getPoint(current).getOffset() + cosineDistance(current, vehicle.getLatLng()))
					- (getPath().getPoint(this.currentIndex).getOffset() + distanceAlong);
				
				diff *= (length - distance % length) / length;
			}

			if (diff > sum) {
				index = current;
				sum = diff;
			}
			// Weights replace distances so isDominant compares weights.
			distances.put(current, Double.valueOf(diff));
		}

		if (index > -1) {
            int lastSeg = route.getDirectionAtIndex(index);

            // Accept the clue when it is really a clue
            if (isDominant(distances, index) || lastSeg == lastSegment)
                lastSegment = lastSeg;
            else
                lastSegment = 0;

            currentIndex = index;
            distanceAlong = cosineDistance(index, vehicle.getLatLng());
            lastTime = vehicle.getTimeMillis();

            // Heading 90 is the value isTurning treats as no bearing. Here it is replaced by the
            // segment bearing.
            if (vehicle.getDirection() != 0 &&
                    vehicle.getHeading() == 90) {
                vehicle.setHeading((int) getPath().getPoint(index).getBearing());
            }
		}

		return index;
	}

    public LatLng getPosition() {
        return position;
    }
    public Route getRoute() {
		return route;
	}
	public RouteShape getPath() {
		return route.getPath();
	}
	public long getTime() {
		return timestamp;
	}
	public int getBearing() {
		return bearing;
	}
	public double getSpeedMs() {
		if (hasSpeed())
			return ((double)speed) / 3.6;
		if (isTurning())
			return 6d;
		else
			return 0d;
	}
	public int getIndex() {
		return currentIndex;
	}
	public double getDistance() {
		return distanceAlong;
	}
	public long getLastTime() {
		return lastTime;
	}

    public String getName() {
        return routeName;
    }
	public int getSpeed() {
		return speed;
	}
	public String getTag() {
		return tag;
	}
	public int getKind() {
		return kind;
	}
	public boolean isReady() {
		return ready;
	}
	public boolean hasSpeed() {
		return speed != -1;
	}
	public boolean isTurning() {
		return bearing != 90;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

    public void update(Vehicle vehicle) {
        this.position = vehicle.getLatLng();
        this.speed = vehicle.getSpeed();
        // A stopped report without heading keeps the last bearing.
        if (vehicle.getSpeed() != 0 || vehicle.hasHeading())
            this.bearing = vehicle.getHeading();
        // The offset is updated only when a report is ahead of server time. It is truncated to
        // whole seconds (2750 ms gives 2000) and kept for later reports.
        if (vehicle.getTimeMillis() - Utils.getServerTime() >0)
            timeOffset = (vehicle.getTimeMillis() - Utils.getServerTime()) /1000 *1000;
        this.timestamp = vehicle.getTimeMillis() - timeOffset;
    }
}
