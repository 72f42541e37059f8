package ua.in.citybus.tracking;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import ua.in.citybus.dialog.InfoDialog;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.lviv.R;

/**
 * The status icon reflects bit flags kept in retryCount; the highest set bit (0–7) chooses the
 * icon and the dialog text.
 */
class StatusPanel {

    private final TrackingFragment owner;
    private final TrackingViewModel viewModel;
    private final ImageView statusIcon;
    private AnimatorSet pulseAnimator;

    StatusPanel(TrackingFragment owner, View containerView) {
        this.owner = owner;
        this.viewModel = ViewModelProviders.of(owner).get(TrackingViewModel.class);

        statusIcon = containerView.findViewById(R.id.status);
        View progressIcon = containerView.findViewById(R.id.progress);
        statusIcon.setOnClickListener(this::showStatusDialog);
        pulseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(owner.q(), R.animator.pulse);
        pulseAnimator.setTarget(statusIcon);

        Long appNewestVersionCode = RemoteConfig.getAppNewestVersionCode();
        String appNewestVersion = RemoteConfig.getAppNewestVersion();
        // Both remote values are used without null checks, and the Long is unboxed. A newer
        // release sets flag bit 0.
        boolean isNewAppRelese = appNewestVersionCode > 115 && !appNewestVersion.equals("1.11.5");

        if (isNewAppRelese) {
            viewModel.retryCount.a(1);
        }

        viewModel.refreshing.observe(owner.l(), this::setLoadingFlag);
        viewModel.retryCount.observe(owner.l(), this::onFlagsChanged);
        viewModel.routeCount.observe(owner.l(), status -> applyStatusFlags(progressIcon, status));
    }

    /**
     * Returns the highest set bit among bits 0–7, or -1 if none is set, e.g. 0x09 → 3. Bits above
     * 7 are ignored.
     */
    private int currentLevel() {
        int flags = viewModel.retryCount.getValue();
        for (int i = 7; i >= 0; i--) {
            if (((flags >> i) & 1) > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The loading bit 0x20 is level 5, so it shows the error icon, the same as level 4.
     */
    private int iconForLevel(int level) {
        switch (level) {
            case 0:
                return R.drawable.ic_new_releases;
            case 3:
                return R.drawable.ic_warning;
            case 4:
            case 5:
                return R.drawable.ic_error;
            default:
                return R.drawable.ic_info;
        }
    }

    private void showStatusDialog(View pressedView) {
        int level = currentLevel();
        int iconRes, titleRes, messageRes;
        // Levels -1, 0, 1 and anything above 5 fall through to the update texts.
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
            case 5:
                iconRes = R.drawable.ic_error;
                titleRes = R.string.tracking_status_error;
                messageRes = R.string.tracking_status_error_text;
                break;
            default:
                iconRes = R.drawable.ic_new_releases;
                titleRes = R.string.tracking_status_update;
                messageRes = R.string.tracking_status_update_text;
        }

        Bundle args = InfoDialog.createArgs(pressedView);
        args.putInt("resource_icon", iconRes);
        args.putInt("resource_title", titleRes);
        args.putInt("resource_message", messageRes);
        // Only level 0 adds the store button.
        if (level == 0) {
            args.putBoolean("play_button", true);
            args.putString("button_name", pressedView.getContext().getResources().getString(R.string.dialog_button_update));
            args.putString("button_url", "https://play.google.com/store/apps/details?id=" + owner.q().getPackageName());
        }
        InfoDialog dialog = new InfoDialog();
        dialog.setArguments(args);
        FragmentManager fm = owner.u();
        if (fm != null && !fm.g()) {
            dialog.show(fm, "info_dialog");
        }
    }

    /**
     * 402 and -402 set and clear 0x04. 200 clears 0x08 and 0x10. 204 and unknown statuses each set
     * one of 0x08 and 0x10 and clear the other, so those two bits never both come out set, e.g.
     * 0x08 with status 500 → 0x10.
     */
    private void applyStatusFlags(View progressIcon, Integer status) {
        Integer flags = viewModel.retryCount.getValue();
        switch (status) {
            case -402:
                flags &= ~0x04;
                break;
            case 1:
                break;
            case 200:
                flags &= ~0x18;
                break;
            case 204:
                flags = (flags & ~0x10) | 0x08;
                break;
            case 402:
                flags |= 0x04;
                break;
            default:
                flags = (flags & ~0x08) | 0x10;
                break;
        }
        viewModel.retryCount.a(flags);

        int visibility;
        // Starting only when idle avoids restarting the pulse on every status. The progress icon
        // appears only when no flag is set and status is 1.
        if (hasActiveFlags()) {
            visibility = View.GONE;
            if (!pulseAnimator.isRunning()) {
                pulseAnimator.start();
            }
        } else {
            visibility = status == 1 ? View.VISIBLE : View.GONE;
            pulseAnimator.end();
        }

        if (progressIcon != null) {
            progressIcon.setVisibility(visibility);
        }
    }

    private void setLoadingFlag(Boolean isLoading) {
        int flags = viewModel.retryCount.getValue();
        // Bit 0x20 mirrors the refreshing state.
        flags = isLoading ? flags | 0x20 : flags & ~0x20;
        viewModel.retryCount.a(flags);
    }

    private void onFlagsChanged(Integer oldFlags) {
        statusIcon.setVisibility(hasActiveFlags() ? View.VISIBLE : View.GONE);
        statusIcon.setImageResource(iconForLevel(currentLevel()));
    }

    private boolean hasActiveFlags() {
        // Any set bit, including the update bit 0, counts as active.
        return viewModel.retryCount.getValue() > 0;
    }
}
