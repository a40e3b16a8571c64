// Stand-in for Google Maps (com.google.android.gms.maps.LocationSource): a source of location
// fixes and its listener interface.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
