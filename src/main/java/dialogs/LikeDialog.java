/*
 * Every way out of this dialog, whether rate, later or cancel, calls leave. leave stores the time
 * shown, logs a named analytics event and finishes the hosting activity. The rate button first
 * opens the store page through AboutDialog.openUrl.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.settings.Settings;

import ua.in.citybus.lviv.R;

/**
 * Dialog 50, shown on exit: asks for a rating in Google Play. Either answer records the time it
 * was shown (the next one is due a period later) and then closes the app, since the exit waits
 * for this dialog.
 */
public class LikeDialog extends BaseDialogFragment {

    private void leave(String event) {
        // The time is saved even when the fragment has already lost its activity. The event is
        // logged and the activity finished only while it is attached.
        Settings.setLikeDialogShownAt(System.currentTimeMillis());
        Activity activity = getActivity();
        if (activity != null) {
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent(event, null);
            activity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.like_dialog_title)
                .setMessage(R.string.like_dialog_text)
                .setPositiveButton(R.string.like_dialog_rate, (dialog, which) -> {
                    // The store link is launched before leave finishes the activity.
                    AboutDialog.openUrl(context, "market://details?id=" + context.getPackageName());
                    leave("like_dialog_rate");
                })
                .setNegativeButton(R.string.like_dialog_later, (dialog, which) -> leave("like_dialog_later"))
                .create();
    }

    /**
     * onCancel runs when the dialog is cancelled rather than closed by a button, so each way out
     * logs exactly one event.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        leave("like_dialog_cancel");
    }
}
