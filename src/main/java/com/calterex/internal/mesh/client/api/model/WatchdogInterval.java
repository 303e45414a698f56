package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * One device's watchdog timings. All fields are boxed Integers and null when missing, so unboxing
 * one into an int throws NullPointerException.
 */
@ApiModel(description = "The actual Watchdog Interval response object")
public class WatchdogInterval {

    /**
     * The current watchdog Interval in seconds that contains the maximum interval that watchdog
     * messages should be sent.
     */
    private Integer interval = null;

    /**
     * The current watchdog ActiveAfterTime that contains the period of time that a device will
     * listen for responses after sending a watchdog message.
     */
    private Integer activeAfterTime = null;

    /**
     * Id of the responding device
     */
    private Integer deviceId = null;

    @ApiModelProperty(required = false, value = "The current watchdog ActiveAfterTime that contains the period of time that a device will listen for responses after sending a watchdog message.")
    @JsonProperty("ActiveAfterTime")
    public Integer getActiveAfterTime() {
        return activeAfterTime;
    }

    /**
     * JSON key is DeviceID with capital ID, while the Java property is deviceId; only the
     * annotation keeps them aligned.
     */
    @ApiModelProperty(required = false, value = "Id of the responding device")
    @JsonProperty("DeviceID")
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Interval is in seconds per its description; ActiveAfterTime states no unit here, unlike in
     * WatchdogSetIntervalRequest.
     */
    @ApiModelProperty(required = false, value = "The current watchdog Interval in seconds that contains the maximum interval that watchdog messages should be sent.")
    @JsonProperty("Interval")
    public Integer getInterval() {
        return interval;
    }

    public void setActiveAfterTime(Integer activeAfterTime) {
        this.activeAfterTime = activeAfterTime;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class WatchdogInterval {\n";
        s += "  Interval: " + interval + "\n";
        s += "  ActiveAfterTime: " + activeAfterTime + "\n";
        s += "  DeviceID: " + deviceId + "\n";
        s += "}\n";
        return s;
    }
}
