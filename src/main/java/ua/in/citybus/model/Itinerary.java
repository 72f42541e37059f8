/*
 * Describes one journey option and the numbers used to rank it. Ride lengths come from the routes'
 * stop tables and are cached on first use. Arrival time adds the stops' distances to the rides,
 * while cost and interval sums come from the routes. The two legs are kept as parallel fields that
 * the position-based getters pick from, and the whole state, caches included, travels through a
 * Parcel.
 */
package ua.in.citybus.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A trip option: one route (legType 1) or two routes joined by a transfer (legType 2). compareTo
 * orders by cost, then time, then intervals.
 */
public class Itinerary implements Parcelable, Comparable
{
    /**
     * Selection flag for the list: both constructors start it true, and afterwards only setChecked
     * changes it.
     */
    private boolean active;
    private Route firstRoute;
    private Route secondRoute;
    private Stop startStop;
    private Stop endStop;
    private Stop transferStartStop;
    private Stop transferEndStop;
    /**
     * Direction of each leg on its route, passed to getDistanceBetween. transferDirection is also
     * compared with Route.DIRECTION_BACKWARD to pick the run length used for wrapping.
     */
    private byte direction;
    private byte transferDirection;
    /**
     * 1 or 2 as set by the constructors; isSingleLeg, isTransfer, getCost, the ranks and
     * getArrivalTime all branch on it.
     */
    private int legType;

    /**
     * Null until first computed; kept in the parcel so the lookups are not repeated.
     */
    private Double cachedLength;
    /**
     * Stores the value after any wrap, so the wrap is applied only once.
     */
    private Double cachedTransferLength;

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this static field named CREATOR; Android uses it to rebuild itineraries
     * and arrays of them.
     */
    public static final Parcelable.Creator<Itinerary> CREATOR = new Parcelable
            .Creator<Itinerary>() {

        @Override
        public Itinerary createFromParcel(Parcel source)
        {
            return new Itinerary(source);
        }

        @Override
        public Itinerary[] newArray(int size)
        {
            return new Itinerary[size];
        }
    };

    /**
     * Must read in exactly the order writeToParcel writes. For a single leg the second route and
     * transfer stops are null.
     */
    public Itinerary(Parcel in)
    {
        firstRoute = in.readParcelable(Route.class.getClassLoader());
        secondRoute = in.readParcelable(Route.class.getClassLoader());
        startStop = in.readParcelable(Stop.class.getClassLoader());
        endStop = in.readParcelable(Stop.class.getClassLoader());
        transferStartStop = in.readParcelable(Stop.class.getClassLoader());
        transferEndStop = in.readParcelable(Stop.class.getClassLoader());
        // readValue restores null for a length that was never computed, so the lookup still runs
        // lazily after unparcelling.
        cachedLength = (Double) in.readValue(Double.class.getClassLoader());
        cachedTransferLength = (Double) in.readValue(Double.class.getClassLoader());
        direction = in.readByte();
        transferDirection = in.readByte();
        // active travels as a single byte, and any non-zero value means true.
        active = in.readByte() != 0;
        legType = in.readInt();
    }

    /**
     * Transfer trip: busFirst runs from begStop to endStop, then busSecond from transferBegStop to
     * transferEndStop.
     */
    public Itinerary
            (
                    Route busFirst,
                    Route busSecond,
                    Stop begStop,
                    Stop endStop,
                    Stop transferBegStop,
                    Stop transferEndStop,
                    byte direction,
                    byte transferDirection
            )
    {
        // Only this constructor sets a second route, so getCost and the ranks read secondRoute
        // only when legType is 2.
        legType = 2;
        firstRoute = busFirst;
        secondRoute = busSecond;
        startStop = begStop;
        this.endStop = endStop;
        transferStartStop = transferBegStop;
        this.transferEndStop = transferEndStop;
        this.direction = direction;
        this.transferDirection = transferDirection;
        active = true;
    }

    public Itinerary(Route bus, Stop stopFrom, Stop stopTo, byte direction)
    {
        // secondRoute, the transfer stops, transferDirection and both caches keep their defaults
        // (null or 0).
        legType = 1;
        firstRoute = bus;
        startStop = stopFrom;
        endStop = stopTo;
        this.direction = direction;
        active = true;
    }

    public double getArrivalTime()
    {
        double totalTime;
        double rideTime;

        // Any legType other than 2 is timed as a single ride.
        if(legType != 2)
        {
            // Example: a length of 800 gives a ride of 100, and stop distances of 50 and 30 bring
            // the total to 180.
            rideTime = getLength() / 8;
            totalTime = startStop.getDistance() + rideTime + endStop.getDistance();

            return totalTime;
        }

        rideTime = getLength() / 8;
        // The gap between the two rides is endStop.distanceTo(transferStartStop).
        totalTime = startStop.getDistance() + rideTime + endStop.distanceTo(transferStartStop);
        // Example: a start distance of 50 plus a first ride of 100 plus a gap of 20 gives 170. A
        // transfer length of 400 then adds a ride of 50, and a last distance of 30 brings the
        // total to 250.
        rideTime = getTransferLength() / 8;
        totalTime = totalTime + rideTime + transferEndStop.getDistance();

        return totalTime;
    }

    public void setChecked(boolean isActive)
    {
        active = isActive;
    }

    /**
     * Position 0 gives the first leg and any other value the second, which is null on a single
     * leg. getStartStopAt, getEndStopAt and getDirectionAt follow the same rule.
     */
    public Route getRouteAt(int position)
    {
        return (position == 0) ? firstRoute : secondRoute;
    }

    /**
     * Lower sorts first. On equal cost, arrival times are compared after rounding each, so times
     * that round alike tie. For example, 12.6 vs 13.3 ties and falls through to the intervalMin
     * sums, then the intervalMax sums.
     */
    public int compareWith(Itinerary pi)
    {
        // Returns only -1, 0 or 1, which is what compareTo and sorting rely on.
        int comparison = 0;
        // Unequal costs decide the order alone, whatever the times, so a cost of 8 sorts before
        // 10.
        float costSelf = getCost();
        float costOther = pi.getCost();

        // Exact float equality of the summed prices.
        if (costSelf == costOther)
        {
            // Math.round turns each time into a whole long before subtracting, so the second
            // rounding leaves the offset unchanged. For example, 12.4 against 13.6 gives 12 - 14 =
            // -2, which returns -1.
            double timeOffset = Math.round(getArrivalTime()) - Math.round(pi.getArrivalTime());
            double roundedOffset = Math.round(timeOffset);

            if (roundedOffset == 0)
            {
                // Only equal rounded times reach the interval sums: the primary rank decides
                // first, and the secondary rank breaks its ties.
                if (getPrimaryRank() == pi.getPrimaryRank())
                {
                    if (getSecondaryRank() == pi.getSecondaryRank())
                        comparison = 0;
                    else if (getSecondaryRank() < pi.getSecondaryRank())
                        comparison = -1;
                    else
                        comparison = 1;
                }
                else if (getPrimaryRank() < pi.getPrimaryRank())
                    comparison = -1;
                else
                    comparison = 1;
            }
            else if (roundedOffset < 0)
                comparison = -1;
            else
                comparison = 1;
        }
        else if (getCost() < pi.getCost())
            comparison = -1;
        else
            comparison = 1;

        return comparison;
    }

    public double getLength()
    {
        // Computed once, so later calls and parcelled copies reuse the value even if the route's
        // stop table changes.
        if (cachedLength == null)
        {
            // Both stops must appear in the first route's timings for this direction.
            cachedLength = firstRoute.getRouteStops().getDistanceBetween(startStop.getId
                    (), endStop.getId(), direction);
        }

        return cachedLength;
    }

    public Stop getStartStopAt(int position)
    {
        return (position == 0) ? startStop : transferStartStop;
    }

    /**
     * Returns the length along the second route between the transfer stops,
     * wrapping around the route when the end stop lies behind the start stop.
     *
     * @return length
     */
    public double getTransferLength()
    {
        if (cachedTransferLength == null)
        {
            // A zero or positive difference is kept as it is; only a negative one is wrapped
            // below.
            cachedTransferLength = secondRoute.getRouteStops().getDistanceBetween(transferStartStop
                    .getId(), transferEndStop.getId(), transferDirection);

            // negative difference: add one full run of the route
            if (cachedTransferLength < 0)
            {
                // Direction 2 uses the backward run and any other value the forward run. A
                // difference of -300 on a forward length of 5000 gives 4700.
                double relayRouteLength = (transferDirection == Route.DIRECTION_BACKWARD) ? secondRoute
                        .getBackwardLength()
                        : secondRoute.getForwardLength();
                cachedTransferLength = relayRouteLength + cachedTransferLength;
            }
        }

        return cachedTransferLength;
    }

    public Stop getEndStopAt(int position)
    {
        return (position == 0) ? endStop : transferEndStop;
    }

    public Route getRouteA()
    {
        return firstRoute;
    }

    public byte getDirectionAt(int position)
    {
        return (position == 0) ? direction : transferDirection;
    }

    /**
     * Null for a single-leg itinerary, as are getStartStopB and getFinishStopB.
     */
    public Route getRouteB()
    {
        return secondRoute;
    }

    public Stop getFinishStopA()
    {
        return endStop;
    }

    public Stop getStartStopA()
    {
        return startStop;
    }

    public Stop getFinishStopB()
    {
        return transferEndStop;
    }

    public Stop getStartStopB()
    {
        return transferStartStop;
    }

    public boolean isChecked()
    {
        return active;
    }

    public int getType()
    {
        return legType;
    }

    public float getCost()
    {
        // Prices are float, so compareWith compares this sum for exact equality.
        float cost = 0;

        // The second price counts only on a transfer, the only case where secondRoute is set.
        if (isTransfer())
            cost = firstRoute.getPrice() + secondRoute.getPrice();
        else
            cost = firstRoute.getPrice();

        return cost;
    }

    public int getPrimaryRank()
    {
        int rank = 0;

        // Sums the intervalMin of the routes used; smaller ranks first in compareWith.
        if (isTransfer())
            rank = firstRoute.getIntervalMin() + secondRoute.getIntervalMin();
        else
            rank = firstRoute.getIntervalMin();

        return rank;
    }

    public int getSecondaryRank()
    {
        // Sums intervalMax the same way; compareWith uses it only when the cost, the rounded time
        // and the intervalMin sums all tie.
        int rank;

        if (isTransfer())
            rank = firstRoute.getIntervalMax() + secondRoute.getIntervalMax();
        else
            rank = firstRoute.getIntervalMax();

        return rank;
    }

    public boolean isSingleLeg()
    {
        // A legType other than 1 or 2 makes both this and isTransfer false.
        return legType == 1;
    }

    public boolean isTransfer()
    {
        return legType == 2;
    }

    @Override
    public int compareTo(Object o)
    {
        // Any other type throws ClassCastException.
        return compareWith((Itinerary) o);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the reading constructor field for field; for a single leg the
        // second route and transfer stops are written as null.
        dest.writeParcelable(firstRoute, flags);
        dest.writeParcelable(secondRoute, flags);
        dest.writeParcelable(startStop, flags);
        dest.writeParcelable(endStop, flags);
        dest.writeParcelable(transferStartStop, flags);
        dest.writeParcelable(transferEndStop, flags);
        // writeValue keeps unfilled caches null across the parcel.
        dest.writeValue(cachedLength);
        dest.writeValue(cachedTransferLength);
        dest.writeByte(direction);
        dest.writeByte(transferDirection);
        // Written as 1 or 0 to match the non-zero test on reading.
        dest.writeByte(active ? (byte) 1 : (byte) 0);
        dest.writeInt(legType);
    }
}
