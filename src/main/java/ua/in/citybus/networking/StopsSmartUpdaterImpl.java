/*
 * Fetches arrivals for one stop from two kinds of source and merges them into ArrivalItem values.
 * The stop's tracker id is split on semicolons. Five-character codes query the vehicle service and
 * all others query the timetable service, whose rows are first turned into VehicleEntry objects by
 * matching route type and name. Each request turns a failure into a list holding only null.
 * mergeResults joins the lists and throws only when every source failed, and loadingState moves to
 * 1, then to 200 or 500. Lookups built in the constructor translate tracker ids to local route
 * ids.
 */
package ua.in.citybus.networking;

import a.aa;
import a.ac;
import a.u;

import android.util.SparseArray;

import c.c.s;
import c.c.t;
import c.m;

import io.b.f_2;
import io.b.i_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

public class StopsSmartUpdaterImpl extends StopsSmartUpdater {
    /**
     * Its tracker lookup is filled by the constructor, and convert depends on it.
     */
    private RouteArrivalConverter converter = new RouteArrivalConverter();
    private VehicleApi vehicleApi;
    private TimetableApi timetableApi;
    private Stop stop;

    /**
     * Keyed by route type, then route name, giving the tracker id. toArrivals reads it.
     */
    private SparseArray<android.support.v4.h.a_2<String, Integer>> routeIdsByTypeAndName = new SparseArray<>();

    /**
     * Both lookups are filled once from the city's routes: route ids by tracker id for the
     * converter, and tracker ids by type and name for the timetable rows.
     */
    public StopsSmartUpdaterImpl() {
        for (Route route : CityBusApplication.getInstance().getDbHelper().findRoutes(null, null)) {
            // SparseArray.put replaces any earlier value, so when two routes share a tracker id
            // the later one wins.
            converter.routeIdsByTracker.put(route.getTrackerId(), route.getId());
            // An inner map is created the first time a type appears.
            if (routeIdsByTypeAndName.indexOfKey(route.getType()) < 0) {
                routeIdsByTypeAndName.put(route.getType(), new android.support.v4.h.a_2<>());
            }
            routeIdsByTypeAndName.get(route.getType()).put(route.getName(), route.getTrackerId());
        }
    }

    private static ac addJsonHeaders(u.a_2 chain) throws IOException {
        // Rebuilds the request from chain.a() with Accept set to application/json, then passes it
        // on through chain.a(...).
        aa request = chain.a();
        return chain.a(request.e()
                .a("Accept", "application/json")
                .a(request.b(), request.d())
                .a("User-Agent")
                .a());
    }

    private VehicleApi getVehicleApi() {
        // Created on first use and cached, so later calls share one client. The timetable getter
        // does the same.
        if (vehicleApi == null) {
            ApiClientFactory api = new ApiClientFactory("http://82.207.107.126:13541/");
            vehicleApi = api.createService(VehicleApi.class, StopsSmartUpdaterImpl::addJsonHeadersForStops);
        }
        return vehicleApi;
    }

    private TimetableApi getTimetableApi() {
        if (timetableApi == null) {
            ApiClientFactory api = new ApiClientFactory("https://lad.lviv.ua/");
            timetableApi = api.createService(TimetableApi.class, StopsSmartUpdaterImpl::addJsonHeaders);
        }
        return timetableApi;
    }

    @Override
    public void fetchArrivals(Stop stop) {
        this.stop = stop;
        // A stop can carry several codes. Each code becomes its own request, and mergeResults
        // counts the failed ones.
        String[] codes = this.stop.getTrackerId().split(";");
        List<f_2<List<VehicleEntry>>> requests = new ArrayList<>();
        for (String code : codes) {
            f_2<List<VehicleEntry>> request;
            // Length 5 is the only test for the vehicle service. Any other length, including an
            // empty code, goes to the timetable service.
            if (code.length() == 5) {
                request = getVehicleApi().getStopInfo(code)
                        .b(io.b.h.a_2.b())
                        .a((io.b.d.e) ((io.b.d.e<m, i_2>) response -> extractVehicles(response)))
                        .b(Collections.singletonList(null));
            } else {
                // On failure this request, like the one above, yields a list holding only null,
                // which is the marker that mergeResults counts as a failed source.
                request = getTimetableApi().getStopSchedule(code)
                        .b(io.b.h.a_2.b())
                        .a((io.b.d.e) ((io.b.d.e<m, i_2>) response -> toArrivals(response)))
                        .b(Collections.singletonList(null));
            }
            requests.add(request);
        }
        // mergeResults combines all requests. onLoadingStarted sets 1 and onLoadingFailed sets
        // 500. The two helpers call d with 20000 and 2500 ms.
        disposables.a(f_2.a(requests, StopsSmartUpdaterImpl::mergeResults)
                .b(io.b.h.a_2.b())
                .a(io.b.a.b.a_2.a())
                .b(this::onLoadingStarted)
                .a((io.b.d.d<Throwable>) this::onLoadingFailed)
                .d(StopsSmartUpdaterImpl::applyLongTimeout)
                .e(StopsSmartUpdaterImpl::applyShortTimeout)
                .a(this::onArrivalsLoaded, StopsSmartUpdaterImpl::ignoreError));
    }

    private static i_2 extractVehicles(m response) {
        // The body's list is used only when e() holds and f() is non-null. Otherwise the one-null
        // marker is returned.
        return f_2.a((response.e() && (response.f() != null)) ?
                ((VehicleListResponse) response.f()).data : Collections.singletonList(null));
    }

    private static List mergeResults(Object[] results) throws Exception {
        // Example: with three codes of which one failed, the other two lists are merged and the
        // count is 1. If all three fail, the count reaches 3 and the exception takes the error
        // path. No results at all gives an empty list.
        if (results.length > 0) {
            List<VehicleEntry> merged = new ArrayList<>();
            int nullResults = 0;
            for (Object part : results) {
                List<VehicleEntry> partList = (List<VehicleEntry>) part;
                // A list holding only null marks a failed source
                if (partList.size() == 1 && partList.get(0) == null) {
                    nullResults++;
                } else {
                    merged.addAll(partList);
                }
            }
            if (nullResults == results.length) {
                throw new Exception();
            }
            return merged;
        }
        return Collections.emptyList();
    }

    private static i_2 applyLongTimeout(f_2 single) {
        return single.d(20000L, TimeUnit.MILLISECONDS).a(io.b.a.b.a_2.a());
    }

    private static i_2 applyShortTimeout(f_2 single) {
        return single.d(2500L, TimeUnit.MILLISECONDS).a(io.b.a.b.a_2.a());
    }

    private i_2 toArrivals(m response) {
        List<VehicleEntry> result;
        if (response.e() && (response.f() != null)) {
            result = new ArrayList<>();
            for (TimetableEntry entry : ((TimetableResponse) response.f()).data) {
                int type = 0;
                // bus gives type 1, trol gives 2 and anything else gives 3. A row is matched only
                // if these equal the types stored on routes.
                if (entry.type.equals("bus")) {
                    type = 1;
                } else if (entry.type.equals("trol")) {
                    type = 2;
                } else {
                    type = 3;
                }
                // A name ending in the tested character becomes type 6, whatever its vehicle_type.
                if (entry.routeName.endsWith("\u041d")) {
                    type = 6;
                }
                // The regex drops up to two non-digits before the first digit run, then fixed
                // replacements follow. Example: T30 lowercases to t30 and becomes 30.
                String routeName = entry.routeName.toLowerCase().replaceFirst("[^\\d]{0,2}(\\d+.*)", "$1")
                        .replace("a", "\u0430").replace("\u043d", "").replace("\u0430\u0435\u043a\u0441\u043f\u0440\u0435\u0441", "\u0415");
                // An unknown type falls back to a new empty map rather than null. A row whose name
                // is not found is skipped.
                Integer trackerId = routeIdsByTypeAndName.get(type, new android.support.v4.h.a_2<>()).get(routeName);
                if (trackerId != null) {
                    VehicleEntry vehicle = new VehicleEntry();
                    vehicle.routeTrackerId = trackerId;
                    // Empty plates give the converter's replace a non-null string. vehicleId stays
                    // 0.
                    vehicle.licensePlates = "";
                    vehicle.lowFloor = entry.lowFloor;
                    // The estimate is stored in seconds. Text starting with < counts as 0;
                    // otherwise the digits are parsed and multiplied by 60, so digits that
                    // Utils.parseDigits reads as 12 give 720.
                    vehicle.estimate = (entry.estimate.startsWith("<") ? 0 :
                            Utils.parseDigits(entry.estimate.replaceAll("[^\\d]", ""))) * 60;
                    result.add(vehicle);
                }
            }
        } else {
            // A failed or empty response gives the same one-null marker as the vehicle source.
            result = Collections.singletonList(null);
        }
        return f_2.a(result);
    }

    private void onLoadingStarted(io.b.b.b_2 disposable) {
        loadingState.a(1);
    }

    private void onLoadingFailed(Throwable throwable) {
        loadingState.a(500);
    }

    /**
     * onLoadingFailed, earlier in the chain, has already set the failure state, so this final
     * handler only absorbs the error.
     */
    private static void ignoreError(Throwable throwable) {
        // No-op
    }

    private void onArrivalsLoaded(List arrivals) {
        // Entries whose tracker id has no local route are dropped before the success state is set.
        this.arrivals = converter.convertAll(arrivals);
        loadingState.a(200);
    }

    /**
     * Performs the same header rewrite as addJsonHeaders and serves the vehicle service.
     */
    private static ac addJsonHeadersForStops(u.a_2 chain) throws IOException {
        aa request = chain.a();
        return chain.a(request.e()
                .a("Accept", "application/json")
                .a(request.b(), request.d())
                .a("User-Agent")
                .a());
    }

    /**
     * The vehicle call sends the code as the stopCode query value; the timetable call puts it in
     * the path.
     */
    private interface VehicleApi {
        @c.c.f(a = "tms/loda/api/API_KEY/GetStopInfo")
        f_2<m<VehicleListResponse>> getStopInfo(@t(a = "stopCode") String stopCode);
    }

    private interface TimetableApi {
        @c.c.f(a = "api/stops/{code}")
        f_2<m<TimetableResponse>> getStopSchedule(@s(a = "code") String stopCode);
    }

    private class VehicleListResponse {
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "Data")
        List<VehicleEntry> data;
    }

    private static class VehicleEntry {
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "VehicleName")
        String licensePlates;
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "VehicleId")
        int vehicleId;
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "LowFloor")
        boolean lowFloor;
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "RouteId")
        int routeTrackerId;
        /**
         * Seconds until arrival. The converter divides by 60 for minutes and multiplies by 1000 to
         * add to the current millis.
         */
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "TimeToPoint")
        int estimate;
    }

    private static class TimetableResponse {
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "timetable")
        List<TimetableEntry> data;
    }

    private static class TimetableEntry {
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "vehicle_type")
        String type;
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "route")
        String routeName;
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "lowfloor")
        boolean lowFloor;
        /**
         * Free text. toArrivals reads a leading < as zero and otherwise keeps only the digits.
         */
        @com.google.b.a.a_2
        @com.google.b.a.c_2(a = "time_left")
        String estimate;
    }

    private class RouteArrivalConverter extends ArrivalConverter<VehicleEntry> {
        private SparseArray<Long> routeIdsByTracker = new SparseArray<>();

        @Override
        ArrivalItem convert(VehicleEntry input) {
            // Nulls and unmapped tracker ids return null, so convertAll leaves them out. Minutes
            // round up: 420 s gives 7 and 61 s gives 2. The second argument is the local route id,
            // the time text uses the device clock, and status is always 2.
            return (input == null || routeIdsByTracker.indexOfKey(input.routeTrackerId) < 0) ? null :
                    new ArrivalItem(
                            input.vehicleId,
                            routeIdsByTracker.get(input.routeTrackerId),
                            input.licensePlates.replace(" ", ""),
                            input.lowFloor,
                            (int) Math.ceil(input.estimate / 60.0),
                            Utils.formatDate("HH:mm", System.currentTimeMillis() + input.estimate * 1000),
                            2);
        }
    }
}
