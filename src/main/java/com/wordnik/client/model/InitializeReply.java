/*
 * Represents the reply to an initialize call as a Jackson-mapped bean: a session key, a debug
 * flag, six cue URL strings, a nested XVRSpeechConfig and the success and error fields. Every
 * field starts null and setters store what they get, so a caller reading a parsed reply must
 * null-check before use. toString prints each field and embeds the nested config's own toString
 * output.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InitializeReply {
  
  @JsonProperty("debugEnabled")
  private Boolean debugEnabled = null;
  
  /**
   * Kept as a String and returned unchanged; the class neither generates nor validates it.
   */
  @JsonProperty("sessionKey")
  private String sessionKey = null;
  
  /**
   * The cue URLs are plain Strings, not java.net.URL, so malformed text passes parsing unchecked.
   */
  @JsonProperty("busyCueUrl")
  private String busyCueUrl = null;
  
  @JsonProperty("introductoryCueUrl")
  private String introductoryCueUrl = null;
  
  @JsonProperty("listeningStartCueUrl")
  private String listeningStartCueUrl = null;
  
  @JsonProperty("listeningEndCueUrl")
  private String listeningEndCueUrl = null;
  
  @JsonProperty("recognitionFailureCueUrl")
  private String recognitionFailureCueUrl = null;
  
  @JsonProperty("recognitionSuccessCueUrl")
  private String recognitionSuccessCueUrl = null;
  
  /**
   * Holds the nested object Jackson builds from the speechConfig JSON object. The getter returns
   * that same instance, so changes made through it show up in this reply.
   */
  @JsonProperty("speechConfig")
  private XVRSpeechConfig speechConfig = null;
  
  /**
   * success, errorCode and errorMessage are independent. Nothing stops success being true
   * alongside an error code, or all three being null, so callers decide which field to trust.
   */
  @JsonProperty("errorMessage")
  private String errorMessage = null;
  
  @JsonProperty("errorCode")
  private String errorCode = null;
  
  @JsonProperty("success")
  private Boolean success = null;

  
  public Boolean getDebugEnabled() {
    return debugEnabled;
  }
  public void setDebugEnabled(Boolean debugEnabled) {
    this.debugEnabled = debugEnabled;
  }

  
  public String getSessionKey() {
    return sessionKey;
  }
  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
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

  
  public String getListeningEndCueUrl() {
    return listeningEndCueUrl;
  }
  public void setListeningEndCueUrl(String listeningEndCueUrl) {
    this.listeningEndCueUrl = listeningEndCueUrl;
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

  
  public XVRSpeechConfig getSpeechConfig() {
    return speechConfig;
  }
  public void setSpeechConfig(XVRSpeechConfig speechConfig) {
    this.speechConfig = speechConfig;
  }

  
  public String getErrorMessage() {
    return errorMessage;
  }
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  
  public String getErrorCode() {
    return errorCode;
  }
  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  
  public Boolean getSuccess() {
    return success;
  }
  public void setSuccess(Boolean success) {
    this.success = success;
  }

  

  /**
   * speechConfig is appended through its own toString, which adds its multi-line block without
   * extra indentation, so its fields line up with this class's fields. A null config prints as
   * null.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class InitializeReply {\n");
    
    sb.append("  debugEnabled: ").append(debugEnabled).append("\n");
    sb.append("  sessionKey: ").append(sessionKey).append("\n");
    sb.append("  busyCueUrl: ").append(busyCueUrl).append("\n");
    sb.append("  introductoryCueUrl: ").append(introductoryCueUrl).append("\n");
    sb.append("  listeningStartCueUrl: ").append(listeningStartCueUrl).append("\n");
    sb.append("  listeningEndCueUrl: ").append(listeningEndCueUrl).append("\n");
    sb.append("  recognitionFailureCueUrl: ").append(recognitionFailureCueUrl).append("\n");
    sb.append("  recognitionSuccessCueUrl: ").append(recognitionSuccessCueUrl).append("\n");
    sb.append("  speechConfig: ").append(speechConfig).append("\n");
    sb.append("  errorMessage: ").append(errorMessage).append("\n");
    sb.append("  errorCode: ").append(errorCode).append("\n");
    sb.append("  success: ").append(success).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
