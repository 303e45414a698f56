package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One device's reply giving its DeviceID and DeviceHash.
 */
@ApiModel(description = "The actual Config DeviceIdentifier response object")
public class ConfigDeviceIdentifier  {
  
  /**
   * The hash is held as a list of integers rather than one 64-bit number, and this class does no
   * packing or unpacking of the elements. The list starts empty, and the getter hands out this
   * same list.
   */
  private List<Integer> deviceHash = new ArrayList<Integer>();
  private Integer deviceId= null;

  /**
   * Hash of the DeviceUUID. The DeviceHash field is a 64-bit hash of the DeviceUUID that is used to identify this device.
   * @returns deviceHash
  **/
  @JsonProperty("DeviceHash")
  @ApiModelProperty(required = false, value = "Hash of the DeviceUUID. The DeviceHash field is a 64-bit hash of the DeviceUUID that is used to identify this device.")
  public List<Integer> getDeviceHash() {
    return deviceHash;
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

  public void setDeviceHash(List<Integer> deviceHash) {
    this.deviceHash = deviceHash;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigDeviceIdentifier {\n");
    
    sb.append("  DeviceHash: ").append(deviceHash).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
