/*
 * A request body that carries one power state, which Jackson writes under the JSON key State.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Power state to set on one device.
 */
@ApiModel(description = "Request Object for SetState API for the Power model")
public class PowerSetStateRequest   {
  
  /**
   * By default Jackson writes the constant's name, such as On, but the declaration order still
   * matters because the ordinal is used as an index elsewhere; add or reorder constants only
   * together with the matching lists.
   */
  public enum StateEnum {
     /**
      * Same order as PowerState.StateEnum and csrmesh2.PowerMode, whose ordinal indexes it.
      */
     Off, On, Standby, OnFromStandby, 
  };
  private StateEnum state = null;

  
  @ApiModelProperty(required = true, value = "Power state")
  @JsonProperty("State")
  public StateEnum getState() {
    return state;
  }

  public void setState(StateEnum state) {
    this.state = state;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class PowerSetStateRequest {\n");
    
    sb.append("  State: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
