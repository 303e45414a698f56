/*
 * Wraps the reply to a DeviceIdentifier call on the Config model: a status plus a list of
 * ConfigDeviceIdentifier entries, each pairing a device hash with a device id. Jackson reads and
 * writes both through the annotated getters. The list maps to the snake_case key
 * device_identifier, while the field and accessors use camel case.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of DeviceIdentifier API for model Config")
public class ConfigDeviceIdentifierResponse  {
  
  private StatusEnum status= null;
    public enum StatusEnum {
     Pending,  Completed,  TimeOut, 
  };

  /**
   * Empty by default, so callers can iterate over it without a null check. Calling
   * setDeviceIdentifier(null) replaces it, and toString then prints null.
   */
  private List<ConfigDeviceIdentifier> deviceIdentifier = new ArrayList<ConfigDeviceIdentifier>();

  /**
   * The actual Config DeviceIdentifier response object
   * @returns deviceIdentifier
  **/
  @JsonProperty("device_identifier")
  @ApiModelProperty(required = false, value = "The actual Config DeviceIdentifier response object")
  public List<ConfigDeviceIdentifier> getDeviceIdentifier() {
    return deviceIdentifier;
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

  public void setDeviceIdentifier(List<ConfigDeviceIdentifier> deviceIdentifier) {
    this.deviceIdentifier = deviceIdentifier;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigDeviceIdentifierResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    // The label uses the JSON key device_identifier rather than the field name.
    sb.append("  device_identifier: ").append(deviceIdentifier).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
