// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the
// result code of a Play services check; the stand-in's connections never fail.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
