/*
 * Drives the map's status icon and progress icon from StopMapViewModel. responseCode values from
 * polling set or clear the error bit in errorCode. Changes to errorCode redraw the icon, and a tap
 * posts a dialog request describing the highest flag. The observers are tied to the fragment's
 * view lifecycle, so the controller must be built once that view exists. release ends the pulse
 * and the click handling.
 */
package app.map;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import dialogs.BaseDialogFragment;
import app.settings.Analytics;
import app.settings.EventBus;
import ua.in.citybus.lviv.R;

/**
 * The status icon reflects bit flags kept in errorCode; the highest set bit (0–7) chooses the
 * icon and the dialog text. Bit 0 is a newer app release, 2 no ads, 3 more than 30 routes, 4 a
 * failed vehicle update and 7 no selected routes.
 */
class StatusController {

    private final TrackingMapFragment owner;
    private final StopMapViewModel viewModel;
    private final ImageView statusIcon;
    /**
     * The pulse runs while any flag is set and is ended when none is.
     */
    private AnimatorSet pulseAnimator;

    StatusController(TrackingMapFragment owner, StopMapViewModel viewModel, View containerView) {
        this.owner = owner;
        this.viewModel = viewModel;

        // statusIcon is used without a null check, so the container must hold R.id.status. The
        // progress icon is checked for null before use.
        statusIcon = containerView.findViewById(R.id.status);
        View progressIcon = containerView.findViewById(R.id.progress);
        statusIcon.setOnClickListener(this::showStatusDialog);
        // The animator resource is cast to AnimatorSet, so it must define a set.
        pulseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(owner.getContext(), R.animator.pulse);
        pulseAnimator.setTarget(statusIcon);

        long appNewestVersionCode = Analytics.getAppNewestVersionCode();
        // This release is version 3320; a newer release on the store sets flag bit 0.
        boolean isNewAppRelese = appNewestVersionCode > 3320;

        if (isNewAppRelese) {
            // The bit is only ever set here and nowhere cleared in this class.
            viewModel.setStatusFlag(0, true);
        }

        viewModel.statusTutorialShown.observe(owner.getViewLifecycleOwner(), this::onStatusTutorialShown);
        viewModel.errorCode.observe(owner.getViewLifecycleOwner(), this::onFlagsChanged);
        viewModel.responseCode.observe(owner.getViewLifecycleOwner(), status -> applyStatusFlags(progressIcon, status));
    }

    /**
     * Returns the highest set bit among bits 0–7, or -1 if none is set, e.g. 0x09 → 3. Bits above
     * 7 are ignored.
     */
    private int currentLevel() {
        // For example, flags 0x91 (bits 0, 4 and 7) give level 7, the no-routes warning.
        int flags = viewModel.errorCode.getValue();
        for (int i = 7; i >= 0; i--) {
            if (((flags >> i) & 1) > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Levels -1, 1, 2, 5 and 6 all get the info icon.
     */
    private int iconForLevel(int level) {
        switch (level) {
            case 0:
                return R.drawable.ic_new_releases;
            case 3:
            case 7:
                return R.drawable.ic_warning;
            case 4:
                return R.drawable.ic_error;
            default:
                return R.drawable.ic_info;
        }
    }

    private void showStatusDialog(View pressedView) {
        int level = currentLevel();
        int iconRes, titleRes, messageRes;
        // Levels -1, 0, 1, 5 and 6 fall through to the update texts.
        switch (level) {
            case 2:
                iconRes = R.drawable.ic_info;
                titleRes = R.string.tracking_status_no_ads;
                messageRes = R.string.tracking_status_no_ads_text;
                break;
            case 3:
                iconRes = R.drawable.ic_warning;
                titleRes = R.string.tracking_status_warning;
                messageRes = R.string.tracking_status_warning_text;
                break;
            case 4:
                iconRes = R.drawable.ic_error;
                titleRes = R.string.tracking_status_error;
                messageRes = R.string.tracking_status_error_text;
                break;
            case 7:
                iconRes = R.drawable.ic_warning;
                titleRes = R.string.tracking_status_no_routes;
                messageRes = R.string.tracking_status_no_routes_text;
                break;
            default:
                iconRes = R.drawable.ic_new_releases;
                titleRes = R.string.tracking_status_update;
                messageRes = R.string.tracking_status_update_text;
        }

        // The arguments start from the pressed view and are posted on the app EventBus with code
        // 40.
        Bundle args = BaseDialogFragment.createArgs(pressedView);
        args.putInt("resource_icon", iconRes);
        args.putInt("resource_title", titleRes);
        args.putString("message", pressedView.getContext().getString(messageRes));
        // Only level 0 adds the store button.
        if (level == 0) {
            args.putString("neutral_button_name", pressedView.getContext().getResources().getString(R.string.dialog_button_update));
            args.putString("neutral_button_url", "https://play.google.com/store/apps/details?id=" + pressedView.getContext().getPackageName());
        }
        EventBus.getInstance().post(40, args);
    }

    /**
     * Codes 200 and 204 clear the error bit 0x10, 0 and 1 leave it, and any other code (404, 408,
     * 503...) sets it.
     */
    private void applyStatusFlags(View progressIcon, Integer status) {
        // The flags are boxed as an Integer so they can be compared with equals against the
        // current value below.
        Integer flags = viewModel.errorCode.getValue();
        switch (status) {
            case 0:
            case 1:
                break;
            case 200:
            case 204:
                flags &= ~0x10;
                break;
            default:
                flags |= 0x10;
                break;
        }
        // Skipping an unchanged value avoids waking the errorCode observer, and so onFlagsChanged,
        // on every status.
        if (!flags.equals(viewModel.errorCode.getValue())) {
            viewModel.errorCode.setValue(flags);
        }

        int visibility;
        // Starting only when idle avoids restarting the pulse on every status. The progress icon
        // appears only when no flag is set and status is 1.
        if (hasActiveFlags()) {
            visibility = View.GONE;
            if (!pulseAnimator.isRunning()) {
                pulseAnimator.start();
            }
        } else {
            // For example, with no flags, status 1 shows the progress icon, and 200 or 0 hides it.
            visibility = status == 1 ? View.VISIBLE : View.GONE;
            pulseAnimator.end();
        }

        if (progressIcon != null) {
            progressIcon.setVisibility(visibility);
        }
    }

    /**
     * statusTutorialShown is set while the tutorial points at the status icon, which then shows even
     * without a flag.
     */
    private void onStatusTutorialShown(Boolean isShown) {
        // The isShown argument is not used; onFlagsChanged reads the current tutorial value
        // itself.
        onFlagsChanged(viewModel.errorCode.getValue());
    }

    private void onFlagsChanged(Integer flags) {
        // For example, with flags 0 and the tutorial shown, the icon is visible with the info
        // image, since level -1 maps to ic_info.
        statusIcon.setVisibility(hasActiveFlags() || viewModel.statusTutorialShown.getValue() ? View.VISIBLE : View.GONE);
        statusIcon.setImageResource(iconForLevel(currentLevel()));
    }

    private boolean hasActiveFlags() {
        // Any set bit, including the update bit 0, counts as active.
        return viewModel.errorCode.getValue() > 0;
    }

    /**
     * Stops the pulse; the observers end with the fragment's view.
     */
    void release() {
        // cancel stops the pulse where it is, unlike the end call used when flags clear.
        pulseAnimator.cancel();
        statusIcon.setOnClickListener(null);
    }
}
