/*
 * Turns an ad server reply into a playable Advertisement and loads its media. One instance works
 * as a builder: adRequestReplyToAdvertisement resets its own alias and phrase state, picks an ad
 * type, and converts the reply's actions into AdActions with phrase data. createNewAd then copies
 * that state into a fresh instance and chooses each cue sound. On that new ad, load() starts all
 * image and audio downloads at once and blocks on a latch until each one reports, rethrowing the
 * first error. loadTrackingPixel adds a cache-busting ord value to the tracker URL and sends it
 * without waiting.
 */
package vallelin.sdk;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.wordnik.client.model.AdRequestAction;
import com.wordnik.client.model.AdRequestReply;
import com.wordnik.client.model.Diagnostics;
import com.wordnik.client.model.PhraseData;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdAudio;
import vallelin.sdk.model.AdDisplayType;
import vallelin.sdk.model.AdImage;
import vallelin.sdk.model.AdLength;
import vallelin.sdk.model.AdType;
import vallelin.sdk.service.HttpService;
import vallelin.sdk.util.Logger;

/**
 * Class that represents an advertisement that made up of Audio and Image data
 */

public class Advertisement {
    /// region Fields
    protected static final String TAG = Advertisement.class.getName();
    /**
     * Alias action built by setUpAliasAndAliasPd when a reply phrase matches the normalized
     * more-info alias; otherwise it stays an ActionType with all three values null.
     */
    public ActionType ALIAS = new ActionType(null, null, null);
    /**
     * Every PhraseData whose phrase equals the more-info alias, ignoring case and surrounding
     * spaces; it is shared by reference with the ad built by createNewAd.
     */
    public ArrayList<PhraseData> aliasPD = new ArrayList<PhraseData>();
    /**
     * Tracking URL from the reply; loadTrackingPixel rewrites it in place, so calling that method
     * again stamps the already stamped URL.
     */
    public String pixelTracker;
    /**
     * adLoadStart holds System.nanoTime() taken as load() starts its downloads, so it is a
     * nanosecond reading and not a wall-clock time.
     */
    public Long adLoadStart, adLoaded;
    public boolean loaded = false;
    private AdView adView;
    private AdType adType;
    private AdDisplayType adDisplayType;
    private AdImage adImage;
    private AdLength adLength;

    private String moreInfoAlias;
    private String adName;
    private String alternatePhrase;
    private String targetURL;
    private String requestKey;
    private String adId;
    private String campaignName;
    private Long loadTime;

    /**
     * Cue sounds chosen by selectAdAudio; load() assumes all five are set, which createNewAd does,
     * and fetches only those not yet loaded.
     */
    private AdAudio busyCueAudio,
                    failCueAudio,
                    introCueAudio,
                    startCueAudio,
                    successCueAudio,
                    promptAudio, tellMeMoreAudio;
    private String nowPlayingText;

    private AdRequest adRequest;
    private Diagnostics diagnostics;
    private ArrayList<AdAction> actionsArray;

    private String imageURL;
    private String promptURL;
    private String tellMeMoreURL;
    /**
     * Phrases from the last reply; read by the alias and action phrase matching and shared by
     * reference with the built ad.
     */
    private ArrayList<PhraseData> phraseDataList;

    /**
     * Set to true once load() stops waiting; resourceLoaded throws instead of counting down if a
     * completion arrives after that.
     */
    boolean doneLoading = false;

    /**
     * Constructor
     */
    public Advertisement(){
    }

    /**
     * The actions are copied into a new list, so addAction never changes the caller's list, and a
     * null list becomes empty, so getActions returns a list for ads built here.
     */
    public Advertisement(AdRequest request, String adId, String requestKey, String campaignName, String adName,
                           AdType type, String promptURL, String tellMeMoreURL,
                           String imageURL, String moreInfoAlias, List<AdAction> actionsArray) {

        this.adId = adId;
        this.requestKey = requestKey;
        this.campaignName = campaignName;
        setAdName(adName);

        this.adType = type;
        this.moreInfoAlias = moreInfoAlias;
        this.adRequest = request;
        this.promptURL = promptURL;
        this.tellMeMoreURL = tellMeMoreURL;
        this.imageURL = imageURL;

        if (actionsArray != null) {
            this.actionsArray = new ArrayList<AdAction>(actionsArray);
        } else {
            this.actionsArray = new ArrayList<>();
        }
    }

    /**
     * Builds a new Advertisement from the given reply.
     *
     * @param adRequest  adRequest
     * @param requestReply adRequestReply
     * @return the new Advertisement
     */
    public Advertisement adRequestReplyToAdvertisement(AdRequest adRequest, AdRequestReply requestReply) {
        // The steps run in a set order: the alias and phrase list must exist before the default
        // action looks up alias phrase data, and every action must exist before
        // configureActionPhraseData gives it keyword and homophones.
        Logger.d(TAG, "Creating Ad from AdRequestReply "+ requestReply.getAdName()+" "+requestReply.getRequestKey());

        // Fresh objects rather than clearing, because the previously built ad holds these same
        // references (see createNewAd) and must keep its own alias and phrase data. A reply without
        // phrases leaves the list empty.
        aliasPD = new ArrayList<PhraseData>();
        phraseDataList = new ArrayList<PhraseData>();
        ALIAS = new ActionType(null, null, null);
        this.adRequest = adRequest;

        // Kept in a local and passed to createNewAd; the builder's own adType field is left
        // unchanged.
        AdType adType = getAdTypeFromReply(requestReply);
        moreInfoAlias = getMoreInfoAliasFromReply(requestReply);

        // Target and tracker URLs are only replaced when the reply carries them, so a reply
        // without one keeps whatever value this builder got from an earlier reply.
        if (requestReply.getTargetUrl() != null) {
            this.targetURL = requestReply.getTargetUrl();
        }

        if (requestReply.getPixelTrackingUrl() != null) {
            this.pixelTracker = requestReply.getPixelTrackingUrl();
        }

        // The cast needs the reply's phrase list to be an ArrayList; once it is stored, the alias
        // search runs against the now normalized moreInfoAlias.
        if (requestReply.getPhrases() != null){
            phraseDataList = (ArrayList<PhraseData>) requestReply.getPhrases();
            setUpAliasAndAliasPd();
        }

        // The EXPANSION action, when there is one, goes first, so getActionForActionType meets it
        // ahead of any reply action of the same type.
        ArrayList<AdAction> actionsForNewAd = getDefaultActionFromReply(requestReply);
        //Convert AdRequestActions to AdActions
        if (requestReply.getActions() != null) {
            for (AdRequestAction replyAction : requestReply.getActions()) {
                Logger.d(TAG, "Adding action " + replyAction.getActionType() + " adtype " + this.adType);
                actionsForNewAd.add(convertAdRequestActionToAdAction(replyAction));
            }
        }

        //For each action, configure its tell me more phrase data (phrase, keyword and homophones)
        for (AdAction action : actionsForNewAd) {
            // A matching phrase overwrites the keyword and homophones set earlier, including on
            // the EXPANSION action.
            configureActionPhraseData(action);
        }
        // The result is a new instance; this builder keeps the reply state it just parsed.
        return  createNewAd(requestReply, adType, actionsForNewAd);
    }


    private AdType getAdTypeFromReply(AdRequestReply reply) {
        // Later checks override earlier ones: a reply with a more-info URL and two actions gives
        // CONVERSION, a URL and no actions gives ENGAGEMENT, and neither gives BRANDING.
        AdType adType = AdType.BRANDING;
        if (!TextUtils.isEmpty(reply.getMoreInfoUrl())) {
            adType = AdType.ENGAGEMENT;
        }

        if (reply.getActions() != null && reply.getActions().size()>0){
            adType = AdType.CONVERSION;
        }
        return adType;
    }

    private String getMoreInfoAliasFromReply(AdRequestReply reply) {
        String ret = "";
        // The literal text "null" counts as no alias here, compared case-sensitively; a value such
        // as " Tell Me " becomes "tell me" (lowercased in the US locale, then trimmed).
        if ((reply.getMoreInfoAlias() != null) && !(reply.getMoreInfoAlias().equals("null"))) {
            ret = reply.getMoreInfoAlias().toLowerCase(Locale.US).trim();
        }
        return ret;
    }

    private void setUpAliasAndAliasPd() {
        // When several phrases match, each is added to aliasPD, but ALIAS ends up built from the
        // last match; the match is case-insensitive, so "Tell Me" and "tell me" both count.
        for (PhraseData pd : phraseDataList) {

            String phrase = pd.getPhrase();
            if (!TextUtils.isEmpty(phrase)){
                phrase = phrase.trim().toLowerCase(Locale.US);
            }
            if (!TextUtils.isEmpty(moreInfoAlias) && moreInfoAlias.equalsIgnoreCase(phrase)) {
                ALIAS = new ActionType(moreInfoAlias, phrase, pd.getPhrase());
                aliasPD.add(pd);
            }
        }
    }

    // Gets the moreInfo action if there is one and creates the array list of
    // actions for the new ad and adds the moreInfo action
    private ArrayList<AdAction> getDefaultActionFromReply(final AdRequestReply reply) {
        ArrayList<AdAction> actionsForNewAd = new ArrayList<>();

        // Create the action for more Info URL if needed
        if (!TextUtils.isEmpty(reply.getMoreInfoUrl())) {
            // An expansion action exists only when the reply has a non-empty more-info URL.
            final AdAction tellMeMoreAction = new AdAction(ActionType.EXPANSION);

            // This check treats "null" in any case as absent, and the raw alias, not the
            // normalized one, becomes the phrase.
            if (!TextUtils.isEmpty(reply.getMoreInfoAlias()) &&
                    !(reply.getMoreInfoAlias().equalsIgnoreCase("null"))) {
                tellMeMoreAction.getActionType().setPhrase(reply.getMoreInfoAlias());

                //set homophones and keyword for more info alias
                PhraseData moreInfoAliasPD = getPhraseDataForAlias(reply);
                if (moreInfoAliasPD != null) {
                    tellMeMoreAction.getActionType().setKeyword(moreInfoAliasPD.getKeyword());
                    tellMeMoreAction.getActionType().setHomophones(moreInfoAliasPD.getHomophones());
                }
            } else {
                // With no usable alias, homophones come from the shared homophone service for the
                // expansion type instead of from reply phrase data.
                tellMeMoreAction.getActionType()
                        .setHomophones(XappAds.getInstance().getHomophoneService().
                                getHomophonesForActionType(tellMeMoreAction.getActionType()));
            }
            actionsForNewAd.add(tellMeMoreAction);
        }
        return actionsForNewAd;
    }

    private PhraseData getPhraseDataForAlias(AdRequestReply reply) {
        PhraseData moreInfoAliasPD = null;
        for (PhraseData pd : phraseDataList) {
            // This is an exact, case-sensitive match against the raw alias, and the last matching
            // entry wins; it reads phraseDataList, so it returns null for a reply without phrases.
            if (reply.getMoreInfoAlias().equals(pd.getPhrase())) {
                moreInfoAliasPD = pd;
            }
        }
        return moreInfoAliasPD;
    }

    private AdAction convertAdRequestActionToAdAction(AdRequestAction adRequestAction) {
        // The action type is found by matching the reply's type string, then the install, call,
        // web and custom-data fields are copied across without checks.
        final AdAction action = new AdAction(ActionType.matchStringToActionType(adRequestAction.getActionType()));
        action.setInstallString(adRequestAction.getDownloadUrlAndroid());
        action.setNumberString(adRequestAction.getCallPhoneNumber());
        action.setWebURLString(adRequestAction.getGotoUrl());
        action.setCustomData(adRequestAction.getCustomData());
        String trailingAudioUrl = adRequestAction.getTrailingForegroundAudioUrl();
        // Trailing audio is set only for a non-null value other than the text "null"; load()
        // counts and fetches it only when hasTrailingAudio reports it.
        if ((trailingAudioUrl != null) && !(trailingAudioUrl.equals("null"))) {
            action.setTrailingAudioUrl(trailingAudioUrl);
        } else {
            Logger.d(TAG,"Action: "+action+" doesn't have trailing audio.");
        }

        // Default homophones are set before any custom phrase, so a custom phrase keeps the
        // default homophones unless configureActionPhraseData later finds phrase data for it.
        action.getActionType()
              .setHomophones(XappAds.getInstance().getHomophoneService().
                getHomophonesForActionType(action.getActionType()));
        if (!TextUtils.isEmpty(adRequestAction.getCustomPhrase())) {
            action.getActionType().setPhrase(adRequestAction.getCustomPhrase());
        }
        return action;
    }

    private void configureActionPhraseData(AdAction action) {
        //iterate through phrase data list
        for (PhraseData phraseData : phraseDataList) {
            // Phrases are compared case-insensitively with the action's phrase; if several match,
            // the last one's keyword and homophones remain.
            String phraseString = phraseData.getPhrase();
            //if phrase is equal to actionType's phrase
            if (phraseString != null && phraseString.equalsIgnoreCase(action.getActionType().getPhrase())) {
                //add keyword and homophones from phraseData class
                Logger.d(TAG, "Updating PhraseData on action " + action.getActionType().getName()
                        + " with phrase " + action.getActionType().getPhrase());
                action.getActionType().setKeyword(phraseData.getKeyword());
                action.getActionType().setHomophones(phraseData.getHomophones());
            }
        }
    }

    private Advertisement createNewAd(AdRequestReply reply, AdType adType, ArrayList<AdAction> actionsArray) {
        // The raw more-info alias goes to the constructor here, and is replaced with the
        // normalized builder value further down.
        Advertisement ad = new Advertisement(adRequest, reply.getAdId(), reply.getRequestKey(),
                reply.getCampaignName(), reply.getAdName(), adType,
                reply.getPromptUrl(), reply.getMoreInfoUrl(), reply.getImageUrl(),
                reply.getMoreInfoAlias(), actionsArray);

        // set the target URL
        ad.targetURL = this.targetURL;
        // Each cue below uses the reply's URL when one is given, otherwise the SDK's default
        // resource.
        ad.pixelTracker = this.pixelTracker;

        /* Set up resource services to select what audio the Ad should have wihtin SDK as fallback;
               default urls come from SDK*/
        ad.busyCueAudio = selectAdAudio(reply.getBusyCueUrl(), XappAds.getInstance()
                .getDefaultResourceService().getBusyAudio());
        ad.failCueAudio = selectAdAudio(reply.getRecognitionFailureCueUrl(), XappAds.getInstance().getDefaultResourceService().getFailAudio());
        ad.introCueAudio = selectAdAudio(reply.getIntroductoryCueUrl(), XappAds.getInstance()
                .getDefaultResourceService().getIntroAudio());
        ad.startCueAudio = selectAdAudio(reply.getListeningStartCueUrl(), XappAds.getInstance().getDefaultResourceService().getStartAudio());
        ad.successCueAudio = selectAdAudio(reply.getRecognitionSuccessCueUrl(), XappAds.getInstance()
                .getDefaultResourceService().getSuccessAudio());

        if (reply.getNowPlayingText() != null) {
            ad.setNowPlayingText(reply.getNowPlayingText());
        }

        // This overwrites the raw alias given to the constructor, so the built ad holds the
        // lowercased, trimmed value.
        ad.setMoreInfoAlias(moreInfoAlias);
        // ALIAS, aliasPD and phraseDataList are passed by reference, which is why
        // adRequestReplyToAdvertisement makes new objects before each reply.
        ad.ALIAS = ALIAS;
        ad.aliasPD = this.aliasPD;

        ad.phraseDataList = this.phraseDataList;
        return ad;
    }

    private AdAudio selectAdAudio(String adCueUrl, AdAudio defaultCueAudio) {
        Logger.d(TAG, "adCueUrl: " + adCueUrl + " defaultCueAudio: " + defaultCueAudio);
        AdAudio cueSelected;

        // Null, the text "null", or a URL the default already points to all return the default
        // object itself, so a cue the default already loaded is skipped in load(); only a distinct
        // URL makes a new AdAudio.
        if (adCueUrl == null) {
            cueSelected = defaultCueAudio;
        } else if (defaultCueAudio.isResourceIdentical(adCueUrl)) {
            cueSelected = defaultCueAudio;
        } else if (adCueUrl.equals("null")) {
            cueSelected = defaultCueAudio;
        } else {
            cueSelected = new AdAudio(adCueUrl);
        }
        return cueSelected;
    }

    public void setMoreInfoAlias(String moreInfoAlias) {
        this.moreInfoAlias = moreInfoAlias;
    }

    public String getTargetURL(){
        return targetURL;
    }

    public void load() {
        doneLoading = false;

        // Blank URLs are turned into null before anything else, so later checks need only a null
        // test; "  " counts as no URL.
        if(promptURL != null) {
            if(promptURL.trim().equals("")) {
                promptURL = null;
            }
        }

        if(tellMeMoreURL != null) {
            if(tellMeMoreURL.trim().equals("")) {
                tellMeMoreURL = null;
            }
        }

        if(imageURL != null) {
            if(imageURL.trim().equals("")) {
                imageURL = null;
            }
        }

        // An ad needs prompt or tell-me-more audio; with neither, error 3009 is thrown before any
        // download starts.
        if(promptURL == null && tellMeMoreURL == null) {
            throw vallelin.sdk.model.Error
                    .handle(3009,
                            "An error occured when isPlaying audio. No audio sources exist for the ad: " + this.getAdName());
        }

        // The count uses the same conditions as the load calls below, one per expected callback;
        // for example, tell-me-more present, busy and fail cues already loaded, and one action
        // with trailing audio gives 2+1+0+0+1+1+1+1 = 7.
        int count = 2                                   //image and prompt
                + ((tellMeMoreURL != null) ? 1 : 0)     //optional tell me more
                + (busyCueAudio.loaded() ? 0 : 1)
                + (failCueAudio.loaded() ? 0 : 1)
                + (introCueAudio.loaded() ? 0 : 1)
                + (startCueAudio.loaded() ? 0 : 1)
                + (successCueAudio.loaded() ? 0 : 1);

        // Every trailing audio adds one to the count, matching the second loop over the same list
        // below.
        for(AdAction action : actionsArray) {
            if(action.hasTrailingAudio()) {
                count++;
            }
        }

        // Every success or error callback counts down once; await returns when the count reaches
        // zero.
        final CountDownLatch latch = new CountDownLatch(count);
        // The ad request timeout is passed to each download; the latch wait below has no limit of
        // its own, so it returns only once every download reports back.
        final int timeout = XappAds.getInstance().getXappStateManager().getAdRequestTimeout();
        final List<vallelin.sdk.model.Error> errors = Collections.synchronizedList(new ArrayList<vallelin.sdk.model.Error>());

        final ICallback<Boolean> resourceLoaded = new ICallback<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                Logger.d(TAG, "complete: " + result);
                // A completion after loading finished is raised as error 3009 to the caller of the
                // download callback, not to load().
                if (doneLoading){ //check if latch is still in memory
                    throw vallelin.sdk.model.Error
                            .handle(3009,
                                    "Loading ad resources timed out");
                } else {
                    latch.countDown();
                }
            }

            @Override
            public void onError(final vallelin.sdk.model.Error error) {
                // Failed loads count down as well, so one failure cannot keep await() waiting. The
                // error is kept first, so it is there once await() returns.
                errors.add(error);
                latch.countDown();
            }
        };

        // From here on every download starts before any waiting, so they run at the same time.
        adLoadStart = System.nanoTime();
        adImage = new AdImage(imageURL);
        adImage.load(timeout, resourceLoaded);

        promptAudio = new AdAudio(promptURL);
        promptAudio.load(timeout, resourceLoaded);

        if(tellMeMoreURL != null) {
            tellMeMoreAudio = new AdAudio(tellMeMoreURL);
            tellMeMoreAudio.load(timeout, resourceLoaded);
        }

        // Cues already loaded, such as shared defaults fetched by an earlier ad, are not fetched
        // again and were not counted.
        if(!busyCueAudio.loaded()) {
            busyCueAudio.load(timeout, resourceLoaded);
        }

        if(!failCueAudio.loaded()) {
            failCueAudio.load(timeout, resourceLoaded);
        }

        if(!introCueAudio.loaded()) {
            introCueAudio.load(timeout, resourceLoaded);
        }

        if(!startCueAudio.loaded()) {
            startCueAudio.load(timeout, resourceLoaded);
        }

        if(!successCueAudio.loaded()) {
            successCueAudio.load(timeout, resourceLoaded);
        }

        //checking if any actions have trailing audios
        for(AdAction action : actionsArray) {
            // The action fetches its own trailing audio and reports through the same callback and
            // latch.
            if(action.hasTrailingAudio()) {
                action.loadTrailingAudio(timeout, resourceLoaded);
            }
        }

        vallelin.sdk.model.Error error = null;
        try {
            // An interruption of this wait is wrapped and thrown as error 3009.
            latch.await();
            Logger.d(TAG, "Time for loading ad resources done");
            // Set only after the wait, so completions that arrive while load() is waiting still
            // count down.
            doneLoading = true; //mark that loading is done
        } catch (final Exception e) {
            throw vallelin.sdk.model
                    .Error.handle(3009,
                            e, "Ad resource load timed out due to bad network. ");
        }

        // Only the first error recorded is thrown; any others show up just in the logged count.
        if(errors.size() > 0) {
            Logger.e(TAG, "number of errors loading ad resources: " + errors.size());

            error = errors.get(0);
        }

        if(error != null) {
            // The thrown error keeps the code of the failed download.
            throw vallelin.sdk.model.Error.handle(error.getCode(), error);
        }
    }


    /**
     * Accessors defined below
     */

    public AdRequest getAdRequest() {
        return adRequest;
    }


    /**
     * Outside load() there may be no image yet, so a placeholder AdImage is made before the bytes
     * are stored.
     */
    public void setData(byte[] data){
        if (adImage == null) {
            adImage = new AdImage("testAdImage");
        }
        adImage.setData(data);
    }

    public void setAdDisplayType(AdDisplayType displayType){
        this.adDisplayType = displayType;
    }

    public void loadTrackingPixel() {
        // Absent, "null" and blank tracker values are only logged. Otherwise the URL is trimmed
        // before the cache-buster is added.
        if ((pixelTracker != null) && !pixelTracker.equals("null") && !pixelTracker.trim().equals("")) {
            // The URL is trimmed here before the checks that follow, and the stamped URL is
            // written back to pixelTracker.
            pixelTracker = pixelTracker.trim();
            Logger.d(TAG, "pixelTracker before: " + pixelTracker);

            if (pixelTracker != null || !pixelTracker.equals("null")) {

                // With an ord parameter, the text after the last "ord=" up to the next '&' becomes
                // the current time in milliseconds: "p?a=1&ord=5&b=2" becomes
                // "p?a=1&ord=<millis>&b=2", and "p?ord=5" becomes "p?ord=<millis>".
                if (pixelTracker.contains("ord=")) {

                    if (pixelTracker.contains("\\[\\S*\\]")) {
                        pixelTracker = pixelTracker.replace("\\[\\S*\\]", String.valueOf(System.currentTimeMillis()));
                    } else {
                        String firstPart = pixelTracker.substring(0, pixelTracker.lastIndexOf("ord=") + 4);
                        String secondPart = pixelTracker.substring(pixelTracker.lastIndexOf("ord=") + 4);
                        if (secondPart.indexOf('&') != -1) {
                            pixelTracker = firstPart + String.valueOf(System.currentTimeMillis()) + secondPart.substring(secondPart.indexOf('&'));
                        } else {
                            pixelTracker = firstPart + String.valueOf(System.currentTimeMillis());
                        }
                    }
                } else {
                    // Without ord, the time is added as a new parameter: "p?a=1" becomes
                    // "p?a=1&ord=<millis>" and "p" becomes "p?ord=<millis>".
                    if (pixelTracker.contains("?")) {
                        pixelTracker += "&ord=" + String.valueOf(System.currentTimeMillis());
                    } else {
                        pixelTracker += "?ord=" + String.valueOf(System.currentTimeMillis());
                    }
                }


                // When Android rejects the URL, it is split with java.net.URL and rebuilt with the
                // multi-argument URI constructor, which escapes illegal characters such as spaces;
                // if parsing fails, the stamped string is sent as is.
                if (!URLUtil.isValidUrl(pixelTracker)) {
                    try {
                        URL url = new URL(pixelTracker);
                        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                                url.getPath(), url.getQuery(), url.getRef());
                        pixelTracker = uri.toString();
                    } catch (MalformedURLException | URISyntaxException e) {
                    }
                }

                // The request below runs asynchronously with a 5000 ms timeout, and its callbacks
                // only log, so this method returns before the pixel loads and failures do not
                // reach the caller.
                Logger.d(TAG, "pixelTracker after: " + pixelTracker);

                // load pixelTracker
                XappAds.getInstance().getHttpService().getAsync(pixelTracker, 5000, new HttpService.HttpCallback() {
                    @Override
                    public void onComplete(byte[] result) {
                        Logger.d(TAG, "Pixel tracker loaded: " + result);
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        Logger.d(TAG, "Error loading pixel tracker: " + statusCode + message);
                    }

                    @Override
                    public void onTimeout() {
                        Logger.d(TAG, "Error pixel tracker load timed out.");
                    }
                });
            }
        } else {
            Logger.d(TAG, "No pixel tracking url.");
        }
    }

    public String getMoreInfoAlias() {
        return moreInfoAlias;
    }

    public ArrayList<AdAction> getActions() {
        return actionsArray;
    }

    /**
     * Returns the first AdAction matching the requested ActionType.
     * It's possible to have more than one with the same ActionType but
     * you can only respond to one at a time. So return the first.
     * @param actionType ActionType to search for.
     * @return the first matching AdAction, or null if there is none
     */
    public AdAction getActionForActionType(ActionType actionType) {
        // Actions are checked in list order, so for ads built from a reply the more-info EXPANSION
        // action comes before reply actions.
        for (AdAction action : getActions()) {
            if (action.getActionType() != null && action.isActionType(actionType)) {
                return action;
            }
        }

        return null;
    }

    /**
     * Gets all custom AdActions found for this advertisement
     * @return ArrayList<AdAction> of custom AdActions
     */
    public ArrayList<AdAction> getCustomActions() {
        // A new list is built on each call, so changing it does not change the ad's actions.
        ArrayList<AdAction> customActions = new ArrayList<>();
        for (AdAction action : getActions()) {
            if (action.isActionType(ActionType.CUSTOM)) {
                customActions.add(action);
            }
        }

        return customActions;
    }

    public AdType getAdType() { return adType; }

    public AdDisplayType getAdDisplayType(){
        return adDisplayType;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setNowPlayingText(String nowPlayingText) {
        this.nowPlayingText = nowPlayingText;
    }

    public String getAlternatePhrase() {
        // Never returns null: an unset phrase comes back as an empty string.
        return alternatePhrase == null ? "" : alternatePhrase;
    }

    public void setAlternatePhrase(String alternatePhrase) {
        this.alternatePhrase = alternatePhrase;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        Logger.d(TAG,"Setting ad name: " + adName);
        this.adName = adName;
    }

    public AdImage getAdImage(){
        return adImage;
    }

    public AdAudio getPromptAudio(){
        return promptAudio;
    }

    public AdAudio getIntroCueAudio(){
        return introCueAudio;
    }

    public Long getLoadTimeInMillis() {
        return adLoaded;
    }

    public AdAudio getTellMeMoreAudio(){
        return tellMeMoreAudio;
    }

    public void addAction(AdAction action) {
        // Null is ignored, so the action list never gets a null entry through this method.
        if(action != null) {
            actionsArray.add(action);
        }
    }

    public AdView getAdView() {
        return adView;
    }

    public void setAdView(AdView adView) {
        this.adView = adView;
    }

    public void setDiagnostics(Diagnostics diagnostics){
        this.diagnostics = diagnostics;
    }

    public Diagnostics getDiagnostics(){
        // Built on first use, so callers always receive an object and later calls return that same
        // one.
        if (this.diagnostics == null)
            this.diagnostics = new Diagnostics();
        return this.diagnostics;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getBusyCueUrl() {
        // Each cue getter returns null when the cue was never set, which is the case for ads not
        // built through createNewAd.
        return busyCueAudio != null ? busyCueAudio.getUrlString() : null;
    }

    public String getIntroCueUrl() {
        return introCueAudio != null ? introCueAudio.getUrlString() : null;
    }

    public String getStartCueUrl() {
        return startCueAudio != null ? startCueAudio.getUrlString() : null;
    }

    public String getFailCueUrl() {
        return failCueAudio != null ? failCueAudio.getUrlString() : null;
    }

    public String getSuccessCueUrl() {
        return successCueAudio != null ? successCueAudio.getUrlString() : null;
    }

    /**
     * Determines whether to listen for additional Actions to a TellMeMore.
     * Branding and engagement ads have no further action.
     * @return true or false
     */
    public boolean hasActionAfterTellMeMore() {
        // Every other value returns true, including CONVERSION and an adType that was never set.
        if (adType == AdType.BRANDING || adType == AdType.ENGAGEMENT) {
            return false;
        }

        return true;
    }

    /**
     * Grabs arraylist of phrase data objects (option to include homophones and keywords)
     * @return ArrayList of phrase data objects
     */
    public ArrayList<PhraseData> getPhraseDataList() {
        return phraseDataList;
    }

    /**
     *  Converts object to string
     * @return string of object
     */
    @Override
    public String toString() {
        // Cue URLs are read through the getters, which handle cues that were never set.
        return "Advertisement{" +
                "busyCueUrl='" + getBusyCueUrl() + '\'' +
                ", targetURL='" + targetURL + '\'' +
                ", adView=" + adView +
                ", adType=" + adType +
                ", adDisplayType=" + adDisplayType +
                ", adImage=" + adImage +
                ", adLength=" + adLength +
                ", adName='" + adName + '\'' +
                ", alternatePhrase='" + alternatePhrase + '\'' +
                ", pixelTracker='" + pixelTracker + '\'' +
                ", requestKey='" + requestKey + '\'' +
                ", adId='" + adId + '\'' +
                ", campaignName='" + campaignName + '\'' +
                ", loadTime=" + loadTime +
                ", promptAudio=" + promptAudio +
                ", tellMeMoreAudio=" + tellMeMoreAudio +
                ", nowPlayingText='" + nowPlayingText + '\'' +
                ", adRequest=" + adRequest +
                ", diagnostics=" + diagnostics +
                ", actionsArray=" + actionsArray +
                ", imageURL='" + imageURL + '\'' +
                ", promptURL='" + promptURL + '\'' +
                ", tellMeMoreURL='" + tellMeMoreURL + '\'' +
                ", introCueUrl='" + getIntroCueUrl() + '\'' +
                ", startCueUrl='" + getStartCueUrl() + '\'' +
                ", failCueUrl='" + getFailCueUrl() + '\'' +
                ", successCueUrl='" + getSuccessCueUrl() + '\'' +
                ", adLoaded=" + adLoaded +
                ", adLoadStart=" + adLoadStart +
                ", loaded=" + loaded +
                '}';
    }
}
