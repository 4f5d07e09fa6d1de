/*
 * Robolectric tests of the city screen's location step. With fine location granted, a simulated
 * GPS position is run through a shadowed Geocoder that always answers with a preset address. The
 * screen then offers that city in a dialog, shows a message, or ignores it. ApiServer is started
 * before every test, since confirming a city sends change_city. Other tests cover a missing
 * permission, which gets requested, and location turned off, which offers the system settings;
 * locate() sets the geocoder's answer before the screen opens and sends the location only once the
 * cities have loaded.
 */
package net.garnetix.fragment;

import static net.garnetix.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.garnetix.R;
import net.garnetix.TestApp;
import net.garnetix.activity.GarnetixActivity;
import net.garnetix.preferences.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.FixedGeocoder.class)
public class LocationTest {

    /** Every geocoder of the app finds this address. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static so a test can set it before the app creates its Geocoder; every lookup returns
         * just this address, whatever the coordinates and maxResults.
         */
        static Address address;
        /**
         * Set on each lookup to whether it ran on the main looper's thread.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            return Collections.singletonList(address);
        }
    }

    @Rule
    public final TestApp.Server server = new TestApp.Server();
    private GarnetixActivity activity;
    /**
     * The ChooseCityFragment nested in WrapperFragment; its child fragment manager holds the city
     * dialog.
     */
    private ChooseCityFragment cityScreen;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private void openCityScreen() {
        activity = Robolectric.buildActivity(GarnetixActivity.class).setup().get();
        activity.findViewById(R.id.city).performClick();
        waitFor(() -> activity.findViewById(R.id.cities) != null);
        // The city screen sits in R.id.wrapper_container inside the WrapperFragment in
        // R.id.container; either cast throws if another fragment is there.
        cityScreen = (ChooseCityFragment) ((WrapperFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getChildFragmentManager().findFragmentById(R.id.wrapper_container);
    }

    /** Opens the city screen with the permission and a fix that the geocoder turns into the address. */
    private void locate(Address address) {
        // The permission is granted before the activity is built, so the screen finds it at once
        // instead of requesting it, as withoutPermissionItIsRequested shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FixedGeocoder.address = address;
        openCityScreen();
        RecyclerView cities = activity.findViewById(R.id.cities);
        // Waits for the five cities so that the location arrives on a loaded screen.
        waitFor(() -> cities.getAdapter().getItemCount() == 5);
        fix();
    }

    /**
     * Sends one GPS location through the shadow LocationManager; the coordinates don't affect the
     * result, because FixedGeocoder ignores them.
     */
    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(49.84);
        location.setLongitude(24.03);
        shadowOf(locationManager()).simulateLocation(location);
        // idleFor also advances the clock, so main-looper tasks posted with a delay of up to three
        // seconds run, which plain idle() would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The lookup counts as done once no ProgressDialog is still showing.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static Address address(String countryCode, String country, String city) {
        Address address = new Address(Locale.US);
        address.setCountryCode(countryCode);
        address.setCountryName(country);
        address.setLocality(city);
        return address;
    }

    /**
     * The dialog is looked up by its tag; null means that it is not shown.
     */
    private DialogFragment cityDialog() {
        return (DialogFragment) cityScreen.getChildFragmentManager().findFragmentByTag("SpecifyCityDialog");
    }

    @Test
    public void locatedCityConfirmedInDialogIsChosen() {
        locate(address("UA", "Ukraine", "Lviv"));
        // The geocoder lookup must run off the main thread.
        assertFalse(FixedGeocoder.onMainThread);
        // The DialogFragment can exist before its Dialog is created, so the wait checks for both.
        waitFor(() -> cityDialog() != null && cityDialog().getDialog() != null);
        AlertDialog dialog = (AlertDialog) cityDialog().getDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Lviv"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The positive button sends city id 12 to the server, and the start screen, the stored
        // city and the checked country change to Lviv and UA.
        waitFor(() -> ApiServer.changedCities.contains(12));
        assertEquals("Lviv", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        assertEquals("Lviv", Preferences.getInstance().getCity().getValue());
        assertEquals("UA", Preferences.getInstance().getCheckedCountryCode());
    }

    @Test
    public void noInCityDialogOnlyClosesIt() {
        // Brest in Belarus still produces a dialog, and its negative button only dismisses it.
        locate(address("BY", "Belarus", "Brest"));
        waitFor(() -> cityDialog() != null && cityDialog().getDialog() != null);
        ((AlertDialog) cityDialog().getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> cityDialog() == null);
        assertTrue(cityScreen.isVisible());
        // No city is stored: its value stays empty, and the city screen stays visible.
        assertEquals("", Preferences.getInstance().getCity().getValue());
    }

    @Test
    public void addressWithoutLocalityShowsSnackbarOnceAndLaterFixesAreIgnored() {
        // With a null locality, the unfortunately_location_not_specified text appears instead of a
        // dialog; it is found as any TextView with that exact text.
        locate(address("UA", "Ukraine", null));
        String message = activity.getString(R.string.unfortunately_location_not_specified);
        waitFor(() -> TestApp.find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals(message)) != null);

        // A later location with a full address is ignored: no dialog appears and the checked
        // country stays at the default, RU.
        FixedGeocoder.address = address("UA", "Ukraine", "Lviv");
        fix();
        assertNull(cityDialog());
        assertEquals("RU", Preferences.getInstance().getCheckedCountryCode());
    }

    @Test
    public void unsupportedCountryIsIgnored() {
        // DE is treated as unsupported, so no dialog appears and the country stays RU.
        locate(address("DE", "Germany", "Berlin"));
        assertNull(cityDialog());
        assertEquals("RU", Preferences.getInstance().getCheckedCountryCode());
    }

    @Test
    public void withoutPermissionItIsRequested() {
        // Without a grant, opening the screen makes the activity request ACCESS_FINE_LOCATION;
        // this test doesn't wait for the list.
        openCityScreen();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void locationOffOffersSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted but location is disabled, so the latest dialog offers the
        // settings, and its positive button starts the location source settings screen.
        shadowOf(locationManager()).setLocationEnabled(false);
        openCityScreen();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
