/*
 * Builds the body for updating a tenant: an optional new name and a state limited to active,
 * inactive or deleted. Jackson sends the keys name and state named on the getters, writing the
 * state as the constant's name.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request Object for Updating Tenant's Information.")
public class UpdateTenantInfoRequest {

    /**
     * State of Tenant. One of active, inactive or deleted.
     */
    public enum StateEnum {
        /**
         * These names are the exact wire values. Jackson matches them case-sensitively by default,
         * so "Active" would not decode.
         */
        active, inactive, deleted,
    };

    /**
     * Name of the Tenant.
     */
    private String name = null;

    /**
     * State of Tenant. One of active, inactive or deleted.
     */
    private StateEnum state = null;

    @ApiModelProperty(required = false, value = "Name of the Tenant.")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = false, value = "State of Tenant. One of active, inactive or deleted.")
    @JsonProperty("state")
    public StateEnum getState() {
        return state;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(StateEnum state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // A field left unset prints as "null".
        String s = "";
        s += "class UpdateTenantInfoRequest {\n";
        s += "  name: " + name + "\n";
        s += "  state: " + state + "\n";
        s += "}\n";
        return s;
    }
}
