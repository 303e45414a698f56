/*
 * Receives the result of creating a site: the new site's id, which Jackson reads from the key
 * site_id.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Response Object post Site Creation")
public class CreateSiteResponse  {
  
  /**
   * Kept as a String, not a number, and stays null if the reply lacks site_id.
   */
  private String siteId= null;

  /**
   * Site Id
   * @returns siteId
  **/
  @JsonProperty("site_id")
  @ApiModelProperty(required = false, value = "Site Id")
  public String getSiteId() {
    return siteId;
  }

  public void setSiteId(String siteId) {
    this.siteId = siteId;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateSiteResponse {\n");
    
    // The label uses the JSON key, not the field name.
    sb.append("  site_id: ").append(siteId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
