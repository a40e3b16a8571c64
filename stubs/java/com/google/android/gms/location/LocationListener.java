// Stand-in for Google Play services location (com.google.android.gms.location.LocationListener):
// receives the fixes that FusedLocationApi hands on.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
