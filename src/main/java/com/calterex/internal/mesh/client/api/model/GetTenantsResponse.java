/*
 * Holds one page of tenants returned by a query, together with the page number, page size and
 * maximum result count, each under a snake_case JSON key. Paging values start null and are only
 * what the server sent; this class does not compute them from the list. The tenant list starts
 * empty, so code that iterates it needs no null check unless setTenants was given null.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Response Object of the Get Tenant call.
 *
 */

@ApiModel(description = "Response Object for Get Tenants Call")
public class GetTenantsResponse {

	/**
	 * Empty ArrayList by default, so getTenants returns an empty list rather than null for a
	 * response that carries no tenants.
	 */
	private List<TenantInfoResponse> tenants = new ArrayList<TenantInfoResponse>();
	private Integer page = null;
	private Integer pageSize = null;
	/**
	 * None of the three counts is checked against the list size; e.g. a page_size of 20 can arrive
	 * alongside 3 tenants on a last page.
	 */
	private Integer maximumResults = null;

	/**
	 * Maximum number of results in the response.
	 *
	 * @return maximumResults
	 */
	@ApiModelProperty(value = "Maximum number of result in response.", required = false)
	@JsonProperty("maximum_results")
	public Integer getMaximumResults() {
		return maximumResults;
	}

	/**
	 * Page number of current result.
	 *
	 * @return page
	 */
	@ApiModelProperty(value = "The page number of the response.", required = false)
	@JsonProperty("page")
	public Integer getPage() {
		return page;
	}

	/**
	 * Number of records a client will get in each page.
	 *
	 * @return pageSize
	 */
	@ApiModelProperty(value = "The page size of the response.", required = false)
	@JsonProperty("page_size")
	public Integer getPageSize() {
		return pageSize;
	}

	/**
	 * Array of tenant objects.
	 *
	 * @return tenants
	 */
	@ApiModelProperty(value = "Array of Tenants retrieved as per the various query parameter.", required = false)
	@JsonProperty("tenants")
	public List<TenantInfoResponse> getTenants() {
		return tenants;
	}

	public void setMaximumResults(Integer maximumResults) {
		this.maximumResults = maximumResults;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Keeps the caller's list reference without copying, so the caller and this object share one
	 * list afterwards.
	 */
	public void setTenants(List<TenantInfoResponse> tenants) {
		this.tenants = tenants;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GetTenantsResponse {\n");

		// Prints the whole list inline, using each TenantInfoResponse's toString inside square
		// brackets.
		sb.append("  tenants: ").append(tenants).append("\n");
		sb.append("  page: ").append(page).append("\n");
		sb.append("  page_size: ").append(pageSize).append("\n");
		sb.append("  maximum_results: ").append(maximumResults).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
