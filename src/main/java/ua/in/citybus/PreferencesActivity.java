package ua.in.citybus.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.SubscriptionsActivity;
import ua.in.citybus.tutorial.TutorialManager;
import ua.in.citybus.utils.LocaleHelper;
import ua.in.citybus.utils.RemoteConfig;
import ua.in.citybus.utils.Settings;
import ua.in.citybus.lviv.R;

/**
 * Settings screen hosting PreferencesFragment. Back and Up both lead to MainActivity.
 */
public class PrefsActivity extends SupportPreferenceActivity {
    /*
    /* Helpers
    /*-------------------------------------------------------------------------------------------*/
    private static boolean isLargeScreen(Context context) {
        // True only for xlarge screen layouts, and onIsMultiPane returns this value.
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /*
    /* Implementation
    /*-------------------------------------------------------------------------------------------*/
    private void getDelegate() {
        ActionBar actionBar = getSupportActionBar();
        // When there is no support action bar, nothing is done.
        if (actionBar != null) {
            actionBar.a(true);
        }
    }

    /**
     * Attaches the shared summary listener, then runs it once with the stored value so the summary
     * is correct as soon as the screen opens. The value must be read with the type the preference
     * stores: a string set, a boolean, a float defaulting to 16, an int defaulting to 250, or
     * otherwise a string defaulting to "".
     */
    private static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryUpdater);

        Object value;
        if (preference instanceof MultiSelectListPreference) {
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getStringSet(preference.getKey(), new HashSet<String>());
        } else if (preference instanceof SwitchPreference) {
            value = Settings.getPrefs().getBoolean(preference.getKey(), false);
        } else if (preference.getKey().equals("tracking_zoom_threshold")) {
            // This 16 matches the 16f default given to both zoom preferences in
            // PreferencesFragment.
            value = Settings.getPrefs().getFloat(preference.getKey(), 16);
        } else if (preference.getKey().equals("search_radius_value")) {
            value = Settings.getPrefs().getInt(preference.getKey(), 250);
        } else {
            value = Settings.getPrefs().getString(preference.getKey(), "");
        }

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
                        for (String single : selectedValues) {
                            if (list.indexOf(single) >= 0)
                                selectedTexts.add(texts[list.indexOf(single)].toString());
                        }

                        summary = TextUtils.join(", ", selectedTexts);
                    } else if (preference instanceof ZoomThresholdPreference) {
                        summary = String.valueOf(value);
                    } else if (preference instanceof SwitchPreference) {
                        // Switches set their on/off summary themselves and return early, skipping
                        // the generic setSummary below. This also runs from bindPreference, so
                        // opening the screen reapplies the stored "tutorial" value to
                        // TutorialManager.
                        boolean booleanValue = (boolean) value;
                        preference.setSummary(booleanValue ? R.string.preferences_on :
                                R.string.preferences_off);

                        String preferenceKey = preference.getKey();
                        if (TextUtils.equals(preferenceKey, "tutorial")) {
                            TutorialManager.setAllStatus(booleanValue);
                        }
                        return true;
                    } else {
                        // The "" default in bindPreference keeps this value non-null when it comes
                        // from there.
                        summary = value.toString();
                    }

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
        Locale locale = language.equals("default") ? Locale.getDefault() : new Locale(language);
        base = LocaleHelper.wrap(base, locale);

        super.attachBaseContext(base);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be instantiated by name. Every other name is
        // refused.
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                PreferencesFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteConfig.logScreen(this, "preferences");

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PreferencesFragment())
                .commit();
        getDelegate();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Falls back to NavUtils Up navigation when the superclass does not handle home.
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }

            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }


    /*
    /* Fragment
    /*-------------------------------------------------------------------------------------------*/
    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            setHasOptionsMenu(true);

            // With smart view off and the network strategy on, the smart_view_enabled switch is
            // removed and no zoom preference is added. Otherwise a zoom preference depending on
            // that switch is added and bound.
            if (!RemoteConfig.isSmartViewEnabled() && RemoteConfig.isNetworkStrategyEnabled()) {
                PreferenceCategory category = (PreferenceCategory) findPreference(
                        "preferences_category_tracking");
                category.removePreference(findPreference("smart_view_enabled"));
            } else {
                Preference preference;
                PreferenceCategory category = (PreferenceCategory) findPreference(
                        "preferences_category_tracking");
                // API 17 and above get ZoomThresholdPreference, and older versions get
                // ZoomPreference. Both store a float under "tracking_zoom_threshold", and only the
                // first has its own summary branch in summaryUpdater.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ZoomThresholdPreference zoomSwitch = new ZoomThresholdPreference(getActivity());
                    zoomSwitch.setKey("tracking_zoom_threshold");
                    zoomSwitch.setTitle(R.string.preferences_tracking_zoom_switch);
                    zoomSwitch.setDefaultValue(16f);
                    category.addPreference(zoomSwitch);
                    zoomSwitch.setDependency("smart_view_enabled");

                    preference = zoomSwitch;
                } else {
                    ZoomPreference zoomPreference = new ZoomPreference(getActivity(), null);
                    zoomPreference.setKey("tracking_zoom_threshold");
                    zoomPreference.setTitle(R.string.preferences_tracking_zoom_switch);
                    zoomPreference.setDefaultValue(16f);
                    category.addPreference(zoomPreference);
                    zoomPreference.setDependency("smart_view_enabled");

                    preference = zoomPreference;
                }

                bindPreference(preference);
            }

            ((PreferenceCategory) findPreference("preferences_category_tracking"))
                    .removePreference(findPreference("show_route_schedule"));

            // The subscriptions entry and its two dividers are removed together, so no stray
            // dividers remain.
            if (!RemoteConfig.isPremiumEnabled()) {
                getPreferenceScreen().removePreference(findPreference("subscriptions"));
                getPreferenceScreen().removePreference(findPreference("preferences_subscriptions_divider_top"));
                getPreferenceScreen().removePreference(findPreference("preferences_subscriptions_divider_bottom"));
            } else {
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
            int id = item.getItemId();
            // Up from the fragment behaves like Back and returns to MainActivity.
            if (id == android.R.id.home) {
                ((PrefsActivity) getActivity()).returnToMain();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
