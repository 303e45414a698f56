/*
 * Request body for a ping: a list of integer data values and a response time-to-live, serialized
 * under the keys ArbitraryData and RspTTL. Both are marked required in the API model, but this
 * class does not check them.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Request Object for Request API for the Ping model")
public class PingRequestRequest   {
  
  /**
   * Starts empty, so a request built without setArbitraryData serializes an empty array instead of
   * null.
   */
  private List<Integer> arbitraryData = new ArrayList<Integer>();
  private Integer rspTtl = null;

  
  @ApiModelProperty(required = true, value = "Arbitrary data")
  @JsonProperty("ArbitraryData")
  public List<Integer> getArbitraryData() {
    return arbitraryData;
  }

  
  @ApiModelProperty(required = true, value = "Response packet time to live")
  @JsonProperty("RspTTL")
  public Integer getRspTTl() {
    return rspTtl;
  }

  public void setArbitraryData(List<Integer> arbitraryData) {
    this.arbitraryData = arbitraryData;
  }

  public void setRspTTl(Integer rspTtl) {
    this.rspTtl = rspTtl;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class PingRequestRequest {\n");
    
    sb.append("  ArbitraryData: ").append(arbitraryData).append("\n");
    sb.append("  RspTTL: ").append(rspTtl).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
