// Stand-in for the app's backend server: its data set (cities, per-version routes and stops) and the answers built from it.
package citybus.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Loads data/cities.json and data/&lt;code&gt;/&lt;version&gt;.json. A version file lists stops
 * {id,name,lat,lng} and routes whose "forward"/"backward" sequences hold stop ids and [lat,lng]
 * waypoints; the client fields (points, stops_forward/backward, lengths, midpoint, a stop's
 * routes) are computed from them. Each city publishes one version, by default its newest.
 */
final class TransitData {
    static final double EARTH_RADIUS = 6371009;
    /** Seconds a vehicle is assumed to stand at each stop, added to the timetable column. */
    static final int DWELL_SECONDS = 20;

    final String app;
    final List<City> cities = new ArrayList<>();

    static final class City {
        long id;
        String code;
        Map<String, Object> meta;
        final TreeMap<Long, Version> versions = new TreeMap<>();
        volatile long published;
    }

    static final class Version {
        long number;
        /** Client JSON of every route / stop, by id. */
        final TreeMap<Long, Map<String, Object>> routes = new TreeMap<>();
        final TreeMap<Long, Map<String, Object>> stops = new TreeMap<>();
        final TreeMap<Long, Boolean> disabled = new TreeMap<>();
        /** Geometry of the enabled routes, for the vehicle simulation. */
        final List<Shape> shapes = new ArrayList<>();
    }

    /** A route's closed polyline as the client sees it. */
    static final class Shape {
        long routeId;
        String name;
        double[] lat;
        double[] lng;
        double[] seg;
        double[] bearing;
        double[] offset;
        int midpoint;
        double length;
        double speedKmh;
        int vehicles;
        int parked;
    }

    TransitData(File dir) throws IOException {
        Map<String, Object> root = asMap(Json.parse(read(new File(dir, "cities.json"))));
        app = (String) root.get("app");
        for (Object o : (List<?>) root.get("cities")) {
            City city = new City();
            city.meta = asMap(o);
            city.id = num(city.meta.get("id")).longValue();
            city.code = (String) city.meta.get("code");
            File[] files = new File(dir, city.code).listFiles((d, name) -> name.matches("\\d+\\.json"));
            if (files == null || files.length == 0) {
                throw new IOException("no versions for city " + city.code + " in " + dir);
            }
            for (File f : files) {
                Version v = loadVersion(f);
                city.versions.put(v.number, v);
            }
            city.published = city.versions.lastKey();
            cities.add(city);
        }
    }

    City city(String code) {
        for (City c : cities) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** The list changes whenever a city publishes another version, so its version follows them. */
    long citiesVersion() {
        long v = 0;
        for (City c : cities) {
            v = Math.max(v, c.published);
        }
        return v;
    }

    /** Client JSON of a city at one of its versions; logoBase is "http://host:port/". */
    Map<String, Object> cityJson(City city, long version, String logoBase) {
        Version data = city.versions.get(version);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : city.meta.entrySet()) {
            Object value = e.getValue();
            if (e.getKey().endsWith("_color") && value instanceof String) {
                value = (int) Long.parseLong(((String) value).substring(1), 16);
            } else if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                value = ((Double) value).longValue();
            }
            out.put(e.getKey(), value);
        }
        out.put("version", version);
        out.put("logo_url", logoBase + city.code + "/logo.png");
        TreeSet<Long> types = new TreeSet<>();
        for (Map.Entry<Long, Map<String, Object>> r : data.routes.entrySet()) {
            if (!data.disabled.get(r.getKey())) {
                types.add(num(r.getValue().get("type")).longValue());
            }
        }
        out.put("vehicle_types", new ArrayList<>(types));
        double s = 90, w = 180, n = -90, e = -180;
        for (Map<String, Object> stop : data.stops.values()) {
            double lat = num(stop.get("lat")).doubleValue();
            double lng = num(stop.get("lng")).doubleValue();
            s = Math.min(s, lat);
            n = Math.max(n, lat);
            w = Math.min(w, lng);
            e = Math.max(e, lng);
        }
        // South, west, north, east, widened by about 2 km.
        out.put("search_bounds", List.of(round(s - 0.02, 5), round(w - 0.03, 5), round(n + 0.02, 5), round(e + 0.03, 5)));
        return out;
    }

    /** The city database: a zip of routes.json and stops.json (JSON arrays, snake_case). */
    byte[] databaseZip(Version v) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("routes.json"));
            zip.write(Json.write(new ArrayList<>(v.routes.values())).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("stops.json"));
            zip.write(Json.write(new ArrayList<>(v.stops.values())).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /**
     * What the client must apply to go from one version to another. An unknown "from" (e.g. 0)
     * counts as an empty database, so everything is sent.
     */
    Map<String, Object> upgrade(City city, Version from, Version to, String logoBase) {
        Version base = from != null ? from : new Version();
        List<Object> routes = new ArrayList<>();
        List<Object> routesDisabled = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : to.routes.entrySet()) {
            long id = e.getKey();
            boolean wasDisabled = base.disabled.getOrDefault(id, false);
            boolean isDisabled = to.disabled.get(id);
            if (!base.routes.containsKey(id) || !withoutFlag(base.routes.get(id)).equals(withoutFlag(e.getValue()))
                    || (wasDisabled && !isDisabled)) {
                routes.add(e.getValue());
            }
            if (isDisabled && (!base.routes.containsKey(id) || !wasDisabled)) {
                routesDisabled.add(id);
            }
        }
        List<Object> stops = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> e : to.stops.entrySet()) {
            if (!e.getValue().equals(base.stops.get(e.getKey()))) {
                stops.add(e.getValue());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("city", cityJson(city, to.number, logoBase));
        out.put("stops_delete", missing(base.stops, to.stops));
        out.put("routes_delete", missing(base.routes, to.routes));
        out.put("routes", routes);
        out.put("routes_disabled", routesDisabled);
        out.put("stops", stops);
        return out;
    }

    private static Map<String, Object> withoutFlag(Map<String, Object> route) {
        Map<String, Object> copy = new LinkedHashMap<>(route);
        copy.remove("disabled");
        return copy;
    }

    private static List<Object> missing(Map<Long, ?> from, Map<Long, ?> to) {
        List<Object> ids = new ArrayList<>();
        for (Long id : from.keySet()) {
            if (!to.containsKey(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static Version loadVersion(File file) throws IOException {
        Map<String, Object> root = asMap(Json.parse(read(file)));
        Version v = new Version();
        v.number = Long.parseLong(file.getName().replace(".json", ""));
        Map<Long, Map<String, Object>> stopData = new TreeMap<>();
        for (Object o : (List<?>) root.get("stops")) {
            Map<String, Object> s = asMap(o);
            stopData.put(num(s.get("id")).longValue(), s);
        }
        Map<Long, TreeSet<Long>> routesAtStop = new TreeMap<>();
        for (Object o : (List<?>) root.get("routes")) {
            Map<String, Object> r = asMap(o);
            long id = num(r.get("id")).longValue();
            v.routes.put(id, buildRoute(file, r, stopData, routesAtStop, v));
        }
        for (Map.Entry<Long, Map<String, Object>> e : stopData.entrySet()) {
            Map<String, Object> s = e.getValue();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", e.getKey());
            out.put("tracker_id", s.containsKey("tracker_id") ? s.get("tracker_id") : String.format("%05d", e.getKey()));
            out.put("name", s.get("name"));
            out.put("lat", num(s.get("lat")));
            out.put("lng", num(s.get("lng")));
            StringBuilder ids = new StringBuilder();
            for (Long rid : routesAtStop.getOrDefault(e.getKey(), new TreeSet<>())) {
                ids.append(ids.length() > 0 ? "," : "").append(rid);
            }
            out.put("routes", ids.toString());
            v.stops.put(e.getKey(), out);
        }
        return v;
    }

    /** One direction: positions, the stops met on it and their distance from its start. */
    private static final class Leg {
        final List<double[]> pos = new ArrayList<>();
        final List<Long> stopIds = new ArrayList<>();
        /** Index in pos of each stop. */
        final List<Integer> stopPos = new ArrayList<>();
    }

    private static Leg leg(File file, List<?> sequence, Map<Long, Map<String, Object>> stops, long routeId,
                           Map<Long, TreeSet<Long>> routesAtStop) throws IOException {
        Leg leg = new Leg();
        for (Object item : sequence) {
            double[] p;
            if (item instanceof List) {
                p = new double[]{num(((List<?>) item).get(0)).doubleValue(), num(((List<?>) item).get(1)).doubleValue()};
            } else {
                long stopId = num(item).longValue();
                Map<String, Object> stop = stops.get(stopId);
                if (stop == null) {
                    throw new IOException(file + ": route " + routeId + " names unknown stop " + stopId);
                }
                p = new double[]{num(stop.get("lat")).doubleValue(), num(stop.get("lng")).doubleValue()};
            }
            if (!(item instanceof List)) {
                leg.stopIds.add(num(item).longValue());
                leg.stopPos.add(leg.pos.size());
                routesAtStop.computeIfAbsent(num(item).longValue(), k -> new TreeSet<>()).add(routeId);
            }
            leg.pos.add(p);
        }
        return leg;
    }

    private static Map<String, Object> buildRoute(File file, Map<String, Object> r, Map<Long, Map<String, Object>> stops,
                                                  Map<Long, TreeSet<Long>> routesAtStop, Version v) throws IOException {
        long id = num(r.get("id")).longValue();
        double speedKmh = num(r.get("avg_speed")).doubleValue();
        Leg forward = leg(file, (List<?>) r.get("forward"), stops, id, routesAtStop);
        Leg backward = r.containsKey("backward")
                ? leg(file, (List<?>) r.get("backward"), stops, id, routesAtStop) : null;

        // The closed polyline: the forward leg, then the backward leg starting at the far terminus
        // (index midpoint); the last point joins the first. Repeated terminus points are dropped.
        List<double[]> points = new ArrayList<>(forward.pos);
        int midpoint;
        if (backward == null) {
            if (points.size() > 1 && Objects.equals(list(points.get(0)), list(points.get(points.size() - 1)))) {
                points.remove(points.size() - 1);
            }
            midpoint = points.size();
        } else {
            if (list(forward.pos.get(forward.pos.size() - 1)).equals(list(backward.pos.get(0)))) {
                points.remove(points.size() - 1);
            }
            midpoint = points.size();
            points.addAll(backward.pos);
            if (list(backward.pos.get(backward.pos.size() - 1)).equals(list(forward.pos.get(0)))) {
                points.remove(points.size() - 1);
            }
        }
        int n = points.size();
        Shape shape = new Shape();
        shape.routeId = id;
        shape.name = (String) r.get("name");
        shape.lat = new double[n];
        shape.lng = new double[n];
        shape.seg = new double[n];
        shape.bearing = new double[n];
        shape.offset = new double[n];
        shape.midpoint = midpoint;
        shape.speedKmh = speedKmh;
        List<Object> pointRows = new ArrayList<>();
        double lengthForward = 0;
        for (int i = 0; i < n; i++) {
            double[] a = points.get(i);
            double[] b = points.get((i + 1) % n);
            shape.lat[i] = round(a[0], 6);
            shape.lng[i] = round(a[1], 6);
            shape.seg[i] = round(distance(a, b), 1);
            shape.bearing[i] = round(bearing(a, b), 1) % 360;
            shape.offset[i] = shape.length;
            shape.length += shape.seg[i];
            if (i < midpoint) {
                lengthForward += shape.seg[i];
            }
            pointRows.add(List.of(shape.lat[i], shape.lng[i], shape.seg[i], shape.bearing[i]));
        }
        double lengthBackward = backward == null ? 0 : shape.length - lengthForward;
        if (backward == null) {
            lengthForward = shape.length;
        }

        int intervalMin = num(r.get("interval_min")).intValue();
        int intervalMax = num(r.get("interval_max")).intValue();
        double loopSeconds = shape.length / (speedKmh / 3.6);
        shape.vehicles = (int) Math.max(2, Math.min(6, Math.round(loopSeconds / ((intervalMin + intervalMax) * 30.0))));
        shape.parked = r.containsKey("parked") ? num(r.get("parked")).intValue() : 0;
        boolean disabled = Boolean.TRUE.equals(r.get("disabled"));
        v.disabled.put(id, disabled);
        if (!disabled) {
            v.shapes.add(shape);
        }

        String name = (String) r.get("name");
        String digits = name.replaceFirst("^(\\d*).*$", "$1");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", id);
        out.put("tracker_id", r.containsKey("tracker_id") ? num(r.get("tracker_id")).longValue() : id);
        out.put("type", num(r.get("type")).intValue());
        out.put("name", name);
        out.put("name_numeric", digits.isEmpty() ? 0 : Integer.parseInt(digits));
        out.put("price", num(r.get("price")));
        out.put("interval_min", intervalMin);
        out.put("interval_max", intervalMax);
        out.put("midpoint", midpoint);
        out.put("points", Json.write(pointRows));
        out.put("stops_forward", Json.write(timetable(forward, shape, 0)));
        out.put("stops_backward", Json.write(backward == null ? Collections.emptyList() : timetable(backward, shape, midpoint)));
        out.put("length_forward", round(lengthForward, 1));
        out.put("length_backward", round(lengthBackward, 1));
        out.put("work_start", r.get("work_start"));
        out.put("work_end", r.get("work_end"));
        out.put("description", r.containsKey("description") ? r.get("description")
                : stops.get(forward.stopIds.get(0)).get("name") + " - "
                + stops.get(forward.stopIds.get(forward.stopIds.size() - 1)).get("name"));
        out.put("avg_speed", speedKmh);
        if (disabled) {
            out.put("disabled", true);
        }
        return out;
    }

    /**
     * Rows [stopId, seconds from the start of the direction, metres from the start of the direction]
     * of the leg that begins at point index start. A leg's i-th position is point start + i, where
     * the point count stands for the closing point (a dropped terminus).
     */
    private static List<Object> timetable(Leg leg, Shape shape, int start) {
        List<Object> rows = new ArrayList<>();
        int n = shape.offset.length;
        for (int i = 0; i < leg.stopIds.size(); i++) {
            int index = start + leg.stopPos.get(i);
            double metres = (index >= n ? shape.length : shape.offset[index]) - shape.offset[start];
            long seconds = Math.round(metres / (shape.speedKmh / 3.6)) + (long) DWELL_SECONDS * i;
            rows.add(List.of(leg.stopIds.get(i), seconds, round(metres, 1)));
        }
        return rows;
    }

    private static List<Double> list(double[] p) {
        return List.of(p[0], p[1]);
    }

    static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Initial bearing from a to b, degrees clockwise from north, 0 to 360. */
    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    static Number num(Object o) {
        if (!(o instanceof Number)) {
            throw new IllegalArgumentException("not a number: " + o);
        }
        return (Number) o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
