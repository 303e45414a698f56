/*
 * Carries a tenant as returned by the get tenant call: its id, name and state, all as strings.
 * Jackson maps them to the keys tenant_id, name and state named on the getters. Each field starts
 * null and stays null when its key is absent.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Info Object of Tenant returned as part of Get Tenant call")
public class TenantInfoResponse {

    /**
     * Tenant Id.
     */
    private String tenantId = null;

    /**
     * Name of the Tenant.
     */
    private String name = null;

    /**
     * State of tenant: active or inactive or deleted.
     */
    private String state = null;

    @ApiModelProperty(required = false, value = "Name of the Tenant.")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    /**
     * State is free text and is not checked against active, inactive or deleted.
     */
    @ApiModelProperty(required = false, value = "State of tenant: active or inactive or deleted.")
    @JsonProperty("state")
    public String getState() {
        return state;
    }

    @ApiModelProperty(required = false, value = "Tenant Id.")
    @JsonProperty("tenant_id")
    public String getTenantId() {
        return tenantId;
    }

    /**
     * Jackson pairs each setter with the annotated getter of the same property, so it reads the
     * same JSON key that the getter writes.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class TenantInfoResponse {\n";
        s += "  tenant_id: " + tenantId + "\n";
        s += "  name: " + name + "\n";
        s += "  state: " + state + "\n";
        s += "}\n";
        return s;
    }
}
