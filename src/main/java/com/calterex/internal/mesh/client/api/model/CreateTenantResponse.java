/*
 * Holds the result of creating a tenant: one optional tenant id that Jackson maps to the JSON key
 * tenant_id through the annotated getter.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

/**
 * Response Object of the Create Tenant call.
 *
 */

@ApiModel(description = "Response Object post Tenant Creation")
public class CreateTenantResponse {

	private String tenantId = null;

	/**
	 * Id of the created tenant.
	 *
	 * @return tenantId
	 */
	@ApiModelProperty(value = "Created Tenant Id", required = false)
	@JsonProperty("tenant_id")
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class CreateTenantResponse {\n");

		// A tenant id that was never set prints as the text null, because StringBuilder appends a
		// null reference that way.
		sb.append("  tenant_id: ").append(tenantId).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
