/*
 * Receives location fixes from both the fused and GPS providers, keeps the latest one, and pushes
 * it to every subscribed callback. Context subscribes once to forward each fix to native code.
 */
package world.dimx.core;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LocationProvider implements LocationListener {
    LocationManager mLocationManager;
    Location mCurrentLocation = null;
    List<Consumer<Location>> mCallbacks = new ArrayList<>();

    LocationProvider(android.content.Context appContext) {
        Logger.info("LocationProvider created");
        mLocationManager = (LocationManager) appContext.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Updates have no minimum interval and a 2-meter minimum distance; both providers report
        // to this listener, so whichever reports last sets the current location. Location
        // permission must already be granted, or the platform throws a SecurityException.
        mLocationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, 0, 2, this);
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 2, this);
    }

    public Location currentLocation() { return mCurrentLocation; }

    public void subscribeOnUpdate(Consumer<Location> callback) {
        // Subscribing does not replay the current fix; a callback only sees fixes that arrive
        // later.
        mCallbacks.add(callback);
    }

    public void notifySubscribers() {
        // Before the first fix nothing is sent.
        if (mCurrentLocation != null) {
            for (Consumer<Location> callback : mCallbacks)
                callback.accept(mCurrentLocation);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        notifySubscribers();
    }

    @Override
    public void onFlushComplete(int requestCode) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.info("LocationProvider onStatusChanged: " + provider);
    }
    @Override
    public void onProviderEnabled(String provider) {
        Logger.info("LocationProvider onProviderEnabled: " + provider);
    }
    @Override
    public void onProviderDisabled(String provider) {
        Logger.info("LocationProvider onProviderDisabled: " + provider);
    }
}
