/*
 * Binds the vehicle info card to the shared view model. It shows the selected vehicle's plates,
 * route, features, heading, speed, schedule, delay and the age of its last position. Selecting a
 * vehicle redraws the card now and then every second through an Rx interval on the main thread.
 * Clearing the selection disposes that interval, collapses the card and slides it down. Response
 * codes from the view model start and stop a spinning refresh icon, and stopUpdates ends both the
 * timer and the spin.
 */
package app.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import dialogs.BaseDialogFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import app.settings.EventBus;
import app.settings.UiUtils;

import ua.in.citybus.lviv.R;
import ua.in.citybus.model.ArrivalEstimator;
import ua.in.citybus.model.VehicleAnimator;

class RouteCardViewHolder {
    /**
     * Always shows a sign: 3 formats as "+3", -2 as "-2" and 0 as "+0".
     */
    private static final NumberFormat DELAY_FORMAT = new DecimalFormat("+#;-#");
    /**
     * Holds the one-second interval; clear() disposes it but leaves the container usable for the
     * next selection.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Context to resolve colors and format times.
     */
    private final Context context;
    private final StopMapViewModel viewModel;
    private final TextView plates;
    private final TextView routeName;
    private final ImageView typeIcon;
    private final ImageView lowFloorIcon;
    private final ImageView conditionerIcon;
    private final ImageView headingIcon;
    private final TextView speed;
    private final TextView lastUpdated;
    private final TextView schedule;
    private final TextView delay;
    private final ImageView refreshIcon;
    /**
     * Screen density, used to turn the 80 dp hide offset into pixels.
     */
    private final float density;
    private RotateAnimation refreshAnimation;

    RouteCardViewHolder(TrackingMapFragment fragment, StopMapViewModel viewModel, View view) {
        this.viewModel = viewModel;
        this.density = fragment.getResources().getDisplayMetrics().density;
        context = view.getContext();

        view.setOnClickListener(this::onCardClick);
        view.setOnLongClickListener(this::onCardLongClick);

        plates = view.findViewById(R.id.plates);
        routeName = view.findViewById(R.id.route);
        typeIcon = view.findViewById(R.id.type);
        lowFloorIcon = view.findViewById(R.id.low_floor);
        conditionerIcon = view.findViewById(R.id.conditioner);
        headingIcon = view.findViewById(R.id.heading);
        speed = view.findViewById(R.id.speed);
        lastUpdated = view.findViewById(R.id.last_updated);
        schedule = view.findViewById(R.id.schedule);
        delay = view.findViewById(R.id.delay);
        refreshIcon = view.findViewById(R.id.refresh);

        view.findViewById(R.id.additional_info).setVisibility(View.GONE);

        // observe the viewmodel
        viewModel.vehicleFilterActive.observe(fragment.getViewLifecycleOwner(), visible -> animateOffset(view, visible));
        viewModel.selectedMapItem.observe(fragment.getViewLifecycleOwner(), this::onRouteChanged);
        viewModel.responseCode.observe(fragment.getViewLifecycleOwner(), this::onStatusChanged);
    }

    private void cancelRefresh() {
        disposables.clear();
    }

    private RotateAnimation getRefreshAnimation() {
        if (refreshAnimation == null) {
            // Created on first use and reused. It turns the icon half a turn around its center
            // every 500 ms at constant speed and repeats without end.
            refreshAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            refreshAnimation.setRepeatCount(Animation.INFINITE);
            refreshAnimation.setRepeatMode(Animation.RESTART);
            refreshAnimation.setDuration(500);
            refreshAnimation.setInterpolator(new LinearInterpolator());
        }
        return refreshAnimation;
    }

    private void onCardClick(View view) {
        // A click toggles the expanded state. Only when expanding does it recenter the map on the
        // selected vehicle.
        boolean selected = viewModel.routeSelected.getValue();
        // toggle expanded state
        viewModel.routeSelected.setValue(!selected);

        ArrivalEstimator item = viewModel.selectedMapItem.getValue();
        if (!selected && item != null) {
            viewModel.mapCenter.setValue(item.getPosition());
        }
    }

    private boolean onCardLongClick(View view) {
        ArrivalEstimator estimator = viewModel.selectedMapItem.getValue();
        // With no vehicle selected the long press is still consumed, but no dialog is requested.
        if (estimator == null) {
            return true;
        }
        Bundle bundle = BaseDialogFragment.createArgs(view);
        bundle.putLong("route_id", estimator.getRoute().getId());
        bundle.putBoolean("show_neutral_button", true);
        EventBus.getInstance().post(70, bundle);
        return true;
    }

    private void animateOffset(View view, Boolean visible) {
        if (view != null) {
            // Hidden means shifted down by 80 dp, e.g. 160 px at density 2. There is no animation
            // while the tutorial runs.
            view.animate()
                    .setDuration(viewModel.tutorialRunning ? 0 : 200)
                    .translationY(visible ? 0 : 80 * density);
        }
    }

    private void onRouteChanged(ArrivalEstimator estimator) {
        // With a vehicle, its id is stored in the map state and per-second refreshing starts.
        // Without one, the id is reset to 0, the timer is disposed and the card collapses.
        // vehicleFilterActive then follows, which slides the card in or out through animateOffset.
        boolean markerSelected = (estimator != null);

        if (markerSelected) {
            // mark marker as ready to display on details
            viewModel.mapState.setSelectedVehicle(estimator.getId());
            startRefreshing();
        } else {
            // clear state
            viewModel.mapState.setSelectedVehicle(0L);
            cancelRefresh();
            viewModel.routeSelected.setValue(false);
        }
        viewModel.vehicleFilterActive.setValue(markerSelected);
    }

    private void onStatusChanged(Integer status) {
        // 200 redraws the card and falls through to stop the spin. 204 only stops the spin, 1
        // starts it, and any other code is ignored.
        switch (status) {
            case 200:
                updateViews();
                // fall through
            case 204:
                // end animation
                stopRefreshAnimation();
                break;
            case 1:
                startRefreshAnimation();
                break;
        }
    }

    private void onTick(Long aLong) {
        updateViews();
    }

    /**
     * Interval errors are swallowed; the subscription simply ends.
     */
    private static void ignoreError(Throwable throwable) {
    }

    /**
     * Updates the views now and then every second while the vehicle is selected.
     *
     * @see #updateViews()
     */
    private void startRefreshing() {
        // Clears any running timer first so that selecting another vehicle never stacks two
        // intervals.
        cancelRefresh();
        updateViews();

        // create recurring updates
        disposables.add(Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTick, RouteCardViewHolder::ignoreError));
    }

    /**
     * Starts a rotate animation on the {@link #refreshIcon}.
     *
     * @see #getRefreshAnimation()
     */
    private void startRefreshAnimation() {
        // enable only when marker is selected
        if (viewModel.vehicleFilterActive.getValue()) {
            refreshIcon.clearAnimation();
            refreshIcon.startAnimation(getRefreshAnimation());
        }
    }

    private void stopRefreshAnimation() {
        Animation animation = refreshIcon.getAnimation();
        if (animation != null) {
            // A repeat count of 0 lets the current half turn finish and then stop, instead of
            // cutting the rotation off mid-turn.
            animation.setRepeatCount(Animation.ABSOLUTE);
        }
    }

    void stopUpdates() {
        cancelRefresh();
        stopRefreshAnimation();
    }

    /**
     * Updates all the views on the control with the recent {@link ArrivalEstimator} time data.
     */
    void updateViews() {
        ArrivalEstimator vehicle = viewModel.selectedMapItem.getValue();
        // With no vehicle or no route the card is hidden, except while the tutorial runs.
        if (vehicle == null || vehicle.getRoute() == null) {
            if (!viewModel.tutorialRunning) {
                // Hiding the card here also triggers animateOffset through its observer.
                viewModel.vehicleFilterActive.setValue(false);
            }
            return;
        }

        plates.setText(vehicle.getPlates());
        routeName.setText(vehicle.getRoute().getName());
        routeName.setTextColor(vehicle.getRoute().getColor());
        typeIcon.setImageResource(vehicle.getRoute().getTypeIcon());
        typeIcon.setColorFilter(vehicle.getRoute().getColor());
        lowFloorIcon.setVisibility(vehicle.isLowFloor() ? View.VISIBLE : View.GONE);
        conditionerIcon.setVisibility(vehicle.hasConditioner() ? View.VISIBLE : View.GONE);
        schedule.setText(vehicle.getSchedule());
        delay.setText(DELAY_FORMAT.format(vehicle.getDelay()));
        // Early vehicles (negative delay) use markerColor0; on time or late uses markerColor2.
        delay.setTextColor(ContextCompat.getColor(context, vehicle.getDelay() < 0 ? R.color.markerColor0 : R.color.markerColor2));
        // Subtracts the map bearing so the arrow matches the rotated map.
        headingIcon.animate()
                .rotation(vehicle.getHeading() - VehicleAnimator.getMapBearing())
                .setDuration(200);
        speed.setText(vehicle.hasSpeed() ? String.valueOf(vehicle.getSpeed()) : speed.getContext().getString(R.string.tracking_info_no_speed));

        // format and display time
        long lastUpdate = UiUtils.now() - vehicle.getWindowStart();
        String time;
        if (lastUpdate > 599999) {
            time = context.getString(R.string.tracking_info_infinity);
        } else if (lastUpdate > 179999) {
            time = String.format(context.getString(R.string.tracking_time_formatter_min), lastUpdate / 60000);
        } else {
            time = String.valueOf(lastUpdate / 1000);
        }
        lastUpdated.setText(time);

        // update colors according to the time since the last update
        int colorId;
        // Up to 20 s is green, up to 40 s orange, and anything older red; for example 30000 ms is
        // orange.
        if (lastUpdate <= 20000) {
            colorId = R.color.green;
        } else if (lastUpdate <= 40000) {
            colorId = R.color.orange;
        } else {
            colorId = R.color.red;
        }
        int color = ContextCompat.getColor(context, colorId);
        refreshIcon.setColorFilter(color);
        lastUpdated.setTextColor(color);
    }
}
