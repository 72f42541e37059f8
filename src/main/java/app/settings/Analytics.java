/*
 * Static accessors over Firebase Remote Config values taken from the application's instance, plus
 * one Firebase Analytics screen event. Nothing is cached in this class, so each call reads the
 * config again. A few answers are fixed in code instead of read remotely. StatusController
 * compares getAppNewestVersionCode with its own code to set the update flag.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonParseException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.in.citybus.CityBusApplication;

/**
 * Abstract and used only through static members, so it is never instantiated directly.
 */
public abstract class Analytics {

    // log screen open event in firebase
    public static void logScreen(Context context, String name) {
        // The event is named "screen", and the screen name goes in the ITEM_NAME parameter.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(context).logEvent("screen", bundle);
    }

    /**
     * Fixed to false, so no remote key is read.
     */
    public static boolean isAdsDisabled() {
        return false;
    }

    /**
     * Order matters to callers: target, mediation, admob, fan. The list is copied into an
     * ArrayList so it can be resized, which the Arrays.asList view cannot.
     */
    public static List<Long> getAdPriorities() {
        FirebaseRemoteConfig remoteConfig = getRemoteConfig();
        // getLong returns a primitive long, which is boxed here so the values fit a List<Long>.
        Long targetedPriority = remoteConfig.getLong("ad_priority_target");
        Long mediationPriority = remoteConfig.getLong("ad_priority_mediation");
        Long adPriority = remoteConfig.getLong("ad_priority_admob");
        Long fanPriority = remoteConfig.getLong("ad_priority_fan");
        return new ArrayList<>(Arrays.asList(targetedPriority, mediationPriority, adPriority, fanPriority));
    }

    /**
     * The server's base URL: the "base_url" preference, else the system property
     * "citybus.base_url", else the remote config default.
     */
    public static String getBaseUrl() {
        // The remote value is read on every call, even when the property or the preference
        // overrides it.
        String url = System.getProperty("citybus.base_url", getRemoteConfig().getString("base_url"));
        return Settings.getPreferences().getString("base_url", url);
    }

    public static boolean isTrackingAvailable() {
        return getRemoteConfig().getBoolean("tracking_available");
    }

    public static boolean isMultiCity() {
        return getRemoteConfig().getBoolean("multi_city");
    }

    public static long getTrackedCityId() {
        return getRemoteConfig().getLong("tracked_city_id");
    }

    public static boolean isLocationTrackingAvailable() {
        return getRemoteConfig().getBoolean("location_tracking_available");
    }

    public static boolean isSubscriptionsEnabled() {
        return getRemoteConfig().getBoolean("subscriptions_enabled");
    }

    public static boolean isSearchEnabled() {
        return getRemoteConfig().getBoolean("search_enabled");
    }

    public static long getSearchLimit() {
        return getRemoteConfig().getLong("search_limit");
    }

    public static String getPlaceholder() {
        return "x";
    }

    public static boolean isNetworkStrategyEnabled() {
        // Only the exact value 1 enables the strategy.
        return getRemoteConfig().getLong("network_strategy") == 1L;
    }

    public static boolean isSmartViewEnabled() {
        return getRemoteConfig().getBoolean("smart_view_enabled");
    }

    public static String getAppNewestVersion() {
        return getRemoteConfig().getString("app_newest_version");
    }

    public static long getAppNewestVersionCode() {
        return getRemoteConfig().getLong("app_newest_version_code");
    }

    public static boolean isPremiumEnabled() {
        // Fixed to false, like isAdsDisabled.
        return false;
    }

    public static String[] getSubscriptionIds() {
        // The separator is exactly "; ". An empty value yields a one-element array holding "".
        return getRemoteConfig().getString("subscriptions_ids").split("; ");
    }

    public static long getDbVersion() {
        return getRemoteConfig().getLong("db_version");
    }

    public static long getMappingVersion() {
        return getRemoteConfig().getLong("mapping_version");
    }

    public static long getLikeDialogShowPeriodMillis() {
        // The config value counts days. For example, 3 gives 259,200,000 ms.
        return getRemoteConfig().getLong("like_dialog_show_period") * 86400000;
    }

    public static boolean isLikeDialogEnabled() {
        // A period of 0 disables the dialog, and any other value enables it.
        return getRemoteConfig().getLong("like_dialog_show_period") != 0;
    }

    public static Bundle getAlertBundle() {
        String broadcastMessage = getRemoteConfig().getString("broadcast_message");
        // An empty message means there is nothing to show, so null is returned without parsing.
        if (broadcastMessage.length() == 0) {
            return null;
        }

        // A new Gson is built on each call, with BundleTypeAdapterFactory registered for the
        // Bundle target.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .create();

        // When fromJson throws JsonParseException, the method also returns null.
        try {
            return gson.fromJson(broadcastMessage, Bundle.class);
        } catch (JsonParseException e) {
        }

        return null;
    }

    private static FirebaseRemoteConfig getRemoteConfig() {
        // All config reads go through the application's single FirebaseRemoteConfig.
        return CityBusApplication.getInstance().getRemoteConfig();
    }
}
