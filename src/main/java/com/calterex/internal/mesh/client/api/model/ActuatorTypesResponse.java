/*
 * Wraps the result of an Actuator Types request: a status value and one ActuatorTypes entry per
 * responding device. The JSON keys are lowercase ("status", "types"), unlike the capitalised keys
 * inside each entry.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Types API for model Actuator")
public class ActuatorTypesResponse {
    /**
     * The three states a request result can report.
     */
    @SuppressWarnings("unused")
    public enum StatusEnum {
       Pending,Completed,TimeOut    }


    private StatusEnum status = null; 

    /**
     * Empty by default, so code reading a response that is still pending can loop over it without
     * a null check.
     */
    private List<ActuatorTypes> types = new ArrayList<ActuatorTypes>(); 

    
        @JsonProperty("status")
        @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
        public StatusEnum getStatus() {
            return status;
        }
        
    
        /**
         * The list is returned live, not copied.
         */
        @JsonProperty("types")
        @ApiModelProperty(required = false, value = "The actual Actuator Types response object")
        public List<ActuatorTypes> getTypes() {
            return types;
        }
        
    

    public void setStatus(StatusEnum status) {
        this.status = status;
    }
    public void setTypes(List<ActuatorTypes> types) {
        this.types = types;
    }

    @Override
    public String toString()  {
      StringBuilder sb = new StringBuilder();
      sb.append("class ActuatorTypesResponse {\n");
      
      sb.append("  status: ").append(status).append("\n");
      sb.append("  types: ").append(types).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
