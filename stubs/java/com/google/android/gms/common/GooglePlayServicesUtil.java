// Stand-in for Play Services' availability check (play-services is not served): the stand-in is always present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
