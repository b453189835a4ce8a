/*
 * Mutable record of one ad's outcome: the advertisement, the action taken, how play started,
 * success, cancellation, touch and voice flags, error details and utterances. Most members are a
 * plain getter and setter. The exceptions are setAction, which logs the action type, and
 * isVoiceActionTaken, which also counts an uttered more-info request.
 */
package vallelin.sdk.model;

import vallelin.sdk.Advertisement;
import vallelin.sdk.util.Logger;

public class AdResult {

  private Advertisement advertisement;
  private AdAction action;
  private CallType callType;
  private String errorMessage;
  private boolean background = false;
  private String[] actionUtterances;
  private String[] moreInfoUtterances;
  private boolean moreInfoUttered = false;
  private boolean success = false;
  private boolean canceled = false;
  /**
   * The cancellation strings start empty rather than null.
   */
  private String cancellationMethod = "";
  private String cancellationDetails = "";
  private boolean touchClicked = false;
  /**
   * Stays -99 until setErrorCode is called.
   */
  private int errorCode = -99;
  private String customActionMetadata = null;
  private boolean customActionRecognized = false;
  private String actionPhrase;
  /**
   * These two fields have package access, so classes in this package can read and write them
   * directly as well as through the accessors.
   */
  boolean voiceActionTaken;
  boolean imageDismissed;

  /**
   * Only the advertisement is set here. Every flag starts false, and action, callType and the
   * utterance arrays start null.
   */
  public AdResult(Advertisement advertisement) {
    this.advertisement = advertisement;
  }

  public AdAction getAction() {
    return action;
  }

  /**
   * action must not be null, because its type is read for the log line before it is stored.
   */
  public void setAction(AdAction action) {
    Logger
        .d(AdResult.class.getName(), "Setting action in AdResult: " + action.actionTypeAsString());
    this.action = action;
  }

  public Advertisement getAdvertisement() {
    return this.advertisement;
  }

  public void setAdvertisement(Advertisement ad) {
    this.advertisement = ad;
  }

  public String[] getActionUtterances() {
    return actionUtterances;
  }

  /**
   * Stores the caller's array reference, so later changes to that array show through the getter.
   */
  public void setActionUtterances(String[] actionUtterances) {
    this.actionUtterances = actionUtterances;
  }

  public CallType getCallType() {
    return callType;
  }

  public void setCallType(CallType callType) {
    this.callType = callType;
  }

  public String[] getMoreInfoUtterances() {
    return moreInfoUtterances;
  }

  public void setMoreInfoUtterances(String[] moreInfoUtterances) {
    this.moreInfoUtterances = moreInfoUtterances;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String error) {
    this.errorMessage = error;
  }

  public boolean isMoreInfoUttered() {
    return moreInfoUttered;
  }

  public void setMoreInfoUttered(boolean moreInfoUttered) {
    this.moreInfoUttered = moreInfoUttered;
  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  public String getCancellationMethod() {
    return cancellationMethod;
  }

  public void setCancellationMethod(String cancellationMethod) {
    this.cancellationMethod = cancellationMethod;
  }

  public String getCancellationDetails() {
    return cancellationDetails;
  }

  public void setCancellationDetails(String cancellationDetails) {
    this.cancellationDetails = cancellationDetails;
  }

  public boolean isTouchClicked() {
    return touchClicked;
  }

  public void setTouchClicked(boolean touchClicked) {
    this.touchClicked = touchClicked;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getCustomActionMetadata() {
    return customActionMetadata;
  }

  public void setCustomActionMetadata(String customActionMetadata) {
    this.customActionMetadata = customActionMetadata;
  }

  public boolean isCustomActionRecognized() {
    return customActionRecognized;
  }

  public void setCustomActionRecognized(boolean customActionRecognized) {
    this.customActionRecognized = customActionRecognized;
  }

  public String getActionPhrase() {
    return actionPhrase;
  }

  /**
   * True when either flag is set, so setIsVoiceActionTaken(false) still leaves this true once
   * more-info has been uttered.
   */
  public boolean isVoiceActionTaken() {
    return moreInfoUttered || voiceActionTaken;
  }

  public void setIsVoiceActionTaken(boolean voiceActionTaken) {
    this.voiceActionTaken = voiceActionTaken;
  }

  public void setActionPhrase(String actionPhrase) {
    this.actionPhrase = actionPhrase;
  }

  public boolean isImageDismissed() {
    return imageDismissed;
  }

  public void setImageDismissed(boolean imageDismissed) {
    this.imageDismissed = imageDismissed;
  }
}
