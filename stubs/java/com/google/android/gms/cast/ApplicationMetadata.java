// Stand-in for the cast SDK's ApplicationMetadata (play-services-cast is not served).
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String mApplicationId;

    public ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }
}
