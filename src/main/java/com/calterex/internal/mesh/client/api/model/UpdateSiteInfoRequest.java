/*
 * Builds the body for updating a site: a new name, a state, and the list of meshes with their
 * gateways, each mesh a SiteInfoObject. Every field is marked optional in the Swagger metadata,
 * which only documents the model and enforces nothing. State is limited to the three StateEnum
 * constants, which Jackson writes and reads by their exact lower-case names.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Request Object for Updating Site's Information.")
public class UpdateSiteInfoRequest {

    /**
     * State of site. One of active, inactive or deleted
     */
    public enum StateEnum {
        /**
         * The constant names are the JSON values, so renaming one changes what is sent. By
         * default, an unknown value in incoming JSON fails to decode.
         */
        active, inactive, deleted,
    };

    /**
     * Name of the Site.
     */
    private String name = null;

    /**
     * State of site. One of active, inactive or deleted
     */
    private StateEnum state = null;

    /**
     * Array of Meshes and Gateways associated with the site.
     */
    private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();

    @ApiModelProperty(required = false, value = "Array of Meshes and Gateways associated with the site.")
    @JsonProperty("meshes")
    public List<SiteInfoObject> getMeshes() {
        return meshes;
    }

    @ApiModelProperty(required = false, value = "Name of the Site.")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = false, value = "State of site. One of active, inactive or deleted")
    @JsonProperty("state")
    public StateEnum getState() {
        return state;
    }

    public void setMeshes(List<SiteInfoObject> meshes) {
        this.meshes = meshes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setState(StateEnum state) {
        this.state = state;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class UpdateSiteInfoRequest {\n";
        s += "  name: " + name + "\n";
        s += "  state: " + state + "\n";
        // Each mesh prints through its own SiteInfoObject.toString.
        s += "  meshes: " + meshes + "\n";
        s += "}\n";
        return s;
    }
}
