// Stand-in for Play Services' WebImage (play-services is not served).
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
    private final Uri mUrl;

    public WebImage(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
