/*
 * Wraps the reply to an Info call on the Config model: a status and a list of ConfigInfo entries,
 * one per answering device. Jackson maps them under the keys status and info through the annotated
 * getters.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Response Object of Info API for model Config")
public class ConfigInfoResponse  {
  
  private StatusEnum status= null;
    /**
     * Declares the same three states as the other response wrappers, but as its own nested type,
     * so its constants cannot be used in place of another class's StatusEnum.
     */
    public enum StatusEnum {
     Pending,  Completed,  TimeOut, 
  };

  /**
   * Named info, though each element is a whole ConfigInfo. getInfo hands back this same list, so
   * changes made through it show up in toString.
   */
  private List<ConfigInfo> info = new ArrayList<ConfigInfo>();

  /**
   * The actual Config Info response object
   * @returns info
  **/
  @JsonProperty("info")
  @ApiModelProperty(required = false, value = "The actual Config Info response object")
  public List<ConfigInfo> getInfo() {
    return info;
  }

  /**
   * Status of the request - Pending,Completed or TimeOut
   * @returns status
  **/
  @JsonProperty("status")
  @ApiModelProperty(required = false, value = "Status of the request - Pending,Completed or TimeOut")
  public StatusEnum getStatus() {
    return status;
  }

  public void setInfo(List<ConfigInfo> info) {
    this.info = info;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigInfoResponse {\n");
    
    sb.append("  status: ").append(status).append("\n");
    sb.append("  info: ").append(info).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
