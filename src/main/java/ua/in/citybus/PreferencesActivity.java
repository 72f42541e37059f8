/*
 * Shows the settings screen. The activity installs PreferencesFragment as its content. The
 * fragment builds the preference tree from XML, removes or adds entries according to flags read
 * from Analytics, and passes each remaining preference through bindPreference. bindPreference
 * attaches the one shared summaryUpdater and calls it with the stored value, and the same listener
 * then runs on every user edit. Leaving by Back or by the fragment's Up item goes through
 * returnToMain, which starts MainActivity with CLEAR_TOP. The locale is chosen in
 * attachBaseContext from Settings before any resource is loaded.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.settings.Analytics;
import app.settings.Settings;
import app.settings.UiUtils;

import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.lviv.R;

/**
 * Settings screen hosting PreferencesFragment. Back and Up both lead to MainActivity.
 */
public class PreferencesActivity extends AppCompatActivity {
    /*
    /* Implementation
    /*-------------------------------------------------------------------------------------------*/
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // When there is no support action bar, nothing is done.
        if (actionBar != null) {
            // This shows the Up arrow, whose clicks arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Attaches the shared summary listener, then runs it once with the stored value so the summary
     * is correct as soon as the screen opens. The value must be read with the type the preference
     * stores: a string set, a boolean, a float defaulting to 16, an int defaulting to 250, or
     * otherwise a string defaulting to "".
     */
    private static void bindPreference(Preference preference) {
        // The listener is set first, so the direct call at the end of this method and later user
        // edits go through the same code.
        preference.setOnPreferenceChangeListener(summaryUpdater);

        Object value;
        if (preference instanceof MultiSelectListPreference) {
            // Multi-select values are read from the default SharedPreferences rather than
            // Settings.getPreferences(). The empty HashSet default keeps the Set cast in
            // summaryUpdater from receiving null.
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getStringSet(preference.getKey(), new HashSet<String>());
        } else if (preference instanceof SwitchPreference) {
            // A switch that was never saved reads as false and so gets the "off" summary.
            value = Settings.getPreferences().getBoolean(preference.getKey(), false);
        } else if (preference.getKey().equals("tracking_zoom_threshold")) {
            // This 16 matches the 16f default given to both zoom preferences in
            // PreferencesFragment.
            value = Settings.getPreferences().getFloat(preference.getKey(), 16);
        } else if (preference.getKey().equals("search_radius_value")) {
            // This key is read as an int. When nothing is stored, 250 is used.
            value = Settings.getPreferences().getInt(preference.getKey(), 250);
        } else {
            // Every other key is read as a string.
            value = Settings.getPreferences().getString(preference.getKey(), "");
        }

        // Because this is a direct call, its return value is ignored and nothing is written back;
        // the call only sets the summary.
        summaryUpdater.onPreferenceChange(preference, value);
    }

    /**
     * A single static listener serves every bound preference. Returning true lets each change be
     * saved.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    CharSequence summary;

                    // Shows the entry text for the stored value. For example, entry values
                    // {"0","1"} with entries {"Off","On"} and value "1" give index 1 and the
                    // summary "On".
                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        // A value that is not among the entries gives index -1, which leads to a
                        // null summary.
                        int index = listPreference.findIndexOfValue(value.toString());
                        summary = (index >= 0) ? listPreference.getEntries()[index] : null;
                    } else if (preference instanceof MultiSelectListPreference) {
                        MultiSelectListPreference multi = (MultiSelectListPreference) preference;
                        CharSequence[] values = multi.getEntryValues();
                        CharSequence[] texts = multi.getEntries();
                        // Unchecked cast. bindPreference and MultiSelectListPreference both pass a
                        // Set<String>. Selected values missing from the entry values are skipped,
                        // and the order follows the set's iteration.
                        Set<String> selectedValues = (Set<String>) value;
                        List<String> selectedTexts = new ArrayList<>();

                        List<CharSequence> list = Arrays.asList(values);
                        // Each selected value is looked up by position in the entry values. For
                        // example, values {a,b}, texts {A,B} and selection {b,x} give "B", because
                        // x has no entry.
                        for (String single : selectedValues) {
                            if (list.indexOf(single) >= 0)
                                selectedTexts.add(texts[list.indexOf(single)].toString());
                        }

                        // An empty selection gives an empty summary.
                        summary = TextUtils.join(", ", selectedTexts);
                    } else if (preference instanceof FloatSeekBarPreference) {
                        // The value is shown as Java formats it, so a stored 16f appears as
                        // "16.0".
                        summary = String.valueOf(value);
                    } else if (preference instanceof SwitchPreference) {
                        // Switches set their on/off summary themselves and return early, skipping
                        // the generic setSummary below. This also runs from bindPreference, so
                        // opening the screen reapplies the stored "tutorial" value to
                        // the tutorial steps.
                        boolean booleanValue = (boolean) value;
                        preference.setSummary(booleanValue ? R.string.preferences_on :
                                R.string.preferences_off);

                        String preferenceKey = preference.getKey();
                        if (TextUtils.equals(preferenceKey, "tutorial")) {
                            MaterialShowcaseTutorial.resetTutorial(booleanValue);
                        }
                        return true;
                    } else {
                        // The "" default in bindPreference keeps this value non-null when it comes
                        // from there.
                        summary = value.toString();
                    }

                    // When the list branch finds no matching entry, this call leaves the
                    // preference with no summary.
                    preference.setSummary(summary);
                    return true;
                }
            };

    /**
     * Logs tutorial_reset only when Settings.isTutorialShown() is true. CLEAR_TOP then removes the
     * activities above MainActivity if it is already in the task.
     */
    private void returnToMain() {
        if (Settings.isTutorialShown()) {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .logEvent("tutorial_reset", null);
        }

        Intent newIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, this activity leaves the back stack only if MainActivity is already
        // below it in the task. Otherwise a new MainActivity is started on top, and this screen
        // stays underneath.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
    }


    /*
    /* Default methods
    /*-------------------------------------------------------------------------------------------*/
    @Override
    protected void attachBaseContext(Context base) {
        // "default" follows the system locale, and any other value is used as a language code. The
        // wrap happens before super.attachBaseContext, so resources load in that language.
        String language = Settings.getAppLanguage();
        // For example, "en" gives new Locale("en").
        Locale locale = language.equals("default") ? Locale.getDefault() : new Locale(language);
        base = UiUtils.updateLocale(base, locale);

        // super receives the wrapped context, so every resource this activity loads uses that
        // locale.
        super.attachBaseContext(base);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the default finish never happens; returnToMain runs instead.
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logScreen(this, "preferences");

        // The fragment goes into the window's content area with no layout file. On recreation the
        // restored fragment is replaced by a fresh one, which rebuilds the tree.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PreferencesFragment())
                .commit();
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Falls back to NavUtils Up navigation when the superclass does not handle home.
            if (!super.onOptionsItemSelected(item)) {
                NavUtils.navigateUpFromSameTask(this);
            }

            // Home is always reported as handled, whether or not super or NavUtils acted.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /*
    /* Fragment
    /*-------------------------------------------------------------------------------------------*/
    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // findPreference only finds keys after this inflation, so every lookup below must
            // follow it.
            addPreferencesFromResource(R.xml.preferences);
            // This lets the fragment's onOptionsItemSelected take part in handling the Up item.
            setHasOptionsMenu(true);

            // With smart view off and the network strategy on, the smart_view_enabled switch is
            // removed and no zoom preference is added. Otherwise a zoom preference depending on
            // that switch is added and bound.
            if (!Analytics.isSmartViewEnabled() && Analytics.isNetworkStrategyEnabled()) {
                PreferenceCategory category = findPreference(
                        "preferences_category_tracking");
                // The removed switch is what the zoom preference would depend on, which is why no
                // zoom preference is added in this branch.
                category.removePreference(findPreference("smart_view_enabled"));
            } else {
                Preference preference;
                PreferenceCategory category = findPreference(
                        "preferences_category_tracking");
                // Both branches give a FloatSeekBarPreference for zoom 14-21 storing a float under
                // "tracking_zoom_threshold"; API 17 and above, the only ones the app runs on, take
                // the first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    FloatSeekBarPreference zoomSwitch = new FloatSeekBarPreference(getActivity());
                    // Slider range is 14 to 21, and the default 16 falls inside it.
                    zoomSwitch.setMinValue(14f);
                    zoomSwitch.setMaxValue(21f);
                    zoomSwitch.setKey("tracking_zoom_threshold");
                    zoomSwitch.setTitle(R.string.preferences_tracking_zoom_switch);
                    zoomSwitch.setDefaultValue(16f);
                    category.addPreference(zoomSwitch);
                    // With a dependency on the switch, the slider is disabled whenever
                    // smart_view_enabled is off.
                    zoomSwitch.setDependency("smart_view_enabled");

                    preference = zoomSwitch;
                } else {
                    FloatSeekBarPreference zoomPreference = new FloatSeekBarPreference(getActivity(), null);
                    zoomPreference.setMinValue(14f);
                    zoomPreference.setMaxValue(21f);
                    zoomPreference.setKey("tracking_zoom_threshold");
                    zoomPreference.setTitle(R.string.preferences_tracking_zoom_switch);
                    zoomPreference.setDefaultValue(16f);
                    category.addPreference(zoomPreference);
                    zoomPreference.setDependency("smart_view_enabled");

                    preference = zoomPreference;
                }

                // This is the only call that reaches bindPreference's tracking_zoom_threshold
                // branch. The summary starts as the stored zoom, or "16.0" when nothing is stored.
                bindPreference(preference);
            }

            ((PreferenceCategory) findPreference("preferences_category_tracking"))
                    .removePreference(findPreference("show_route_schedule"));

            // The subscriptions entry and its two dividers are removed together, so no stray
            // dividers remain.
            if (!Analytics.isSubscriptionsEnabled()) {
                getPreferenceScreen().removePreference(findPreference("subscriptions"));
                getPreferenceScreen().removePreference(findPreference("preferences_subscriptions_divider_top"));
                getPreferenceScreen().removePreference(findPreference("preferences_subscriptions_divider_bottom"));
            } else {
                // Opens SubscriptionsActivity with caller 2, which that screen logs as the
                // preferences entry point.
                findPreference("subscriptions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(CityBusApplication.getInstance(), SubscriptionsActivity.class);
                        intent.putExtra("caller", 2);
                        startActivity(intent);
                        return true;
                    }
                });
            }

            // Each of these keys must exist in the preferences XML. A null from findPreference
            // fails inside bindPreference.
            bindPreference(findPreference("app_language"));
            bindPreference(findPreference("draw_mode"));
            bindPreference(findPreference("animation_framerate"));
            bindPreference(findPreference("search_radius_value"));
            bindPreference(findPreference("search_vehicle_types"));
            bindPreference(findPreference("tutorial"));
            bindPreference(findPreference("db_update_method"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The cast relies on the fragment being hosted by PreferencesActivity, which is where
            // onCreate places it.
            int id = item.getItemId();
            // Up from the fragment behaves like Back and returns to MainActivity.
            if (id == android.R.id.home) {
                ((PreferencesActivity) getActivity()).returnToMain();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
