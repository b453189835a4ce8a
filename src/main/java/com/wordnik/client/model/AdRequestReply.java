/*
 * Jackson model of the ad server's reply read by RestApi.adRequest and vastAdRequest. It carries a
 * success flag with an error code and message, a request key, the ad's identity and text, several
 * URLs, five cue URLs, and lists of actions and phrases. Every field starts null except the two
 * lists, which start empty, so a reply missing those keys still gives iterable lists. An explicit
 * JSON null would replace a list with null.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class AdRequestReply {
  
  /**
   * success is a boxed Boolean, so a reply without the key leaves it null. Unboxing it in a plain
   * if would then throw a NullPointerException.
   */
  @JsonProperty("success")
  private Boolean success = null;
  
  /**
   * errorCode and errorMessage are copied from the reply as they are; nothing here ties them to
   * the value of success.
   */
  @JsonProperty("errorCode")
  private String errorCode = null;
  
  @JsonProperty("errorMessage")
  private String errorMessage = null;
  
  /**
   * requestKey is kept as received. AdResponseCall carries a field with the same JSON name.
   */
  @JsonProperty("requestKey")
  private String requestKey = null;
  
  @JsonProperty("adId")
  private String adId = null;
  
  @JsonProperty("adName")
  private String adName = null;
  
  @JsonProperty("campaignName")
  private String campaignName = null;
  
  /**
   * The URL fields are plain strings; nothing here checks that they parse as URLs.
   */
  @JsonProperty("promptUrl")
  private String promptUrl = null;
  
  @JsonProperty("moreInfoUrl")
  private String moreInfoUrl = null;
  
  @JsonProperty("moreInfoAlias")
  private String moreInfoAlias = null;
  
  @JsonProperty("imageUrl")
  private String imageUrl = null;
  
  @JsonProperty("targetUrl")
  private String targetUrl = null;
  
  @JsonProperty("pixelTrackingUrl")
  private String pixelTrackingUrl = null;
  
  @JsonProperty("nowPlayingText")
  private String nowPlayingText = null;
  
  /**
   * The five cue fields are separate URL strings, each null when the reply omits it.
   */
  @JsonProperty("busyCueUrl")
  private String busyCueUrl = null;
  
  @JsonProperty("introductoryCueUrl")
  private String introductoryCueUrl = null;
  
  @JsonProperty("listeningStartCueUrl")
  private String listeningStartCueUrl = null;
  
  @JsonProperty("recognitionFailureCueUrl")
  private String recognitionFailureCueUrl = null;
  
  @JsonProperty("recognitionSuccessCueUrl")
  private String recognitionSuccessCueUrl = null;
  
  /**
   * Starting as an empty ArrayList means a reply without an actions key yields an empty list, not
   * null.
   */
  @JsonProperty("actions")
  private List<AdRequestAction> actions = new ArrayList<AdRequestAction>();
  
  /**
   * Each PhraseData's homophones list also starts empty, so when keys are absent the phrases can
   * be walked without null checks.
   */
  @JsonProperty("phrases")
  private List<PhraseData> phrases = new ArrayList<PhraseData>();

  
  /**
   * Getters return the stored values directly, with no defaults applied.
   */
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

  
  public String getAdName() {
    return adName;
  }
  public void setAdName(String adName) {
    this.adName = adName;
  }

  
  public String getCampaignName() {
    return campaignName;
  }
  public void setCampaignName(String campaignName) {
    this.campaignName = campaignName;
  }

  
  public String getPromptUrl() {
    return promptUrl;
  }
  public void setPromptUrl(String promptUrl) {
    this.promptUrl = promptUrl;
  }

  
  public String getMoreInfoUrl() {
    return moreInfoUrl;
  }
  public void setMoreInfoUrl(String moreInfoUrl) {
    this.moreInfoUrl = moreInfoUrl;
  }

  
  public String getMoreInfoAlias() {
    return moreInfoAlias;
  }
  public void setMoreInfoAlias(String moreInfoAlias) {
    this.moreInfoAlias = moreInfoAlias;
  }

  
  public String getImageUrl() {
    return imageUrl;
  }
  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  
  public String getTargetUrl() {
    return targetUrl;
  }
  public void setTargetUrl(String targetUrl) {
    this.targetUrl = targetUrl;
  }

  
  public String getPixelTrackingUrl() {
    return pixelTrackingUrl;
  }
  public void setPixelTrackingUrl(String pixelTrackingUrl) {
    this.pixelTrackingUrl = pixelTrackingUrl;
  }

  
  public String getNowPlayingText() {
    return nowPlayingText;
  }
  public void setNowPlayingText(String nowPlayingText) {
    this.nowPlayingText = nowPlayingText;
  }

  
  public String getBusyCueUrl() {
    return busyCueUrl;
  }
  public void setBusyCueUrl(String busyCueUrl) {
    this.busyCueUrl = busyCueUrl;
  }

  
  public String getIntroductoryCueUrl() {
    return introductoryCueUrl;
  }
  public void setIntroductoryCueUrl(String introductoryCueUrl) {
    this.introductoryCueUrl = introductoryCueUrl;
  }

  
  public String getListeningStartCueUrl() {
    return listeningStartCueUrl;
  }
  public void setListeningStartCueUrl(String listeningStartCueUrl) {
    this.listeningStartCueUrl = listeningStartCueUrl;
  }

  
  public String getRecognitionFailureCueUrl() {
    return recognitionFailureCueUrl;
  }
  public void setRecognitionFailureCueUrl(String recognitionFailureCueUrl) {
    this.recognitionFailureCueUrl = recognitionFailureCueUrl;
  }

  
  public String getRecognitionSuccessCueUrl() {
    return recognitionSuccessCueUrl;
  }
  public void setRecognitionSuccessCueUrl(String recognitionSuccessCueUrl) {
    this.recognitionSuccessCueUrl = recognitionSuccessCueUrl;
  }

  
  public List<AdRequestAction> getActions() {
    return actions;
  }
  /**
   * The setter stores the caller's list itself, so later changes to that list show through
   * getActions.
   */
  public void setActions(List<AdRequestAction> actions) {
    this.actions = actions;
  }

  
  public List<PhraseData> getPhrases() {
    return phrases;
  }
  public void setPhrases(List<PhraseData> phrases) {
    this.phrases = phrases;
  }

}
