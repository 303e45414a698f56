/*
 * Describes one gateway with two independent optional strings, its UUID and the base path for its
 * CGI, mapped to the snake_case JSON keys gw_uuid and gw_cgi_basepath. Neither value is checked or
 * derived here.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Response Object of the get gateway profile call.
 *
 */

@ApiModel(description = "Response Object get gateway uuid response")
public class GetGatewayProfileResponse {

	private String gwUuid = null;
	/**
	 * Kept as a plain string; nothing in this class checks that it forms a valid path or URL.
	 */
	private String gwCgiBasepath = null;

	/**
	 * CGI Basepath for the gateway.
	 *
	 * @return gwCgiBasepath
	 */
	@ApiModelProperty(value = "Base path url for CGI.", required = false)
	@JsonProperty("gw_cgi_basepath")
	public String getGwCgiBasepath() {
		return gwCgiBasepath;
	}

	/**
	 * The gateway unique identifier.
	 *
	 * @return gwUuid
	 */
	@ApiModelProperty(value = "Gateway UUID", required = false)
	@JsonProperty("gw_uuid")
	public String getGwUuid() {
		return gwUuid;
	}

	public void setGwCgiBasepath(String gwCgiBasepath) {
		this.gwCgiBasepath = gwCgiBasepath;
	}

	public void setGwUuid(String gwUuid) {
		this.gwUuid = gwUuid;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GetGatewayProfileResponse {\n");

		// The labels repeat the JSON key names rather than the Java field names, so logged output
		// lines up with the wire format.
		sb.append("  gw_uuid: ").append(gwUuid).append("\n");
		sb.append("  gw_cgi_basepath: ").append(gwCgiBasepath).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
