/*
 * Runs the main screen: a navigation drawer plus one fragment container into which numbered pages
 * are swapped by tag (1 tracking map, 2 routes, 3 search, 5 stops). Launch and new intents pick
 * the page, or forward a push payload as a dialog request, through the app's EventBus, whose posts
 * are keyed by integer codes and which is handed this activity's fragment manager in onCreate and
 * onStart. setCurrentPage records the visible page and restyles the status bar, and currentPage
 * survives recreation through the saved state. Back presses go to the drawer first, then to the
 * current fragment, then to page logic that ends in a double-press exit.
 */
package ua.in.citybus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import app.settings.Analytics;
import app.settings.EventBus;
import app.settings.LocationTracker;
import app.settings.Settings;
import app.settings.UiUtils;

import dialogs.BaseDialogFragment;
import events.CitiesUpdatedEvent;
import stops.StopsMapFragment;
import app.map.StopMapViewModel;
import app.map.TrackingMapFragment;
import search.SearchFragment;
import routes.RoutesFragment;
import app.resources.BackHandlingFragment;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.lviv.R;
import ua.in.citybus.materialshowcaseview.MaterialShowcaseTutorial;
import ua.in.citybus.model.City;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Id of the visible page as given to setCurrentPage or restored in onCreate. It stays 0 until
     * one of those runs, because showPage does not set it.
     */
    private int currentPage;
    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    private LocationTracker locationTracker;
    private MaterialShowcaseTutorial tutorial;

    /**
     * Time in ms of the last back press on page 1 that showed the quit toast. A second press less
     * than 3500 ms later exits.
     */
    private long lastBackPressTime = 0;

    /**
     * Picks what to show from intent extras. With "page_id" it opens that page, posts code 20 as
     * well if "dialog" is present, and returns without falling through to the map. An id that
     * showPage does not know leaves the container unchanged. With "title" and "message" (a tapped
     * push), it logs the open and posts the whole extras bundle as code 40 with an info icon
     * added, then still opens page 1. Missing or other extras open page 1.
     */
    private void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("page_id")) { //open page
                int pageId = getIntExtra(extras, "page_id");
                showPage(pageId);

                if (extras.containsKey("dialog")) {
                    EventBus.getInstance().post(20, null);
                }
                return;
            } else if (extras.containsKey("title") && extras.containsKey("message")) { //push notification
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_opened", null);
                extras.putInt("resource_icon", R.drawable.ic_info);
                EventBus.getInstance().post(40, extras);
            }
        }
        showPage(1);
    }

    /**
     * An int extra as launcher shortcuts give it, or a push value, which arrives as a string; 0
     * when it is neither.
     */
    private static int getIntExtra(Bundle extras, String key) {
        Object value = extras.get(key);
        if (value instanceof String) {
            try {
                // Push data arrives as strings, so " 5 " parses to 5 after trimming, and "abc"
                // gives 0.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        // Bundle.getInt returns 0 when the key is absent or holds a non-int.
        return extras.getInt(key);
    }

    /**
     * Finishes the activity unless the like dialog is due. That is checked only when the tracking
     * map fragment exists, tracking is available, the period has passed and the map has no transit
     * filter. In that case it posts code 50 instead and stays open.
     */
    private void confirmExit() {
        TrackingMapFragment fragment = (TrackingMapFragment) fragmentManager.findFragmentByTag("tracking_fragment");
        if (null != fragment) {
            // The like dialog is due once the remote show period (ms) has passed since it was last
            // shown in this city; Settings keys the last-shown time by the current city.
            if (Analytics.isTrackingAvailable() && Settings.shouldShowLikeDialog(Analytics.getLikeDialogShowPeriodMillis())) {
                // The ViewModel is fetched from the map fragment's own ViewModel store, not from
                // the activity's.
                StopMapViewModel viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
                if (!viewModel.hasTransitFilter()) {
                    EventBus.getInstance().post(50, null);
                    return;
                }
            }
        }
        finish();
    }

    /**
     * With no selected routes it shows a toast. Otherwise it posts code 30 with dialog args built
     * from the tapped view.
     */
    private void openFavourites(View view) {
        if (CityBusApplication.getInstance().getSelectedRouteIds().size() == 0) {
            UiUtils.showToast(this, getString(R.string.fav_no_routes), Toast.LENGTH_SHORT);
        } else {
            Bundle bundle = BaseDialogFragment.createArgs(view);
            EventBus.getInstance().post(30, bundle);
        }
    }

    /**
     * Passes the current city id to CitiesActivity and finishes this activity, so the city list
     * replaces the main screen instead of stacking above it.
     */
    private void openCities(City city, View view) {
        Intent intent = new Intent(this, CitiesActivity.class);
        intent.putExtra("city_id", city.getId());
        startActivity(intent);
        finish();
    }

    /**
     * Builds a code 40 dialog bundle with an icon, a title, the text, and a neutral button that
     * carries the release notes URL.
     */
    private void showWhatsNew(View view) {
        Bundle bundle = BaseDialogFragment.createArgs(view);
        bundle.putInt("resource_icon", R.drawable.ic_new_releases);
        bundle.putInt("resource_title", R.string.whats_new);
        bundle.putString("neutral_button_name", getString(R.string.whats_new_change_history));
        bundle.putString("neutral_button_url", getString(R.string.about_release_notes_url));
        bundle.putString("message", getString(R.string.whats_new_text));
        EventBus.getInstance().post(40, bundle);
    }

    /**
     * Marks the tutorial as no longer running on the map. It is the tutorial's callback; the instanceof check
     * also covers a missing fragment.
     */
    private void resetTrackingState() {
        StopMapViewModel viewModel;
        Fragment fragment = fragmentManager.findFragmentByTag("tracking_fragment");
        if (fragment instanceof TrackingMapFragment) {
            viewModel = new ViewModelProvider(fragment).get(StopMapViewModel.class);
            viewModel.tutorialRunning = false;
        }
    }

    /**
     * Needs setContentView to have run, since it looks up views. It also sets drawerLayout, which
     * onBackPressed, setDrawerOpen and onNavigationItemSelected use. It hides the cities item when
     * Analytics reports no multi-city support. It loads the city logo, with a placeholder shown
     * meanwhile, and paints the header with the city's two gradient colours. It shows the
     * subscriptions item only when subscriptions are enabled.
     */
    private void setupNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //configure cities menu item visibility
        if (!Analytics.isMultiCity()) {
            navigationView.getMenu().findItem(R.id.nav_cities).setVisible(false);
        }

        //configure city logo
        ImageView logoView = navigationView.getHeaderView(0).findViewById(R.id.city_logo);
        // Reads the current city, which onCreate sets through setCityId before calling this
        // method. The same object is captured by the cities listener below.
        City city = CityBusApplication.getCity();
        Glide.with(this)
                .load(city.getLogoUrl())
                .placeholder(R.drawable.city_placeholder)
                .into(logoView);

        //configure city gradient color
        final GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BR_TL, new int[] {
                city.getGradientStartColor(),
                city.getGradientEndColor()
        });

        navigationView.getHeaderView(0).setBackground(gradientDrawable);

        //setup menu
        navigationView.getMenu()
                .findItem(R.id.nav_favourites)
                .getActionView()
                .setOnClickListener(this::openFavourites);

        navigationView.getMenu()
                .findItem(R.id.nav_cities)
                .getActionView()
                .setOnClickListener(view -> openCities(city, view));

        navigationView.getMenu()
                .findItem(R.id.nav_about)
                .getActionView()
                .setOnClickListener(this::showWhatsNew);

        //setup subscriptions menu item
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_subscriptions);
        item.setVisible(Analytics.isSubscriptionsEnabled());
        if (!Settings.isFastInitEnabled()) {
            item.setTitle(R.string.activity_subscriptions_title);
        }
    }

    /**
     * Replaces the container with the fragment already registered under the tag, or with a new
     * instance made by reflection. Reflection needs a public no-arg constructor; on failure the
     * stack trace is printed and nothing is shown. It does nothing while finishing, before
     * onCreate sets the manager, or after state is saved, because a commit then would throw
     * IllegalStateException. Each call adds a back stack entry named by the tag, and onBackPressed
     * relies on that count.
     */
    private void showFragment(Class<? extends Fragment> clazz, String tag) {
        if (isFinishing() || (fragmentManager == null) || fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null) {
            try {
                fragment = clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * A cityId of 0 means the global alert from Analytics. Any other id reads the current city's
     * alert. It is shown only if Settings reports that this message id is due for its timeout and
     * city. It is then posted as code 40 with a delay of 1 and marked shown at once, so a repeated
     * call does not show it twice.
     */
    private void showAlertIfDue(long cityId) {
        Bundle bundle;
        if (cityId == 0) {
            bundle = Analytics.getAlertBundle();
        } else {
            bundle = CityBusApplication.getCity().getAlertBundle();
        }
        if (bundle != null) {
            int messageId = bundle.getInt("id");
            int timeout = bundle.getInt("timeout");
            if (Settings.shouldShowBroadcast(messageId, timeout, cityId)) {
                bundle.putInt("resource_icon", R.drawable.ic_info);
                EventBus.getInstance().postDelayed(40, bundle, 1);
                Settings.setBroadcastShown(messageId, cityId);
            }
        }
    }

    /**
     * Pages 1 and 5 get a translucent gray status bar. Other pages first clear the light status
     * bar style, then use the primary dark colour. API 21 and later set the colour directly. API
     * 19 has no setStatusBarColor, so it toggles FLAG_TRANSLUCENT_STATUS instead. Any other level
     * gets neither.
     */
    private void applyStatusBarStyle(int page) {
        boolean translucent = page == 1 || page == 5;
        Window window = getWindow();

        if (!translucent) { //unset lightStatusBar
            UiUtils.updateSystemBars(window, false);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(translucent ? R.color.gray_800_translucent : R.color.colorPrimaryDark));
        }

        if (Build.VERSION.SDK_INT == 19) {
            if (translucent) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * The base context is wrapped in the stored language before anything is inflated, so resources
     * resolve in that language. "default" keeps the system locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        String language = Settings.getAppLanguage();

        if (!language.equals("default")) {
            Locale newLocale = new Locale(language);
            base = UiUtils.updateLocale(base, newLocale);
        }

        super.attachBaseContext(base);
    }

    /**
     * Maps drawer items to pages, activities or events, then always closes the drawer. Returning
     * true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_routes) {
            showPage(2);
        } else if (id == R.id.nav_search) {
            showPage(3);
        } else if (id == R.id.nav_stops) {
            showPage(5);
        } else if (id == R.id.nav_favourites) {
            EventBus.getInstance().post(20, null);
        } else if (id == R.id.nav_cities) {
            // Unlike the action-view path, this opens the city list without a city id.
            startActivity(new Intent(this, CitiesActivity.class));
            finish();
        } else if (id == R.id.nav_preferences) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_feedback) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_subscriptions) {
            Intent intent = new Intent(this, SubscriptionsActivity.class).putExtra("caller", 1);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            // Skipped once state is saved, when fragment transactions can no longer be committed.
            if (!fragmentManager.isStateSaved()) {
                EventBus.getInstance().post(10, null);
            }
        } else if (id == R.id.nav_exit) {
            confirmExit();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    public int getCurrentPage() { return currentPage; }

    public MaterialShowcaseTutorial getTutorial() {
        return tutorial;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5001 && resultCode == Activity.RESULT_OK) {
            UiUtils.showToast(this, getString(R.string.message_location_enabled), Toast.LENGTH_SHORT);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every fragment placed in the container must implement BackHandlingFragment for this cast to
     * work. If the drawer is open, back only closes it. If the fragment consumes back, nothing
     * else happens. While the tutorial is not skipped, back is ignored. With a single back stack
     * entry on a page other than the map, back returns to the map. On the map, a press at t=10000
     * shows the toast, and a press at t=12000 (2000 < 3500) exits; at t=14000 it would show the
     * toast again. An empty container ignores back.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        BackHandlingFragment fragment = (BackHandlingFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment != null && !fragment.handleBackPressed()) {
            if (!MaterialShowcaseTutorial.isTutorialSkipped()) {
                return;
            }

            if (fragmentManager.getBackStackEntryCount() == 1 && currentPage != 1) {
                showPage(1);
            } else if (currentPage == 1) {
                long now = System.currentTimeMillis();
                if (now - lastBackPressTime < 3500) {
                    confirmExit();
                } else {
                    Toast.makeText(this, R.string.nav_quit_message, Toast.LENGTH_LONG).show();
                    lastBackPressTime = now;
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Delivered only between onStart and onStop, because registration is tied to those. It checks
     * the global alert first, then the current city's alert.
     */
    @Subscribe
    public void onConfigChangedEvent(CitiesUpdatedEvent event) {
        showAlertIfDue(0);
        showAlertIfDue(Settings.getCityId());
    }

    /**
     * The theme and night mode must be set before super.onCreate and setContentView, because views
     * take their style when they are inflated. Without a selected city it redirects to
     * CitiesActivity and stops. On a fresh start the page comes from the intent. On recreation the
     * framework restores the fragments and only currentPage is read back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int style = Settings.getAppStyle();
        setTheme(style == 1 ? R.style.AppTheme_NoActionBar_Rounded : R.style.AppTheme_NoActionBar_Square);
        getTheme().applyStyle(R.style.AppTheme_NoActionBar_Translucent, true);
        // The stored app theme (light, dark or the system's), so a choice made in Preferences
        // shows when this activity is created again.
        AppCompatDelegate.setDefaultNightMode(Settings.getAppTheme());

        super.onCreate(savedInstanceState);

        if (!Settings.isCitySelected()) {
            Intent intent = new Intent(this, CitiesActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        CityBusApplication.setCityId(Settings.getCityId());

        // Lays content out beneath the status bar, so the translucent map pages draw under it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        setContentView(R.layout.activity_main);
        MobileAds.initialize(getApplicationContext());

        if (Settings.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setupNavigationDrawer();
        fragmentManager = getSupportFragmentManager();
        // Set again in onStart and cleared in onDestroy.
        EventBus.getInstance().setFragmentManager(fragmentManager);
        tutorial = new MaterialShowcaseTutorial(this, this::resetTrackingState);

        // A null savedInstanceState means a fresh start rather than a recreation.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            currentPage = savedInstanceState.getInt("current_page");
        }

        //initialize CityBus instance
        CityBusApplication.getInstance().initialize(true);

        //initialize location tracker
        if (Analytics.isLocationTrackingAvailable()) {
            locationTracker = new LocationTracker(this);
            locationTracker.setEnabled(Analytics.isSubscriptionsEnabled());
        }

        //initialize analytics
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        analytics.setUserProperty("last_opened_date", UiUtils.formatDate("dd.MM.yy HH:mm", 0));
        analytics.setUserProperty("app_version", String.valueOf(3320));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().clearFragmentManager(fragmentManager);

        if (locationTracker != null) {
            locationTracker.release();
        }

        if (tutorial != null) {
            tutorial.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the push tap flags CLEAR_TOP and SINGLE_TOP, an existing instance receives the
        // intent here instead of a new instance being created.
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        EventBus.getInstance().setFragmentManager(getSupportFragmentManager());
    }

    @Override
    protected void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Acts only when page 1 is current and the map fragment is in the container; it passes the
     * flag to setTrackingEnabled unchanged. A blocked ad is logged whatever the page.
     */
    public void setAdBlocked(boolean blocked) {
        if (currentPage == 1 && fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
            if (fragment instanceof TrackingMapFragment) {
                ((TrackingMapFragment) fragment).setTrackingEnabled(blocked);
            }
        }
        if (blocked) {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ad_blocked", null);
        }
    }

    /**
     * showPage does not call this, so currentPage changes only when this method runs.
     */
    public void setCurrentPage(int pageId) {
        this.currentPage = pageId;
        applyStatusBarStyle(pageId);
    }

    /**
     * Ids other than 1, 2, 3 and 5 return without any change. The tag identifies the fragment for
     * reuse and also names its back stack entry.
     */
    public void showPage(int pageId) {
        Class fragmentClass;
        String fragmentTag;

        switch (pageId) {
            case 1:
                fragmentClass = TrackingMapFragment.class;
                fragmentTag = "tracking_fragment";
                break;
            case 2:
                fragmentClass = RoutesFragment.class;
                fragmentTag = "routes_fragment";
                break;
            case 3:
                fragmentClass = SearchFragment.class;
                fragmentTag = "search_fragment";
                break;
            case 5:
                fragmentClass = StopsMapFragment.class;
                fragmentTag = "stops_fragment";
                break;
            default:
                return;
        }

        showFragment(fragmentClass, fragmentTag);
    }

    /**
     * Logs the share, then offers a chooser with text formatted around the package id. Any
     * exception is swallowed, so a failed share leaves the screen as it was.
     */
    public void shareApp() {
        try {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("share", null);

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType(getString(R.string.share_intent_type));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_formatter, "ua.in.citybus.lviv"));
            startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
        } catch (Exception e) {
            // ignore
        }
    }

    public void setDrawerOpen(boolean open) {
        if (open) {
            drawerLayout.openDrawer(GravityCompat.START);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

}
