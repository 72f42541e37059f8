/*
 * Drives the preference and subscription screens the way a user would and checks that each change
 * shows up in the app. Preference changes go through a helper that mirrors the list dialog: the
 * change listener may veto a value before it is stored. Tests then leave preferences through back,
 * restart the main activity from the intent it would get, and check the window flags, night mode,
 * theme shape, language and marker preview. The subscription tests replace the billing client's
 * data through static test hooks and always clear them in finally, so later tests see no fake
 * products or purchases.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import app.settings.Settings;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.preferences.FloatSeekBarPreference;

public class ScreensJobsTest extends ShellTestBase {

    /** What the list dialog does with the user's choice. */
    private static void choose(Preference preference, Object value) {
        // The value is stored only if the listener accepts it. Its type must match the preference:
        // String for a list, Integer for a seek bar, Float otherwise. Any other preference type
        // ends in a ClassCastException on the last cast.
        if (preference.callChangeListener(value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else if (preference instanceof SeekBarPreference) {
                ((SeekBarPreference) preference).setValue((Integer) value);
            } else {
                ((FloatSeekBarPreference) preference).setValue((Float) value);
            }
        }
    }

    /**
     * Idles first so the preference fragment has been committed; the container id differs per
     * activity, content for preferences and settings for the marker screen.
     */
    private static PreferenceFragmentCompat preferences(androidx.fragment.app.FragmentActivity activity, int container) {
        idle(100);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void preferencesFromTheDrawerShowTheKeysAndChangesTakeEffectOnTheMap() throws Exception {
        // The drawer item only records a started intent under Robolectric, so the test takes that
        // intent with next and starts the activity itself.
        MainActivity first = launchMain(null).get();
        ((NavigationView) first.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preferences, 0);
        PreferencesActivity activity = start(PreferencesActivity.class, next(first, PreferencesActivity.class)).get();
        PreferenceFragmentCompat screen = preferences(activity, android.R.id.content);
        for (String key : new String[]{"app_style", "keep_screen_on", "draw_mode", "stop_size", "map_type", "search_vehicle_types", "db_update_method"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        // show_route_schedule is expected to be absent from this screen, while
        // tracking_zoom_threshold is present.
        assertNull(screen.findPreference("show_route_schedule"));
        assertNotNull(screen.findPreference("tracking_zoom_threshold"));

        // Checked after the restart through the window's keep-screen-on flag.
        screen.findPreference("keep_screen_on").performClick();
        // Checked after the restart: theme value 2 must end in night mode.
        choose(screen.findPreference("app_theme"), "2");
        // Checked after the restart: style value 0 must give the square small-component shape.
        choose(screen.findPreference("app_style"), "0");
        screen.findPreference("marker_customize").performClick();
        next(activity, MarkerCustomizePreferenceActivity.class);

        // Turns the tutorial back on; it is marked done again right away so the restarted main
        // activity opens without it.
        screen.findPreference("tutorial").performClick();
        assertFalse(MaterialShowcaseTutorial.isTutorialSkipped());
        MaterialShowcaseTutorial.resetTutorial(false);

        activity.onBackPressed();
        Intent back = next(activity, MainActivity.class);
        // Back from preferences must return to the existing main activity with CLEAR_TOP, not
        // stack a new one on top.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        tearDownActivities(); // CLEAR_TOP: the old MainActivity and the preferences above it end
        MainActivity main = start(MainActivity.class, back).get();
        idle(500);
        // Each assertion below checks one of the changes made above, now applied in the new
        // activity.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        TypedValue shape = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.shapeAppearanceSmallComponent, shape, true);
        assertEquals(R.style.ShapeAppearance_CityBus_Square, shape.resourceId);
    }

    @Test
    public void theLanguageChosenInPreferencesIsTheLanguageOfTheDrawerAndPages() throws Exception {
        MainActivity main = launchMain(null).get();
        for (String[] expected : new String[][]{{"uk", "Маршрути", "Показати"}, {"en", "Routes", "Show"}}) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preferences, 0);
            PreferencesActivity activity = start(PreferencesActivity.class, next(main, PreferencesActivity.class)).get();
            choose(preferences(activity, android.R.id.content).findPreference("app_language"), expected[0]);
            activity.onBackPressed();
            Intent back = next(activity, MainActivity.class);
            // The old activities are taken down before the restart, as CLEAR_TOP would do; the
            // second pass does this again for the activities of the first.
            tearDownActivities();
            main = start(MainActivity.class, back).get();
            NavigationView drawer = main.findViewById(R.id.nav_view);
            assertEquals(expected[1], drawer.getMenu().findItem(R.id.nav_routes).getTitle().toString());
            main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_routes));
            idle(500);
            assertEquals(expected[2], ((TextView) main.findViewById(R.id.routes_set)).getText().toString());
        }
    }

    @Test
    public void markerPreviewFollowsTheSlidersAndResetRestoresDefaults() {
        // The marker screen needs no extras, so it is started with a null intent.
        MarkerCustomizePreferenceActivity activity = start(MarkerCustomizePreferenceActivity.class, null).get();
        PreferenceFragmentCompat screen = preferences(activity, R.id.settings);
        View marker = activity.findViewById(R.id.marker);
        Drawable before = marker.getBackground();
        // The speed slider is a seekbar nested inside the row with id seekbar_speed.
        SeekBar speed = activity.findViewById(R.id.seekbar_speed).findViewById(R.id.seekbar);
        speed.setProgress(90);
        // Moving the speed slider must swap in a new background drawable, which identity shows.
        assertNotSame(before, marker.getBackground());

        int size = marker.getLayoutParams().width;
        // 40 is above the default size of 28 restored below, so the preview width must grow.
        choose(screen.findPreference("marker_size"), 40);
        assertTrue(marker.getLayoutParams().width > size);
        choose(screen.findPreference("marker_ring_width"), 4f);
        assertEquals(4f, Settings.getMarkerRingWidth(), 0);

        // Reset restores size 28, ring width 2.5 and speed multiplier 2, and the preview returns
        // to its starting width, which was the width at those defaults.
        screen.findPreference("marker_reset").performClick();
        assertEquals(28, Settings.getMarkerSize());
        assertEquals(2.5f, Settings.getMarkerRingWidth(), 0);
        assertEquals(2f, Settings.getMarkerSpeedMultiplier(), 0);
        assertEquals(size, marker.getLayoutParams().width);
    }

    @Test
    public void subscriptionsFromTheDrawerListTheProductsAndNoneIsActiveUnpaid() throws Exception {
        // Two ids are configured, separated by a semicolon, but details are supplied only for
        // premium_month, so the second row has no product data.
        FirebaseRemoteConfig.getInstance().setTestValue("subscriptions_enabled", "true");
        FirebaseRemoteConfig.getInstance().setTestValue("subscriptions_ids", "premium_month; premium_year");
        BillingClient.setTestSkuDetails(Collections.singletonList(
                new SkuDetails("{\"productId\":\"premium_month\",\"type\":\"subs\",\"price\":\"$1\",\"title\":\"Monthly\"}")));
        try {
            MainActivity main = launchMain(null).get();
            NavigationView drawer = main.findViewById(R.id.nav_view);
            assertTrue(drawer.getMenu().findItem(R.id.nav_subscriptions).isVisible());
            drawer.getMenu().performIdentifierAction(R.id.nav_subscriptions, 0);
            Intent open = next(main, SubscriptionsActivity.class);
            // Opened from the drawer, the caller extra is 1; the default of 0 would mean it was
            // missing.
            assertEquals(1, open.getIntExtra("caller", 0));

            SubscriptionsActivity activity = start(SubscriptionsActivity.class, open).get();
            ViewGroup list = activity.findViewById(R.id.subscriptions_list);
            // Rows fill in once the billing query returns, so the test waits for the title taken
            // from the supplied details.
            await(() -> "Monthly".equals(((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString()));
            assertEquals(2, list.getChildCount());
            assertEquals("$1", ((TextView) list.getChildAt(0).findViewById(R.id.price)).getText().toString());
            assertEquals(activity.getString(R.string.subscriptions_state_inactive), ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());
            assertEquals(activity.getString(R.string.subscriptions_none), ((TextView) activity.findViewById(R.id.subscriptions_status)).getText().toString());

            // Subscribing with no purchase following leaves the row inactive.
            list.getChildAt(0).findViewById(R.id.subscribe).performClick();
            idle(100);
            assertEquals(activity.getString(R.string.subscriptions_state_inactive), ((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString());
            // The row without product details cannot be subscribed to.
            assertFalse(list.getChildAt(1).findViewById(R.id.subscribe).isEnabled());
        } finally {
            BillingClient.setTestSkuDetails(null);
        }
    }

    @Test
    public void purchaseWithoutAValidSignatureDoesNotCount() throws Exception {
        FirebaseRemoteConfig.getInstance().setTestValue("subscriptions_ids", "premium_month");
        // The purchase carries a signature that does not verify, so it must not count as an active
        // subscription.
        BillingClient.setTestPurchases(Arrays.asList(new Purchase("{\"productId\":\"premium_month\"}", "Zm9yZ2Vk")));
        try {
            SubscriptionsActivity activity = start(SubscriptionsActivity.class, null).get();
            idle(200);
            // With no valid purchase, the overall status reads as having no subscription.
            assertEquals(activity.getString(R.string.subscriptions_none), ((TextView) activity.findViewById(R.id.subscriptions_status)).getText().toString());
        } finally {
            BillingClient.setTestPurchases(null);
        }
    }
}
