package ua.in.citybus.networking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.Settings;
import citybus.server.BackendServer;
import ua.in.citybus.CityBusApplication;

@RunWith(RobolectricTestRunner.class)
public class CityDataSyncTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0).start();
        server.setPublishedVersion("lviv", 1700000000L);
        Settings.getPreferences().edit().putString("base_url", server.getBaseUrl()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void initializeDownloadsMissingCityDataThenUpgradesIt() throws Exception {
        Settings.setSelectedRouteIds(Arrays.asList(101L));
        CityBusApplication.getInstance().initialize(true);
        await(() -> CityBusApplication.getInstance().getSelectedRouteIds().contains(101L));
        assertEquals(1700000000L, Settings.getCurrentDbVersion());

        server.setPublishedVersion("lviv", 1700600000L);
        Settings.setCitiesLastChecked(0);
        CityBusApplication.getInstance().initialize(true);
        await(() -> Settings.getCurrentDbVersion() == 1700600000L);
        assertEquals(Arrays.asList(101L), CityBusApplication.getInstance().getSelectedRouteIds());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
