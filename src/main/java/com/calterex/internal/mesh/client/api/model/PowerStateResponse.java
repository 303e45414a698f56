/*
 * Outcome of a power state query: a request status plus a list of PowerState entries under the key
 * state. It has the same status-and-list shape as the other response wrappers here.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of State API for model Power")
public class PowerStateResponse   {
  
  public enum StatusEnum {
     Pending, Completed, TimeOut, 
  };
  private StatusEnum status = null;
  /**
   * Starts empty, so callers iterating getState need no null check unless setState was passed
   * null.
   */
  private List<PowerState> state = new ArrayList<PowerState>();

  
  @ApiModelProperty(required = false, value = "The actual Power State response object")
  @JsonProperty("state")
  public List<PowerState> getState() {
    return state;
  }

  
  @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
  @JsonProperty("status")
  public StatusEnum getStatus() {
    return status;
  }

  public void setState(List<PowerState> state) {
    this.state = state;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    // The state list prints through List.toString, which puts each PowerState's multi-line text
    // inside square brackets.
    StringBuilder sb = new StringBuilder();
    sb.append("class PowerStateResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
