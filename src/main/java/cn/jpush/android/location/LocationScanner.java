/*
 * start reports a cached fix at once when any enabled provider has one. Otherwise it asks the
 * first enabled provider for a single update, delivered on the main looper. Either way the fix
 * reaches onResult, which subclasses override.
 */
package cn.jpush.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.util.Logger;

import java.util.List;

/**
 * Finds where the device is with the platform's location services: the newest fix any enabled
 * provider knows, or else one fresh fix from the first enabled provider. The fix goes to onResult.
 */
public class LocationScanner implements LocationListener {
    protected final Context context;

    public LocationScanner(Context context) {
        this.context = context;
    }

    public void start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = manager.getProviders(true);
            Location newest = null;
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the largest time; on a tie, the earlier provider's fix stays.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                onResult(newest);
            } else if (!providers.isEmpty()) {
                manager.requestSingleUpdate(providers.get(0), this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Logger.warn();
        }
    }

    /** The fix the scan found. */
    protected void onResult(Location location) {
        Logger.debug(null, location.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        // The single update requested in start arrives here on the main thread.
        onResult(location);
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
