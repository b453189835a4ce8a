package com.elrilor.view.tp.chain;

import android.view.View;

import com.elrilor.errors.AdError;

/**
 * The chain's listener: each adapter reports its ad's events tagged with its SDK.
 */
public interface SDKAdEventsListener {
    void onAdDidLoad(SDK sdk, View adView);

    void onAdFailedToLoad(SDK sdk, AdError error);

    void onAdClicked(SDK sdk);
}
