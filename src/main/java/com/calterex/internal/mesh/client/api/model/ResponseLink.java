/*
 * Holds a single status URL string, serialized as status_url. It has a getter, a setter and a
 * one-field toString that prints null when the URL was never set.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Structure to hold Hateos link.")
public class ResponseLink   {
  
  /**
   * No format check is done, so any string, including an empty one, is stored as given.
   */
  private String statusUrl = null;

  
  @ApiModelProperty(required = false, value = "Status URL for rest api")
  @JsonProperty("status_url")
  public String getStatusUrl() {
    return statusUrl;
  }

  public void setStatusUrl(String statusUrl) {
    this.statusUrl = statusUrl;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ResponseLink {\n");
    
    sb.append("  status_url: ").append(statusUrl).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
