/*
 * Robolectric tests of the city screen that opens from the start screen's city field, run against
 * the local ApiServer. They cover filtering and choosing a city, a failed load followed by a
 * retry, switching the country, and a cached country list that the server's list replaces. Each
 * test builds GarnetixActivity, taps R.id.city and then polls with waitFor, because answers arrive
 * on other threads. A test calls server.start() only at the point where requests should begin to
 * succeed, so a test that starts it later sees the failure path first.
 */
package net.garnetix.fragment;

import static net.garnetix.TestApp.row;
import static net.garnetix.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.garnetix.R;
import net.garnetix.TestApp;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.preferences.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseCityTest {

    /**
     * The rule does not start the server by itself; after() stops it after each test, and only if
     * a test started it.
     */
    @Rule
    public final TestApp.Server server = new TestApp.Server();
    private GarnetixActivity activity;

    /**
     * Builds and resumes the activity, taps the city field and idles the main looper until the
     * view R.id.cities is attached; the list can still be empty when this returns.
     */
    private RecyclerView openCityScreen() throws Exception {
        activity = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        activity.findViewById(R.id.city).performClick();
        waitFor(() -> activity.findViewById(R.id.cities) != null);
        return activity.findViewById(R.id.cities);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseCityFromFilteredListSavesItOnStartScreenAndServer() throws Exception {
        server.start();
        RecyclerView cities = openCityScreen();
        // Five rows are expected for the default country, Russia, and row 0 is the "Without city"
        // entry checked below.
        waitFor(() -> cities.getAdapter().getItemCount() == 5);
        assertEquals("Russia", text(R.id.country_name));
        assertEquals("Choose city", activity.getTitle().toString());
        assertEquals("Without city", ((TextView) row(cities, 0)).getText().toString());

        // Looked up by type from the decor view, which holds every view in the window, not just
        // the content view.
        SearchView search = (SearchView) TestApp.find(activity.getWindow().getDecorView(), v -> v instanceof SearchView);
        // The second argument, false, sets the query text without submitting it; a query that
        // matches no city shows no_city and hides city_layout.
        search.setQuery("zzz", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_city).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.city_layout).getVisibility());
        // The leading space and the upper case still match Kazan, so the filter trims and ignores
        // case; only one row is left, and the "Without city" row is filtered out as well.
        search.setQuery(" KAZ", false);
        assertEquals(View.GONE, activity.findViewById(R.id.no_city).getVisibility());
        assertEquals(1, cities.getAdapter().getItemCount());

        FloatingActionButton confirm = activity.findViewById(R.id.confirmation_button);
        // Clicking the same row toggles its selection: the first click shows the confirm button,
        // the second hides it and the third selects the row again before confirming.
        row(cities, 0).performClick();
        assertTrue(confirm.isOrWillBeShown());
        row(cities, 0).performClick();
        assertTrue(confirm.isOrWillBeHidden());
        row(cities, 0).performClick();
        confirm.performClick();
        // Waits until ApiServer has recorded a change_city request for id 4; then both the start
        // screen's field and the stored city must show Kazan.
        waitFor(() -> ApiServer.changedCities.contains(4));
        assertEquals("Kazan", text(R.id.city));
        assertEquals(4, Preferences.getInstance().getCity().getId());
    }

    @Test
    public void failedCityLoadShowsErrorAndRetryLoadsThem() throws Exception {
        // Cached countries let the city screen open, but the server is not started yet, so the
        // cities request fails and both the error view and a toast appear.
        Preferences.getInstance().setCountries(Files.readString(Paths.get("stubs/server/countries.json")));
        RecyclerView cities = openCityScreen();
        waitFor(() -> activity.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // Starting the server only now makes the retry the first request that can succeed, and the
        // five rows arrive in the same list object.
        server.start();
        activity.findViewById(R.id.retry_button).performClick();
        waitFor(() -> cities.getAdapter().getItemCount() == 5);
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void chosenCountryShowsOnCityScreenWithItsCities() throws Exception {
        server.start();
        RecyclerView cities = openCityScreen();
        waitFor(() -> cities.getAdapter().getItemCount() == 5);
        // Tapping the country opens a separate country list with its own title and five countries.
        activity.findViewById(R.id.country_layout).performClick();
        waitFor(() -> activity.findViewById(R.id.country_list) != null);
        RecyclerView countries = activity.findViewById(R.id.country_list);
        assertEquals(5, countries.getAdapter().getItemCount());
        assertEquals("Choose country", activity.getTitle().toString());

        // Choosing row 1, Ukraine, returns to a city screen. The list is looked up again instead
        // of reusing cities, and the wait checks the country name so that it cannot stop on the
        // old screen.
        row(countries, 1).performClick();
        waitFor(() -> activity.findViewById(R.id.cities) != null && text(R.id.country_name).equals("Ukraine"));
        RecyclerView ukrainian = activity.findViewById(R.id.cities);
        waitFor(() -> ukrainian.getAdapter().getItemCount() == 4);
        // As for Russia, row 0 holds "Without city", so Kyiv is expected at row 1.
        assertEquals("Kyiv", ((TextView) row(ukrainian, 1)).getText().toString());
        assertEquals("UA", Preferences.getInstance().getCheckedCountryCode());
    }

    @Test
    public void cachedCountriesShowAtOnceAndServerListReplacesCache() throws Exception {
        // A single cached country, marked "(cached)" and set as the checked one, lets the screen
        // show it before any server answer.
        Preferences.getInstance().setCountries("[{\"iso\":\"BY\",\"value\":\"Belarus (cached)\",\"number_code\":\"375\"}]");
        Preferences.getInstance().setCheckedCountry("BY");
        activity = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        // The activity starts with the server down, and the test waits for the toast from that
        // failed request before it starts the server.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        server.start();
        activity.findViewById(R.id.city).performClick();
        waitFor(() -> activity.findViewById(R.id.country_name) != null);
        assertEquals("Belarus (cached)", text(R.id.country_name));
        // The fetched list replaces the cache instead of merging with it: the cache then holds
        // five entries and none of them contains "cached".
        waitFor(() -> Preferences.getInstance().getCountries().size() == 5);
        assertFalse(Preferences.getInstance().getCountries().toString().contains("cached"));
    }
}
