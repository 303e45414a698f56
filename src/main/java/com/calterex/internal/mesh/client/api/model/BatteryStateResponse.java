/*
 * Wraps the result of a Battery State request: a status and one BatteryState entry per responding
 * device, read from the keys "status" and "state".
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of State API for model Battery")
public class BatteryStateResponse {
    /**
     * The three states a request result can report.
     */
    @SuppressWarnings("unused")
    public enum StatusEnum {
       Pending,Completed,TimeOut    }


    private StatusEnum status = null; 

    /**
     * Starts empty, so a response that is still pending gives an empty list rather than null.
     */
    private List<BatteryState> state = new ArrayList<BatteryState>(); 

    
        @JsonProperty("state")
        @ApiModelProperty(required = false, value = "The actual Battery State response object")
        public List<BatteryState> getState() {
            return state;
        }
        
    
        /**
         * Null until a status is set or read from JSON.
         */
        @JsonProperty("status")
        @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
        public StatusEnum getStatus() {
            return status;
        }
        
    

    public void setState(List<BatteryState> state) {
        this.state = state;
    }
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public String toString()  {
      StringBuilder sb = new StringBuilder();
      sb.append("class BatteryStateResponse {\n");
      
      sb.append("  status: ").append(status).append("\n");
      sb.append("  state: ").append(state).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
