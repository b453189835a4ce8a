/*
 * Declares the ad-serving contract that AdServiceServer and AdServiceLocal implement: open a
 * session, request an ad either from a session key and AdRequest or as a ready AdRequestCall with
 * query parameters, report how a shown ad was handled, end the session, and check a request before
 * use.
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
import vallelin.sdk.model.UserData;

public interface AdService {

	/**
	 * Interface fields are implicitly public static final; the value is in milliseconds.
	 */
	public static final int adRequestTimeout = 20000; // ms

	public static AdRequest currentRequest = null;

	public InitializeReply startSession(String apikey, String applicationKey, UserData user, Location userLocation);

	public AdRequestReply requestAd(String sessionkey, AdRequest request);
	
	/**
	 * Ad request used for VAST requests
	 */

	public abstract AdRequestReply requestAd(AdRequestCall adrequest, Map<String, String> queryParams);
	
	public abstract AdResponseReply sendAdResponse(String sessionKey, String adId, String requestKey, AdResult result, UserData user, Diagnostics diagnostics);

	public abstract TerminateReply terminateSession(String sessionKey);

	public abstract String validateRequest(AdRequest request);
}
