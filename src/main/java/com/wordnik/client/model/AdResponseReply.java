/*
 * Jackson model of the reply read by RestApi.adResponse: a nullable success flag plus an error
 * code and message.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdResponseReply {
  
  /**
   * All three fields start null, and a reply lacking a key leaves that field null.
   */
  @JsonProperty("success")
  private Boolean success = null;
  
  @JsonProperty("errorCode")
  private String errorCode = null;
  
  @JsonProperty("errorMessage")
  private String errorMessage = null;

  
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

}
