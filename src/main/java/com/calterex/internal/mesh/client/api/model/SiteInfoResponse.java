/*
 * Carries a site as returned by the get site call: its id, name, state, and the meshes with their
 * gateways. Jackson fills it from the snake_case keys named on the getters, and decodes each entry
 * in meshes as a SiteInfoObject. State is a plain string here, so any value the server sends is
 * kept as is, unlike the enum used when updating a site.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Site Info Object returned for Get Site Call.")
public class SiteInfoResponse {

    /**
     * Site's Id
     */
    private String siteId = null;

    /**
     * Site's Name
     */
    private String name = null;

    /**
     * State of site: active or inactive or deleted.
     */
    private String state = null;

    /**
     * Array of Meshes and Gateways associated with the site.
     */
    private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();

    /**
     * Returns the live list. It starts empty, but after setMeshes(null) this returns null.
     */
    @ApiModelProperty(required = false, value = "Array of Meshes and Gateways associated with the site.")
    @JsonProperty("meshes")
    public List<SiteInfoObject> getMeshes() {
        return meshes;
    }

    @ApiModelProperty(required = false, value = "Site's Name")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = false, value = "Site's Id")
    @JsonProperty("site_id")
    public String getSiteId() {
        return siteId;
    }

    @ApiModelProperty(required = false, value = "State of site: active or inactive or deleted.")
    @JsonProperty("state")
    public String getState() {
        return state;
    }

    public void setMeshes(List<SiteInfoObject> meshes) {
        this.meshes = meshes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        String s = "";
        s += "class SiteInfoResponse {\n";
        s += "  site_id: " + siteId + "\n";
        s += "  name: " + name + "\n";
        s += "  state: " + state + "\n";
        // Each mesh prints through SiteInfoObject.toString, so its multi-line block appears inside
        // the list's brackets, separated by commas.
        s += "  meshes: " + meshes + "\n";
        s += "}\n";
        return s;
    }
}
