/*
 * One device's reply to a ping: the echoed integer data, the time-to-live and signal strength seen
 * on receipt, and the responder's id. PingResponseResponse holds these in a list. Every field is
 * nullable except the list, which starts empty.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "The actual Ping Response response object")
public class PingResponse   {
  
  private List<Integer> arbitraryData = new ArrayList<Integer>();
  private Integer ttlAtRx = null;
  private Integer rssiAtRx = null;
  private Integer deviceId = null;

  
  @ApiModelProperty(required = false, value = "Arbitrary data")
  @JsonProperty("ArbitraryData")
  public List<Integer> getArbitraryData() {
    return arbitraryData;
  }

  
  @ApiModelProperty(required = false, value = "Id of the responding device")
  @JsonProperty("DeviceID")
  public Integer getDeviceId() {
    return deviceId;
  }

  
  @ApiModelProperty(required = false, value = "Receiver signal strength when received")
  @JsonProperty("RSSIAtRx")
  public Integer getRSSIAtRx() {
    return rssiAtRx;
  }

  
  @ApiModelProperty(required = false, value = "Time to live when received")
  @JsonProperty("TTLAtRx")
  public Integer getTTLAtRx() {
    return ttlAtRx;
  }

  /**
   * Stores the given list itself, so later changes the caller makes to it show through
   * getArbitraryData.
   */
  public void setArbitraryData(List<Integer> arbitraryData) {
    this.arbitraryData = arbitraryData;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  public void setRSSIAtRx(Integer rssiAtRx) {
    this.rssiAtRx = rssiAtRx;
  }

  public void setTTLAtRx(Integer ttlAtRx) {
    this.ttlAtRx = ttlAtRx;
  }


  @Override
  public String toString()  {
    // Prints one line per field in the order ArbitraryData, TTLAtRx, RSSIAtRx, DeviceID. A reply
    // with data [1, 2] and only deviceId 7 set prints ArbitraryData: [1, 2], TTLAtRx: null,
    // RSSIAtRx: null, DeviceID: 7.
    StringBuilder sb = new StringBuilder();
    sb.append("class PingResponse {\n");
    
    sb.append("  ArbitraryData: ").append(arbitraryData).append("\n");
    sb.append("  TTLAtRx: ").append(ttlAtRx).append("\n");
    sb.append("  RSSIAtRx: ").append(rssiAtRx).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
