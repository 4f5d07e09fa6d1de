/*
 * Hosts the whole UI: it inflates the drawer layout and keeps one fragment in its container, which
 * setFragment swaps. The new fragment is made the primary navigation fragment, so the back button
 * pops its child back stack first. Fragments reach this activity through BaseFragment.getContext
 * to set the title or lock the drawer.
 */
package net.garnetix.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import net.garnetix.R;
import net.garnetix.fragment.WrapperFragment;

/**
 * The only activity: a drawer around one fragment container, which starts with a WrapperFragment
 * holding the start screen.
 */
public class GarnetixActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garnetix);
        drawerLayout = findViewById(R.id.drawer_layout);
        // On recreation the fragment manager restores the existing fragment, so a WrapperFragment
        // is added only on first creation, which keeps two from stacking.
        if (savedInstanceState == null) {
            setFragment(new WrapperFragment(), null, false);
        }
    }

    /**
     * Replaces the container's fragment, which also takes the back button.
     */
    public void setFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        if (args != null) fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .setPrimaryNavigationFragment(fragment);
        // Without a back stack entry, back leaves the screen instead of returning to the replaced
        // fragment.
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commit();
    }

    public void setCurrentTitle(String title) {
        setTitle(title);
    }

    public void disableDrawer() {
        // Locked closed means the drawer cannot be swiped open, and nothing in this class unlocks
        // it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
