// Stand-in for Google Play services location
// (com.google.android.gms.location.FusedLocationProviderApi): hands a listener the device's
// last known fix from the platform LocationManager (GPS, then network), later on the main
// thread while the client is connected, or nothing when the device has no fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    return;
                }
                Location location = lastKnownLocation(client.getContext());
                if (location != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission for, or no such, provider: try the next one
            }
        }
        return null;
    }
}
