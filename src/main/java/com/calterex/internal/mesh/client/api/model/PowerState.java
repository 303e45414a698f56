/*
 * One device's power state entry, pairing the responder id with one of four states;
 * PowerStateResponse holds a list of these. Both fields start null and map to the JSON keys
 * DeviceID and State.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "The actual Power State response object")
public class PowerState   {
  
  /**
   * Under Jackson's defaults values travel by constant name, so the payload must spell them
   * exactly, including the mixed case of OnFromStandby.
   */
  public enum StateEnum {
     Off, On, Standby, OnFromStandby, 
  };
  private StateEnum state = null;
  private Integer deviceId = null;

  
  @ApiModelProperty(required = false, value = "Id of the responding device")
  @JsonProperty("DeviceID")
  public Integer getDeviceId() {
    return deviceId;
  }

  
  @ApiModelProperty(required = false, value = "Power state")
  @JsonProperty("State")
  public StateEnum getState() {
    return state;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  public void setState(StateEnum state) {
    this.state = state;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class PowerState {\n");
    
    sb.append("  State: ").append(state).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
