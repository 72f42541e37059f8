/*
 * Builds a message dialog entirely from its argument bundle, always with an OK button. Each other
 * part is added only when its arguments are present, so an empty bundle gives a dialog with just
 * OK. Text arguments are parsed as HTML, and link buttons open through AboutDialog.openUrl.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import ua.in.citybus.lviv.R;

/**
 * Dialog 40: a message (push, what's new, alert). Arguments: "resource_icon" (int), the title as
 * "resource_title" (string resource) or "title", the message as "message" or "resource_message",
 * a link button as "neutral_button_name"/"neutral_button_url" or "button_name"/"button_url", and
 * "play_button" ("true" or true) for a Google Play button. Push values all arrive as strings.
 */
public class InfoDialog extends BaseDialogFragment {

    /**
     * A non-zero resource id wins over the text key. Text is parsed as legacy HTML, e.g. title
     * "<b>Hi</b>" shows a bold Hi. With neither key, null is returned and the caller skips that
     * part.
     */
    static CharSequence getText(Context context, Bundle args, String resKey, String textKey) {
        int resId = args.getInt(resKey, 0);
        if (resId != 0) {
            return context.getText(resId);
        }
        String text = args.getString(textKey);
        return text == null ? null : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    static boolean isTrue(Bundle args, String key) {
        Object value = args.get(key);
        // Only Boolean true or the exact string "true" count, so "True" or "1" give false.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Missing arguments are replaced by an empty bundle, so every read below returns its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, null);

        int icon = args.getInt("resource_icon", 0);
        if (icon != 0) {
            builder.setIcon(icon);
        }
        CharSequence title = getText(context, args, "resource_title", "title");
        if (title != null) {
            builder.setTitle(title);
        }
        CharSequence message = getText(context, args, "resource_message", "message");
        if (message != null) {
            builder.setMessage(message);
        }

        // The neutral_ keys win, and the plain button_ keys are read only when the neutral_ ones
        // are absent. Both a name and a URL must be non-empty for the button to appear.
        String buttonName = args.getString("neutral_button_name", args.getString("button_name"));
        String buttonUrl = args.getString("neutral_button_url", args.getString("button_url"));
        if (!TextUtils.isEmpty(buttonName) && !TextUtils.isEmpty(buttonUrl)) {
            builder.setNeutralButton(buttonName, (dialog, which) -> AboutDialog.openUrl(context, buttonUrl));
        }
        if (isTrue(args, "play_button")) {
            // The market: link opens this app's own store page, using the package name.
            builder.setNegativeButton(R.string.notifications_google_play_button, (dialog, which) ->
                    AboutDialog.openUrl(context, "market://details?id=" + context.getPackageName()));
        }
        return builder.create();
    }
}
