package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Sets both watchdog timings at once and carries no DeviceID. Both values are in seconds per their
 * descriptions.
 */
@ApiModel(description = "Request Object for SetInterval API for the Watchdog model")
public class WatchdogSetIntervalRequest {

    /**
     * The watchdog Interval being set in seconds and indicates the maximum interval that watchdog
     * messages should be sent.
     */
    private Integer interval = null;

    /**
     * The watchdog ActiveAfterTime being set in seconds that indicates the period of time that a
     * device will listen for responses after sending a watchdog message.
     */
    private Integer activeAfterTime = null;

    /**
     * Required only in the API description; a null value is sent as JSON null, and no range or
     * relation to Interval is checked here.
     */
    @ApiModelProperty(required = true, value = "The watchdog ActiveAfterTime being set in seconds that indicates the period of time that a device will listen for responses after sending a watchdog message.")
    @JsonProperty("ActiveAfterTime")
    public Integer getActiveAfterTime() {
        return activeAfterTime;
    }

    @ApiModelProperty(required = true, value = "The watchdog Interval being set in seconds and indicates the maximum interval that watchdog messages should be sent.")
    @JsonProperty("Interval")
    public Integer getInterval() {
        return interval;
    }

    public void setActiveAfterTime(Integer activeAfterTime) {
        this.activeAfterTime = activeAfterTime;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class WatchdogSetIntervalRequest {\n";
        s += "  Interval: " + interval + "\n";
        s += "  ActiveAfterTime: " + activeAfterTime + "\n";
        s += "}\n";
        return s;
    }
}
