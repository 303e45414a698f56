package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Message sent to the watchdog model. Both fields are required only in the API description; an
 * unset RspSize is sent as null and an unset RandomData as [].
 */
@ApiModel(description = "Request Object for Message API for the Watchdog model")
public class WatchdogMessageRequest {

    /**
     * Size of any expected response
     */
    private Integer rspSize = null;

    /**
     * Random data from a device.<br> Note: Because the RandomData field is encrypted, a passive eavesdropper will not be able to determine the contents of this message, compared with any other message. However, it is still good practice to use random contents in this field.<br> Note:<br> All messages are encrypted and the sequence number is unique even if the RandomData field is a constant value, so the transmitted data are different in each message. However, knowledge of this constant value will enable a possible known plain text attack, so the use of a constant value for the RandomData field is not recommended.
     */
    private List<Integer> randomData = new ArrayList<Integer>();

    /**
     * Sent exactly as given. This class generates no random data, so the caller must fill the list
     * with varying values to follow the advice in the description.
     */
    @ApiModelProperty(required = true, value = "Random data from a device.<br> Note: Because the RandomData field is encrypted, a passive eavesdropper will not be able to determine the contents of this message, compared with any other message. However, it is still good practice to use random contents in this field.<br> Note:<br> All messages are encrypted and the sequence number is unique even if the RandomData field is a constant value, so the transmitted data are different in each message. However, knowledge of this constant value will enable a possible known plain text attack, so the use of a constant value for the RandomData field is not recommended.")
    @JsonProperty("RandomData")
    public List<Integer> getRandomData() {
        return randomData;
    }

    @ApiModelProperty(required = true, value = "Size of any expected response")
    @JsonProperty("RspSize")
    public Integer getRspSize() {
        return rspSize;
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list alter the request until
     * it is serialized.
     */
    public void setRandomData(List<Integer> randomData) {
        this.randomData = randomData;
    }

    public void setRspSize(Integer rspSize) {
        this.rspSize = rspSize;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class WatchdogMessageRequest {\n";
        s += "  RspSize: " + rspSize + "\n";
        s += "  RandomData: " + randomData + "\n";
        s += "}\n";
        return s;
    }
}
