/*
 * Gives subclasses location fixes from every enabled provider except the passive one while the
 * fragment is resumed, and first offers a starting point from the subclass's own value or the
 * providers' last fixes. onResume checks the permission, then the providers, then registers the
 * listener; onPause removes that same listener. Subclasses implement the three callbacks and
 * handle request 2222 in onActivityResult.
 */
package net.garnetix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import net.garnetix.R;

/**
 * Follows the device's location while resumed. Without the permission it asks for it (request 1,
 * once per screen); with every provider off it offers to turn location on, which reaches
 * onActivityResult as request 2222 with RESULT_OK.
 */
public abstract class LocationFragment extends BaseFragment {

    private LocationManager locationManager;
    /**
     * Set once per fragment instance, so a refused permission is not asked for again on every
     * resume; a new instance asks again.
     */
    private boolean permissionAsked;
    /**
     * A single listener instance, so removeUpdates in onPause cancels everything
     * requestLocationUpdates registered across all providers.
     */
    private final LocationListener locationListener = this::onLocationChange;

    public abstract void onLocationChange(Location location);

    /**
     * A location the screen already knows, or null to take the system's last fix.
     */
    public abstract LatLng getLastKnownLocation();

    public abstract void onLastLocationDetected(LatLng location);

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!permissionAsked) {
                permissionAsked = true;
                // The fragment's requestPermissions is used, so the result comes back to this
                // fragment with request code 1.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            return;
        }
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // The passive provider only relays fixes that other providers produce, so it does not
        // count as location being on.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.turn_location_on)
                    .setPositiveButton(R.string.yes, (dialog, which) -> onActivityResult(2222, Activity.RESULT_OK, null))
                    .setNegativeButton(R.string.no, null)
                    .show();
            return;
        }
        // The subclass's value wins; otherwise the first provider in list order that has a cached
        // fix supplies it.
        LatLng last = getLastKnownLocation();
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (last == null && location != null) last = new LatLng(location.getLatitude(), location.getLongitude());
            // A minimum time of 0 and a distance of 0 ask for every update the provider gives.
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
        // Runs after the listeners are registered, and is skipped when neither the subclass nor
        // any provider has a fix.
        if (last != null) onLastLocationDetected(last);
    }

    @Override
    public void onPause() {
        super.onPause();
        // locationManager stays null until a resume with the permission granted, so a pause before
        // that has nothing to remove.
        if (locationManager != null) locationManager.removeUpdates(locationListener);
    }
}
