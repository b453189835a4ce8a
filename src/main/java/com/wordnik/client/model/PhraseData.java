/*
 * Jackson model of one entry in AdRequestReply's phrases list: a phrase, a keyword and a list of
 * homophones.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PhraseData {
  
  @JsonProperty("phrase")
  private String phrase = null;
  
  @JsonProperty("keyword")
  private String keyword = null;
  
  /**
   * homophones starts as an empty list, so a reply without the key still gives an iterable list.
   */
  @JsonProperty("homophones")
  private List<String> homophones = new ArrayList<String>();

  
  public String getPhrase() {
    return phrase;
  }
  public void setPhrase(String phrase) {
    this.phrase = phrase;
  }

  
  public String getKeyword() {
    return keyword;
  }
  public void setKeyword(String keyword) {
    this.keyword = keyword;
  }

  
  public List<String> getHomophones() {
    return homophones;
  }
  public void setHomophones(List<String> homophones) {
    this.homophones = homophones;
  }

}
