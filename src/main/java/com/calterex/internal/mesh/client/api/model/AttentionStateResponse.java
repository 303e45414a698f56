/*
 * Wraps the result of an Attention State request: a status and one AttentionState entry per
 * responding device, read from the lowercase keys "status" and "state".
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of State API for model Attention")
public class AttentionStateResponse {
    /**
     * The three states a request result can report.
     */
    @SuppressWarnings("unused")
    public enum StatusEnum {
       Pending,Completed,TimeOut    }


    private StatusEnum status = null; 

    /**
     * Empty rather than null by default, so callers can loop over it while the status is still
     * Pending.
     */
    private List<AttentionState> state = new ArrayList<AttentionState>(); 

    
        /**
         * Returns the live list, so callers share it with this object.
         */
        @JsonProperty("state")
        @ApiModelProperty(required = false, value = "The actual Attention State response object")
        public List<AttentionState> getState() {
            return state;
        }
        
    
        @JsonProperty("status")
        @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
        public StatusEnum getStatus() {
            return status;
        }
        
    

    public void setState(List<AttentionState> state) {
        this.state = state;
    }
    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public String toString()  {
      StringBuilder sb = new StringBuilder();
      sb.append("class AttentionStateResponse {\n");
      
      sb.append("  status: ").append(status).append("\n");
      sb.append("  state: ").append(state).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
