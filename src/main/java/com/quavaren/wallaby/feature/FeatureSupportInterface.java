package com.quavaren.wallaby.feature;

import android.support.v4.app.Fragment;

import com.quavaren.wallaby.api.Api;

/**
 * Implemented by the activity that hosts features.
 */
public interface FeatureSupportInterface {
    public void showFeatureFragment(Feature feature, Fragment fragment);

    public boolean hasPushMessaging();

    /**
     * Null when the app has no API of that type.
     */
    public Api getApiOfType(Api.ApiType type);
}
