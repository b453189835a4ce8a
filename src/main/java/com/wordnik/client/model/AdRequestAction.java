/*
 * Plain Jackson model for one entry in AdRequestReply's actions list. Each field is a nullable
 * string with a plain getter and setter.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdRequestAction {
  
  @JsonProperty("actionType")
  private String actionType = null;
  
  @JsonProperty("customPhrase")
  private String customPhrase = null;
  
  @JsonProperty("callPhoneNumber")
  private String callPhoneNumber = null;
  
  @JsonProperty("gotoUrl")
  private String gotoUrl = null;
  
  @JsonProperty("downloadUrlAndroid")
  private String downloadUrlAndroid = null;
  
  /**
   * customData is kept as an opaque string; this class never parses it.
   */
  @JsonProperty("customData")
  private String customData = null;
  
  /**
   * Like every field here, it starts null. A reply that omits the key leaves it null, and
   * JsonUtil's mapper ignores unknown extra keys.
   */
  @JsonProperty("trailingForegroundAudioUrl")
  private String trailingForegroundAudioUrl = null;

  
  public String getActionType() {
    return actionType;
  }
  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  
  public String getCustomPhrase() {
    return customPhrase;
  }
  public void setCustomPhrase(String customPhrase) {
    this.customPhrase = customPhrase;
  }

  
  public String getCallPhoneNumber() {
    return callPhoneNumber;
  }
  public void setCallPhoneNumber(String callPhoneNumber) {
    this.callPhoneNumber = callPhoneNumber;
  }

  
  public String getGotoUrl() {
    return gotoUrl;
  }
  public void setGotoUrl(String gotoUrl) {
    this.gotoUrl = gotoUrl;
  }

  
  public String getDownloadUrlAndroid() {
    return downloadUrlAndroid;
  }
  public void setDownloadUrlAndroid(String downloadUrlAndroid) {
    this.downloadUrlAndroid = downloadUrlAndroid;
  }

  
  public String getCustomData() {
    return customData;
  }
  public void setCustomData(String customData) {
    this.customData = customData;
  }

  
  public String getTrailingForegroundAudioUrl() {
    return trailingForegroundAudioUrl;
  }
  public void setTrailingForegroundAudioUrl(String trailingForegroundAudioUrl) {
    this.trailingForegroundAudioUrl = trailingForegroundAudioUrl;
  }

}
