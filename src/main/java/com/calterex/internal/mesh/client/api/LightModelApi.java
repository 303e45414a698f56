package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.LightSetColorTempRequest;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetPowerLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetRgbRequest;
import com.calterex.internal.mesh.client.api.model.LightStateResponse;
import com.calterex.internal.mesh.client.api.model.LightStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for the light model messages of one mesh device. Every call returns at once and reports
 * through two callbacks. A status of 0 passed to a callback means success; any other value is the
 * HTTP status that ended the exchange.
 */
public class LightModelApi {

	public LightModelApi(){}

	/**
	 * Get the current state from a light device
	 *
	 * @param tenantId The ID of the Tenant
	 * @param siteId The ID of the Site within the Tenant
	 * @param meshId The ID of the Mesh within the Site
	 * @param deviceId The ID of the Device
	 * @param applicationCode The Application Code sent with the request
	 * @param multiple The number of responses that we are expecting
	 * @param requestSentCallback The callback to handle the request sent
	 * @param stateCallback The callback to handle the light state response
	 */
	public int getState (String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, final RequestSentCallback requestSentCallback, final LightStateResponseCallback stateCallback) {
		// Unlike the set calls, this one never adds an ack query parameter, so ackParamIsPresent
		// is always false and every 200 or 202 reply leads on to a state callback. It also passes
		// an empty accept string, both to invokeAPI and when following the response link.
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		String serverUrl = Config.getCNCServerUrl();
		// The template has no {format} placeholder, so this replacement leaves it unchanged. Each
		// ID below is dereferenced with toString, so a null ID throws NullPointerException before
		// any request is sent.
		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/light/messages/get_state".replaceAll("\\{format\\}","json");

		// create path and map variables
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
		path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
		path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		// A null multiple leaves the parameter out. Any other value, including 0 or a negative
		// number, is sent as it is.
		if(multiple != null && !"null".equals(multiple.toString())) {
			queryParams.put("multiple", multiple.toString());
		}

		headerParams.put("CsrmeshApplicationCode", applicationCode);

		// Strips the braces and the key so the header carries just
		// application/vnd.csrmesh.vd07r24+json.
		String contentType = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", contentType);

		// ackParam is true only for an ack parameter of exactly "true". ackParamIsPresent tells an
		// explicit false apart from no parameter at all.
		boolean ackParam = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
		final boolean ackParamIsPresent = queryParams.get("ack") != null;
		// Only more than one expected response puts the link handler in multi-response mode: null
		// or 1 gives false, 3 gives true.
		final Boolean isMultiResponse = multiple != null && multiple > 1;
		return apiInvoker.invokeAPI(serverUrl, path, "GET", queryParams, null, headerParams, "",
				new ApiInvoker.ApiResponseCallback() {

					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						// Final resulting error response to be send to the ack receiver.
						ErrorResponse finalErrorResponse = null;

						// parse response for error
						ErrorResponse errorResponse = null;
						// If there is an error deserialize it.
						if (response.errResponse != null) {
							// The error body is parsed whenever it is present, even on a 200 or
							// 202, and is handed to whichever callback fires.
							errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							finalErrorResponse = errorResponse;
						}

						// Any status other than 200 or 202 ends the exchange here. Only
						// requestSentCallback hears of it, with that status and any parsed error
						// body, and stateCallback is never called.
						if (response.status != 200 && response.status != 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
							}
						} else if (ackParamIsPresent && !ackParam) {
							if (requestSentCallback != null) {
								// The caller requested not to wait for an ack.
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}
						} else if (response.status == 202) {
							// A 202 means the request was accepted but the state comes later. The
							// send is confirmed with 0 first, and the body is then read as a link
							// to follow.
							if (requestSentCallback != null) {
								// The caller wants the ack
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}

							// We need to wait for the ack from the CNC Server
							final ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
							// Copied into a final local so the nested callback can capture it.
							final ErrorResponse ackErrorResponse = finalErrorResponse;
							// The same header map is reused, so the follow-up requests carry the
							// application code and Accept header too.
							ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, "", headerParams, isMultiResponse, responseLink, response.requestID,
									new ApiInvoker.ApiResponseCallback() {

										@Override
										public void onResponse(ApiInvoker.ApiResponse response) {
											// A non-200 on the link still reaches stateCallback,
											// with a null state and that status, so the caller
											// learns the wait has ended.
											if (response.status == 200) {
												try {
													LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);

													if (stateCallback != null) {
														stateCallback.onAckReceived(lightState, 0, response.requestID, ackErrorResponse);
													}
												} catch (ApiException e) {
													throw e;
												}
											} else {
												if (stateCallback != null) {
													stateCallback.onAckReceived(null, response.status, response.requestID, ackErrorResponse);
												}
											}
										}

									});

						} else {
							// Ack is received immediately
							if (response.status == 200) {
								// Only a 200 can reach this branch, because 202 and every other
								// status were handled above. The state comes in the immediate
								// body, and requestSentCallback is not called on this path.
								try {
									LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);
									if (stateCallback != null) {
										stateCallback.onAckReceived(lightState, 0,  response.requestID, finalErrorResponse);
									}
								} catch (ApiException e) {
									throw e;
								}
							}
						}
					}
				});
	}

	/**
	 * Set the color temperature for a lighting device.
	 *
	 * @param tenantId The ID of the tenant
	 * @param siteId The ID of the Site within the Tenant
	 * @param meshId The ID of the Mesh within the Site
	 * @param deviceId The ID of the Device
	 * @param applicationCode The Application Code sent with the request
	 * @param multiple The number of responses that we are expecting
	 * @param request The LightSetColorTempRequest object
	 * @param requestSentCallback The callback to handle confirmations from Mesh
	 * @param stateCallback The callback to handle the state from a light device
	 */
	public int setColorTemp (String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, LightSetColorTempRequest request, final RequestSentCallback requestSentCallback, final LightStateResponseCallback stateCallback) {
		// Posts request as the body. No ack parameter is ever set here, so replies take the same
		// paths as in getState. Unlike getState, the accept value is passed both to the request
		// and to the link follow-up.
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		String serverUrl = Config.getCNCServerUrl();
		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/light/messages/set_color_temp".replaceAll("\\{format\\}","json");

		// create path and map variables
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
		path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
		path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		if(multiple != null && !"null".equals(multiple.toString())) {
			queryParams.put("multiple", multiple.toString());
		}

		headerParams.put("CsrmeshApplicationCode", applicationCode);

		String contentType = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", contentType);

		// The same media type as the Accept header, passed separately to invokeAPI and to the link
		// handler.
		final String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

		boolean ackParam = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
		final boolean ackParamIsPresent = queryParams.get("ack") != null;
		final Boolean isMultiResponse = multiple != null && multiple > 1;
		return apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, request, headerParams, accept,
				new ApiInvoker.ApiResponseCallback() {

					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						// Final resulting error response to be send to the ack receiver.
						ErrorResponse finalErrorResponse = null;

						// parse response for error
						ErrorResponse errorResponse = null;
						// If there is an error deserialize it.
						if (response.errResponse != null) {
							errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							finalErrorResponse = errorResponse;
						}

						if (response.status != 200 && response.status != 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
							}
						} else if (ackParamIsPresent && !ackParam) {
							if (requestSentCallback != null) {
								// The caller requested not to wait for an ack.
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}
						} else if (response.status == 202) {
							// With no ack parameter, every 202 from this call arrives here and is
							// followed up.
							if (requestSentCallback != null) {
								// The caller wants the ack
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}

							// We need to wait for the ack from the CNC Server
							final ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
							final ErrorResponse ackErrorResponse = finalErrorResponse;
							ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMultiResponse, responseLink, response.requestID,
								new ApiInvoker.ApiResponseCallback() {

									@Override
									public void onResponse(ApiInvoker.ApiResponse response) {
										// A non-200 on the link reports the status to
										// stateCallback with a null state.
										if (response.status == 200) {
											try {
												LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);

												if (stateCallback != null) {
													stateCallback.onAckReceived(lightState, 0, response.requestID, ackErrorResponse);
												}
											} catch (ApiException e) {
												throw e;
											}
										} else {
											if (stateCallback != null) {
												stateCallback.onAckReceived(null, response.status, response.requestID, ackErrorResponse);
											}
										}
									}
							});

						} else {
							// Ack is received immediately
							if (response.status == 200) {
								try {
									LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);
									if (stateCallback != null) {
										stateCallback.onAckReceived(lightState, 0,  response.requestID, finalErrorResponse);
									}
								} catch (ApiException e) {
									throw e;
								}
							}
						}
					}
				});
	}

	/**
	 * Set the brightness level for a lighting device.
	 *
	 * @param tenantId The ID of the tenant
	 * @param siteId The ID of the Site within the Tenant
	 * @param meshId The ID of the Mesh within the Site
	 * @param deviceId The ID of the Device
	 * @param applicationCode The Application Code sent with the request
	 * @param multiple The number of responses that we are expecting
	 * @param ackLevel Whether an ack is requested
	 * @param request The LightSetLevelRequest object
	 * @param requestSentCallback The callback to handle confirmations from Mesh
	 * @param stateCallback The callback to handle the state from a light device
	 */
	public int setLevel(String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, Boolean ackLevel, LightSetLevelRequest request, final RequestSentCallback requestSentCallback, final LightStateResponseCallback stateCallback) {
		// Same flow as setColorTemp, plus an optional ack query parameter taken from ackLevel.
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		String serverUrl = Config.getCNCServerUrl();
		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/light/messages/set_level".replaceAll("\\{format\\}","json");

		// create path and map variables
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
		path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
		path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		if(multiple != null && !"null".equals(multiple.toString())) {
			queryParams.put("multiple", multiple.toString());
		}

		// Boolean.toString yields exactly "true" or "false", which is what ackParam compares
		// against. A null ackLevel leaves the parameter out, and the reply is then handled as if
		// an ack were wanted.
		if(ackLevel != null && !"null".equals(ackLevel.toString())) {
			queryParams.put("ack", ackLevel.toString());
		}

		headerParams.put("CsrmeshApplicationCode", applicationCode);

		String contentType = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", contentType);

		final String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

		// With ack=true or no ack, a 202 is followed through the link and a 200 delivers the state
		// at once. With ack=false, the exchange ends at requestSentCallback.
		boolean ackParam = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
		final boolean ackParamIsPresent = queryParams.get("ack") != null;
		final Boolean isMultiResponse = multiple != null && multiple > 1;
		return apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, request, headerParams, accept,
				new ApiInvoker.ApiResponseCallback() {

					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						// Final resulting error response to be send to the ack receiver.
						ErrorResponse finalErrorResponse = null;

						// parse response for error
						ErrorResponse errorResponse = null;
						// If there is an error deserialize it.
						if (response.errResponse != null) {
							errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							finalErrorResponse = errorResponse;
						}

						if (response.status != 200 && response.status != 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
							}
						} else if (ackParamIsPresent && !ackParam) {
							if (requestSentCallback != null) {
								// The caller requested not to wait for an ack.
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}
						} else if (response.status == 202) {
							// Only reached when ack was true or absent, since an explicit false
							// was handled just above.
							if (requestSentCallback != null) {
								// The caller wants the ack
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}

							// We need to wait for the ack from the CNC Server
							final ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
							final ErrorResponse ackErrorResponse = finalErrorResponse;
							ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMultiResponse, responseLink, response.requestID,
								new ApiInvoker.ApiResponseCallback() {

									@Override
									public void onResponse(ApiInvoker.ApiResponse response) {
										if (response.status == 200) {
											try {
												LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);

												if (stateCallback != null) {
													stateCallback.onAckReceived(lightState, 0, response.requestID, ackErrorResponse);
												}
											} catch (ApiException e) {
												throw e;
											}
										} else {
											if (stateCallback != null) {
												stateCallback.onAckReceived(null, response.status, response.requestID, ackErrorResponse);
											}
										}
									}
							});

						} else {
							// Ack is received immediately
							if (response.status == 200) {
								try {
									LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);
									if (stateCallback != null) {
										stateCallback.onAckReceived(lightState, 0,  response.requestID, finalErrorResponse);
									}
								} catch (ApiException e) {
									throw e;
								}
							}
						}
					}
				});
	}

	/**
	 * Set the power level for a lighting device.
	 *
	 * @param tenantId The ID of the tenant
	 * @param siteId The ID of the Site within the Tenant
	 * @param meshId The ID of the Mesh within the Site
	 * @param deviceId The ID of the Device
	 * @param applicationCode The Application Code sent with the request
	 * @param multiple The number of responses that we are expecting
	 * @param ackLevel Whether an ack is requested
	 * @param request The SetPowerLevel request object
	 * @param requestSentCallback The callback to handle confirmations from Mesh
	 * @param stateCallback The callback to handle the state from a light device
	 */
	public int setPowerLevel(String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, Boolean ackLevel, LightSetPowerLevelRequest request, final RequestSentCallback requestSentCallback, final LightStateResponseCallback stateCallback) {
		// Same flow as setLevel, with a LightSetPowerLevelRequest body and the set_power_level
		// path.
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		String serverUrl = Config.getCNCServerUrl();
		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/light/messages/set_power_level".replaceAll("\\{format\\}","json");

		// create path and map variables
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
		path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
		path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		if(multiple != null && !"null".equals(multiple.toString())) {
			queryParams.put("multiple", multiple.toString());
		}

		// Same ack rule as setLevel: "false" skips any wait for state, while "true" or a null
		// value allows it.
		if(ackLevel != null && !"null".equals(ackLevel.toString())) {
			queryParams.put("ack", ackLevel.toString());
		}

		headerParams.put("CsrmeshApplicationCode", applicationCode);

		String contentType = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", contentType);

		final String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

		boolean ackParam = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
		final boolean ackParamIsPresent = queryParams.get("ack") != null;
		final Boolean isMultiResponse = multiple != null && multiple > 1;
		return apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, request, headerParams, accept,
				new ApiInvoker.ApiResponseCallback() {

					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						// Final resulting error response to be send to the ack receiver.
						ErrorResponse finalErrorResponse = null;

						// parse response for error
						ErrorResponse errorResponse = null;
						// If there is an error deserialize it.
						if (response.errResponse != null) {
							errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							finalErrorResponse = errorResponse;
						}

						if (response.status != 200 && response.status != 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
							}
						} else if (ackParamIsPresent && !ackParam) {
							if (requestSentCallback != null) {
								// The caller requested not to wait for an ack.
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}
						} else if (response.status == 202) {
							if (requestSentCallback != null) {
								// The caller wants the ack
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}

							// We need to wait for the ack from the CNC Server
							final ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
							final ErrorResponse ackErrorResponse = finalErrorResponse;
							ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMultiResponse, responseLink, response.requestID,
								new ApiInvoker.ApiResponseCallback() {

									@Override
									public void onResponse(ApiInvoker.ApiResponse response) {
										// Status 0 is passed on success, and the HTTP status is
										// passed otherwise, together with the error body parsed
										// from the first reply.
										if (response.status == 200) {
											try {
												LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);

												if (stateCallback != null) {
													stateCallback.onAckReceived(lightState, 0, response.requestID, ackErrorResponse);
												}
											} catch (ApiException e) {
												throw e;
											}
										} else {
											if (stateCallback != null) {
												stateCallback.onAckReceived(null, response.status, response.requestID, ackErrorResponse);
											}
										}
									}
							});

						} else {
							// Ack is received immediately
							if (response.status == 200) {
								try {
									LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);
									if (stateCallback != null) {
										stateCallback.onAckReceived(lightState, 0,  response.requestID, finalErrorResponse);
									}
								} catch (ApiException e) {
									throw e;
								}
							}
						}
					}
				});
	}

	/**
	 * Display a specific RGB colour on a lighting device
	 *
	 * @param tenantId The ID of the tenant
	 * @param siteId The ID of the Site within the Tenant
	 * @param meshId The ID of the Mesh within the Site
	 * @param deviceId The ID of the Device
	 * @param applicationCode The Application Code sent with the request
	 * @param multiple The number of responses that we are expecting
	 * @param ackLevel Whether an ack is requested
	 * @param request The SetRgb request object
	 * @param requestSentCallback The callback to handle confirmations from Mesh
	 * @param stateCallback The callback to handle the state from a light device
	 */
	public int setRgb(String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, Boolean ackLevel, LightSetRgbRequest request, final RequestSentCallback requestSentCallback, final LightStateResponseCallback stateCallback) {
		// Same flow as setLevel, with a LightSetRgbRequest body and the set_rgb path.
		ApiInvoker apiInvoker = ApiInvoker.getInstance();
		String serverUrl = Config.getCNCServerUrl();
		String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/light/messages/set_rgb".replaceAll("\\{format\\}","json");

		// create path and map variables
		path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString()));
		path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString()));
		path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
		path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

		// query params
		Map<String, String> queryParams = new HashMap<String, String>();
		Map<String, String> headerParams = new HashMap<String, String>();

		if(multiple != null && !"null".equals(multiple.toString())) {
			queryParams.put("multiple", multiple.toString());
		}

		// Same ack rule as setLevel: "false" skips any wait for state, while "true" or a null
		// value allows it.
		if(ackLevel != null && !"null".equals(ackLevel.toString())) {
			queryParams.put("ack", ackLevel.toString());
		}

		headerParams.put("CsrmeshApplicationCode", applicationCode);

		String contentType = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
		headerParams.put("Accept", contentType);

		final String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

		boolean ackParam = queryParams.get("ack") != null && queryParams.get("ack").equals("true");
		final boolean ackParamIsPresent = queryParams.get("ack") != null;
		// multiple of 2 or more switches the link handler to expect several responses. Each one
		// arrives through the nested callback below.
		final Boolean isMultiResponse = multiple != null && multiple > 1;
		return apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, request, headerParams, accept,
				new ApiInvoker.ApiResponseCallback() {

					@Override
					public void onResponse(ApiInvoker.ApiResponse response) {
						// Final resulting error response to be send to the ack receiver.
						ErrorResponse finalErrorResponse = null;

						// parse response for error
						ErrorResponse errorResponse = null;
						// If there is an error deserialize it.
						if (response.errResponse != null) {
							errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
							finalErrorResponse = errorResponse;
						}

						if (response.status != 200 && response.status != 202) {
							if (requestSentCallback != null) {
								requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
							}
						} else if (ackParamIsPresent && !ackParam) {
							if (requestSentCallback != null) {
								// The caller requested not to wait for an ack.
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}
						} else if (response.status == 202) {
							// The send is confirmed before the link is followed, so
							// requestSentCallback always fires before any stateCallback for the
							// same request.
							if (requestSentCallback != null) {
								// The caller wants the ack
								requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
							}

							// We need to wait for the ack from the CNC Server
							final ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
							final ErrorResponse ackErrorResponse = finalErrorResponse;
							ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMultiResponse, responseLink, response.requestID,
								new ApiInvoker.ApiResponseCallback() {

									@Override
									public void onResponse(ApiInvoker.ApiResponse response) {
										// A 200 on the link carries the device state; any other
										// status is passed on with a null state.
										if (response.status == 200) {
											try {
												LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);

												if (stateCallback != null) {
													stateCallback.onAckReceived(lightState, 0, response.requestID, ackErrorResponse);
												}
											} catch (ApiException e) {
												throw e;
											}
										} else {
											if (stateCallback != null) {
												stateCallback.onAckReceived(null, response.status, response.requestID, ackErrorResponse);
											}
										}
									}
							});

						} else {
							// Ack is received immediately
							if (response.status == 200) {
								try {
									LightStateResponse lightState = (LightStateResponse) ApiInvoker.deserialize(response.response, "", LightStateResponse.class);
									if (stateCallback != null) {
										stateCallback.onAckReceived(lightState, 0,  response.requestID, finalErrorResponse);
									}
								} catch (ApiException e) {
									throw e;
								}
							}
						}
					}
				});
	}
}
