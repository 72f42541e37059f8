/*
 * Checks how the application picks its city at startup and how it treats the stored route
 * selection when the city is set. The first test starts on the default city 4, imports city data
 * and then sets city 4 again. It checks that the stored selection is filtered against that data,
 * republished as a sticky event, and that the stored data version is reported. The second test
 * sets the city before any data is imported and checks that the stored selection is left as it
 * was.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.CityRepositoryTest;
import app.settings.Settings;
import events.RoutesSelectedEvent;

@RunWith(RobolectricTestRunner.class)
public class CityBusApplicationTest {

    @Test
    public void startsWithDefaultCityAndRestoresItsSelection() throws Exception {
        // Nothing has been configured yet, so both the stored setting and the application's city
        // fall back to id 4.
        assertEquals(4, Settings.getCityId());
        assertEquals(4, CityBusApplication.getCity().getId());

        CityRepositoryTest.importLviv();
        Settings.setDbVersions(7, 4);
        // Only 3 survives in the assertions below, so route 99 must not exist in the imported data
        // and is dropped when the city is applied.
        Settings.setSelectedRouteIds(new ArrayList<>(Arrays.asList(3L, 99L)));
        // Setting the city after the import and the selection is what triggers the filtering and
        // the sticky event; in the reverse order there would be nothing to check the ids against.
        CityBusApplication.setCityId(4);

        assertEquals(Arrays.asList(3L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertEquals(Arrays.asList(3L), EventBus.getDefault().getStickyEvent(RoutesSelectedEvent.class).getRouteIds());
        // The city reports the first argument that was given to setDbVersions.
        assertEquals(7, CityBusApplication.getCity().getVersion());
    }

    @Test
    public void keepsStoredSelectionUntilCityDataIsThere() {
        Settings.setSelectedRouteIds(Arrays.asList(3L));
        // No import has run in this test, so the id cannot be checked against city data and must
        // stay stored unchanged.
        CityBusApplication.setCityId(4);
        assertEquals(Arrays.asList(3L), Settings.getSelectedRouteIds());
    }
}
