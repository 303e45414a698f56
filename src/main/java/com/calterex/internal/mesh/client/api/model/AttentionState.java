/*
 * Holds one device's reported attention state: whether it is attracting attention, for how long,
 * and the responding device's id. Each field is read from its capitalised JSON key through the
 * annotated getter. AttentionStateResponse keeps a list of these.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "The actual Attention State response object")
public class AttentionState {
    /**
     * A separate copy of the request's False/True enum; the two types are not interchangeable in
     * Java even though their names match.
     */
    @SuppressWarnings("unused")
    public enum AttractAttentionEnum {
       False,True    }


    private AttractAttentionEnum attractAttention = null; 

    private Integer duration = null; 

    /**
     * Null when the reply has no DeviceID.
     */
    private Integer deviceId = null; 

    
        @JsonProperty("AttractAttention")
        @ApiModelProperty(required = false, value = "Is attracting attention")
        public AttractAttentionEnum getAttractAttention() {
            return attractAttention;
        }
        
    
        @JsonProperty("DeviceID")
        @ApiModelProperty(required = false, value = "Id of the responding device")
        public Integer getDeviceId() {
            return deviceId;
        }
        
    
        @JsonProperty("Duration")
        @ApiModelProperty(required = false, value = "Duration for attracting attention")
        public Integer getDuration() {
            return duration;
        }
        
    

    public void setAttractAttention(AttractAttentionEnum attractAttention) {
        this.attractAttention = attractAttention;
    }
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public String toString()  {
      // Prints fields in the order AttractAttention, Duration, DeviceID; unset fields print as
      // "null".
      StringBuilder sb = new StringBuilder();
      sb.append("class AttentionState {\n");
      
      sb.append("  AttractAttention: ").append(attractAttention).append("\n");
      sb.append("  Duration: ").append(duration).append("\n");
      sb.append("  DeviceID: ").append(deviceId).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
