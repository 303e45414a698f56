/*
 * Holds one page of a site listing: the SiteInfoResponse entries plus the page number, page size
 * and maximum result count that place this page within the full result. Jackson maps each getter
 * to a snake_case JSON key such as page_size. The list starts empty while the three paging numbers
 * start null, so a page with no sites reads as an empty list, but paging values the server left
 * out read as null.
 */
package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Response Object for the Get Sites call.
 *
 */

@ApiModel(description = "Response Object for Get Sites Call.")
public class GetSitesResponse {

	/**
	 * Starts as an empty list so getSites can be iterated without a null check, until setSites is
	 * given null.
	 */
	private List<SiteInfoResponse> sites = new ArrayList<SiteInfoResponse>();
	/**
	 * Boxed Integers rather than int, so a missing page value stays null instead of turning into
	 * 0.
	 */
	private Integer page = null;
	private Integer pageSize = null;
	private Integer maximumResults = null;

	/**
	 * Maximum number of results in the response.
	 *
	 * @return maximumResults
	 */
	@ApiModelProperty(value = "Maximum number of results in the response.", required = false)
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
	 * Array of all sites.
	 *
	 * @return sites
	 */
	@ApiModelProperty(value = "Array of All Sites.", required = false)
	@JsonProperty("sites")
	public List<SiteInfoResponse> getSites() {
		return sites;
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
	 * Stores the given list reference itself, so later changes the caller makes to that list show
	 * up here; passing null replaces the empty default.
	 */
	public void setSites(List<SiteInfoResponse> sites) {
		this.sites = sites;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class GetSitesResponse {\n");

		// The list prints through its own toString, so an empty ArrayList shows as [] and each
		// entry appears through the SiteInfoResponse toString.
		sb.append("  sites: ").append(sites).append("\n");
		sb.append("  page: ").append(page).append("\n");
		sb.append("  page_size: ").append(pageSize).append("\n");
		sb.append("  maximum_results: ").append(maximumResults).append("\n");

		sb.append("}\n");
		return sb.toString();
	}
}
