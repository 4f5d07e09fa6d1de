/*
 * Robolectric tests of Preferences, which is backed by the default SharedPreferences. The user
 * record is kept as JSON under the key "user", and the getters read the separate keys user_token,
 * user_name and user_phone while that JSON is absent. The tests also cover counters and defaults
 * of app state, the last location, and the countries cache. Every test goes through the same
 * getInstance() object.
 */
package net.garnetix.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import net.garnetix.Garnetix;
import net.garnetix.http.json.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Assertions use the getters; only stored() reads the raw store.
     */
    private final Preferences preferences = Preferences.getInstance();

    @Test
    public void userJsonIsReadWithFallbacksUpdatedInPlaceAndCleared() {
        // With no "user" JSON yet, the getters read these separate keys; id defaults to 0 and
        // email to null.
        preferences.getEditor().putString("user_token", "old-token").putString("user_name", "Old")
                .putString("user_phone", "700").commit();
        assertEquals("old-token", preferences.getToken());
        assertEquals("Old", preferences.getUserName());
        assertEquals("700", preferences.getUserPhone());
        assertEquals(0, preferences.getUserId());
        assertNull(preferences.getUserEmail());

        // Once user JSON is set it wins over the separate keys. Setting an icon while the JSON has
        // no "icon" object adds nothing, as the next assertion shows.
        preferences.setUserData(new JSON("{\"token\":\"t1\",\"name\":\"Ann\",\"number\":\"79001234567\",\"id\":5}"));
        preferences.setUserIcon("lost.png");
        assertFalse(stored("user").contains("lost.png"));
        assertEquals("t1", preferences.getToken());
        assertEquals("79001234567", preferences.getUserPhone());
        assertEquals(5, preferences.getUserId());

        // When both "phone" and "number" are present, getUserPhone returns "phone" (7111); in the
        // previous record only "number" existed, so it was used. The setters below change fields
        // inside the stored JSON, and the icon's link is replaced in place.
        preferences.setUserData(new JSON("{\"token\":\"t2\",\"phone\":\"7111\",\"number\":\"7222\",\"icon\":{\"link\":\"a.png\"}}"));
        preferences.setUserEmail("ann@example.org");
        preferences.setUserName("Anna");
        preferences.setUserIcon("b.png");
        assertEquals("7111", preferences.getUserPhone());
        assertEquals("ann@example.org", preferences.getUserEmail());
        assertEquals("Anna", preferences.getUserName());
        assertEquals("t2", preferences.getToken());
        assertEquals("{\"link\":\"b.png\"}", new JSON(stored("user")).getJSONObject("icon").toString());

        preferences.setUserAuthentication(true);
        // clearPreferences resets the authentication flag and removes the user record, token, name
        // and phone.
        preferences.clearPreferences();
        assertFalse(preferences.isUserAuthenticated());
        assertNull(preferences.getUser());
        assertNull(preferences.getToken());
        assertNull(preferences.getUserName());
        assertNull(preferences.getUserPhone());
    }

    /**
     * The raw string stored under the key, or "" when there is none.
     */
    private String stored(String key) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(Garnetix.getAppContext()).getString(key, "");
    }

    @Test
    public void appStateCountsUpAndFallsBackToDefaults() {
        // The UUID is created on its first read and stays the same afterwards.
        String uuid = preferences.getUUID();
        assertNotEquals("", uuid);
        assertEquals(uuid, preferences.getUUID());
        preferences.incrementTokenUpdateCount();
        preferences.incrementTokenUpdateCount();
        assertEquals(2, preferences.getUpdatesCount());
        preferences.setLaunchTimes();
        preferences.setLaunchTimes();
        assertEquals(2, preferences.getLaunchTimes());

        assertEquals(Garnetix.getVersionCode(), preferences.getCurrentVersion());
        assertEquals(Garnetix.getVersionCode(), preferences.getLastUpdateVersion());
        // 36 hours ago counts as 1 day, so the fraction of a day is dropped.
        preferences.setLastShowRateDate(System.currentTimeMillis() - 36 * 60 * 60 * 1000L);
        assertEquals(1, preferences.getDaysFromLastShow());
        // Defaults: the language is "ru" and the checked country is "RU".
        assertEquals("ru", preferences.getAppLang());
        assertEquals("RU", preferences.getCheckedCountryCode());
    }

    @Test
    public void lastLocationDefaultsToMoscow() {
        // While unset, the last point falls back to these coordinates; setting the latitude alone
        // changes only the latitude.
        assertEquals(55.754030, preferences.getLastGeoPoint().latitude, 1e-5);
        assertEquals(37.619040, preferences.getLastGeoPoint().longitude, 1e-5);
        preferences.setLastLat(59.9343);
        assertEquals(59.9343, preferences.getLastGeoPoint().latitude, 1e-5);
    }

    @Test
    public void countriesCacheIsEmptyWhenUnsetOrMalformed() {
        assertEquals(0, preferences.getCountries().size());
        // Truncated JSON gives an empty list instead of an exception, and entries need only an iso
        // field to be counted.
        preferences.setCountries("[{\"iso\":");
        assertEquals(0, preferences.getCountries().size());
        preferences.setCountries("[{\"iso\":\"RU\"},{\"iso\":\"UA\"}]");
        assertEquals(2, preferences.getCountries().size());
    }
}
