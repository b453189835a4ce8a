// Stand-in for the cast SDK's CastMediaControlIntent (play-services-cast is not served).
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
