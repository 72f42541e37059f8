// Stand-in for the app's backend server: live vehicles moving along the routes of the data set.
package citybus.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Places each enabled route's vehicles on its closed polyline from the clock: they run at the
 * route's average speed, evenly spread, and report every REPORT_PERIOD ms (each with its own phase),
 * so a vehicle's position is the one at its last report time. A route's "parked" vehicles stand at
 * the first point and last reported one to two hours ago.
 */
final class VehicleSimulator {
    static final long REPORT_PERIOD = 10_000;

    /** The vehicles of the given routes, all as the client's JSON objects. */
    static List<Map<String, Object>> vehicles(List<TransitData.Shape> shapes, long now) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (TransitData.Shape shape : shapes) {
            double speed = shape.speedKmh / 3.6;
            for (int k = 0; k < shape.vehicles; k++) {
                long id = shape.routeId * 100 + k + 1;
                long phase = (id * 1000) % REPORT_PERIOD;
                long reported = Math.floorDiv(now - phase, REPORT_PERIOD) * REPORT_PERIOD + phase;
                // The route id shifts the whole fleet so routes are not in step.
                double along = (speed * reported / 1000.0 + shape.length * k / shape.vehicles
                        + shape.routeId * 137.0) % shape.length;
                out.add(vehicle(shape, id, k, along, (int) Math.round(shape.speedKmh), reported));
            }
            long parkedAt = (Math.floorDiv(now, 3_600_000L) - 1) * 3_600_000L;
            for (int k = 0; k < shape.parked; k++) {
                out.add(vehicle(shape, shape.routeId * 100 + 90 + k, shape.vehicles + k, 0, 0, parkedAt));
            }
        }
        return out;
    }

    private static Map<String, Object> vehicle(TransitData.Shape shape, long id, int k, double along, int speedKmh, long time) {
        int i = 0;
        while (i + 1 < shape.offset.length && shape.offset[i + 1] <= along) {
            i++;
        }
        int j = (i + 1) % shape.offset.length;
        double f = shape.seg[i] > 0 ? (along - shape.offset[i]) / shape.seg[i] : 0;
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", id);
        v.put("sn", "BC " + id + " AA");
        v.put("lt", TransitData.round(shape.lat[i] + (shape.lat[j] - shape.lat[i]) * f, 6));
        v.put("ln", TransitData.round(shape.lng[i] + (shape.lng[j] - shape.lng[i]) * f, 6));
        v.put("s", speedKmh);
        v.put("c", (int) Math.round(shape.bearing[i]) % 360);
        v.put("dir", i < shape.midpoint ? 1 : 2);
        v.put("d", time / 1000);
        v.put("r", shape.name);
        v.put("g", shape.name + "/" + (k + 1));
        v.put("td", 0);
        v.put("lf", k % 2 == 0);
        v.put("rid", shape.routeId);
        return v;
    }
}
