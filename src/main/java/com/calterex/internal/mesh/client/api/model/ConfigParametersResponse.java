/*
 * Wraps the reply to a Parameters call on the Config model: a status and a list of
 * ConfigParameters, each carrying one device's timing, power and TTL settings. Jackson maps them
 * under the keys status and parameters through the annotated getters.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Parameters API for model Config")
public class ConfigParametersResponse  {
  
  private StatusEnum status= null;
    /**
     * status stays null when the reply has no status key, so check for null before switching on
     * it; a switch on a null enum throws NullPointerException.
     */
    public enum StatusEnum {
     Pending,  Completed,  TimeOut, 
  };

  /**
   * Defaults to an empty list, so a reply without a parameters key yields no entries rather than
   * null. A null written by the setter or by the JSON replaces it.
   */
  private List<ConfigParameters> parameters = new ArrayList<ConfigParameters>();

  /**
   * The actual Config Parameters response object
   * @returns parameters
  **/
  @JsonProperty("parameters")
  @ApiModelProperty(required = false, value = "The actual Config Parameters response object")
  public List<ConfigParameters> getParameters() {
    return parameters;
  }

  /**
   * Status of the request - Pending,Completed or TimeOut
   * @returns status
  **/
  @JsonProperty("status")
  @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
  public StatusEnum getStatus() {
    return status;
  }

  public void setParameters(List<ConfigParameters> parameters) {
    this.parameters = parameters;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigParametersResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  parameters: ").append(parameters).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
