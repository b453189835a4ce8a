/*
 * Jackson model for the body of an ad-response call. It holds session and request keys, an ad id,
 * the outcome with error details, cancellation details, interaction flags, two lists of text,
 * action and call details, a timestamp and a nested Diagnostics. Every field starts null,
 * including both lists. If written with JsonUtil's mapper, only the fields a caller set appear in
 * the JSON.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AdResponseCall {
  
  /**
   * sessionKey, requestKey and adId are plain strings; nothing here checks that they match an
   * earlier AdRequestReply.
   */
  @JsonProperty("sessionKey")
  private String sessionKey = null;
  
  @JsonProperty("requestKey")
  private String requestKey = null;
  
  @JsonProperty("adId")
  private String adId = null;
  
  /**
   * success, canceled and the three interaction flags are boxed Booleans. Each therefore has three
   * states: true, false and unset (null).
   */
  @JsonProperty("success")
  private Boolean success = null;
  
  @JsonProperty("errorCode")
  private String errorCode = null;
  
  @JsonProperty("errorMessage")
  private String errorMessage = null;
  
  @JsonProperty("canceled")
  private Boolean canceled = null;
  
  /**
   * cancellationMethod and cancellationDetails are free strings; this class enforces no set of
   * allowed values.
   */
  @JsonProperty("cancellationMethod")
  private String cancellationMethod = null;
  
  @JsonProperty("cancellationDetails")
  private String cancellationDetails = null;
  
  @JsonProperty("imageDismissed")
  private Boolean imageDismissed = null;
  
  @JsonProperty("touchClicked")
  private Boolean touchClicked = null;
  
  @JsonProperty("moreInfoUttered")
  private Boolean moreInfoUttered = null;
  
  /**
   * Unlike the lists in AdRequestReply, moreInfoText starts null, so a reader must check for null
   * before iterating.
   */
  @JsonProperty("moreInfoText")
  private List<String> moreInfoText = null;
  
  /**
   * actionText also starts null. With JsonUtil's mapper, an empty list set here is written as [],
   * while null is left out.
   */
  @JsonProperty("actionText")
  private List<String> actionText = null;
  
  /**
   * actionType is a plain string, as in AdRequestAction, and no enum restricts it.
   */
  @JsonProperty("actionType")
  private String actionType = null;
  
  @JsonProperty("callType")
  private String callType = null;
  
  /**
   * email and callPhoneNumber are passed through as given, with no format checks.
   */
  @JsonProperty("email")
  private String email = null;
  
  @JsonProperty("callPhoneNumber")
  private String callPhoneNumber = null;
  
  /**
   * responseTimestamp is kept as a string; its format is neither parsed nor checked here.
   */
  @JsonProperty("responseTimestamp")
  private String responseTimestamp = null;
  
  /**
   * diagnostics is a nested model, written as a JSON object under this key when set.
   */
  @JsonProperty("diagnostics")
  private Diagnostics diagnostics = null;

  
  public String getSessionKey() {
    return sessionKey;
  }
  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  
  public String getRequestKey() {
    return requestKey;
  }
  public void setRequestKey(String requestKey) {
    this.requestKey = requestKey;
  }

  
  public String getAdId() {
    return adId;
  }
  public void setAdId(String adId) {
    this.adId = adId;
  }

  
  public Boolean getSuccess() {
    return success;
  }
  public void setSuccess(Boolean success) {
    this.success = success;
  }

  
  public String getErrorCode() {
    return errorCode;
  }
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  
  public String getErrorMessage() {
    return errorMessage;
  }
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  
  public Boolean getCanceled() {
    return canceled;
  }
  public void setCanceled(Boolean canceled) {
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

  
  public Boolean getImageDismissed() {
    return imageDismissed;
  }
  public void setImageDismissed(Boolean imageDismissed) {
    this.imageDismissed = imageDismissed;
  }

  
  public Boolean getTouchClicked() {
    return touchClicked;
  }
  public void setTouchClicked(Boolean touchClicked) {
    this.touchClicked = touchClicked;
  }

  
  public Boolean getMoreInfoUttered() {
    return moreInfoUttered;
  }
  public void setMoreInfoUttered(Boolean moreInfoUttered) {
    this.moreInfoUttered = moreInfoUttered;
  }

  
  public List<String> getMoreInfoText() {
    return moreInfoText;
  }
  /**
   * The setter keeps the passed list itself rather than copying it.
   */
  public void setMoreInfoText(List<String> moreInfoText) {
    this.moreInfoText = moreInfoText;
  }

  
  public List<String> getActionText() {
    return actionText;
  }
  public void setActionText(List<String> actionText) {
    this.actionText = actionText;
  }

  
  public String getActionType() {
    return actionType;
  }
  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  
  public String getCallType() {
    return callType;
  }
  public void setCallType(String callType) {
    this.callType = callType;
  }

  
  public String getEmail() {
    return email;
  }
  public void setEmail(String email) {
    this.email = email;
  }

  
  public String getCallPhoneNumber() {
    return callPhoneNumber;
  }
  public void setCallPhoneNumber(String callPhoneNumber) {
    this.callPhoneNumber = callPhoneNumber;
  }

  
  public String getResponseTimestamp() {
    return responseTimestamp;
  }
  public void setResponseTimestamp(String responseTimestamp) {
    this.responseTimestamp = responseTimestamp;
  }

  
  public Diagnostics getDiagnostics() {
    return diagnostics;
  }
  public void setDiagnostics(Diagnostics diagnostics) {
    this.diagnostics = diagnostics;
  }

}
