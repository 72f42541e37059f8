/*
 * Base for the app's Robolectric tests. Before each test it clears static singletons left by
 * earlier tests, pauses the choreographer, starts a BackendServer and stores its base URL in the
 * app settings; the server is stopped after the test. Tests advance time only through idle, which
 * runs the main looper on the test clock, and await, which alternates idle with real sleeps so
 * that background threads can finish. loadCity and placeDeviceAt prepare the city database and the
 * last known location.
 */
package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.location.FusedLocationProviderClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import app.settings.Settings;
import citybus.server.BackendServer;

/**
 * Runs a test against the backend stand-in on 127.0.0.1. Frames only come when the clock moves
 * (the map's vehicle animator and the status pulse repeat forever): use {@link #idle(long)}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Robolectric makes a new application per test, but keeps the classes' static singletons.
        reset(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        reset(app.settings.EventBus.class, "instance", null);
        reset(CitiesActivity.class, "dataSync", null);
        reset(app.settings.UiUtils.class, "lastServerTimeOffset", 0L);
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear(); // else a new night mode recreates earlier tests' activities
        // The night mode is set only after the delegate list is cleared, so no earlier activity is
        // recreated by it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // With the choreographer paused, frames arrive only when idle moves the looper clock.
        ShadowChoreographer.setPaused(true);
        server = new BackendServer(0).start();
        // commit() writes synchronously, so the URL is stored before the app first reads it.
        Settings.getPreferences().edit().putString("base_url", server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void reset(Class<?> owner, String field, Object value) throws ReflectiveOperationException {
        Field singleton = owner.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, value);
    }

    /**
     * Downloads the current city's database from the server, as the first start does.
     */
    protected void loadCity() throws InterruptedException {
        CityBusApplication.getInstance().initialize(true);
        // initialize(true) starts the download; a stored database version above 0 marks it as
        // done.
        await(() -> Settings.getCurrentDbVersion() > 0);
    }

    /**
     * The device's last known position, as the fused location provider reports it.
     */
    protected static void placeDeviceAt(double latitude, double longitude) {
        Location here = new Location("fused");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        FusedLocationProviderClient.setLastLocation(here);
    }

    /**
     * Runs the main looper for the given time of the test clock.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds (background work runs on its own threads), 30 s at most.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 50 ms looper time plus 50 ms of sleep give about 30 s of each clock.
        // The condition is tested before the first round, so one that already holds returns at
        // once; on timeout the method returns quietly, leaving the failure to the caller's
        // assertions.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(50);
        }
    }
}
