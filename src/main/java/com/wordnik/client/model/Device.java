/*
 * Jackson model nested in InitializeCall under device: an id, a type and a carrier, each a string
 * that starts null.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Device {
  
  @JsonProperty("deviceId")
  private String deviceId = null;
  
  @JsonProperty("deviceType")
  private String deviceType = null;
  
  /**
   * If written with JsonUtil's mapper, an unset carrier is left out.
   */
  @JsonProperty("carrier")
  private String carrier = null;

  
  public String getDeviceId() {
    return deviceId;
  }
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  
  public String getDeviceType() {
    return deviceType;
  }
  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  
  public String getCarrier() {
    return carrier;
  }
  public void setCarrier(String carrier) {
    this.carrier = carrier;
  }

}
