/*
 * Checks that initialize(true) downloads city data when none is stored and later replaces it with
 * a newer published version, keeping the routes the user had selected.
 */
package ua.in.citybus.networking;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.settings.Settings;
import ua.in.citybus.AppTestBase;
import ua.in.citybus.CityBusApplication;

public class CityDataSyncTest extends AppTestBase {

    @Test
    public void initializeDownloadsMissingCityDataThenUpgradesIt() throws Exception {
        server.setPublishedVersion("lviv", 1700000000L);
        // The route is chosen before any data exists; the first await ends only once it shows as
        // selected, which requires the data to have loaded.
        Settings.setSelectedRouteIds(Arrays.asList(101L));
        CityBusApplication.getInstance().initialize(true);
        await(() -> CityBusApplication.getInstance().getSelectedRouteIds().contains(101L));
        assertEquals(1700000000L, Settings.getCurrentDbVersion());

        server.setPublishedVersion("lviv", 1700600000L);
        // Zeroing the time of the last check makes the next initialize look for a new version
        // instead of treating the earlier check as recent.
        Settings.setCitiesLastChecked(0);
        CityBusApplication.getInstance().initialize(true);
        await(() -> Settings.getCurrentDbVersion() == 1700600000L);
        // The selection survives the upgrade unchanged.
        assertEquals(Arrays.asList(101L), CityBusApplication.getInstance().getSelectedRouteIds());
    }

}
