// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): this
// machine's stand-in Play services are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
