/*
 * Carries a request's network id, ad unit and ConfigValue targeting pairs as a Jackson-mapped bean
 * whose JSON keys are fixed by the annotations. Setters store values unchecked, and toString
 * prints all three fields.
 */
package com.wordnik.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DfpAdRequest {
  
  /**
   * Starts as an empty ArrayList rather than null, so a fresh instance prints [] and callers can
   * add to the getter's list at once. Calling setParameters(null) removes that guarantee.
   */
  @JsonProperty("parameters")
  private List<ConfigValue> parameters = new ArrayList<ConfigValue>();
  
  @JsonProperty("networkId")
  private String networkId = null;
  
  @JsonProperty("adUnit")
  private String adUnit = null;

  
  /**
   * Array of key-value pairs used to target the Ad. E.g. 'keyword: boots'
   **/
  public List<ConfigValue> getParameters() {
    return parameters;
  }
  public void setParameters(List<ConfigValue> parameters) {
    this.parameters = parameters;
  }

  
  public String getNetworkId() {
    return networkId;
  }
  public void setNetworkId(String networkId) {
    this.networkId = networkId;
  }

  
  public String getAdUnit() {
    return adUnit;
  }
  public void setAdUnit(String adUnit) {
    this.adUnit = adUnit;
  }

  

  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class DfpAdRequest {\n");
    
    sb.append("  parameters: ").append(parameters).append("\n");
    sb.append("  networkId: ").append(networkId).append("\n");
    sb.append("  adUnit: ").append(adUnit).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

}
