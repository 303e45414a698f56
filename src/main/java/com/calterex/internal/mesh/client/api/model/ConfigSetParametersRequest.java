package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Sets all five radio parameters in one call, and every field is marked required. Nothing in this
 * class checks ranges or fills in defaults.
 */
@ApiModel(description = "Request Object for SetParameters API for the Config model")
public class ConfigSetParametersRequest  {
  
  /**
   * Milliseconds, 16-bit unsigned, 0 to 65535. Values outside that range are stored as given.
   */
  private Integer txInterval= null;
  private Integer txDuration= null;
  /**
   * Counted in 1/255ths of a second: 0 never listens, 255 always listens, and 128 listens about
   * 0.5 s (128/255 ≈ 0.502).
   */
  private Integer rxDutyCycle= null;
  /**
   * 8-bit signed dB, from -128 to 127.
   */
  private Integer txPower= null;
  /**
   * Sent under "TimeToLive", whereas ConfigParameters reports the same value under "TTL". Range 0
   * to 255.
   */
  private Integer timeToLive= null;

  /**
   * How much time this device listens for messages. The RxDutyCycle, or receiver duty cycle field is an 8-bit unsigned integer in 1/255ths of a second that determines how often the device listens for CSRmesh messages.<br> Note: The value 0x00 implies that the device does not listen for messages.<br> The value 0xFF implies that the device continuously listens for messages.
   * @returns rxDutyCycle
  **/
  @JsonProperty("RxDutyCycle")
  @ApiModelProperty(required = true, value = "How much time this device listens for messages. The RxDutyCycle, or receiver duty cycle field is an 8-bit unsigned integer in 1/255ths of a second that determines how often the device listens for CSRmesh messages.<br> Note: The value 0x00 implies that the device does not listen for messages.<br> The value 0xFF implies that the device continuously listens for messages.")
  public Integer getRxDutyCycle() {
    return rxDutyCycle;
  }

  /**
   * The initial default time to live for messages. The TimeToLive field is an 8-bit unsigned integer that determines the default value for the TTL packet field in an MTL packet.
   * @returns timeToLive
  **/
  @JsonProperty("TimeToLive")
  @ApiModelProperty(required = true, value = "The initial default time to live for messages. The TimeToLive field is an 8-bit unsigned integer that determines the default value for the TTL packet field in an MTL packet.")
  public Integer getTimeToLive() {
    return timeToLive;
  }

  /**
   * How long a single transmission should occur for. The TxDuration, or transmit duration field is a 16-bit unsigned integer in milliseconds that determines the duration of transmission for a single message.
   * @returns txDuration
  **/
  @JsonProperty("TxDuration")
  @ApiModelProperty(required = true, value = "How long a single transmission should occur for. The TxDuration, or transmit duration field is a 16-bit unsigned integer in milliseconds that determines the duration of transmission for a single message.")
  public Integer getTxDuration() {
    return txDuration;
  }

  /**
   * The transmit interval for this device. The TxInterval field is a 16-bit unsigned integer in milliseconds that determines the interval between transmitting messages.
   * @returns txInterval
  **/
  @JsonProperty("TxInterval")
  @ApiModelProperty(required = true, value = "The transmit interval for this device. The TxInterval field is a 16-bit unsigned integer in milliseconds that determines the interval between transmitting messages.")
  public Integer getTxInterval() {
    return txInterval;
  }

  /**
   * How loud the device transmits messages. The TxPower, or transmit power field is an 8-bit signed integer in decibels that determines the radio transmit power for a device.
   * @returns txPower
  **/
  @JsonProperty("TxPower")
  @ApiModelProperty(required = true, value = "How loud the device transmits messages. The TxPower, or transmit power field is an 8-bit signed integer in decibels that determines the radio transmit power for a device.")
  public Integer getTxPower() {
    return txPower;
  }

  public void setRxDutyCycle(Integer rxDutyCycle) {
    this.rxDutyCycle = rxDutyCycle;
  }

  public void setTimeToLive(Integer timeToLive) {
    this.timeToLive = timeToLive;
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


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConfigSetParametersRequest {\n");
    
    sb.append("  TxInterval: ").append(txInterval).append("\n");
    sb.append("  TxDuration: ").append(txDuration).append("\n");
    sb.append("  RxDutyCycle: ").append(rxDutyCycle).append("\n");
    sb.append("  TxPower: ").append(txPower).append("\n");
    sb.append("  TimeToLive: ").append(timeToLive).append("\n");
    sb.append("}\n");
    return sb.toString();
  }
}
