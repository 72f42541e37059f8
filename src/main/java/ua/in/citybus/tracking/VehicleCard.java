/*
 * Drives the vehicle info card of the tracking screen from the shared TrackingViewModel. The
 * constructor looks up the card's views and observes followMode, lastRoute, errorShown and
 * routeCount, so the card slides, changes its selected state, spins the refresh icon and rebinds
 * as those values change. While lastRoute holds a vehicle, scheduleRefresh binds it at once and
 * registers onTick, which rebinds it, with a 1000 ms duration; a null vehicle or pause calls
 * cancelRefresh. A tap inverts errorShown and, when turning it on, passes the vehicle position to
 * location. A long press opens the route info dialog.
 */
package ua.in.citybus.tracking;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import io.b.f_2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.routeinfo.RouteTabsDialog;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.utils.Utils;
import ua.in.citybus.lviv.R;
import ua.in.citybus.model.VehicleMarker;
import ua.in.citybus.model.VehicleModel;

class VehicleCard {

    /**
     * Positive values get an explicit plus sign: 5 formats as +5 and -3 as -3.
     */
    private static final NumberFormat delayFormat = new DecimalFormat("+#;-#");

    private final TrackingFragment fragment;
    private final TrackingViewModel viewModel;
    /**
     * Display density, used to turn the 64 dp slide-out offset into pixels.
     */
    private float density;
    private io.b.b.a_2 disposables = new io.b.b.a_2();
    private View root;
    private View content;
    private RotateAnimation rotateAnimation;

    private TextView platesView;
    private TextView routeView;
    private ImageView lowFloorIcon;
    private ImageView headingIcon;
    private TextView speedView;
    private TextView lastUpdatedView;
    private TextView scheduleView;
    private TextView delayView;
    private ImageView refreshIcon;

    VehicleCard(TrackingFragment owner, View container) {
        fragment = owner;
        viewModel = ViewModelProviders.of(owner).get(TrackingViewModel.class);
        density = owner.getResources().getDisplayMetrics().density;

        root = container;
        // The first child of the container is the view that setContentSelected marks as selected.
        content = ((ViewGroup) root).getChildAt(0);
        root.setOnClickListener(this::toggleTracking);
        root.setOnLongClickListener(this::showRoutesInfo);

        platesView = container.findViewById(R.id.plates);
        routeView = container.findViewById(R.id.route);
        lowFloorIcon = container.findViewById(R.id.low_floor);
        headingIcon = container.findViewById(R.id.heading);
        speedView = container.findViewById(R.id.speed);
        lastUpdatedView = container.findViewById(R.id.last_updated);
        scheduleView = container.findViewById(R.id.schedule);
        delayView = container.findViewById(R.id.delay);
        refreshIcon = container.findViewById(R.id.refresh);

        // The additional_info section's visibility is decided once, from the schedule setting, at
        // construction.
        container.findViewById(R.id.additional_info).setVisibility(Settings.isShowRouteSchedule() ? View.VISIBLE : View.GONE);

        viewModel.followMode.observe(owner.l(), this::onTrackingChanged);
        viewModel.lastRoute.observe(owner.l(), this::onVehicleChanged);
        viewModel.errorShown.observe(owner.l(), this::setContentSelected);
        viewModel.routeCount.observe(owner.l(), this::onStatusChanged);
    }

    private void setContentSelected(Boolean selected) {
        if (content != null) {
            content.setSelected(selected);
        }
    }

    private void onStatusChanged(Integer status) {
        // Status 200 rebinds and then falls through to stop the spinner, as 204 does; 1 starts it,
        // and any other value is ignored.
        switch (status) {
            case 200:
                bindRoute();
                // falls through
            case 204:
                stopRefreshAnimation();
                break;
            case 1:
                startRefreshAnimation();
                break;
        }
    }

    private void onTick(Long tick) {
        bindRoute();
    }

    private static void onError(Throwable throwable) {
        // Errors of the refresh timer are ignored
    }

    private void onVehicleChanged(VehicleModel vehicle) {
        // A vehicle restarts the refresh cycle. Null cancels it and passes false to errorShown,
        // whose observer drives the selected state.
        if (vehicle != null) {
            scheduleRefresh();
        } else {
            cancelRefresh();
            viewModel.errorShown.a(false);
        }
    }

    private boolean showRoutesInfo(View pressedView) {
        VehicleModel vehicleModel = viewModel.lastRoute.getValue();
        // With no vehicle the long press is still consumed and nothing opens.
        if (vehicleModel == null) {
            return true;
        }

        Bundle args = RouteTabsDialog.createArgs(pressedView);
        args.putLong("route_id", vehicleModel.getRoute().getId());
        args.putBoolean("show_neutral_button", true);
        RouteTabsDialog dialog = new RouteTabsDialog();
        dialog.setArguments(args);
        FragmentManager fm = fragment.u();
        // The dialog is shown only when a fragment manager exists and its g check returns false.
        if (fm != null && !fm.g()) {
            dialog.show(fm, "routes_info_dialog");
        }
        return true;
    }

    private void toggleTracking(View pressedView) {
        // Reads the current flag and passes its inverse; only the change from off to on also
        // passes the vehicle position to location.
        Boolean isVisible = viewModel.errorShown.getValue();
        viewModel.errorShown.a(!isVisible);
        VehicleModel lastRoute = viewModel.lastRoute.getValue();
        if (!isVisible && lastRoute != null) {
            viewModel.location.a(lastRoute.getPosition());
        }
    }

    private void onTrackingChanged(Boolean follow) {
        if (root != null) {
            // Following moves the card to its resting place; otherwise it moves 64 dp down, e.g.
            // 128 px at density 2. The move is instant when viewModel.tracking is true and takes
            // 200 ms otherwise.
            root.animate()
                    .setDuration(viewModel.tracking ? 0 : 200)
                    .translationY(follow ? 0 : 64 * density);
        }

        // Leaving follow mode passes null to lastRoute, which onVehicleChanged observes.
        if (!follow) {
            viewModel.lastRoute.a(null);
        }
    }

    private void scheduleRefresh() {
        // cancelRefresh runs before the new registration is added to the same disposables, and
        // bindRoute fills the card straight away rather than waiting for onTick.
        cancelRefresh();
        bindRoute();

        disposables.a(f_2.a(1000, TimeUnit.MILLISECONDS)
                .a(io.b.a.b.a_2.a())
                .a(this::onTick, VehicleCard::onError));
    }

    private void cancelRefresh() {
        disposables.c();
    }

    private void startRefreshAnimation() {
        // The spinner runs only while following; clearAnimation restarts it from 0 degrees even if
        // it is already turning.
        if (viewModel.followMode.getValue()) {
            refreshIcon.clearAnimation();
            refreshIcon.startAnimation(getRotateAnimation());
        }
    }

    private void stopRefreshAnimation() {
        Animation animation = refreshIcon.getAnimation();
        if (animation != null) {
            // A repeat count of 0 lets the current turn finish instead of stopping the icon
            // partway through a rotation.
            animation.setRepeatCount(0);
        }
    }

    /**
     * Built once and reused: a 180° turn about the icon centre every 500 ms at constant speed,
     * repeated until stopRefreshAnimation sets its repeat count to 0, which each call undoes.
     */
    private RotateAnimation getRotateAnimation() {
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(500);
            rotateAnimation.setInterpolator(new LinearInterpolator());
        }
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }

    void bindRoute() {
        VehicleModel vehicle = viewModel.lastRoute.getValue();
        // Does nothing without a vehicle, so a tick or a status of 200 that arrives after the
        // vehicle is cleared leaves the card unchanged.
        if (vehicle == null) {
            return;
        }

        platesView.setText(vehicle.getName());

        routeView.setText(vehicle.getRoute().getName());
        routeView.setTextColor(vehicle.getRoute().getColor());

        lowFloorIcon.setVisibility(vehicle.isReady() ? View.VISIBLE : View.GONE);

        scheduleView.setText(vehicle.getTag());
        // getKind is shown as a signed delay; negative values use markerColor0, and zero and
        // positive values use markerColor2.
        delayView.setText(delayFormat.format(vehicle.getKind()));
        delayView.setTextColor(ContextCompat.getColor(delayView.getContext(), (vehicle.getKind() < 0 ? R.color.markerColor0 : R.color.markerColor2)));

        // The icon turns to the vehicle bearing minus the value from VehicleMarker.getLastZoom,
        // animated over 200 ms.
        headingIcon.animate().rotation(vehicle.getBearing() - VehicleMarker.getLastZoom()).setDuration(200);
        speedView.setText(vehicle.hasSpeed() ? String.valueOf(vehicle.getSpeed()) : speedView.getContext().getString(R.string.tracking_info_no_speed));

        // Age of the last update in ms against server time. 15000 shows 15 in green, 30000 shows
        // 30 in orange, and 250000 shows the infinity string in red. Any age up to 199999 shows as
        // whole seconds.
        long timeDiff = Utils.getServerTime() - vehicle.getTime();
        lastUpdatedView.setText(timeDiff > 199999 ? lastUpdatedView.getContext().getString(R.string.tracking_info_infinity) : String.valueOf(timeDiff / 1000));

        int resColor = timeDiff <= 20000 ? R.color.green : (timeDiff <= 40000 ? R.color.orange : R.color.red);
        int color = ContextCompat.getColor(refreshIcon.getContext(), resColor);
        refreshIcon.setColorFilter(color);
        lastUpdatedView.setTextColor(color);
    }

    /**
     * Calls cancelRefresh and lets the spinner finish its current turn; the observers stay
     * registered.
     */
    void pause() {
        cancelRefresh();
        stopRefreshAnimation();
    }
}
