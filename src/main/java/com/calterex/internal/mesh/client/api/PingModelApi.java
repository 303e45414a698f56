/*
 * Sends a ping request to one device in a mesh through the server given by Config.getCNCServerUrl,
 * and reports back in up to two stages. requestSentCallback says whether the POST was accepted. On
 * status 202 the body is read as a ResponseLink, which is handed, together with the same headers
 * and base URL, to the ResponseLinkHandler singleton so that the device's reply can be fetched.
 * Replies, whether they come through that link or directly with status 200, are parsed as
 * PingResponseResponse and passed to pingResponseCallback.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.PingRequestRequest;
import com.calterex.internal.mesh.client.api.model.PingResponseResponse;
import com.calterex.internal.mesh.client.api.model.PingResponseResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; every call uses the shared ApiInvoker and ResponseLinkHandler instances.
 */
public class PingModelApi {

    public PingModelApi() {
    }

    /**
     * tenantId, siteId, meshId and deviceId must all be non-null, because toString is called on
     * each before escaping; multiple may be null. Returns the request id from invokeAPI.
     */
    public int request(String tenantId, String siteId, String meshId, String deviceId,
                       String applicationCode, Integer multiple, PingRequestRequest pingRequestRequest,
                       final RequestSentCallback requestSentCallback,
                       final PingResponseResponseCallback pingResponseCallback) {
        
        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        String basePath = Config.getCNCServerUrl();
        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/ping/messages/request"
                .replaceAll("\\{format\\}", "json")
                .replaceAll("\\{" + "tenant_id" + "\\}",
                        apiInvoker.escapeString(tenantId.toString()))
                .replaceAll("\\{" + "site_id" + "\\}",
                        apiInvoker.escapeString(siteId.toString()))
                .replaceAll("\\{" + "mesh_id" + "\\}",
                        apiInvoker.escapeString(meshId.toString()))
                .replaceAll("\\{" + "device_id" + "\\}",
                        apiInvoker.escapeString(deviceId.toString()));
        String method = "POST";

        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();

        // multiple becomes a query parameter only when it is given; a value of 3, for example, is
        // sent as multiple=3.
        if (multiple != null && !"null".equals(multiple.toString()))
            queryParams.put("multiple", multiple.toString());

        headerParams.put("CsrmeshApplicationCode", applicationCode);
        String[] contentTypes = { "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll(
                "mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

        String[] accepts = { "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=",
                "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null) {
            headerParams.put("Accept", accept);
        }

        Object postBody = pingRequestRequest;

        int requestId = 0;
        // ack is true only when an ack query parameter equals "true", and isAck is true when any
        // ack parameter is present. Both flags are read from queryParams as it stands at this
        // point.
        final boolean ack = (queryParams.get("ack") != null && queryParams.get("ack").equals("true"));

        final boolean isAck = queryParams.get("ack") != null;
        // More than one response is expected only when multiple is greater than 1: 3 gives true,
        // while 1 or null gives false. The flag is passed to ResponseLinkHandler.
        final Boolean multipleResponses = multiple != null && multiple > 1 ? true : false;

        try {
            requestId = apiInvoker.invokeAPI(
                    basePath,
                    path,
                    method,
                    queryParams,
                    postBody,
                    headerParams,
                    contentType,
                    new ApiInvoker.ApiResponseCallback() {
                        @Override
                        public void onResponse(ApiInvoker.ApiResponse response) {
                            ErrorResponse errorResponse = null;
                            if (response.errResponse != null) {
                                errorResponse = (ErrorResponse) ApiInvoker.deserialize(
                                        response.errResponse, "ErrorResponse",
                                        ErrorResponse.class);
                            }

                            // Any status other than 200 or 202 ends the exchange. Only
                            // requestSentCallback is told, with the HTTP status as the code, and
                            // pingResponseCallback is not called.
                            if ((response.status != 200) && (response.status != 202)) {
                                if (requestSentCallback != null) {
                                    requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                                }
                            } else {
                                // When an ack parameter is present but is not "true", the send is
                                // confirmed with code 0 and no reply is sought.
                                if (isAck && !ack) {
                                    if (requestSentCallback != null) {
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                                    }
                                } else if (response.status == 202) {
                                    if (requestSentCallback != null) {
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                                    }

                                    try {
                                        ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(
                                                response.response, "", ResponseLink.class);

                                        // errorResponse is assigned twice, so the inner callback
                                        // cannot capture it; this final copy can be captured.
                                        // Every reply fetched through the link therefore carries
                                        // the error body from the first response.
                                        final ErrorResponse responseErrorRes = errorResponse;
                                        // The handler reuses the same invoker, base URL, content
                                        // type and headers, including the application code, and it
                                        // gets the original request id. The inner response
                                        // parameter shadows the outer one.
                                        ResponseLinkHandler.getInstance().responseWithApiClient(
                                                apiInvoker, basePath, contentType, headerParams,
                                                multipleResponses, responseLink, response.requestID,
                                                new ApiInvoker.ApiResponseCallback() {
                                                    @Override
                                                    public void onResponse(ApiInvoker.ApiResponse response) {
                                                        // Only a 200 from the link counts as a reply; any
                                                        // other status reaches pingResponseCallback as the
                                                        // code, with a null result.
                                                        if (response.status == 200) {
                                                            try {
                                                                PingResponseResponse pingResponseResponse = (PingResponseResponse) ApiInvoker.deserialize(response.response, "", PingResponseResponse.class);          
                                                                if (pingResponseCallback != null) {
                                                                    pingResponseCallback.onAckReceived(
                                                                            pingResponseResponse,
                                                                            0,
                                                                            response.requestID,
                                                                            responseErrorRes);
                                                                }
                                                            } catch (ApiException e) {
                                                                throw e;
                                                            }
                                                        } else if (pingResponseCallback != null) {
                                                            pingResponseCallback.onAckReceived(null, response.status, response.requestID, responseErrorRes);
                                                        }
                                                    }
                                                });
                                    } catch (ApiException e) {
                                        throw e;
                                    }
                                } else {
                                    // A direct 200 carries the ping reply in its body. In this
                                    // case only pingResponseCallback is called, not
                                    // requestSentCallback.
                                    if (response.status == 200) {
                                        try {
                                            PingResponseResponse pingResponseResponse = (PingResponseResponse) ApiInvoker.deserialize(response.response, "", PingResponseResponse.class);
                                            if (pingResponseCallback != null) {
                                                pingResponseCallback.onAckReceived(pingResponseResponse, 0, response.requestID, errorResponse);
                                            }
                                        } catch (ApiException e) {
                                            // A parse failure skips pingResponseCallback and
                                            // propagates out of onResponse.
                                            throw e;
                                        }
                                    }
                                }
                            }
                        }
                    });
        } catch (ApiException e) {
            throw e;
        }

        return requestId;
    }

}
