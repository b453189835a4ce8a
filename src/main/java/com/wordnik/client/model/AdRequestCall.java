/*
 * Jackson model holding the fields of an ad-request call: a session key, a duration, the ad's id
 * and name, two Boolean flags and a nested DfpAdRequest, all null until set.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdRequestCall {
  
  @JsonProperty("sessionKey")
  private String sessionKey = null;
  
  /**
   * duration is a boxed Integer, so an unset value stays null. If written with JsonUtil's mapper,
   * it is left out rather than sent as 0.
   */
  @JsonProperty("duration")
  private Integer duration = null;
  
  @JsonProperty("adId")
  private String adId = null;
  
  @JsonProperty("adName")
  private String adName = null;
  
  /**
   * latestAd and dfp are boxed Booleans, so callers that unbox them must check for null first.
   */
  @JsonProperty("latestAd")
  private Boolean latestAd = null;
  
  @JsonProperty("dfp")
  private Boolean dfp = null;
  
  @JsonProperty("dfpRequest")
  private DfpAdRequest dfpRequest = null;

  
  public String getSessionKey() {
    return sessionKey;
  }
  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

  
  public Integer getDuration() {
    return duration;
  }
  public void setDuration(Integer duration) {
    this.duration = duration;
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

  
  public Boolean getLatestAd() {
    return latestAd;
  }
  public void setLatestAd(Boolean latestAd) {
    this.latestAd = latestAd;
  }

  
  public Boolean getDfp() {
    return dfp;
  }
  public void setDfp(Boolean dfp) {
    this.dfp = dfp;
  }

  
  public DfpAdRequest getDfpRequest() {
    return dfpRequest;
  }
  public void setDfpRequest(DfpAdRequest dfpRequest) {
    this.dfpRequest = dfpRequest;
  }

}
