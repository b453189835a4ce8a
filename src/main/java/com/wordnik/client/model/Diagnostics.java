/*
 * Collects one client-side report of timings, flags and recognition results as a Jackson-mapped
 * bean of boxed fields. Each field is null until set, so an absent JSON key and an explicit null
 * read back the same. Setters store values without checks, and no field depends on another.
 * toString lists every field, one per line, in declaration order, and prints null for unset ones.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Diagnostics {
  
  @JsonProperty("accessoryType")
  private String accessoryType = null;
  
  /**
   * The Long timing fields carry no unit or range check here. A negative or zero value is stored
   * as given, and the class never sums the parts into totalLoadTime.
   */
  @JsonProperty("actionNuanceInitializationTime")
  private Long actionNuanceInitializationTime = null;
  
  @JsonProperty("actionNuanceRecognitionTime")
  private Long actionNuanceRecognitionTime = null;
  
  /**
   * This is Boolean, not boolean, so a report can leave the flag unknown. Unboxing the getter's
   * result into a primitive throws NullPointerException when the flag was never set.
   */
  @JsonProperty("backgrounded")
  private Boolean backgrounded = null;
  
  @JsonProperty("imageLoadTime")
  private Long imageLoadTime = null;
  
  @JsonProperty("moreInfoLoadTime")
  private Long moreInfoLoadTime = null;
  
  @JsonProperty("networkType")
  private String networkType = null;
  
  @JsonProperty("promptNuanceInitializationTime")
  private Long promptNuanceInitializationTime = null;
  
  @JsonProperty("promptLoadTime")
  private Long promptLoadTime = null;
  
  @JsonProperty("promptNuanceRecognitionTime")
  private Long promptNuanceRecognitionTime = null;
  
  /**
   * Set independently of the other load times; nothing checks that it is at least their sum.
   */
  @JsonProperty("totalLoadTime")
  private Long totalLoadTime = null;

  
  public String getAccessoryType() {
    return accessoryType;
  }
  public void setAccessoryType(String accessoryType) {
    this.accessoryType = accessoryType;
  }

  
  public Long getActionNuanceInitializationTime() {
    return actionNuanceInitializationTime;
  }
  public void setActionNuanceInitializationTime(Long actionNuanceInitializationTime) {
    this.actionNuanceInitializationTime = actionNuanceInitializationTime;
  }

  
  public Long getActionNuanceRecognitionTime() {
    return actionNuanceRecognitionTime;
  }
  public void setActionNuanceRecognitionTime(Long actionNuanceRecognitionTime) {
    this.actionNuanceRecognitionTime = actionNuanceRecognitionTime;
  }

  
  public Boolean getBackgrounded() {
    return backgrounded;
  }
  public void setBackgrounded(Boolean backgrounded) {
    this.backgrounded = backgrounded;
  }

  
  public Long getImageLoadTime() {
    return imageLoadTime;
  }
  public void setImageLoadTime(Long imageLoadTime) {
    this.imageLoadTime = imageLoadTime;
  }

  
  public Long getMoreInfoLoadTime() {
    return moreInfoLoadTime;
  }
  public void setMoreInfoLoadTime(Long moreInfoLoadTime) {
    this.moreInfoLoadTime = moreInfoLoadTime;
  }

  
  public String getNetworkType() {
    return networkType;
  }
  public void setNetworkType(String networkType) {
    this.networkType = networkType;
  }

  
  public Long getPromptNuanceInitializationTime() {
    return promptNuanceInitializationTime;
  }
  public void setPromptNuanceInitializationTime(Long promptNuanceInitializationTime) {
    this.promptNuanceInitializationTime = promptNuanceInitializationTime;
  }

  
  public Long getPromptLoadTime() {
    return promptLoadTime;
  }
  public void setPromptLoadTime(Long promptLoadTime) {
    this.promptLoadTime = promptLoadTime;
  }

  
  public Long getPromptNuanceRecognitionTime() {
    return promptNuanceRecognitionTime;
  }
  public void setPromptNuanceRecognitionTime(Long promptNuanceRecognitionTime) {
    this.promptNuanceRecognitionTime = promptNuanceRecognitionTime;
  }

  
  public Long getTotalLoadTime() {
    return totalLoadTime;
  }
  public void setTotalLoadTime(Long totalLoadTime) {
    this.totalLoadTime = totalLoadTime;
  }

  
  /**
   * Fields from here down are declared next to their accessors rather than in the block above.
   * Jackson maps them the same way, and toString appends them after totalLoadTime in this same
   * order.
   */
  @JsonProperty("moreInfoUtteranceAccepted")
  private Boolean moreInfoUtteranceAccepted = null;
  public Boolean getMoreInfoUtteranceAccepted() {
    return moreInfoUtteranceAccepted;
  }
  public void setMoreInfoUtteranceAccepted(Boolean moreInfoUtteranceAccepted) {
    this.moreInfoUtteranceAccepted = moreInfoUtteranceAccepted;
  }

  
  /**
   * Paired with moreInfoUtteranceAccepted only by name; either may be set without the other.
   */
  @JsonProperty("moreInfoUtterance")
  private String moreInfoUtterance = null;
  public String getMoreInfoUtterance() {
    return moreInfoUtterance;
  }
  public void setMoreInfoUtterance(String moreInfoUtterance) {
    this.moreInfoUtterance = moreInfoUtterance;
  }

  
  /**
   * actionUttered and actionUtteranceAccepted are stored separately, so a report may say accepted
   * while uttered is false or null. Readers must check each one.
   */
  @JsonProperty("actionUttered")
  private Boolean actionUttered = null;
  public Boolean getActionUttered() {
    return actionUttered;
  }
  public void setActionUttered(Boolean actionUttered) {
    this.actionUttered = actionUttered;
  }

  
  @JsonProperty("actionUtteranceAccepted")
  private Boolean actionUtteranceAccepted = null;
  public Boolean getActionUtteranceAccepted() {
    return actionUtteranceAccepted;
  }
  public void setActionUtteranceAccepted(Boolean actionUtteranceAccepted) {
    this.actionUtteranceAccepted = actionUtteranceAccepted;
  }

  
  @JsonProperty("actionUtterance")
  private String actionUtterance = null;
  public String getActionUtterance() {
    return actionUtterance;
  }
  public void setActionUtterance(String actionUtterance) {
    this.actionUtterance = actionUtterance;
  }

  
  /**
   * Stored as any String; the class restricts neither its content nor its length.
   */
  @JsonProperty("asr")
  private String asr = null;
  public String getAsr() {
    return asr;
  }
  public void setAsr(String asr) {
    this.asr = asr;
  }

  
  @JsonProperty("audioRoute")
  private String audioRoute = null;
  public String getAudioRoute() {
    return audioRoute;
  }
  public void setAudioRoute(String audioRoute) {
    this.audioRoute = audioRoute;
  }

  
  /**
   * An Integer with no bounds check, so any int, including negatives, round-trips unchanged.
   * Nothing here compares it to XVRSpeechConfig.confidenceThreshold.
   */
  @JsonProperty("confidence")
  private Integer confidence = null;
  public Integer getConfidence() {
    return confidence;
  }
  public void setConfidence(Integer confidence) {
    this.confidence = confidence;
  }

  

  /**
   * Builds the text with one StringBuilder, whose append(Object) writes null for unset fields, so
   * the output never throws on missing values. A new field must be added here by hand, or it will
   * be left out of this output without any warning.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class Diagnostics {\n");
    
    sb.append("  accessoryType: ").append(accessoryType).append("\n");
    sb.append("  actionNuanceInitializationTime: ").append(actionNuanceInitializationTime).append("\n");
    sb.append("  actionNuanceRecognitionTime: ").append(actionNuanceRecognitionTime).append("\n");
    sb.append("  backgrounded: ").append(backgrounded).append("\n");
    sb.append("  imageLoadTime: ").append(imageLoadTime).append("\n");
    sb.append("  moreInfoLoadTime: ").append(moreInfoLoadTime).append("\n");
    sb.append("  networkType: ").append(networkType).append("\n");
    sb.append("  promptNuanceInitializationTime: ").append(promptNuanceInitializationTime).append("\n");
    sb.append("  promptLoadTime: ").append(promptLoadTime).append("\n");
    sb.append("  promptNuanceRecognitionTime: ").append(promptNuanceRecognitionTime).append("\n");
    sb.append("  totalLoadTime: ").append(totalLoadTime).append("\n");
    sb.append("  moreInfoUtteranceAccepted: ").append(moreInfoUtteranceAccepted).append("\n");
    sb.append("  moreInfoUtterance: ").append(moreInfoUtterance).append("\n");
    sb.append("  actionUttered: ").append(actionUttered).append("\n");
    sb.append("  actionUtteranceAccepted: ").append(actionUtteranceAccepted).append("\n");
    sb.append("  actionUtterance: ").append(actionUtterance).append("\n");
    sb.append("  asr: ").append(asr).append("\n");
    sb.append("  audioRoute: ").append(audioRoute).append("\n");
    sb.append("  confidence: ").append(confidence).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
