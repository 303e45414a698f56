/*
 * Carries the answer to a watchdog message request: a status and a list of WatchdogMessage
 * entries. Each entry holds one responding device's DeviceID, RspSize and RandomData values.
 * Jackson maps the keys status and message named on the getters, and decodes each list element as
 * a WatchdogMessage.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Message API for model Watchdog")
public class WatchdogMessageResponse {

    /**
     * Status of the request - Pending,Completed or TimeOut
     */
    public enum StatusEnum {
        /**
         * These are the same three constants as in the interval response's enum, but this is a
         * separate type, so a value cannot be passed between the two classes without conversion.
         */
        Pending, Completed, TimeOut,
    };

    /**
     * Status of the request - Pending,Completed or TimeOut
     */
    private StatusEnum status = null;

    /**
     * The actual Watchdog Message response object
     */
    private List<WatchdogMessage> message = new ArrayList<WatchdogMessage>();

    @ApiModelProperty(required = false, value = "The actual Watchdog Message response object")
    @JsonProperty("message")
    public List<WatchdogMessage> getMessage() {
        return message;
    }

    @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
    @JsonProperty("status")
    public StatusEnum getStatus() {
        return status;
    }

    public void setMessage(List<WatchdogMessage> message) {
        this.message = message;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class WatchdogMessageResponse {\n";
        s += "  status: " + status + "\n";
        // Each message prints through WatchdogMessage.toString inside the list's brackets.
        s += "  message: " + message + "\n";
        s += "}\n";
        return s;
    }
}
