/*
 * Jackson model of a latitude and longitude pair, nested in InitializeCall as location. Both are
 * boxed Doubles that stay null until set, so a missing coordinate differs from 0.0.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class XSCoordinates {
  
  @JsonProperty("latitude")
  private Double latitude = null;
  
  @JsonProperty("longitude")
  private Double longitude = null;

  
  public Double getLatitude() {
    return latitude;
  }
  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  
  public Double getLongitude() {
    return longitude;
  }
  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

}
