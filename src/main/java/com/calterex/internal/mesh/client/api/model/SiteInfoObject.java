/*
 * Holds one mesh of a site together with the UUIDs of its gateways, as an element nested inside
 * site payloads. Jackson reads and writes it only through the getters and setters, with the
 * snake_case keys named on the getters. No field is validated, so any of them may be null.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Info Object of a Site's Meshes and gateway send along with Create, Update and Get Site Info call.")
public class SiteInfoObject {

    /**
     * Mesh's Id
     */
    private String meshId = null;

    /**
     * Gateway's UUID
     */
    private List<String> gatewaysUuid = new ArrayList<String>();

    /**
     * Returns the stored list itself, not a copy, so any change the caller makes shows up in this
     * object and in its JSON.
     */
    @ApiModelProperty(required = false, value = "Gateway's UUID")
    @JsonProperty("gateways_uuid")
    public List<String> getGatewaysUuid() {
        return gatewaysUuid;
    }

    @ApiModelProperty(required = false, value = "Mesh's Id")
    @JsonProperty("mesh_id")
    public String getMeshId() {
        return meshId;
    }

    public void setGatewaysUuid(List<String> gatewaysUuid) {
        this.gatewaysUuid = gatewaysUuid;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    @Override
    public String toString() {
        // Keys print under their JSON names, and a null field prints as "null".
        String s = "";
        s += "class SiteInfoObject {\n";
        s += "  mesh_id: " + meshId + "\n";
        s += "  gateways_uuid: " + gatewaysUuid + "\n";
        s += "}\n";
        return s;
    }
}
