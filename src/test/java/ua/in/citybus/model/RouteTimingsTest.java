/*
 * Checks RouteTimings, built from forward and backward stop lists given as strings, in two ways:
 * placing each stop on a segment of a RouteShape path by its distance, and keeping the first stop
 * of a one-way route usable for trips.
 */
package ua.in.citybus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteTimingsTest {

    /** The trip map snaps each stop to the path segment its distance falls on (offsets 0..330). */
    @Test
    public void stopsGetTheGraphIndexOfTheirDistance() {
        // The third value of each entry is a segment length, so the segments start at 0, 100, 150,
        // 180, 300 and 330 and the path ends at 400.
        RouteShape shape = RouteShape.fromJson("[[0,0,100,90],[0,1,50,90],[0,2,30,90],"
                + "[0,3,120,270],[0,2,30,270],[0,1,70,270]]");
        RouteTimings timings = new RouteTimings("[[10,0,0],[11,10,150],[12,20,165],[13,30,180]]",
                "[[13,0,0],[14,10,150],[10,20,220]]", false);
        // The 3 matches segment 3, which starts at 180 m, the split that the backward distances
        // are counted from.
        timings.locateStops(shape, 3);
        // A distance on a boundary takes the segment that starts there: 150 gives 2 (not 1), and
        // 180 gives 3.
        int[] forward = {0, 2, 2, 3};
        for (int i = 0; i < forward.length; i++)
            assertEquals(forward[i], timings.getForwardTimes().get(10 + i).getSegmentIndex());
        // Backward starts at the split (180 m); the closing point stays on the last segment.
        assertEquals(3, timings.getBackwardTimes().get(13).getSegmentIndex());
        // Stop 14 lies 150 m past the split: 180 + 150 = 330, the start of segment 5.
        assertEquals(5, timings.getBackwardTimes().get(14).getSegmentIndex());
        // Stop 10 at 220 m lands at 180 + 220 = 400, the very end of the path, which has no
        // segment of its own.
        assertEquals(5, timings.getBackwardTimes().get(10).getSegmentIndex());
    }

    /** A one-way route whose first stop does not come back: trips from that stop run forward. */
    @Test
    public void singleDirectionRouteKeepsItsFirstStop() {
        // The backward list is empty ("[]") and the flag is true, so stop 10 appears only as the
        // forward start.
        RouteTimings timings = new RouteTimings("[[10,0,0],[11,60,400],[12,120,800]]", "[]", true);
        assertTrue(timings.hasStop(10));
        assertEquals(1, timings.getDirectionBetween(10, 12));
    }
}
