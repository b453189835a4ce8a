/*
 * Implements AdService by mapping SDK objects onto generated REST request models, serializing them
 * with HttpUtil and sending them through one RestApi. startSession packs device, user profile,
 * location, timezone and SDK settings; requestAd checks its inputs through verifyParameters before
 * building the call; sendAdResponse turns an AdResult plus gathered diagnostics into a timestamped
 * report. Host, versions, flags and device facts are read from the XappAds singleton, so it must
 * be set up before this class is built or used.
 */
package vallelin.sdk.service;

import android.location.Location;

import com.wordnik.client.api.RestApi;
import com.wordnik.client.model.AdRequestCall;
import com.wordnik.client.model.AdRequestReply;
import com.wordnik.client.model.AdResponseCall;
import com.wordnik.client.model.AdResponseReply;
import com.wordnik.client.model.Device;
import com.wordnik.client.model.Diagnostics;
import com.wordnik.client.model.InitializeCall;
import com.wordnik.client.model.InitializeReply;
import com.wordnik.client.model.InitializeUser;
import com.wordnik.client.model.TerminateCall;
import com.wordnik.client.model.TerminateReply;
import com.wordnik.client.model.XSCoordinates;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import vallelin.sdk.AdRequest;
import vallelin.sdk.XappAds;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.AdType;
import vallelin.sdk.model.Error;
import vallelin.sdk.model.UserData;
import vallelin.sdk.util.AndroidUtil;
import vallelin.sdk.util.ExceptionUtil;
import vallelin.sdk.util.HttpUtil;
import vallelin.sdk.util.Logger;

public class AdServiceServer implements AdService {
    private final String TAG = AdServiceServer.class.getName();
    /**
     * Created once in the constructor and reused by every call; its base path is set only there.
     */
    private RestApi api = null;

    public AdServiceServer() {
        api = new RestApi();

        api.setBasePath(XappAds.getInstance().getXappStateManager().getAdsServerHost());
    }

    /**
     * A missing user still sends an InitializeUser, just with no fields filled, since setUser is
     * called on every path.
     */
    public InitializeReply startSession(String apikey, String applicationKey, UserData user, Location userLocation) {

        Device device = new Device();
        device.setCarrier(XappAds.getInstance().getDeviceInformation().getCarrier(XappAds.getInstance().getApplicationContext()));
        device.setDeviceId(XappAds.getInstance().getDeviceInformation().getIdentifier(XappAds.getInstance().getApplicationContext()));
        device.setDeviceType(XappAds.getInstance().getDeviceInformation().getDeviceType());

        InitializeCall init = new InitializeCall();
        InitializeUser initUser = new InitializeUser();
        if (user != null) {
            initUser.setStreetAddress(user.getStreetAddress());
            initUser.setLastName(user.getLastName());
            initUser.setKeywords(user.keywordsAsCommaDelimitedString());
            initUser.setState(user.getState());
            initUser.setChildren(user.getChildren());
            initUser.setMaritalStatus(user.getMaritalStatus());
            initUser.setEducation(user.getEducation());
            initUser.setHomePhone(user.getHomePhone());
            initUser.setCountry(user.getCountry());
            initUser.setCity(user.getCity());
            initUser.setPolitics(user.getPolitics());
            initUser.setMobilePhone(user.getMobilePhone());
            initUser.setEmail(user.getEmail());
            initUser.setZipCode(user.getZipCode());
            initUser.setGender(user.getGender());
            // Guarded because toString is taken; the text sent is whatever that toString gives.
            if (user.getBirthday() != null)
                initUser.setBirthDate(user.getBirthday().toString());
            initUser.setFirstName(user.getFirstName());
            initUser.setEthnicity(user.getEthnicity());
        }
        // Every initialize call carries a location object, with or without a fix.
        if (userLocation != null) {
            XSCoordinates coord = new XSCoordinates();
            coord.setLatitude(userLocation.getLatitude());
            coord.setLongitude(userLocation.getLongitude());
            init.setLocation(coord);
        } else {
            // 0,0 marks an undefined location
            XSCoordinates coord = new XSCoordinates();
            coord.setLatitude(0d);
            coord.setLongitude(0d);
            init.setLocation(coord);
        }

        // Pattern Z yields an offset such as -0500, and the first three characters keep sign and
        // hours: -0500 gives -05 and +0530 gives +05, so offset minutes are dropped.
        SimpleDateFormat df = new SimpleDateFormat("Z", Locale.US);
        String tz = df.format(new Date()).substring(0, 3);
        Logger.d(AdServiceServer.class.getName(), "Timezone: " + tz);
        init.setTimezone(tz);

        // Plugin version and debug flag are read from the state manager on each call.
        init.setPluginVersion(XappAds.getInstance().getXappStateManager().getVersion());
        init.setDebugEnabled(XappAds.getInstance().getXappStateManager().isDev());

        init.setApplicationKey(applicationKey);
        init.setDevice(device);
        init.setUser(initUser);
        init.setApiKey(apikey);
        init.setXappAdsEnabled(true);

        Logger.d(AdServiceServer.class.getName(), "Calling api.initialize");
        return api.initialize(HttpUtil.serialize(init));
    }

    /**
     * Checks in a fixed order, null request, then missing session key, then validateRequest,
     * throwing the first failure as an invalid-request error, so validateRequest never sees a null
     * request.
     */
    public void verifyParameters(AdRequest request, String sessionkey) {

        if (request == null) {
            throw Error.handle(Error.ERROR_CODE_AD_REQUEST_INVALID_REQUEST,
                    "Ad Request failed to return a valid advertisement. " + "Ad request is null");
        }
        if (sessionkey == null) {
            throw Error.handle(Error.ERROR_CODE_AD_REQUEST_INVALID_REQUEST, "Ad Request failed to return a valid advertisement. "
                    + "Session key is not defined");
        }
        String reason = validateRequest(request);
        if (reason != null) {
            throw Error.handle(Error.ERROR_CODE_AD_REQUEST_INVALID_REQUEST, "Ad Request failed to return a valid advertisement. " + reason);
        }
    }

    @Override
    public AdRequestReply requestAd(String sessionkey, AdRequest request) {

        // Must come first: the lines below dereference request without null checks.
        verifyParameters(request, sessionkey);

        // NEW switches latestAd on and clears the name on the caller's own AdRequest, so reusing
        // that object later no longer carries NEW.
        if (request.getAdName() != null && request.getAdName().equals("NEW")) {
            request.setLatestAd(true);
            request.setAdName(null);
        }

        AdRequestCall adrequest = new AdRequestCall();
        adrequest.setSessionKey(sessionkey);
        if (request.getLength() != null)
            adrequest.setDuration(request.getLength().length);
        // No specific ad id is requested; the call carries only latestAd and, when set, adName.
        adrequest.setAdId(null);
        adrequest.setLatestAd(request.isLatestAd());
        if (request.getAdName() != null)
            adrequest.setAdName(request.getAdName());
        return api.adRequest(HttpUtil.serialize(adrequest));
    }

    /**
     * Ad request used for VAST requests
     */

    @Override
    public AdRequestReply requestAd(AdRequestCall adrequest, Map<String, String> queryParams) {
        // No session or validation checks: the prepared call and query parameters are sent to the
        // VAST endpoint as given.
        return api.vastAdRequest(HttpUtil.serialize(adrequest), queryParams);
    }

    public AdResponseReply sendAdResponse(String sessionKey, String adId, String requestKey, AdResult result, UserData user, Diagnostics diagnostics) {

        // A null result sends nothing and returns null, so callers must treat null as not
        // reported.
        if (result == null) {
            Logger.d(AdServiceServer.class.getName(), "sendAdResponse failed: AdResult parameter is null");
            return null;
        }

        AdResponseCall response = new AdResponseCall();
        if (result.getErrorMessage() != null)
            response.setErrorMessage(result.getErrorMessage());

        // A code of -99 is left out of the report; any other code is sent as its decimal text, for
        // example 3 becomes "3".
        if (result.getErrorCode() != -99)
            response.setErrorCode(String.valueOf(result.getErrorCode()));

        response.setSessionKey(sessionKey);
        response.setRequestKey(requestKey);
        // Canceled, touch-clicked, more-info and success flags are always sent as explicit TRUE or
        // FALSE, never null.
        if (result.isCanceled()) {
            response.setCanceled(Boolean.TRUE);
        } else {
            response.setCanceled(Boolean.FALSE);
        }

        response.setCancellationMethod(result.getCancellationMethod());
        response.setCancellationDetails(result.getCancellationDetails());

        response.setImageDismissed(result.isImageDismissed());

        if (result.isTouchClicked()) {
            response.setTouchClicked(Boolean.TRUE);
        } else {
            response.setTouchClicked(Boolean.FALSE);
        }
        response.setAdId(adId);
        if (result.isMoreInfoUttered()) {
            response.setMoreInfoUttered(Boolean.TRUE);
        } else {
            response.setMoreInfoUttered(Boolean.FALSE);
        }

        // Utterance arrays are wrapped as fixed-size lists by Arrays.asList; absent arrays leave
        // the fields unset.
        if (result.getActionUtterances() != null)
            response.setActionText(Arrays.asList(result.getActionUtterances()));

        if (result.getAction() != null) {
            response.setActionType(result.getAction().getActionType().getName());
        }
        if (result.getMoreInfoUtterances() != null)
            response.setMoreInfoText(Arrays.asList(result.getMoreInfoUtterances()));

        // Contact details are copied only when both the user and the field are present.
        if (user != null && user.getEmail() != null)
            response.setEmail(user.getEmail());
        if (user != null && user.getMobilePhone() != null)
            response.setCallPhoneNumber(user.getMobilePhone());

        // A null diagnostics argument is replaced with a fresh object so load times and device
        // data are still filled in.
        response.setDiagnostics(getDiagnosticsFromResults(result, (diagnostics == null) ? new Diagnostics() : diagnostics));

        if (result.isSuccess()) {
            response.setSuccess(Boolean.TRUE);
        } else {
            response.setSuccess(Boolean.FALSE);
        }

        if (result.getCallType() != null) {
            response.setCallType(result.getCallType().toString());
        }

        // Current time in UTC with milliseconds and a literal Z; SimpleDateFormat is not
        // thread-safe, and a fresh one per call keeps concurrent reports apart.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String responseTimestamp = dateFormat.format(new Date());

        response.setResponseTimestamp(responseTimestamp);

        return api.adResponse(HttpUtil.serialize(response));
    }

    /**
     * Fills the given diagnostics in place and returns it; in unit-test mode it comes back
     * untouched, so no device or app state is queried.
     */
    private Diagnostics getDiagnosticsFromResults(AdResult result, Diagnostics diagnostics) {
        if (!XappAds.getInstance().getXappStateManager().isUnitTest()) {

            // Each load time stays 0 when the ad, its image or prompt audio, or the reported time
            // is missing; an ad with no image reports an image load time of 0.
            Long adLoadTime = 0L;
            Long promptLoadTime = 0L;
            Long loadTime = 0L;

            if (result.getAdvertisement() != null) {
                if (result.getAdvertisement().getAdImage() != null)
                    if (result.getAdvertisement().getAdImage().getLoadTimeInMillis() != null) {
                        adLoadTime = result.getAdvertisement().getAdImage().getLoadTimeInMillis();
                    }
                if (result.getAdvertisement().getPromptAudio() != null)
                    if (result.getAdvertisement().getPromptAudio().getLoadTimeInMillis() != null) {
                        promptLoadTime = result.getAdvertisement().getPromptAudio().getLoadTimeInMillis();
                    }
                if (result.getAdvertisement().getLoadTimeInMillis() != null) {
                    loadTime = result.getAdvertisement().getLoadTimeInMillis();
                }
            }

            diagnostics.setImageLoadTime(adLoadTime);
            // Set only for non-branding ads with tell-me-more audio; otherwise the field keeps
            // whatever the passed diagnostics held, and the value set may itself be null.
            if (result.getAdvertisement() != null && result.getAdvertisement().getAdType() != AdType.BRANDING
                    && result.getAdvertisement().getTellMeMoreAudio() != null) {
                Long moreInfoLoadTime = result.getAdvertisement().getTellMeMoreAudio().getLoadTimeInMillis();
                diagnostics.setMoreInfoLoadTime(moreInfoLoadTime);
            }
            diagnostics.setPromptLoadTime(promptLoadTime);
            diagnostics.setTotalLoadTime(loadTime);

            String conn = XappAds.getInstance().getDeviceInformation().getConnectionType(XappAds.getInstance().getApplicationContext());
            diagnostics.setNetworkType(conn);

            // Accessory type and audio route both come from the same audio route device name.
            String accessory = XappAds.getInstance().getDeviceInformation().getAudioRouteDeviceName();
            diagnostics.setAccessoryType(accessory);
            diagnostics.setAudioRoute(XappAds.getInstance().getDeviceInformation().getAudioRouteDeviceName());
            
            Boolean backgrounded = AndroidUtil.isApplicationBackgrounded();
            diagnostics.setBackgrounded(backgrounded);
        }

        return diagnostics;
    }

    public TerminateReply terminateSession(String sessionKey) {
        TerminateCall call = new TerminateCall();
        call.setSessionKey(sessionKey);
        return api.terminate(HttpUtil.serialize(call));
    }

    @Override
    public String validateRequest(AdRequest request) {
        // Only the ad length is checked; a missing length yields a logged reason string, and null
        // means the request passes.
        String reason = null;

        if (request.getLength() == null) {
            reason = "adLength is not defined";
            ExceptionUtil.logError(AdServiceServer.class, reason);
        }

        return reason;
    }

}
