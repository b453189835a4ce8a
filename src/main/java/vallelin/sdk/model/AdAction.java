/*
 * Holds what one ad action does: a private copy of its ActionType, the audio for the action,
 * custom data, and target strings such as a number, web URL, install string or Skype URL. It can
 * also carry trailing audio. The trailing-audio URL is set first; loadTrailingAudio then builds
 * and loads the AdAudio, after which getTrailingAudio returns it.
 */
package vallelin.sdk.model;

import vallelin.sdk.callbacks.ICallback;
import vallelin.sdk.util.HttpUtil;
import vallelin.sdk.util.Logger;

/**
 * The AdAction class keeps all the information on the particulars of what will occur
 * when a client chooses to enact upon this advertisment.  The most important elements are the
 * Action Type, which determines what action it takes, and the AdAudio belonging to the action.
 */
public class AdAction {

    private String TAG = AdAction.class.getName();
    private AdAudio audio;
    private String numberString;
    private String webURLString;
    private String installString;
    private String skypeURL;

    private String trailingAudioUrl;
    private AdAudio trailingAudio;
    private String customData;

    private ActionType actionType;

    public AdAction(ActionType actionType) {
        if(actionType != null) Logger.d(TAG, " type: " + actionType.toString());
        // A copy is stored so that later edits, such as phrase updates, do not alter a shared
        // built-in type; the copy constructor needs a non-null argument.
        this.actionType = new ActionType(actionType);
    }

    //region Getters/Setters

    public ActionType getActionType() {
        return actionType;
    }

    //region Audio
    public void setAudio(AdAudio audio) {
        this.audio = audio;
    }

    public AdAudio getAudio() {
        return audio;
    }
    //endregion

    //region Helper Methods for Actions
    public void setNumberString(String number) {
        numberString = number;
    }

    public String getNumberString() {
        return numberString;
    }

    public void setWebURLString(String url) {
        webURLString = url;
    }

    public String getWebURLString() {
        return webURLString;
    }

    public void setInstallString(String install) {
        installString = install;
    }

    public String getInstallString() {
        return installString;
    }

    public boolean isActionType(final ActionType anotherActionType) {

        if (actionType == null || anotherActionType == null)
            return false;

        // Compares names only, ignoring case, so a copy of BUY whose keyword was replaced still
        // matches BUY even though equals would not.
        return (actionType.getName().equalsIgnoreCase(anotherActionType.getName()));
    }

    public String actionTypeAsString() {

        return actionType.toString();
    }
    //endregion

    public String getSkypeURL() {
        return skypeURL;
    }

    public void setSkypeURL(String skypeURL) {
        this.skypeURL = skypeURL;
    }
    
    //region Trailing Audio
 
    public void loadTrailingAudio(int timeoutInMilliseconds, final ICallback<Boolean> callback) {

    	// Having no URL counts as success: the callback gets true at once and nothing is loaded.
    	if (trailingAudioUrl == null) {
    		callback.onComplete(true);
    	} else {
    		
	    	try {
		        this.trailingAudio = new AdAudio(trailingAudioUrl);
		    	this.trailingAudio.load(timeoutInMilliseconds, callback);
			} catch (Error error) {
				// Error here is this package's model Error, which shadows java.lang.Error; only
				// that type is caught and routed to onError.
				callback.onError(error);
			}
    	}
    }

    public String getTrailingAudioUrl() {
        return trailingAudioUrl;
    }

    public void setTrailingAudioUrl(String trailingAudioUrl) { this.trailingAudioUrl = trailingAudioUrl; }

    public boolean hasTrailingAudio() {
    	// Needs both a non-null URL and one that HttpUtil.isValidUrl accepts.
    	return (trailingAudioUrl != null) && (this.isTrailingUrlValid());
    }
    
    public boolean isTrailingUrlValid() {
    	return HttpUtil.isValidUrl(trailingAudioUrl);
    }
    
    public AdAudio getTrailingAudio() {
    	// Null until loadTrailingAudio has run with a non-null URL.
    	return trailingAudio;
    }

    //endregion

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
