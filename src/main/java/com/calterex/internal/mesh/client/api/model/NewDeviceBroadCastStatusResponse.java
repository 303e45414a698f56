/*
 * Carries the status of a new-device association flow: an enum state, a list of ErrorInfo entries
 * and an integer timestamp. Jackson fills them through the setters and reads them through the
 * annotated getters, and toString lists all three fields one per line.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object new device broadcast")
public class NewDeviceBroadCastStatusResponse   {
  
  /**
   * By default the constant names are the JSON strings, so lower-case values such as in_progress
   * must match the payload exactly. Under Jackson's default settings an unknown string fails
   * deserialization.
   */
  public enum AssocFlowStateEnum {
     not_started, initiated, in_progress, complete, failed, 
  };
  private AssocFlowStateEnum assocFlowState = null;
  /**
   * Starts as an empty list, so getErrorCodes returns non-null unless setErrorCodes was given
   * null. The setter keeps the caller's list rather than a copy.
   */
  private List<ErrorInfo> errorCodes = new ArrayList<ErrorInfo>();
  private Integer timestamp = null;

  
  @ApiModelProperty(required = false, value = "MASP Association flow state.")
  @JsonProperty("assoc_flow_state")
  public AssocFlowStateEnum getAssocFlowState() {
    return assocFlowState;
  }

  
  @ApiModelProperty(required = false, value = "If association state is failed, additional information in the form of errors (error codes with corresponding error messages) is provided.")
  @JsonProperty("error_codes")
  public List<ErrorInfo> getErrorCodes() {
    return errorCodes;
  }

  
  @ApiModelProperty(required = false, value = "UTC timestamp of occurrence of state")
  @JsonProperty("timestamp")
  public Integer getTimestamp() {
    return timestamp;
  }

  public void setAssocFlowState(AssocFlowStateEnum assocFlowState) {
    this.assocFlowState = assocFlowState;
  }

  public void setErrorCodes(List<ErrorInfo> errorCodes) {
    this.errorCodes = errorCodes;
  }

  public void setTimestamp(Integer timestamp) {
    this.timestamp = timestamp;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class NewDeviceBroadCastStatusResponse {\n");
    
    sb.append("  assoc_flow_state: ").append(assocFlowState).append("\n");
    sb.append("  error_codes: ").append(errorCodes).append("\n");
    sb.append("  timestamp: ").append(timestamp).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
