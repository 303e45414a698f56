/*
 * Wraps the reply to a Bearer State call in two parts. A status tells whether the request is
 * pending, completed or timed out, and a list holds one BearerState entry per device. Jackson
 * fills both through the annotated getters under the lower-case keys status and state.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of State API for model Bearer")
public class BearerStateResponse  {
  
  private StatusEnum status= null;
    /**
     * With Jackson's default enum handling, the JSON text must equal a constant name exactly, such
     * as TimeOut.
     */
    public enum StatusEnum {
     Pending,  Completed,  TimeOut, 
  };

  /**
   * Starts as an empty list, so a reply without the key leaves an empty list rather than null.
   * getState returns this same list, not a copy.
   */
  private List<BearerState> state = new ArrayList<BearerState>();

  /**
   * The actual Bearer State response object
   * @returns state
  **/
  @JsonProperty("state")
  @ApiModelProperty(required = false, value = "The actual Bearer State response object")
  public List<BearerState> getState() {
    return state;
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

  public void setState(List<BearerState> state) {
    this.state = state;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class BearerStateResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
