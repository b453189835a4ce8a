/*
 * Stands between the host app and its own XappAds instance. start hands XappAds this object as its
 * listener, and each callback is passed on to the host's listener; onAdCompleted first lets the ad
 * server adapter clean up. Ad requests go to the AdServerAdapter, which must be set through
 * setAdServer, setUpDfpAdapter or setNetworkId first, while playback, pause, cancel and logging
 * calls go straight to XappAds. After terminate the XappAds and adapter references are null, so
 * the instance cannot be reused.
 */
package vallelin.sdk.adserveradapter;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;
import java.util.HashMap;

import vallelin.sdk.AdRequest;
import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.XappAdsListener;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.UserData;

public class XappAdsServerAdapter implements XappAdsListener {

    private XappAds xappAds;
     /**
      * Set by start and cleared by onXappAdsTerminated; every forwarded callback dereferences it,
      * so it must be non-null whenever XappAds reports.
      */
     XappAdsListener hostApplicationXappListener;
    AdServerAdapter adServerAdapter;
    Handler mHandler = new Handler(Looper.getMainLooper());

    public XappAdsServerAdapter() {
        xappAds = new XappAds();
    }

    /**
     * Each call builds a new DFPServer with default parameters and replaces any adapter set
     * before.
     */
    public void setUpDfpAdapter(String networkId) throws InvalidParameterException {

        // A local that shadows the field; the field only changes through setAdServer below.
        AdServerAdapter adServerAdapter = new DFPServer();

        adServerAdapter.initializeWithNetworkId(networkId);
        setAdServer(adServerAdapter);

    }

    public void start(final String apiKey,
                             final String applicationKey,
                             final UserData userData,
                             final Location location,
                             final Context applicationContext,
                             final XappAdsListener xappAdsListener) {

        hostApplicationXappListener = xappAdsListener;

        // Passing this rather than the host listener routes every XappAds callback through the
        // forwarding methods below.
        xappAds.start(apiKey, applicationKey, userData, location, applicationContext, this);

    }

    public void requestAd(String adUnit) {
        adServerAdapter.requestAd(adUnit);
    }


    public void requestAdForNetworkId(String networkId,
                                      String adUnit,
                                      HashMap<String, String> params,
                                      HashMap<String, String> headers) {

        adServerAdapter.adRequestForNetworkId(networkId, adUnit, params, headers);

    }

    public void playAsInTuner(final AdView adView, final Advertisement ad) {
        xappAds.playAsInTuner(adView, ad);

    }

    public void playAsInterstitial(Advertisement ad) {

        xappAds.playAsInterstitial(ad);

    }

    public void playAsAudioOnly(Advertisement ad) {
        xappAds.playAsAudioOnly(ad);
    }


    public void setXappAdsServerHost(String adsHost) {
        xappAds.getXappStateManager().setAdsServerHost(adsHost);
    }

    public void setAdServer(AdServerAdapter adServer) {
        adServerAdapter = adServer;
    }


    public void setXappAdsLoggingLevel(boolean enableForRelease, int logLevel) {
        xappAds.setLogLevel(enableForRelease, logLevel);
    }


    public void onXappAdsStarted() throws InterruptedException {
        hostApplicationXappListener.onXappAdsStarted();
    }


    public void onXappAdsFailed(vallelin.sdk.model.Error errorMessage) {
        hostApplicationXappListener.onXappAdsFailed(errorMessage);
    }


    public void onXappAdsTerminated() {
        hostApplicationXappListener.onXappAdsTerminated();
        hostApplicationXappListener = null;
    }

    @Override
    public void onAdRequestCompleted(Advertisement ad) {
        hostApplicationXappListener.onAdRequestCompleted(ad);
    }

    @Override
    public void onAdRequestFailed(AdRequest adRequest, vallelin.sdk.model.Error error) {
        hostApplicationXappListener.onAdRequestFailed(adRequest, error);

    }


    public void onAdCompleted(final AdResult adResult) {
        // Cleanup runs before the host hears of completion; DFPServer's cleanUp does nothing.
        adServerAdapter.cleanUp(adResult);
        hostApplicationXappListener.onAdCompleted(adResult);
    }

    @Override
    public void onAdFailed(vallelin.sdk.model.Error error) {
        hostApplicationXappListener.onAdFailed(error);

    }

    @Override
    public void onAdStarted(Advertisement ad) {
        hostApplicationXappListener.onAdStarted(ad);
    }

    /*
    * Passthrough functions
    *
    * */

    public void cancelAd() {
        xappAds.cancelAd();
    }

    public void pauseAd() {
        xappAds.pauseAd();
    }

    public void resumeAd() {
        xappAds.resumeAd();
    }

    public void terminate() {
        // XappAds is terminated before its reference is dropped; later calls through these fields
        // throw NullPointerException.
        xappAds.terminate();
        xappAds = null;
        adServerAdapter = null;
        mHandler = null;
    }

    public void setNetworkId(String networkId) {
        // Does not update the current adapter's id: it replaces the adapter with a fresh
        // DFPServer.
        this.setUpDfpAdapter(networkId);
    }


    /**Sets the server being used to the dev server
     */
    public void setDevServer() {
        // getInstance returns the shared XappAds, so this switches that instance's state manager,
        // while setXappAdsServerHost uses the state manager of the xappAds field.
        xappAds.getInstance().getXappStateManager().setDevAdServer();
    }

    /**Sets the server being used to the prod server
     */
    public void setProdServer(){
        xappAds.getInstance().getXappStateManager().setProdAdServer();
    }

}
