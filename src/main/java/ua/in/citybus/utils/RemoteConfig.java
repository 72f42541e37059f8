package ua.in.citybus.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.b.t;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.in.citybus.CityBusApplication;

public abstract class RemoteConfig {

    // log screen open event in firebase
    public static void logScreen(Context context, String name) {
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
        Long targetedPriority = remoteConfig.a("ad_priority_target");
        Long mediationPriority = remoteConfig.a("ad_priority_mediation");
        Long adPriority = remoteConfig.a("ad_priority_admob");
        Long fanPriority = remoteConfig.a("ad_priority_fan");
        return new ArrayList<>(Arrays.asList(targetedPriority, mediationPriority, adPriority, fanPriority));
    }

    public static String getPlaceholder() {
        return "x";
    }

    public static boolean isNetworkStrategyEnabled() {
        // Only the exact value 1 enables the strategy.
        return getRemoteConfig().a("network_strategy") == 1L;
    }

    public static boolean isSmartViewEnabled() {
        return getRemoteConfig().c("smart_view_enabled");
    }

    public static String getAppNewestVersion() {
        return getRemoteConfig().b("app_newest_version");
    }

    public static long getAppNewestVersionCode() {
        return getRemoteConfig().a("app_newest_version_code");
    }

    public static boolean isPremiumEnabled() {
        return false;
    }

    public static String[] getSubscriptionIds() {
        // The separator is exactly "; ". An empty value yields a one-element array holding "".
        return getRemoteConfig().b("subscriptions_ids").split("; ");
    }

    public static long getDbVersion() {
        return getRemoteConfig().a("db_version");
    }

    public static long getMappingVersion() {
        return getRemoteConfig().a("mapping_version");
    }

    public static long getLikeDialogShowPeriodMillis() {
        // The config value counts days. For example, 3 gives 259,200,000 ms.
        return getRemoteConfig().a("like_dialog_show_period") * 86400000;
    }

    public static boolean isLikeDialogEnabled() {
        // A period of 0 disables the dialog, and any other value enables it.
        return getRemoteConfig().a("like_dialog_show_period") != 0;
    }

    public static Bundle getBroadcastMessage() {
        String broadcastMessage = getRemoteConfig().b("broadcast_message");
        // An empty message means there is nothing to show, so null is returned without parsing.
        if (broadcastMessage.length() == 0) {
            return null;
        }

        Gson gson = new GsonBuilder()
                .a(new BundleTypeAdapterFactory())
                .create();

        // When fromJson throws t, the method also returns null.
        try {
            return gson.fromJson(broadcastMessage, Bundle.class);
        } catch (t e) {
        }

        return null;
    }

    private static FirebaseRemoteConfig getRemoteConfig() {
        return CityBusApplication.getInstance().getRemoteConfig();
    }
}
