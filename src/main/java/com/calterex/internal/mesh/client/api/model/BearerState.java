/*
 * Holds one device's reported bearer settings inside a Bearer State response, mapped by Jackson
 * from the JSON keys named in each getter's annotation. Unlike the request type, it adds the
 * responding device's id. Every property is marked optional, so any field the reply leaves out
 * stays null. The setters carry no annotation, and Jackson ties each one to its getter's key
 * through the shared implied name.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "The actual Bearer State response object")
public class BearerState  {
  
  private Integer bearerRelayActive= null;
  private Integer bearerEnabled= null;
  private Integer bearerPromiscuous= null;
  /**
   * Mapped to the key DeviceID, not deviceId, as the getter annotation shows.
   */
  private Integer deviceId= null;

  /**
   * Bitfield of enabled bearers
   * @returns bearerEnabled
  **/
  @JsonProperty("BearerEnabled")
  @ApiModelProperty(required = false, value = "Bitfield of enabled bearers")
  public Integer getBearerEnabled() {
    // A bit field, as in the request: 3 (binary 11) means bits 0 and 1 are set.
    return bearerEnabled;
  }

  /**
   * Relay all messages, regardless of MAC
   * @returns bearerPromiscuous
  **/
  @JsonProperty("BearerPromiscuous")
  @ApiModelProperty(required = false, value = "Relay all messages, regardless of MAC")
  public Integer getBearerPromiscuous() {
    return bearerPromiscuous;
  }

  /**
   * Bitfield of active relay bearers
   * @returns bearerRelayActive
  **/
  @JsonProperty("BearerRelayActive")
  @ApiModelProperty(required = false, value = "Bitfield of active relay bearers")
  public Integer getBearerRelayActive() {
    return bearerRelayActive;
  }

  /**
   * Id of the responding device
   * @returns deviceId
  **/
  @JsonProperty("DeviceID")
  @ApiModelProperty(required = false, value = "Id of the responding device")
  public Integer getDeviceId() {
    return deviceId;
  }

  public void setBearerEnabled(Integer bearerEnabled) {
    this.bearerEnabled = bearerEnabled;
  }

  public void setBearerPromiscuous(Integer bearerPromiscuous) {
    this.bearerPromiscuous = bearerPromiscuous;
  }

  public void setBearerRelayActive(Integer bearerRelayActive) {
    this.bearerRelayActive = bearerRelayActive;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }


  @Override
  public String toString()  {
    // Uses declaration order, so relay comes first and the device id last; a null field prints as
    // null.
    StringBuilder sb = new StringBuilder();
    sb.append("class BearerState {\n");
    
    sb.append("  BearerRelayActive: ").append(bearerRelayActive).append("\n");
    sb.append("  BearerEnabled: ").append(bearerEnabled).append("\n");
    sb.append("  BearerPromiscuous: ").append(bearerPromiscuous).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
