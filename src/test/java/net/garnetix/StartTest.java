package net.garnetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import net.garnetix.activity.GarnetixActivity;
import net.garnetix.fragment.WrapperFragment;
import net.garnetix.model.SimpleItem;
import net.garnetix.preferences.Preferences;
import net.garnetix.view.PhoneField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void launcherShowsStartScreenInWrapperWithDrawer() {
        Preferences.getInstance().setCity(new SimpleItem(4, "Kazan"));
        GarnetixActivity activity = Robolectric.buildActivity(GarnetixActivity.class).setup().get();

        assertTrue(activity.getSupportActionBar().isShowing());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(activity.findViewById(R.id.drawer)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WrapperFragment);
        assertEquals("Kazan", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        assertTrue(activity.findViewById(R.id.phone_field) instanceof PhoneField);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_button).getVisibility());
    }
}
