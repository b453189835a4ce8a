/*
 * Holds the per-ad data that every state reads and writes: the advertisement, its view, the action
 * being handled, the result being built and the previous ad's result. AdDirector calls initialize
 * before it enters the Prompt state, which clears the action and builds a fresh result for the new
 * ad. reset moves the current result into lastAdResult and clears the per-ad fields, but keeps the
 * advertisement. getCurrentPosition asks the director which state is active to decide which audio
 * clip to read.
 */
package vallelin.sdk.state;

import com.wordnik.client.model.Diagnostics;

import vallelin.sdk.AdView;
import vallelin.sdk.Advertisement;
import vallelin.sdk.XappAds;
import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.util.Logger;

public class AdDirectorContext {
    private String TAG = AdDirectorContext.class.getName();

    // holds the current action that state is working on.
    // the current action, when null, indicates that the context is reset.
    private AdAction currentAction;
    /**
     * reset does not clear this field, so getCurrentAd and getDiagnostics still return the
     * previous ad after a reset.
     */
    private Advertisement currentAdvertisement = null;
    private AdResult currentAdResult;
    private AdResult lastAdResult;
    private AdView currentAdView;
    protected boolean adFailed = false;
    private Diagnostics diagnostics = null;
    /**
     * This flag is never cleared by reset or initialize, so the speech recognizer is fetched only
     * on the first initialize of this context.
     */
    private boolean asrSet = false;

    public AdAction getCurrentAction() {
        return currentAction;
    }

    public void setCurrentAction(AdAction currentAction) {
        // The field is assigned before anything that can throw. A null action, a missing ad (which
        // makes diagnostics null) or a null result is caught and logged, and the steps after the
        // failing one are skipped.
        try {
            this.currentAction = currentAction;

            // Only flag the utterance as accepted if it isn't a fail case.
            if (!currentAction.isActionType(ActionType.FAIL)) {
                XappAds.getInstance().getAdDirector().getAdDirectorContext().getDiagnostics().setActionUtteranceAccepted(Boolean.TRUE);
            }

            currentAdResult.setAction(currentAction);
        }
        catch (Exception e) {
            XappAds.getInstance().getLogglyService().logE(TAG, "69", 3000, "Ad type is not defined. current action: " + currentAction);
        }
    }

    public Advertisement getCurrentAd() {
        return currentAdvertisement;
    }

    public void setCurrentAdvertisement(Advertisement ad) {
        this.currentAdvertisement = ad;
    }

    public Diagnostics getDiagnostics() {
        return currentAdvertisement == null ? null : currentAdvertisement.getDiagnostics();
    }

    public AdResult getCurrentAdResult() {
        // When no result is stored, each call builds a new AdResult for the current ad and does
        // not keep it, so changes made to that object are not seen by later calls.
        return currentAdResult == null ? new AdResult(currentAdvertisement) : currentAdResult;
    }

    public void setCurrentAdResult(AdResult currentAdResult) {
        this.currentAdResult = currentAdResult;
    }

    public AdView getCurrentAdView() {
        return currentAdView;
    }

    public void reset() {
        // The finished result is saved before it is cleared, so getLastAdResult gives the previous
        // ad's outcome after a reset.
        this.lastAdResult = currentAdResult;
        this.currentAction = null;
        this.currentAdView = null;
        this.currentAdResult = null;
        this.adFailed = false;
        this.diagnostics = null;
    }

    public void setAdFailed(boolean adFailed) {
        this.adFailed = adFailed;
    }

    public boolean isReset() {
        return currentAction == null;
    }

    /**
     * The ad must be non-null, because its name is read in the log line and its view is set before
     * any null check.
     */
    public void initialize(Advertisement ad, AdView adView) {

        Logger.d(TAG, "Initialize ad: " + ad.getAdName() + ". adView: " + adView);

        currentAction = null;

        currentAdvertisement = ad;
        currentAdvertisement.setAdView(adView);
        currentAdView = adView;


        adFailed = false;

        XappAds.getInstance().getDeviceInformation().getIdentifier(XappAds.getInstance().getApplicationContext());

        // Obtain the speech recognizer only once.
        if (!asrSet) {
            XappAds.getInstance().getVoiceRecognitionManager().getSpeechRecognizer();
            asrSet = true;
        }

        diagnostics = getDiagnostics();

        // currentAdvertisement was set from ad just above, so this branch builds the new ad's
        // result.
        if(this.getCurrentAd() != null) {
            this.currentAdResult = new AdResult(this.getCurrentAd());
        } else if (ad != null) {
            setCurrentAdvertisement(ad);
            this.currentAdResult = new AdResult(this.getCurrentAd());
        }
    }

    public AdResult getLastAdResult() {
        return lastAdResult;
    }

    /**
     * Returns 0 when there is no ad, the prompt or tell-me-more audio position in those states,
     * and Integer.MAX_VALUE in any other state. For example, with an ad loaded in Listening it
     * returns 2147483647.
     */
    public int getCurrentPosition() {

        int ret = 0;

        if (currentAdvertisement != null) {
            if (XappAds.getInstance().getAdDirector().getStateType() == StateType.Prompt) {
                ret = currentAdvertisement.getPromptAudio().getPosition();
            } else if (XappAds.getInstance().getAdDirector().getStateType() == StateType.TellMeMore) {
                ret = currentAdvertisement.getTellMeMoreAudio().getPosition();
            } else {
                ret = Integer.MAX_VALUE;
            }
        }

        return ret;
    }
}
