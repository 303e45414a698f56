package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Request Object for GetInfo API for the Config model")
public class ConfigGetInfoRequest  {
  
  /**
   * Constants are declared in the order of the 0x00 to 0x06 codes listed below; for example,
   * Appearance is the sixth constant and code 0x05. Jackson writes the constant name, not the
   * code, so the names must match what the service reads.
   */
  public enum InfoEnum {
     UUID_low,  UUID_high,  Model_low,  Model_high,  VID_PID_Version,  Appearance,  LastETag, 
  };
  
  private InfoEnum info= null;

  /**
   * The type of information being requested. The Info field is an 8-bit unsigned integer that enumerates the information being requested. The following values are defined:<br> 0x00 = UUID Low<br> 0x01 UUID High<br> 0x02 = Model Low<br> 0x03 = Model High<br> 0x04 = VID_PID_Version<br> 0x05 = Appearance<br> 0x06 = LastETag.
   * @returns info
  **/
  @JsonProperty("Info")
  @ApiModelProperty(required = true, value = "The type of information being requested. The Info field is an 8-bit unsigned integer that enumerates the information being requested. The following values are defined:<br> 0x00 = UUID Low<br> 0x01 UUID High<br> 0x02 = Model Low<br> 0x03 = Model High<br> 0x04 = VID_PID_Version<br> 0x05 = Appearance<br> 0x06 = LastETag.")
  public InfoEnum getInfo() {
    return info;
  }

  public void setInfo(InfoEnum info) {
    this.info = info;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigGetInfoRequest {\n");
    
    sb.append("  Info: ").append(info).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
