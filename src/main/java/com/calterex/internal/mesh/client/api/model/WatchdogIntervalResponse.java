/*
 * Carries the answer to a watchdog interval query: a status for the request and a list of
 * WatchdogInterval entries. Each entry holds its own DeviceID together with that device's Interval
 * and ActiveAfterTime. Jackson maps the keys status and interval named on the getters.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Interval API for model Watchdog")
public class WatchdogIntervalResponse {

    /**
     * Status of the request - Pending,Completed or TimeOut
     */
    public enum StatusEnum {
        /**
         * The mixed-case names are the wire values, so the JSON must carry "Pending", "Completed"
         * or "TimeOut" exactly, because Jackson's default enum matching is case-sensitive.
         */
        Pending, Completed, TimeOut,
    };

    /**
     * Status of the request - Pending,Completed or TimeOut
     */
    private StatusEnum status = null;

    /**
     * The actual Watchdog Interval response object
     */
    private List<WatchdogInterval> interval = new ArrayList<WatchdogInterval>();

    @ApiModelProperty(required = false, value = "The actual Watchdog Interval response object")
    @JsonProperty("interval")
    public List<WatchdogInterval> getInterval() {
        return interval;
    }

    @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
    @JsonProperty("status")
    public StatusEnum getStatus() {
        return status;
    }

    public void setInterval(List<WatchdogInterval> interval) {
        this.interval = interval;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class WatchdogIntervalResponse {\n";
        s += "  status: " + status + "\n";
        // Each entry prints through WatchdogInterval.toString inside the list's brackets.
        s += "  interval: " + interval + "\n";
        s += "}\n";
        return s;
    }
}
