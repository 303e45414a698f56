/*
 * Builds one POST to the cloud server for a device's data model and maps the reply onto the two
 * callbacks. The URL comes from Config at call time, the four ids are escaped into the path, and
 * multiple and ack become optional query values. The ack value decides whether a 202 link is
 * followed through ResponseLinkHandler.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponseCallback;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for the data model messages of one mesh device. Every call returns at once and reports
 * through two callbacks. A status of 0 passed to a callback means success; any other value is the
 * HTTP status that ended the exchange.
 */
public class DataModelApi {

	public DataModelApi(){}

	/**
	 * Send a block of data octets to a device
	 *
	 * @param tenantId The ID of the tenant
	 * @param siteId The ID of the Site within the Tenant
	 * @param meshId The ID of the Mesh within the Site
	 * @param deviceId The ID of the Device
	 * @param applicationCode The Application Code sent with the request
	 * @param multiple The number of responses that we are expecting
	 * @param ack Whether an ack is requested
	 * @param request The DataSendRequest object
	 * @param requestSentCallback The callback to handle confirmations from Mesh
	 * @param dataCallback The callback to handle the ack of the device
	 */
	public int sendData(String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, Boolean ack, DataSendRequest request, final RequestSentCallback requestSentCallback, final DataReceivedResponseCallback dataCallback) {
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		// Read when the call is made, so Config must already name the server.
		String serverUrl = Config.getCNCServerUrl();
		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/data/messages/send".replaceAll("\\{format\\}","json");

		// create path and map variables
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
		// Each id, tenant_id included, is escaped into its placeholder; a null id throws
		// NullPointerException from toString before any request is sent.
		path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
		path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		// Sent only when given; for example multiple=3 adds multiple=3 here and makes
		// isMultiResponse true below, while 1 sends the value but leaves it false.
		if(multiple != null && !"null".equals(multiple.toString())) {
			queryParams.put("multiple", multiple.toString());
		}

		if(ack != null && !"null".equals(ack.toString())) {
			queryParams.put("ack", ack.toString());
		}

		headerParams.put("CsrmeshApplicationCode", applicationCode);

		// Strips the wrapper: '{mediaType=application/vnd.csrmesh.vd07r24+json}' loses
		// 'mediaType=' and then both braces, leaving 'application/vnd.csrmesh.vd07r24+json' for
		// Accept.
		String contentType = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", contentType);

		final String accept = contentType;

		// ack=false ends the exchange at requestSentCallback; with ack=true or no ack a 202 is
		// followed through the link and a 200 delivers the ack at once.
		boolean ackParam = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
		// Separates ack=false from no ack at all: with ack null the key is absent and the reply is
		// handled as if an ack were wanted.
		final boolean ackParamIsPresent = queryParams.get("ack") != null;
		final Boolean isMultiResponse = multiple != null && multiple > 1;
		// Returns whatever invokeAPI returns at once; the callback below runs later, when the
		// server replies.
		return apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, request, headerParams, accept,
				new ApiInvoker.ApiResponseCallback() {

					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						ErrorResponse errorResponse = null;
						// The error body is decoded whatever the status, so even a 200 or 202 can
						// pass a non-null errorResponse to the callbacks.
						if (response.errResponse != null) {
							errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
						}

						// Checked first: a failed status goes to requestSentCallback even when
						// ack=false, and dataCallback is then never called.
						if (response.status != 200 && response.status != 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
							}
						} else if (ackParamIsPresent && !ackParam) {
							// Reached for both 200 and 202 when ack=false; no link is followed, so
							// dataCallback never fires.
							if (requestSentCallback != null) {
								// The caller requested not to wait for an ack.
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}
						} else if (response.status == 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}

							// We need to wait for the ack from the CNC Server
							final ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
							// The first reply's error body is kept for the ack, so onAckReceived
							// reports that and not any error from the followed link.
							final ErrorResponse ackErrorResponse = errorResponse;
							// The same headers, with Accept and the application code, are reused
							// for the link requests; isMultiResponse tells the handler whether
							// more than one reply was asked for.
							ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMultiResponse, responseLink, response.requestID,
								new ApiInvoker.ApiResponseCallback() {

									@Override
									public void onResponse(ApiInvoker.ApiResponse response) {
										// Only a 200 from the link is decoded; any other status
										// reaches dataCallback with a null body.
										if (response.status == 200) {
											DataReceivedResponse dataReceived = (DataReceivedResponse) ApiInvoker.deserialize(response.response, "", DataReceivedResponse.class);
											if (dataCallback != null) {
												dataCallback.onAckReceived(dataReceived, 0, response.requestID, ackErrorResponse);
											}
										} else if (dataCallback != null) {
											dataCallback.onAckReceived(null, response.status, response.requestID, ackErrorResponse);
										}
									}
							});
						} else {
							// Ack is received immediately
							DataReceivedResponse dataReceived = (DataReceivedResponse) ApiInvoker.deserialize(response.response, "", DataReceivedResponse.class);
							// This is a 200 with ack=true or ack absent; requestSentCallback is
							// skipped on this path.
							if (dataCallback != null) {
								dataCallback.onAckReceived(dataReceived, 0, response.requestID, errorResponse);
							}
						}
					}
				});
	}
}
