/*
 * Checks, under Robolectric, the order of precedence that Analytics.getBaseUrl follows, and how a
 * city's alert JSON ends up in a Bundle. The URL test expects the default value first, then a
 * system property that beats it, then a stored preference that beats the property.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.in.citybus.model.City;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void baseUrlComesFromDefaultsUnlessOverridden() {
        assertEquals("http://127.0.0.1:8080/", Analytics.getBaseUrl());
        // The property is cleared in the finally block so that later tests in the same JVM see the
        // default again, even if an assertion fails.
        System.setProperty("citybus.base_url", "http://127.0.0.1:9000/");
        try {
            assertEquals("http://127.0.0.1:9000/", Analytics.getBaseUrl());
            Settings.getPreferences().edit().putString("base_url", "http://127.0.0.1:9001/").apply();
            assertEquals("http://127.0.0.1:9001/", Analytics.getBaseUrl());
        } finally {
            System.clearProperty("citybus.base_url");
        }
    }

    @Test
    public void cityAlertIsReadIntoBundle() {
        City city = new Gson().fromJson("{\"id\":4,\"alert\":{\"id\":3,\"timeout\":3600,\"message\":\"Works\"}}", City.class);
        Bundle alert = city.getAlertBundle();
        assertEquals(3, alert.getInt("id"));
        assertEquals(3600, alert.getInt("timeout"));
        assertEquals("Works", alert.getString("message"));
    }
}
