package ua.in.citybus.stops;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.m;
import android.support.v4.h.a_2;
import android.support.v4.h.f;

import c.c.o;
import c.c.t;

import io.b.f_2;
import io.b.i_2;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteArrivals;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehicleModel;
import ua.in.citybus.networking.ApiClientFactory;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.utils.ValueLiveData;

public class StopsSmartViewModel extends ViewModel {

	private final UpdateApi api;

	private List<Long> routeIds;
	private boolean loading = false;

	private io.b.b.a_2 disposables = new io.b.b.a_2();
	private a_2<Long, VehicleModel> arrivals = new a_2<>();
	private f<RouteArrivals> routeArrivals = new f<>();
	private m<Stop> stop = new m<>();

	// 0 = idle, 1 = request in progress, otherwise the result code (200, 400, 500)
	public ValueLiveData<Integer> statusCode = new ValueLiveData<>(0);

	public StopsSmartViewModel() {
		super();
		api = new ApiClientFactory(RemoteConfig.getPlaceholder()).createService(UpdateApi.class);
	}

	private static i_2 withShortTimeout(f_2 source) {
		return source
				.d(2500L, TimeUnit.MILLISECONDS)
				.a(io.b.a.b.a_2.a());
	}

	private static i_2 withLongTimeout(f_2 source) {
		return source
				.d(10000L, TimeUnit.MILLISECONDS)
				.a(io.b.a.b.a_2.a());
	}

	/**
	 * Cancels pending requests when the ViewModel is destroyed.
	 */
	@Override
	protected void onCleared() {
		cancelRequests();

		super.onCleared();
	}

	/**
	 * Called when a new stop is selected. Cancels running requests, clears current stop data
	 * and retrieves information for the given stop.
	 * <p>
	 * Passing the same stop does nothing.
	 *
	 * @param stop the newly selected stop
	 */
	public void setStop(Stop stop) {
		// Compares by identity, so a different but equal Stop object still triggers a reload.
		if (stop == this.stop.a()) {
			return;
		}

		// Requests for the previous stop are cancelled before its data is replaced. This also
		// resets loading, so the loadArrivals call below is not skipped.
		cancelRequests();

		this.stop.a(stop);
		this.routeIds = stop.getRouteIDs();
		arrivals.clear();
		// This must run before loadArrivals, because updateArrivals only adds vehicles whose route
		// has an entry here.
		refreshRouteArrivals(stop.getId());
		loadArrivals();
	}

	/**
	 * Loads stop arrival data from the network.
	 */
	public void loadArrivals() {
		// Only one request runs at a time, and a call made while one is pending is ignored.
		if (loading) {
			return;
		}

		loading = routeIds.size() > 0;
		// When the stop has no routes, no request is sent.
		if (routeIds.size() > 0) {
			disposables.a(api.fetchUpdate(routeIds)
					.b(io.b.h.a_2.b())
					.a(io.b.a.b.a_2.a())
					.b(this::onSubscribed)
					.a((io.b.d.d<Throwable>) this::onError)
					.d(StopsSmartViewModel::withLongTimeout)
					.e(StopsSmartViewModel::withShortTimeout)
					.c(this::handleResponse));
		}
	}

	public void cancelRequests() {
		// Resetting loading lets the next loadArrivals start a new request.
		loading = false;
		disposables.c();
	}

	/**
	 * Gets the vehicles arriving at this stop, keyed by vehicle id.
	 *
	 * @return the vehicles
	 */
	public a_2<Long, VehicleModel> getArrivals() {
		return arrivals;
	}

	/**
	 * Checks if data is currently being loaded
	 *
	 * @return true: currently retrieving data, false otherwise
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Gets the route arrivals at this stop, keyed by route id
	 *
	 * @return the routeArrivals
	 */
	f<RouteArrivals> getRouteArrivals() {
		return routeArrivals;
	}

	/**
	 * Collects, for every route of the stop, the arrivals entry of the given stop,
	 * looking in direction 1 first and in direction 2 otherwise.
	 *
	 * @param stopId id of the stop
	 */
	private void refreshRouteArrivals(long stopId) {
		routeArrivals.c();

		for (int i = 0; i < routeIds.size(); i++) {
			Route route = CityBusApplication.getInstance().getRouteStore().getRoute(routeIds.get(i));
			// Routes missing from the store are skipped, so their vehicles never get into
			// arrivals.
			if (route == null) {
				continue;
			}

			// Check direction 1 first
			RouteArrivals arrivals = (RouteArrivals) route.getStopsForDirection((byte) 1).a(stopId);
			if (arrivals == null) {
				// Check the other direction if nothing found
				arrivals = (RouteArrivals) route.getStopsForDirection((byte) 2).a(stopId);
			}

			// Preserve this route arrival if it's found
			if (arrivals != null) {
				routeArrivals.b(route.getId(), arrivals);
			}
		}
	}

	private void handleResponse(c.m response) {
		// Any unsuccessful response is reported as 400, whatever its actual code.
		if (response.e()) {
			Utils.syncServerTime(response);
			updateArrivals((List<Vehicle>) response.f());
			statusCode.a(200);
		} else {
			statusCode.a(400);
		}

		// Cleared in both branches so that the next loadArrivals can run.
		loading = false;
	}

	private void onSubscribed(io.b.b.b_2 disposable) {
		statusCode.a(1);
		loading = true;
	}

	/**
	 * Every error is reported as 500, whatever its cause.
	 */
	private void onError(Throwable throwable) {
		statusCode.a(500);
		loading = false;
	}

	/**
	 * Updates the vehicles in this stop. If an arriving vehicle is already in the stop's vehicle array
	 * it updates its internal data. If it's not, it is added. If a vehicle is older than the threshold,
	 * it is removed.
	 *
	 * @param vehicles the vehicles to update
	 */
	private void updateArrivals(List<Vehicle> vehicles) {
		// Read once so that all vehicles of one response are aged against the same time.
		final long serverTime = Utils.getServerTime();

		for (int i = 0; i < vehicles.size(); i++) {
			Vehicle vehicle = vehicles.get(i);
			long id = vehicle.getId();
			// A timestamp of 780000 at server time 1000000 is 220 s old, so the vehicle is
			// dropped. A timestamp of 0 is never treated as stale.
			boolean exists = arrivals.a(id) >= 0;

			// Data older than 220 s is out of date
			if (vehicle.getTimeMillis() != 0 && serverTime - vehicle.getTimeMillis() >= 220000L) {
				// No longer valid - remove
				if (exists) {
					arrivals.remove(id);
				}

				// No longer valid - don't add
				continue;
			}

			if (!exists) {
				// Vehicles without a timestamp get one 5 s before the server time
				if (vehicle.getTimeMillis() == 0) {
					vehicle.setTimeMillis(serverTime - 5000L);
				}

				// Add vehicle
				Route route = CityBusApplication.getInstance().getRouteStore().getRoute(vehicle.getRouteId());
				if (route != null) {
					RouteArrivals routeArrival = routeArrivals.a(route.getId());
					if (routeArrival != null) {
						// Only add vehicles of routes that serve this stop
						VehicleModel model = new VehicleModel(vehicle);
						model.setRoute(route);
						model.setVehicleData(vehicle);
						arrivals.put(id, model);
					}
				}
			} else {
				// Update existing vehicle
				VehicleModel existingVehicle = arrivals.get(id);
				// Existing entries keep the route set when they were added, and only their data is
				// refreshed.
				existingVehicle.setVehicleData(vehicle);
				existingVehicle.updateVehicle(vehicle);
			}
		}
	}

	private interface UpdateApi {
		@o(a = "update?v=115")
		f_2<c.m<List<Vehicle>>> fetchUpdate(@t(a = "r[]", b = true) List<Long> routeIDs);
	}

}
