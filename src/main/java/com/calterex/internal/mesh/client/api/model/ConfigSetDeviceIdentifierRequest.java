/*
 * Builds the body of a SetDeviceIdentifier call on the Config model: the hash that picks out a
 * device and the new DeviceID to give it. Jackson writes both under the keys named by the getter
 * annotations.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Request Object for SetDeviceIdentifier API for the Config model")
public class ConfigSetDeviceIdentifierRequest  {
  
  /**
   * The hash travels as a list of integers rather than one number. It starts empty, and the setter
   * stores the given list itself, so later changes to that list show up in the request.
   */
  private List<Integer> deviceHash = new ArrayList<Integer>();
  /**
   * Marked required for the schema, but nothing here checks it; if the setter is never called, it
   * stays null.
   */
  private Integer deviceId= null;

  /**
   * The DeviceHash for the device that will have a new DeviceID.
   * @returns deviceHash
  **/
  @JsonProperty("DeviceHash")
  @ApiModelProperty(required = true, value = "The DeviceHash for the device that will have a new DeviceID.")
  public List<Integer> getDeviceHash() {
    return deviceHash;
  }

  /**
   * The new DeviceID for the device identified by DeviceHash.
   * @returns deviceId
  **/
  @JsonProperty("DeviceID")
  @ApiModelProperty(required = true, value = "The new DeviceID for the device identified by DeviceHash.")
  public Integer getDeviceId() {
    return deviceId;
  }

  public void setDeviceHash(List<Integer> deviceHash) {
    this.deviceHash = deviceHash;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigSetDeviceIdentifierRequest {\n");
    
    // A list prints in its own bracketed form, for example [1, 2].
    sb.append("  DeviceHash: ").append(deviceHash).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
