/*
 * Builds the body of a create-tenant call: the tenant's name and an optional active or inactive
 * state. Jackson writes them under the keys name and state.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request Object for Creating Tenant.")
public class CreateTenantRequest  {
  
  /**
   * The constants are lower case, so with Jackson's default enum naming they travel as active and
   * inactive.
   */
  public enum StateEnum {
     active,  inactive, 
  };
  
  private String name= null;
  /**
   * Stays null until set, because this class applies no default of its own, even though the schema
   * text names inactive as the default.
   */
  private StateEnum state= null;

  /**
   * Unique Name of the Tenant.
   * @returns name
  **/
  @JsonProperty("name")
  @ApiModelProperty(required = true, value = "Unique Name of the Tenant.")
  public String getName() {
    return name;
  }

  /**
   * State of Tenant. One of active or inactive. Default value: inactive
   * @returns state
  **/
  @JsonProperty("state")
  @ApiModelProperty(required = false, value = "State of Tenant. One of active or inactive. Default value: inactive")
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
  public String toString()  {
    // Prints the name, then the state; an unset value appears as null.
    StringBuilder sb = new StringBuilder();
    sb.append("class CreateTenantRequest {\n");
    
    sb.append("  name: ").append(name).append("\n");
    sb.append("  state: ").append(state).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
