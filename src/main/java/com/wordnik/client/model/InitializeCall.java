/*
 * Jackson model for the body of an initialize call. It holds two keys, a plugin version, a
 * timezone, two Boolean flags, and nested models for device, user and location. Every field starts
 * null and has a plain getter and setter, so a caller fills in only what it has.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InitializeCall {
  
  @JsonProperty("apiKey")
  private String apiKey = null;
  
  @JsonProperty("applicationKey")
  private String applicationKey = null;
  
  @JsonProperty("pluginVersion")
  private String pluginVersion = null;
  
  /**
   * timezone is a plain string; no format is enforced here.
   */
  @JsonProperty("timezone")
  private String timezone = null;
  
  /**
   * debugEnabled and xappAdsEnabled are boxed, so unset differs from false. If written with
   * JsonUtil's mapper, an unset flag is left out.
   */
  @JsonProperty("debugEnabled")
  private Boolean debugEnabled = null;
  
  @JsonProperty("xappAdsEnabled")
  private Boolean xappAdsEnabled = null;
  
  @JsonProperty("device")
  private Device device = null;
  
  @JsonProperty("user")
  private InitializeUser user = null;
  
  /**
   * location nests XSCoordinates, whose latitude and longitude are themselves nullable Doubles.
   */
  @JsonProperty("location")
  private XSCoordinates location = null;

  
  public String getApiKey() {
    return apiKey;
  }
  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  
  public String getApplicationKey() {
    return applicationKey;
  }
  public void setApplicationKey(String applicationKey) {
    this.applicationKey = applicationKey;
  }

  
  public String getPluginVersion() {
    return pluginVersion;
  }
  public void setPluginVersion(String pluginVersion) {
    this.pluginVersion = pluginVersion;
  }

  
  public String getTimezone() {
    return timezone;
  }
  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  
  public Boolean getDebugEnabled() {
    return debugEnabled;
  }
  public void setDebugEnabled(Boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
  }

  
  public Boolean getXappAdsEnabled() {
    return xappAdsEnabled;
  }
  public void setXappAdsEnabled(Boolean xappAdsEnabled) {
    this.xappAdsEnabled = xappAdsEnabled;
  }

  
  public Device getDevice() {
    return device;
  }
  public void setDevice(Device device) {
    this.device = device;
  }

  
  public InitializeUser getUser() {
    return user;
  }
  public void setUser(InitializeUser user) {
    this.user = user;
  }

  
  public XSCoordinates getLocation() {
    return location;
  }
  public void setLocation(XSCoordinates location) {
    this.location = location;
  }

}
