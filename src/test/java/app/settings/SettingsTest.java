/*
 * Checks that Settings keeps the selected route ids and the route colours separately for each
 * city, swapping in the stored set whenever the city changes through setCity or setCityId.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.in.citybus.model.City;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void keepsRouteSelectionPerCity() {
        Settings.setSelectedRouteIds(Arrays.asList(5L, 6L));
        City kyiv = new Gson().fromJson("{\"id\":5,\"code\":\"kyiv\",\"defaultRouteIds\":\"7,8\"}", City.class);
        Settings.setCity(kyiv);
        // A city seen for the first time starts from its defaultRouteIds, 7 and 8, not from the
        // previous city's 5 and 6.
        assertEquals(Arrays.asList(7L, 8L), Settings.getSelectedRouteIds());

        Settings.setSelectedRouteIds(Arrays.asList(9L));
        Settings.setCityId(4);
        assertEquals(Arrays.asList(5L, 6L), Settings.getSelectedRouteIds());
        Settings.setCity(kyiv);
        assertEquals(Arrays.asList(9L), Settings.getSelectedRouteIds());
    }

    @Test
    public void keepsRouteColorsPerCity() {
        Settings.setRouteColor(1, 0xff0000);
        City kyiv = new Gson().fromJson("{\"id\":5,\"code\":\"kyiv\"}", City.class);
        Settings.setCity(kyiv);
        // -1 means no colour is stored; route 1's colour belongs to city 4 only.
        assertEquals(-1, Settings.getRouteColor(1));

        Settings.setRouteColor(2, 0x00ff00);
        Settings.setCityId(4);
        assertEquals(0xff0000, Settings.getRouteColor(1));
        assertEquals(-1, Settings.getRouteColor(2));
    }
}
