/*
 * Builds the about dialog as an AlertDialog. It also provides the package-private helpers
 * getVersionName and openUrl, which InfoDialog and LikeDialog reuse. The reveal animation and
 * dismissal come from BaseDialogFragment.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.lviv.R;

/**
 * Dialog 10: app name and version, a short text, and a link to the release notes.
 */
public class AboutDialog extends BaseDialogFragment {

    static String getVersionName(Context context) {
        try {
            // Returns "" when the package is not found. versionName itself can still be null,
            // which the caller handles.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void openUrl(Context context, String url) {
        try {
            // Any failure to parse the link or start an activity ends the call silently, so
            // callers need no checks of their own.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // nothing can open the link
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached.
        Context context = requireContext();
        String version = getVersionName(context);
        // The app name and version are format arguments of about_title, and a null version is
        // shown as "".
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_info)
                .setTitle(getString(R.string.about_title, getString(R.string.app_name), version == null ? "" : version))
                .setMessage(R.string.about_text)
                .setNeutralButton(R.string.whats_new_change_history,
                        (dialog, which) -> openUrl(context, getString(R.string.about_release_notes_url)))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
