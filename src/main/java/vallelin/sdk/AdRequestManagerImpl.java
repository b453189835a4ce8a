package vallelin.sdk;

import com.wordnik.client.model.AdRequestAction;
import com.wordnik.client.model.AdRequestCall;
import com.wordnik.client.model.AdRequestReply;
import com.wordnik.client.model.DfpAdRequest;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import vallelin.sdk.managers.AdRequestManager;
import vallelin.sdk.managers.XappListenerManager;
import vallelin.sdk.service.AdService;
import vallelin.sdk.util.Logger;

/**
 * Sends ad requests to the AdService and reports every outcome through the listener manager.
 */
public class AdRequestManagerImpl implements AdRequestManager {

    private String TAG = "AdRequestListenerManagerImpl";
	XappListenerManager listenerManager;
	AtomicBoolean requestingAd = new AtomicBoolean(false);
	
	public AdRequestManagerImpl(XappListenerManager listenerManager) {
		this.listenerManager = listenerManager;
	}

	@Override
	public void requestAd(AdRequest adRequest) {
		// Set before the service call so isRequestingAd is true while it is pending. It is cleared
		// on a stored ad, a failed load, a failed reply or call-action check, a service Error, or
		// reset().
		requestingAd.set(true);
		AdRequestReply adRequestReply = doAdRequest(adRequest);
		// a null reply means the failure was already reported by doAdRequest
		if (adRequestReply != null) {
			handleAdRequestReply(adRequestReply, adRequest);
		}
	}

	/**
	 * Only the ad unit, network id and session key go into the DFP call. adRequest is used for
	 * failure reports and for building the ad.
	 */
	@Override
	public void requestVastAd(AdRequest adRequest, String adUnit, String networkId, HashMap<String, String> parameters){
		AdService adService = XappAds.getInstance().getAdService();
		DfpAdRequest dfpRequest = new DfpAdRequest();
		dfpRequest.setAdUnit(adUnit);
		dfpRequest.setNetworkId(networkId);
		
		AdRequestCall call = new AdRequestCall();
		call.setSessionKey(XappAds.getInstance()
								  .getXappSessionManager()
								  .getSessionKey());
		call.setDfp(true);
		call.setDfpRequest(dfpRequest);

		AdRequestReply adRequestReply = null;
		try {
			adRequestReply = adService.requestAd(call, parameters);
			// This runs inside the try, so an Error thrown while handling the reply is also
			// reported as a request failure.
			handleAdRequestReply(adRequestReply, adRequest);
		}
		catch (vallelin.sdk.model.Error e) {
			requestingAd.set(false);
			this.listenerManager.onAdRequestFailed(adRequest, e);
		}

		// Logged on both success and failure.
		Logger.i(XappAds.class.getName(), "AdRequest Complete");		
	}
	
	/*
	* This method is called when the reply object is received from
	* the AdService.  It first checks if any action in the reply is a
	* tap to call action.  If so, and the device can't make calls,
	* the request is reported as failed.  If the reply reports a failure,
	* that failure is reported.  Otherwise the reply is turned into an
	* advertisement and the request is marked as done.
	*
	* :param : adRequestReply:The reply object from xapp to be checked.
	*
	*/					
	private void handleAdRequestReply(AdRequestReply adRequestReply, AdRequest adRequest) {
		// The call-action check runs first. A reply with a CALL action fails with 3008 on a device
		// without calls, even if the reply reports success.
		if(actionsRequireCall(adRequestReply) && !XappAds
												.getInstance()
												.getDeviceInformation()
												.phoneSupportsCalls())
		{
        	Logger.d(TAG, "failing ad request because ad has call action and device doees not have call capability.");
			requestingAd.set(false);
			this.listenerManager.onAdRequestFailed(adRequest,
					new vallelin.sdk.model
								  .Error(3008,
								  		 "The device cannot handle some actions associated with the ad. ",
								  		 " Requested ad with call action on device that cannot make a phone call."));
		}
		else if (isAdRequestReplyFailure(adRequestReply) ){
			requestingAd.set(false);
			handleAdRequestReplyFailure(adRequest, adRequestReply);
		}
		else {
			convertAdRequestReplyToAdvertisement(adRequest, adRequestReply);
			requestingAd.set(false);
		}
	}
	
	/*
	* This function builds an advertisement from the adRequestReply object,
	* loads it, and adds it to the ad queue.  The listener is then notified
	* that the adRequest has completed, or that it failed if the
	* advertisement did not load.
	*
	* :params adRequestReply:The reply object from xapp to be attempted to make an ad from.
	*			adRequest: The adRequest that resulted in this AdRequestReply.
	*/
	private void convertAdRequestReplyToAdvertisement(AdRequest adRequest, AdRequestReply adRequestReply){
		Advertisement advertisement = (new Advertisement())
					.adRequestReplyToAdvertisement(adRequest, adRequestReply);
		try {
			advertisement.load();
			// nanoTime difference divided by 1,000,000 gives milliseconds, e.g. 250,000,000 ns
			// gives 250. adLoadStart must also come from System.nanoTime.
			advertisement.adLoaded = (System.nanoTime() - advertisement.adLoadStart)/1000000;
			advertisement.loaded = true;
			// Queued before the listener hears of it, so the listener already finds the ad in the
			// queue. An equal ad already queued is not added twice.
			XappAds.getInstance().getAdDirector().getQueue().add(advertisement);
			this.listenerManager.onAdRequestCompleted(advertisement);
		}
		catch(vallelin.sdk.model.Error error) {
			// A load failure is wrapped as 3005 around the original error, and the ad is not
			// queued.
			this.listenerManager.onAdRequestFailed(adRequest,
							 	   vallelin.sdk
							 	   			.model
							 	   			.Error
							 	   			.handle(3005,
							 	   					error,
							 	   					"Advertisement did not load properly. "));
		}
	}
	
	
	@Override
	public boolean isRequestingAd() {
		return requestingAd.get();
	}

	@Override
	public void reset() {
		requestingAd.set(false);
	}
	
	private AdRequestReply doAdRequest(AdRequest adRequest) {
		AdService adService = XappAds.getInstance().getAdService();
		AdRequestReply adRequestReply = null;
		try {
			// Stays null when the service throws. requestAd treats null as already reported.
			adRequestReply = adService.requestAd(XappAds
													 .getInstance()
													 .getXappSessionManager()
													 .getSessionKey(),
												 adRequest);
		}
		catch (vallelin.sdk.model.Error e) {
			requestingAd.set(false);
			this.listenerManager.onAdRequestFailed(adRequest, e);
		}

		Logger.i(XappAds.class.getName(), "AdRequest Complete");
		return adRequestReply;
	}
	
	/*
	* This method takes the adRequestReply and inspects its actions
	* to see if any one of them is a call action.  If one is found,
	* the request would fail on a device that can't make calls.
	*
	* :param:adRequestReply:The reply object from xapp to be checked for call actions.
	*
	* :returns:true iff contains call actions.
	*/
	private boolean actionsRequireCall(AdRequestReply adRequestReply) {
		boolean hasCallAction = false;

        // A reply without actions has none. The type must equal "CALL" exactly, case included,
        // and the first match ends the loop.
        if (adRequestReply.getActions() == null) {
            return false;
        }
        for(AdRequestAction action : adRequestReply.getActions()) {
            if(action.getActionType().equals("CALL")) {
                hasCallAction = true;
                break;
            }
        }
		return hasCallAction;
	}

	private boolean isAdRequestReplyFailure(AdRequestReply adRequestReply) {
		// A missing success flag counts as failure; only an explicit true passes.
		return adRequestReply.getSuccess() == null || !adRequestReply.getSuccess();
	}
	
	private void handleAdRequestReplyFailure(AdRequest adRequest, AdRequestReply adRequestReply) {
		// A missing error message is appended as the text "null".
		this.listenerManager.onAdRequestFailed(adRequest,
					   vallelin.sdk
								.model
								.Error
								.handle(3005, "Ad Request Failed: " + adRequestReply.getErrorMessage()));
	}
}
