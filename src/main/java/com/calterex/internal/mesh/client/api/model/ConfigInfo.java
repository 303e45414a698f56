package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One device's answer to GetInfo. The Info value says what Information holds, so the two only make
 * sense together.
 */
@ApiModel(description = "The actual Config Info response object")
public class ConfigInfo  {
  
  /**
   * A separate type from ConfigGetInfoRequest.InfoEnum with the same names. Mapping a request's
   * value onto a reply's needs valueOf(name()), not a cast.
   */
  public enum InfoEnum {
     UUID_low,  UUID_high,  Model_low,  Model_high,  VID_PID_Version,  Appearance,  LastETag, 
  };
  
  private InfoEnum info= null;
  /**
   * Per the description, Information holds the low or high 64 bits of the DeviceUUID or of
   * ModelsSupported; for example, Info 0x01 gives the upper half of the UUID. A full UUID
   * therefore needs two replies, UUID_low and UUID_high. No packing is done here; the list starts
   * empty and is handed out by reference.
   */
  private List<Integer> information = new ArrayList<Integer>();
  private Integer deviceId= null;

  /**
   * Id of the responding device
   * @returns deviceId
  **/
  @JsonProperty("DeviceID")
  @ApiModelProperty(required = false, value = "Id of the responding device")
  public Integer getDeviceId() {
    return deviceId;
  }

  /**
   * The type of information. The Info field is an 8-bit unsigned integer that enumerates the information being requested. The following values are defined:0x00 = UUID Low 0x01 = UUID High 0x02 = Model Low 0x03 = Model High.
   * @returns info
  **/
  @JsonProperty("Info")
  @ApiModelProperty(required = false, value = "The type of information. The Info field is an 8-bit unsigned integer that enumerates the information being requested. The following values are defined:0x00 = UUID Low 0x01 = UUID High 0x02 = Model Low 0x03 = Model High.")
  public InfoEnum getInfo() {
    return info;
  }

  /**
   * Information requested. The Information field is a 64-bit value that contains information determined by the Info field. If the Info field is 0x00, the Information field contains the least significant 64-bits of the DeviceUUID. If the Info field is 0x01, the Information field contains the most significant 64-bits of the DeviceUUID. If the Info field is 0x02, the Information field contains the least significant 64-bits of the ModelsSupported bit-field. If the Info field is 0x03, the Information field contains the most significant 64-bits of the ModelsSupported bit-field.
   * @returns information
  **/
  @JsonProperty("Information")
  @ApiModelProperty(required = false, value = "Information requested. The Information field is a 64-bit value that contains information determined by the Info field. If the Info field is 0x00, the Information field contains the least significant 64-bits of the DeviceUUID. If the Info field is 0x01, the Information field contains the most significant 64-bits of the DeviceUUID. If the Info field is 0x02, the Information field contains the least significant 64-bits of the ModelsSupported bit-field. If the Info field is 0x03, the Information field contains the most significant 64-bits of the ModelsSupported bit-field.")
  public List<Integer> getInformation() {
    return information;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  public void setInfo(InfoEnum info) {
    this.info = info;
  }

  public void setInformation(List<Integer> information) {
    this.information = information;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigInfo {\n");
    
    sb.append("  Info: ").append(info).append("\n");
    sb.append("  Information: ").append(information).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
