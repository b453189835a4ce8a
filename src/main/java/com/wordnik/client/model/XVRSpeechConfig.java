/*
 * Bundles speech-capture settings delivered in InitializeReply: a nested SpeechStartThreshold,
 * integer silence, duration and timeout limits, a confidence threshold and an acceptance
 * threshold. Jackson fills the fields from their annotated keys. Every field starts null, and
 * nothing checks ranges or consistency between them.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class XVRSpeechConfig {
  
  @JsonProperty("speechStartThreshold")
  private SpeechStartThreshold speechStartThreshold = null;
  
  /**
   * This is an Integer, while sppechAcceptanceThreshold below is a Double. The two are stored
   * separately and never compared or converted here.
   */
  @JsonProperty("confidenceThreshold")
  private Integer confidenceThreshold = null;
  
  @JsonProperty("endingSilence")
  private Integer endingSilence = null;
  
  /**
   * No unit is recorded and no relation is enforced, so maxInitialSilence, endingSilence and
   * maxSpeechDuration may be zero, negative or out of order.
   */
  @JsonProperty("maxInitialSilence")
  private Integer maxInitialSilence = null;
  
  @JsonProperty("maxServerResponseTimeout")
  private Integer maxServerResponseTimeout = null;
  
  @JsonProperty("maxSpeechDuration")
  private Integer maxSpeechDuration = null;
  
  /**
   * The JSON key is spelled exactly like the field, so a payload must use this spelling for the
   * value to land here.
   */
  @JsonProperty("sppechAcceptanceThreshold")
  private Double sppechAcceptanceThreshold = null;

  
  public SpeechStartThreshold getSpeechStartThreshold() {
    return speechStartThreshold;
  }
  public void setSpeechStartThreshold(SpeechStartThreshold speechStartThreshold) {
    this.speechStartThreshold = speechStartThreshold;
  }

  
  public Integer getConfidenceThreshold() {
    return confidenceThreshold;
  }
  public void setConfidenceThreshold(Integer confidenceThreshold) {
    this.confidenceThreshold = confidenceThreshold;
  }

  
  public Integer getEndingSilence() {
    return endingSilence;
  }
  public void setEndingSilence(Integer endingSilence) {
    this.endingSilence = endingSilence;
  }

  
  public Integer getMaxInitialSilence() {
    return maxInitialSilence;
  }
  public void setMaxInitialSilence(Integer maxInitialSilence) {
    this.maxInitialSilence = maxInitialSilence;
  }

  
  public Integer getMaxServerResponseTimeout() {
    return maxServerResponseTimeout;
  }
  public void setMaxServerResponseTimeout(Integer maxServerResponseTimeout) {
    this.maxServerResponseTimeout = maxServerResponseTimeout;
  }

  
  public Integer getMaxSpeechDuration() {
    return maxSpeechDuration;
  }
  public void setMaxSpeechDuration(Integer maxSpeechDuration) {
    this.maxSpeechDuration = maxSpeechDuration;
  }

  
  public Double getSppechAcceptanceThreshold() {
    return sppechAcceptanceThreshold;
  }
  public void setSppechAcceptanceThreshold(Double sppechAcceptanceThreshold) {
    this.sppechAcceptanceThreshold = sppechAcceptanceThreshold;
  }

  

  /**
   * Appends speechStartThreshold through its own toString, embedding that class's block; a null
   * threshold prints as null.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class XVRSpeechConfig {\n");
    
    sb.append("  speechStartThreshold: ").append(speechStartThreshold).append("\n");
    sb.append("  confidenceThreshold: ").append(confidenceThreshold).append("\n");
    sb.append("  endingSilence: ").append(endingSilence).append("\n");
    sb.append("  maxInitialSilence: ").append(maxInitialSilence).append("\n");
    sb.append("  maxServerResponseTimeout: ").append(maxServerResponseTimeout).append("\n");
    sb.append("  maxSpeechDuration: ").append(maxSpeechDuration).append("\n");
    sb.append("  sppechAcceptanceThreshold: ").append(sppechAcceptanceThreshold).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
