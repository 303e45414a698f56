/*
 * Holds the request body for the Attention SetState call: whether to attract attention, and for
 * how long. Jackson maps the fields to the keys "AttractAttention" and "Duration" through the
 * annotated getters. The annotations only describe both fields as required; nothing here enforces
 * that.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request Object for SetState API for the Attention model")
public class AttentionSetStateRequest {
    /**
     * Stands for a flag but is an enum, so by Jackson's default it is sent as the strings "False"
     * or "True" rather than as a JSON boolean.
     */
    @SuppressWarnings("unused")
    public enum AttractAttentionEnum {
       False,True    }


    private AttractAttentionEnum attractAttention = null; 

    /**
     * Null until set; its unit is not stated anywhere in this class.
     */
    private Integer duration = null; 

    
        @JsonProperty("AttractAttention")
        @ApiModelProperty(required = true, value = "Attract attention")
        public AttractAttentionEnum getAttractAttention() {
            return attractAttention;
        }
        
    
        @JsonProperty("Duration")
        @ApiModelProperty(required = true, value = "Duration for attracting attention")
        public Integer getDuration() {
            return duration;
        }
        
    

    public void setAttractAttention(AttractAttentionEnum attractAttention) {
        this.attractAttention = attractAttention;
    }
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public String toString()  {
      StringBuilder sb = new StringBuilder();
      sb.append("class AttentionSetStateRequest {\n");
      
      sb.append("  AttractAttention: ").append(attractAttention).append("\n");
      sb.append("  Duration: ").append(duration).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
