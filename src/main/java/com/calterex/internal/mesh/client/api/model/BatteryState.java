/*
 * Holds one device's battery report: the battery level, a battery state code and the responding
 * device's id. All three fields are plain Integers read from capitalised JSON keys.
 * BatteryStateResponse keeps a list of these.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "The actual Battery State response object")
public class BatteryState {
    

    /**
     * Null when absent; its range is not checked here.
     */
    private Integer batteryLevel = null; 

    /**
     * A raw integer code; this class does not interpret it.
     */
    private Integer batteryState = null; 

    /**
     * Null when the reply has no DeviceID.
     */
    private Integer deviceId = null; 

    
        @JsonProperty("BatteryLevel")
        @ApiModelProperty(required = false, value = "Battery level")
        public Integer getBatteryLevel() {
            return batteryLevel;
        }
        
    
        @JsonProperty("BatteryState")
        @ApiModelProperty(required = false, value = "State of the battery")
        public Integer getBatteryState() {
            return batteryState;
        }
        
    
        @JsonProperty("DeviceID")
        @ApiModelProperty(required = false, value = "Id of the responding device")
        public Integer getDeviceId() {
            return deviceId;
        }
        
    

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    public void setBatteryState(Integer batteryState) {
        this.batteryState = batteryState;
    }
    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString()  {
      // Writes the three fields in declaration order, one labelled line each.
      StringBuilder sb = new StringBuilder();
      sb.append("class BatteryState {\n");
      
      sb.append("  BatteryLevel: ").append(batteryLevel).append("\n");
      sb.append("  BatteryState: ").append(batteryState).append("\n");
      sb.append("  DeviceID: ").append(deviceId).append("\n");
      sb.append("}\n");
      return sb.toString();
    }
}
