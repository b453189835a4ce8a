package com.elrilor.ad.mobile.sdk.interfaces;

import com.elrilor.errors.AdError;
import com.elrilor.model.MRAIDAction;

/**
 * Events of an AdBanner, delivered on the main thread.
 */
public interface AdEventsListener {
    void onAdDidLoad();

    void onAdFailedToLoad(AdError error);

    void onActionWillBegin(MRAIDAction mraidAction);

    void onActionDidBegin(MRAIDAction mraidAction);

    void onActionDidFinish(MRAIDAction mraidAction);

    void onAdClose();

    void onAdClicked();
}
