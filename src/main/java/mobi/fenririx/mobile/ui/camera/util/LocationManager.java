/*
 * Tracks the newest known position while the camera runs. start registers this listener with every
 * enabled provider and seeds the position from each provider's last fix; the platform then pushes
 * updates through onLocationChanged until stop unregisters.
 */
package mobi.fenririx.mobile.ui.camera.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** The phone's last known place while the camera runs, for the photo's geotag; null until one is known. */
public class LocationManager implements LocationListener {
    /**
     * Hints for each provider: at most one update per 10000 ms and per 10 m moved.
     */
    private static final long MIN_TIME_MILLIS = 10000;
    private static final float MIN_DISTANCE_METERS = 10;

    private final android.location.LocationManager manager;
    private Location location;

    public LocationManager(Context context) {
        manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        for (String provider : manager.getProviders(true)) {
            try {
                manager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the newest last-known fix by timestamp, e.g. a network fix from time 5000
                // beats a GPS fix from 3000.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            } catch (SecurityException e) {
                // no permission for this provider: the photo goes without its place
            }
        }
    }

    public void stop() {
        manager.removeUpdates(this);
    }

    public Location location() {
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any update replaces the stored fix, even one older than the seeded fix.
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
