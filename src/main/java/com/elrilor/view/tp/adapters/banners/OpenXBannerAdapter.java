/*
 * Shows an AdBanner as one adapter in a chain of ad sources. loadAd builds the banner, places it
 * in the given container and starts loading; the banner's load, failure and click callbacks are
 * passed on to the chain listener, tagged as SDK.OpenX. cleanUp detaches this adapter from the
 * banner.
 */
package com.elrilor.view.tp.adapters.banners;

import android.content.Context;
import android.view.ViewGroup;

import com.elrilor.ad.mobile.sdk.interfaces.AdEventsListener;
import com.elrilor.errors.AdError;
import com.elrilor.model.MRAIDAction;
import com.elrilor.utils.logger.OXLog;
import com.elrilor.view.AdBanner;
import com.elrilor.view.tp.adapters.AdapterBase;
import com.elrilor.view.tp.chain.SDK;
import com.elrilor.view.tp.chain.SDKAdEventsListener;
import com.elrilor.view.tp.chain.parser.ChainItem;

public class OpenXBannerAdapter extends AdapterBase implements AdEventsListener{
    private ViewGroup adContainer;
    private AdBanner adBanner;

    public OpenXBannerAdapter(final Context context, final ViewGroup adContainer, final SDKAdEventsListener listener){
        super(context, listener);
        this.adContainer = adContainer;
    }

    @Override
    public void loadAd(ChainItem chainItem) {
        adBanner = new AdBanner(context, "http://adserver.example/ma/1.0/arj?auid=AD_UNIT_ID", "", "");
        adBanner.setAdEventsListener(this);
        adBanner.setAdChangeInterval(0);
        // Index 0 puts the banner before any views already in the container.
        adContainer.addView(adBanner, 0);
        adBanner.startLoading();
    }

    @Override
    public void onAdDidLoad() {
        // With a null listener the event is dropped.
        if(listener != null){
            listener.onAdDidLoad(SDK.OpenX, adBanner);
        }
    }

    @Override
    public void onAdFailedToLoad(AdError error) {
        if(listener != null){
            // Only the string form of the error is kept, wrapped in an UnknownError.
            listener.onAdFailedToLoad(SDK.OpenX, new com.elrilor.errors.UnknownError(error.toString()));
        }
    }

    /**
     * MRAID action and close events are not forwarded.
     */
    @Override
    public void onActionWillBegin(MRAIDAction mraidAction) {

    }

    @Override
    public void onActionDidBegin(MRAIDAction mraidAction) {

    }

    @Override
    public void onActionDidFinish(MRAIDAction mraidAction) {

    }

    @Override
    public void onAdClose() {

    }

    @Override
    public void onAdClicked() {
        if(listener != null) {
            listener.onAdClicked(SDK.OpenX);
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        if(adBanner != null) {
            OXLog.debug("OpenXBannerAdapter", "cleanUp: OpenXBannerAdapter ");
            // Clearing the listener keeps later banner events from reaching this adapter.
            adBanner.setAdEventsListener(null);
            adBanner = null;
        }
    }
}
