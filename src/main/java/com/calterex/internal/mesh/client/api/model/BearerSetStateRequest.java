/*
 * Carries the three bearer settings a client sends in a SetState call for the Bearer model, as a
 * Jackson-mapped bean. Each getter's JsonProperty annotation sets the capitalised JSON key.
 * Jackson pairs each unannotated setter with that key through the shared implied name, so one key
 * serves both reading and writing.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request Object for SetState API for the Bearer model")
public class BearerSetStateRequest  {
  
  /**
   * All three fields start null, and nothing in this class checks them, even though the swagger
   * metadata marks each as required. A field whose setter is never called stays null.
   */
  private Integer bearerRelayActive= null;
  /**
   * Holds bits, not a count: a value of 5 (binary 101) has bits 0 and 2 set.
   */
  private Integer bearerEnabled= null;
  private Integer bearerPromiscuous= null;

  /**
   * Bit field of enabled bearers.
   * @returns bearerEnabled
  **/
  @JsonProperty("BearerEnabled")
  @ApiModelProperty(required = true, value = "Bit field of enabled bearers.")
  public Integer getBearerEnabled() {
    return bearerEnabled;
  }

  /**
   * Relay all messages, regardless of MAC
   * @returns bearerPromiscuous
  **/
  @JsonProperty("BearerPromiscuous")
  @ApiModelProperty(required = true, value = "Relay all messages, regardless of MAC")
  public Integer getBearerPromiscuous() {
    return bearerPromiscuous;
  }

  /**
   * Bit field of active relay bearers that are used to relay messages to.
   * @returns bearerRelayActive
  **/
  @JsonProperty("BearerRelayActive")
  @ApiModelProperty(required = true, value = "Bit field of active relay bearers that are used to relay messages to.")
  public Integer getBearerRelayActive() {
    return bearerRelayActive;
  }

  public void setBearerEnabled(Integer bearerEnabled) {
    this.bearerEnabled = bearerEnabled;
  }

  public void setBearerPromiscuous(Integer bearerPromiscuous) {
    this.bearerPromiscuous = bearerPromiscuous;
  }

  public void setBearerRelayActive(Integer bearerRelayActive) {
    this.bearerRelayActive = bearerRelayActive;
  }


  @Override
  public String toString()  {
    // Prints the fields in declaration order, which differs from the getter order. A null field
    // appears as the text null.
    StringBuilder sb = new StringBuilder();
    sb.append("class BearerSetStateRequest {\n");
    
    sb.append("  BearerRelayActive: ").append(bearerRelayActive).append("\n");
    sb.append("  BearerEnabled: ").append(bearerEnabled).append("\n");
    sb.append("  BearerPromiscuous: ").append(bearerPromiscuous).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
