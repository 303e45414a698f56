package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Body for creating a site: a name, an optional state, and the meshes with their gateways.
 */
@ApiModel(description = "Request Object for Creating Site.")
public class CreateSiteRequest  {
  
  /**
   * Constant names are lowercase, and Jackson writes them as they are, giving "active" and
   * "inactive".
   */
  public enum StateEnum {
     active,  inactive, 
  };
  
  private String name= null;
  /**
   * Stays null unless set; the inactive default named in the description is not applied by this
   * class.
   */
  private StateEnum state= null;
  /**
   * Starts empty, and the getter returns this same list, so meshes can be added to it in place.
   */
  private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();

  /**
   * Array of Mesh and respective Gateways associated with the site.
   * @returns meshes
  **/
  @JsonProperty("meshes")
  @ApiModelProperty(required = false, value = "Array of Mesh and respective Gateways associated with the site.")
  public List<SiteInfoObject> getMeshes() {
    return meshes;
  }

  /**
   * Name of the Site.
   * @returns name
  **/
  @JsonProperty("name")
  @ApiModelProperty(required = true, value = "Name of the Site.")
  public String getName() {
    return name;
  }

  /**
   * State of site. One of active or inactive. Transactions are not permitted for inactive sites. Default value: inactive
   * @returns state
  **/
  @JsonProperty("state")
  @ApiModelProperty(required = false, value = "State of site. One of active or inactive. Transactions are not permitted for inactive sites. Default value: inactive")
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
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateSiteRequest {\n");
    
    sb.append("  name: ").append(name).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("  meshes: ").append(meshes).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
