/*
 * Carries one string, the status URL returned for the new-device association flow, read from the
 * JSON key "status_url".
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "")
public class AssociationStatusLink {
    

    /**
     * Null when the key is absent; the class does not check the URL.
     */
    private String statusUrl = null; 

    
        @JsonProperty("status_url")
        @ApiModelProperty(required = false, value = "Current status url for MASP new device association flow.")
        public String getStatusUrl() {
            return statusUrl;
        }
        
    

    public void setStatusUrl(String statusUrl) {
        this.statusUrl = statusUrl;
    }

    @Override
    public String toString()  {
      // Prints the URL with its JSON key as the label.
      StringBuilder sb = new StringBuilder();
      sb.append("class AssociationStatusLink {\n");
      
      sb.append("  status_url: ").append(statusUrl).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
