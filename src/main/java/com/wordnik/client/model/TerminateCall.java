/*
 * Jackson model for the body of a terminate call, which carries only the session key.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TerminateCall {
  
  @JsonProperty("sessionKey")
  private String sessionKey = null;

  
  public String getSessionKey() {
    return sessionKey;
  }
  public void setSessionKey(String sessionKey) {
    this.sessionKey = sessionKey;
  }

}
