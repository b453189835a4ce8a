/*
 * Holds three Double thresholds, one default and two keyed by microphone route, as a
 * Jackson-mapped bean nested inside XVRSpeechConfig. Values are stored unchecked, and toString
 * prints them.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SpeechStartThreshold {
  
  @JsonProperty("defaultRoute")
  private Double defaultRoute = null;
  
  /**
   * The annotation pins the JSON key to its capitalized spelling, matching the field. The Java
   * accessors use the usual getMicrophoneBuiltIn form regardless.
   */
  @JsonProperty("MicrophoneBuiltIn")
  private Double MicrophoneBuiltIn = null;
  
  @JsonProperty("MicrophoneWired")
  private Double MicrophoneWired = null;

  
  /**
   * Returns null when unset; nothing here falls back from a route value to defaultRoute.
   */
  public Double getDefaultRoute() {
    return defaultRoute;
  }
  public void setDefaultRoute(Double defaultRoute) {
    this.defaultRoute = defaultRoute;
  }

  
  public Double getMicrophoneBuiltIn() {
    return MicrophoneBuiltIn;
  }
  public void setMicrophoneBuiltIn(Double MicrophoneBuiltIn) {
    this.MicrophoneBuiltIn = MicrophoneBuiltIn;
  }

  
  public Double getMicrophoneWired() {
    return MicrophoneWired;
  }
  public void setMicrophoneWired(Double MicrophoneWired) {
    this.MicrophoneWired = MicrophoneWired;
  }

  

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SpeechStartThreshold {\n");
    
    sb.append("  defaultRoute: ").append(defaultRoute).append("\n");
    sb.append("  MicrophoneBuiltIn: ").append(MicrophoneBuiltIn).append("\n");
    sb.append("  MicrophoneWired: ").append(MicrophoneWired).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
