/*
 * Wraps the outcome of a sensor-missing query: a request status and a list of SensorMissing
 * entries under the key missing. The status enum repeats the Pending, Completed and TimeOut set of
 * the other response wrappers but is its own type.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Missing API for model Sensor")
public class SensorMissingResponse   {
  
  public enum StatusEnum {
     Pending, Completed, TimeOut, 
  };
  private StatusEnum status = null;
  /**
   * Starts empty rather than null, so getMissing can be iterated right away. setMissing keeps the
   * reference it is given.
   */
  private List<SensorMissing> missing = new ArrayList<SensorMissing>();

  
  @ApiModelProperty(required = false, value = "The actual Sensor Missing response object")
  @JsonProperty("missing")
  public List<SensorMissing> getMissing() {
    return missing;
  }

  
  @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
  @JsonProperty("status")
  public StatusEnum getStatus() {
    return status;
  }

  public void setMissing(List<SensorMissing> missing) {
    this.missing = missing;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class SensorMissingResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  missing: ").append(missing).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
