/*
 * Wraps the outcome of a ping request: a status of Pending, Completed or TimeOut, and a list of
 * PingResponse objects under the key response. The list starts empty and the status starts null.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Response API for model Ping")
public class PingResponseResponse   {
  
  /**
   * This enum is separate from the identically named StatusEnum types in PowerStateResponse and
   * SensorMissingResponse, and they are not interchangeable. Moving a value across needs a
   * name-based conversion such as valueOf(other.name()).
   */
  public enum StatusEnum {
     Pending, Completed, TimeOut, 
  };
  private StatusEnum status = null;
  private List<PingResponse> response = new ArrayList<PingResponse>();

  
  @ApiModelProperty(required = false, value = "The actual Ping Response response object")
  @JsonProperty("response")
  public List<PingResponse> getResponse() {
    return response;
  }

  
  @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
  @JsonProperty("status")
  public StatusEnum getStatus() {
    return status;
  }

  public void setResponse(List<PingResponse> response) {
    this.response = response;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class PingResponseResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  response: ").append(response).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
