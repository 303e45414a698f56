package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * One device's current radio settings from a Parameters query. It holds the same values as
 * ConfigSetParametersRequest, but time-to-live travels under "TTL" here and "TimeToLive" there,
 * and DeviceID is added.
 */
@ApiModel(description = "The actual Config Parameters response object")
public class ConfigParameters  {
  
  /**
   * Both values are in milliseconds, 16-bit unsigned, so 0 to 65535; 65535 is just over 65.5 s.
   */
  private Integer txInterval= null;
  private Integer txDuration= null;
  /**
   * Counted in 1/255ths of a second: 51 means 51/255 = 0.2 s of listening, 0 means never, and 255
   * means continuously.
   */
  private Integer rxDutyCycle= null;
  /**
   * 8-bit signed, so the range is -128 to 127 dB, and negative values are valid.
   */
  private Integer txPower= null;
  /**
   * Accessed through getTtl and setTtl. Jackson pairs them by their shared implied name, and the
   * getter's annotation makes the JSON key "TTL". This is an 8-bit unsigned value, 0 to 255.
   */
  private Integer ttl= null;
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
   * How much time this device listens for messages. The RxDutyCycle, or receiver duty cycle field is an 8-bit unsigned integer in 1/255ths of a second that determines how often the device listens for CSRmesh messages.<br> Note: The value 0x00 implies that the device does not listen for messages.<br> The value 0xFF implies that the device continuously listens for messages.
   * @returns rxDutyCycle
  **/
  @JsonProperty("RxDutyCycle")
  @ApiModelProperty(required = false, value = "How much time this device listens for messages. The RxDutyCycle, or receiver duty cycle field is an 8-bit unsigned integer in 1/255ths of a second that determines how often the device listens for CSRmesh messages.<br> Note: The value 0x00 implies that the device does not listen for messages.<br> The value 0xFF implies that the device continuously listens for messages.")
  public Integer getRxDutyCycle() {
    return rxDutyCycle;
  }

  /**
   * How long a single transmission should occur for. The TxDuration, or transmit duration field is a 16-bit unsigned integer in milliseconds that determines the duration of transmission for a single message.
   * @returns txDuration
  **/
  @JsonProperty("TxDuration")
  @ApiModelProperty(required = false, value = "How long a single transmission should occur for. The TxDuration, or transmit duration field is a 16-bit unsigned integer in milliseconds that determines the duration of transmission for a single message.")
  public Integer getTxDuration() {
    return txDuration;
  }

  /**
   * The transmit interval for this device. The TxInterval field is a 16-bit unsigned integer in milliseconds that determines the interval between transmitting messages.
   * @returns txInterval
  **/
  @JsonProperty("TxInterval")
  @ApiModelProperty(required = false, value = "The transmit interval for this device. The TxInterval field is a 16-bit unsigned integer in milliseconds that determines the interval between transmitting messages.")
  public Integer getTxInterval() {
    return txInterval;
  }

  /**
   * How loud should this device transmit messages. The TxPower, or transmit power field is an 8-bit signed integer in decibels that determines the radio transmit power for a device.
   * @returns txPower
  **/
  @JsonProperty("TxPower")
  @ApiModelProperty(required = false, value = "How loud should this device transmit messages. The TxPower, or transmit power field is an 8-bit signed integer in decibels that determines the radio transmit power for a device.")
  public Integer getTxPower() {
    return txPower;
  }

  /**
   * The initial default time to live for messages. The TimeToLive field is an 8-bit unsigned integer that determines the default value for the TTL packet field in an MTL packet.
   * @returns ttl
  **/
  @JsonProperty("TTL")
  @ApiModelProperty(required = false, value = "The initial default time to live for messages. The TimeToLive field is an 8-bit unsigned integer that determines the default value for the TTL packet field in an MTL packet.")
  public Integer getTtl() {
    return ttl;
  }

  public void setDeviceId(Integer deviceId) {
    this.deviceId = deviceId;
  }

  public void setRxDutyCycle(Integer rxDutyCycle) {
    this.rxDutyCycle = rxDutyCycle;
  }

  public void setTxDuration(Integer txDuration) {
    this.txDuration = txDuration;
  }

  public void setTxInterval(Integer txInterval) {
    this.txInterval = txInterval;
  }

  public void setTxPower(Integer txPower) {
    this.txPower = txPower;
  }

  public void setTtl(Integer ttl) {
    this.ttl = ttl;
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigParameters {\n");
    
    sb.append("  TxInterval: ").append(txInterval).append("\n");
    sb.append("  TxDuration: ").append(txDuration).append("\n");
    sb.append("  RxDutyCycle: ").append(rxDutyCycle).append("\n");
    sb.append("  TxPower: ").append(txPower).append("\n");
    sb.append("  TTL: ").append(ttl).append("\n");
    sb.append("  DeviceID: ").append(deviceId).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
