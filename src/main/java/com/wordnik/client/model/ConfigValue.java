/*
 * Jackson model of a single key and value pair of strings. Both start null and map to JSON keys of
 * the same names.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigValue {
  
  @JsonProperty("key")
  private String key = null;
  
  @JsonProperty("value")
  private String value = null;

  
  public String getKey() {
    return key;
  }
  public void setKey(String key) {
    this.key = key;
  }

  
  public String getValue() {
    return value;
  }
  public void setValue(String value) {
    this.value = value;
  }

}
