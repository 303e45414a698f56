/*
 * Wraps the result of an Actuator ValueAck request: a status and one ActuatorValueAck per
 * responding device. The list is read from the snake-case key "value_ack", unlike the keys of the
 * other response wrappers.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of ValueAck API for model Actuator")
public class ActuatorValueAckResponse {
    /**
     * The three states a request result can report.
     */
    @SuppressWarnings("unused")
    public enum StatusEnum {
       Pending,Completed,TimeOut    }


    private StatusEnum status = null; 

    /**
     * Empty rather than null by default, so callers can loop over it even when no device has
     * answered.
     */
    private List<ActuatorValueAck> valueAck = new ArrayList<ActuatorValueAck>(); 

    
        @JsonProperty("status")
        @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
        public StatusEnum getStatus() {
            return status;
        }
        
    
        /**
         * The key "value_ack" must match the server's JSON exactly; the Java name is camel case.
         */
        @JsonProperty("value_ack")
        @ApiModelProperty(required = false, value = "The actual Actuator ValueAck response object")
        public List<ActuatorValueAck> getValueAck() {
            return valueAck;
        }
        
    

    public void setStatus(StatusEnum status) {
        this.status = status;
    }
    public void setValueAck(List<ActuatorValueAck> valueAck) {
        this.valueAck = valueAck;
    }

    @Override
    public String toString()  {
      StringBuilder sb = new StringBuilder();
      sb.append("class ActuatorValueAckResponse {\n");
      
      sb.append("  status: ").append(status).append("\n");
      sb.append("  value_ack: ").append(valueAck).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
