/*
 * Implements AdService in-process with no network calls: only the session-key requestAd does work,
 * recording the request, validating it and pausing up to half a second on this object's monitor
 * before returning null, while every other operation returns null.
 */
package vallelin.sdk.service;

import android.location.Location;

import com.wordnik.client.model.AdRequestCall;
import com.wordnik.client.model.AdRequestReply;
import com.wordnik.client.model.AdResponseReply;
import com.wordnik.client.model.Diagnostics;
import com.wordnik.client.model.InitializeReply;
import com.wordnik.client.model.TerminateReply;

import java.util.Map;

import vallelin.sdk.AdRequest;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.UserData;

public class AdServiceLocal implements AdService {

	/**
	 * Instance field that hides the interface constant of the same name; set on each session-key
	 * ad request.
	 */
	AdRequest currentRequest = null;

	@Override
	public InitializeReply startSession(String apikey, String applicationKey,
			UserData user, Location userLocation) {
		return null;
	}

	@Override
	public synchronized AdRequestReply requestAd(String sessionkey, AdRequest request) {
		// Recorded before validation, so a rejected request still becomes the current one.
		currentRequest = request;

		String reason = validateRequest(request);
		if (reason != null) {
			throw Error.handle(Error.ERROR_CODE_AD_REQUEST_INVALID_REQUEST, "Ad Request failed to return a valid advertisement. " + reason);
		}
		try {
			// Legal only while holding the monitor, which synchronized provides; wait releases it
			// during the pause, and an interrupt only prints the trace before carrying on.
			wait(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		sendAd();
		return null;
	}

	@Override
	public AdRequestReply requestAd( AdRequestCall adrequest,
			Map<String, String> queryParams) {
		return null;
	}

	@Override
	public AdResponseReply sendAdResponse(String sessionKey, String adId,
			String requestKey, AdResult result, UserData user, Diagnostics diagnostics) {
		return null;
	}

	@Override
	public TerminateReply terminateSession(String sessionKey) {
		return null;
	}

	private void sendAd() {

	}

	private void onFailedAdRequest(Error requestError) {

	}

	@Override
	public String validateRequest(AdRequest request) {
		return null;
	}

}
