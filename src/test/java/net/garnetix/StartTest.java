/*
 * Robolectric test that launches GarnetixActivity through its lifecycle and checks the start
 * screen: the action bar is shown, the drawer is unlocked, a WrapperFragment fills the container,
 * and MainFragment's city, phone field and check button are present.
 */
package net.garnetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.PhoneField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final TestApp.Server server = new TestApp.Server();

    @Test
    public void launcherShowsStartScreenInWrapperWithDrawer() throws Exception {
        server.start();
        // Set before launch because MainFragment reads the city only when its view is created, and
        // the "Kazan" assertion relies on that.
        Preferences.getInstance().setCity(new SimpleItem(4, "Kazan"));
        // setup runs the activity through create, start, resume and visible, so the fragments'
        // views exist for the checks below.
        GarnetixActivity activity = Robolectric.buildActivity(GarnetixActivity.class).setup().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Unlocked by default; only disableDrawer changes that, and the start screen does not call
        // it.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.drawer)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WrapperFragment);
        assertEquals("Kazan", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        // The phone field is looked up by id from the activity, so it is found inside the
        // wrapper's nested fragment.
        assertTrue(activity.findViewById(R.id.phone_field) instanceof PhoneField);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_button).getVisibility());
    }
}
