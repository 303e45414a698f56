package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One device's reply to a watchdog message: the fields of WatchdogMessageRequest plus DeviceID.
 * RspSize and DeviceID are null when absent, and RandomData stays empty.
 */
@ApiModel(description = "The actual Watchdog Message response object")
public class WatchdogMessage {

    /**
     * Size of any expected response
     */
    private Integer rspSize = null;

    /**
     * Random data from a device.<br> Note: Because the RandomData field is encrypted, a passive eavesdropper will not be able to determine the contents of this message, compared with any other message. However, it is still good practice to use random contents in this field.<br> Note:<br> All messages are encrypted and the sequence number is unique even if the RandomData field is a constant value, so the transmitted data are different in each message. However, knowledge of this constant value will enable a possible known plain text attack, so the use of a constant value for the RandomData field is not recommended.
     */
    private List<Integer> randomData = new ArrayList<Integer>();

    /**
     * Id of the responding device
     */
    private Integer deviceId = null;

    @ApiModelProperty(required = false, value = "Id of the responding device")
    @JsonProperty("DeviceID")
    public Integer getDeviceId() {
        return deviceId;
    }

    /**
     * Returns the live list. Each entry is an Integer, and nothing here limits its range or the
     * list length.
     */
    @ApiModelProperty(required = false, value = "Random data from a device.<br> Note: Because the RandomData field is encrypted, a passive eavesdropper will not be able to determine the contents of this message, compared with any other message. However, it is still good practice to use random contents in this field.<br> Note:<br> All messages are encrypted and the sequence number is unique even if the RandomData field is a constant value, so the transmitted data are different in each message. However, knowledge of this constant value will enable a possible known plain text attack, so the use of a constant value for the RandomData field is not recommended.")
    @JsonProperty("RandomData")
    public List<Integer> getRandomData() {
        return randomData;
    }

    /**
     * Null when absent; it is not derived from the RandomData length.
     */
    @ApiModelProperty(required = false, value = "Size of any expected response")
    @JsonProperty("RspSize")
    public Integer getRspSize() {
        return rspSize;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public void setRandomData(List<Integer> randomData) {
        this.randomData = randomData;
    }

    public void setRspSize(Integer rspSize) {
        this.rspSize = rspSize;
    }

    @Override
    public String toString() {
        // Prints RandomData in full, so logging this object writes the received data verbatim.
        String s = "";
        s += "class WatchdogMessage {\n";
        s += "  RspSize: " + rspSize + "\n";
        s += "  RandomData: " + randomData + "\n";
        s += "  DeviceID: " + deviceId + "\n";
        s += "}\n";
        return s;
    }
}
