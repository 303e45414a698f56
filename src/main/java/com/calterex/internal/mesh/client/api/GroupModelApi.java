/*
 * Sends the get, count and set group-id requests for one device's group model to the cloud server.
 * Each method puts the four escaped ids into its own path, adds multiple from ackCount and sets
 * the application code and Accept headers. It then posts the body through the shared ApiInvoker,
 * using the URL Config holds at that moment. The reply callback decodes any error body first.
 * After a 202, ResponseLinkHandler follows the returned link with the same URL, Accept value and
 * headers before ackCallback hears the outcome.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.GroupGetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.GroupGetNumberOfModelGroupidsRequest;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponse;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponse;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupSetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Client for the group model messages of one mesh device. Every call returns the request id at
 * once; a 200 delivers the ack inline, a 202 is confirmed with 0 and its link is followed for the
 * ack, and any other status goes to requestSentCallback.
 */
public class GroupModelApi {

    public GroupModelApi() {
    }

    /**
     * Get the group id a model of the device uses at one group index.
     */
    public int getModelGroupid(String tenant_id,
                               String site_id,
                               String mesh_id,
                               String device_id,
                               String csrmeshApplicationCode,
                               Integer ackCount,
                               GroupGetModelGroupidRequest body,
                               RequestSentCallback requestSentCallback,
                               GroupModelGroupidResponseCallback ackCallback) {
        // The ApiInvoker instance is shared by all three methods and by DataModelApi; each call
        // builds its own maps, so calls share no request state.
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // Taken from Config now, not when the reply arrives; the same URL is passed on for
        // following a 202 link.
        String cncUrl = Config.getCNCServerUrl();
        String path, method;
        String acceptHeader;

        // create path and map variables
        path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/group/messages/get_model_groupid".replaceAll("\\{format\\}", "json");
        // Each placeholder is replaced by the escaped id; a null id throws NullPointerException
        // from toString, before anything is sent.
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

        // query params
        Map<String, String> queryParamsMap = new HashMap<String, String>();
        // headerParamsMap goes with the request and, after a 202, is handed unchanged to
        // ResponseLinkHandler, so the follow-up requests carry the same application code and
        // Accept value.
        Map<String, String> headerParamsMap = new HashMap<String, String>();

        // Convert Multiple to query params
        if (ackCount != null && !"null".equals(ackCount.toString()))
            queryParamsMap.put("multiple", ackCount.toString());

        //Mandatory values
        headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
        acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
        // '{mediaType=application/vnd.csrmesh.vd07r24+json}' minus 'mediaType=' and the braces
        // gives 'application/vnd.csrmesh.vd07r24+json'.
        acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
        headerParamsMap.put("Accept", acceptHeader);

        method = "POST";
        final String acceptHeaderFinal = acceptHeader;
        // True only for ackCount above 1: null, 0 and 1 give false, 2 gives true. An ackCount of 0
        // is still sent as multiple=0.
        Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

        // Returns invokeAPI's result at once; the callback runs when the first reply arrives.
        return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                , headerParamsMap, acceptHeaderFinal, new ApiInvoker.ApiResponseCallback() {
            @Override
            public void onResponse(ApiInvoker.ApiResponse response) {
                ErrorResponse errorResponse = null;
                // The error body is decoded before the status is looked at, so success paths can
                // pass a non-null errorResponse too.
                if (response.errResponse != null)
                    errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);

                // 202 is tested before 200: the request was accepted, so requestSentCallback gets
                // 0 and the ack is fetched through the returned link.
                if (response.status == 202) {
                    if (requestSentCallback != null)
                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                    // The 202 body is decoded as the ResponseLink that ResponseLinkHandler
                    // follows.
                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                    // The first reply's error body is what ackCallback gets, even after following
                    // the link.
                    final ErrorResponse errorResponseFinal = errorResponse;
                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, acceptHeaderFinal, headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                        @Override
                        public void onResponse(ApiInvoker.ApiResponse response) {
                            // Only a 200 from the link is decoded; any other status reaches
                            // ackCallback with a null response.
                            if (response.status == 200) {
                                GroupModelGroupidResponse responseData = (GroupModelGroupidResponse) ApiInvoker.deserialize(response.response, "", GroupModelGroupidResponse.class);
                                if (ackCallback != null)
                                    ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                            } else if (ackCallback != null) {
                                ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                            }
                        }
                    });
                } else if (response.status == 200) {
                    // A 200 holds the ack itself, and requestSentCallback is not called on this
                    // path.
                    GroupModelGroupidResponse responseData = (GroupModelGroupidResponse) ApiInvoker.deserialize(response.response, "", GroupModelGroupidResponse.class);
                    if (ackCallback != null)
                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                } else if (requestSentCallback != null) {
                    // Any other status ends the exchange here and ackCallback never fires.
                    requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                }
            }
        });
    }

    /**
     * Get the number of group ids a model of the device supports.
     */
    public int getNumberOfModelGroupids(String tenant_id,
                                        String site_id,
                                        String mesh_id,
                                        String device_id,
                                        String csrmeshApplicationCode,
                                        Integer ackCount,
                                        GroupGetNumberOfModelGroupidsRequest body,
                                        RequestSentCallback requestSentCallback,
                                        GroupNumberOfModelGroupidsResponseCallback ackCallback) {
        // Same request shape as getModelGroupid; only the path and the decoded response type,
        // GroupNumberOfModelGroupidsResponse, differ.
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // Config must already hold the server; the URL read here also serves any link followed
        // after a 202.
        String cncUrl = Config.getCNCServerUrl();
        String path, method;
        String acceptHeader;

        // create path and map variables
        path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/group/messages/get_number_of_model_groupids".replaceAll("\\{format\\}", "json");
        // The ids must be non-null; each is escaped and put in place of its placeholder.
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

        // query params
        Map<String, String> queryParamsMap = new HashMap<String, String>();
        Map<String, String> headerParamsMap = new HashMap<String, String>();

        // Convert Multiple to query params
        if (ackCount != null && !"null".equals(ackCount.toString()))
            queryParamsMap.put("multiple", ackCount.toString());

        //Mandatory values
        headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
        acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
        // Leaves the plain media type in the Accept header, which the link requests reuse.
        acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
        headerParamsMap.put("Accept", acceptHeader);

        method = "POST";
        final String acceptHeaderFinal = acceptHeader;
        // ackCount 4 sends multiple=4 and makes this true; null sends no multiple and gives false.
        Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

        // The returned int comes straight from invokeAPI; the outcome arrives only through the
        // callbacks.
        return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                , headerParamsMap, acceptHeaderFinal, new ApiInvoker.ApiResponseCallback() {
            @Override
            public void onResponse(ApiInvoker.ApiResponse response) {
                ErrorResponse errorResponse = null;
                // An error body is decoded for any status and passed along unchanged.
                if (response.errResponse != null)
                    errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);

                // Accepted: confirm with 0, then wait on the link for the count.
                if (response.status == 202) {
                    if (requestSentCallback != null)
                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                    // The 202 body is the link that ResponseLinkHandler follows with the same
                    // headers.
                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                    // Kept so the ack carries the error body of this first reply.
                    final ErrorResponse errorResponseFinal = errorResponse;
                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, acceptHeaderFinal, headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                        @Override
                        public void onResponse(ApiInvoker.ApiResponse response) {
                            // A non-200 from the link gives ackCallback that status with a null
                            // response.
                            if (response.status == 200) {
                                GroupNumberOfModelGroupidsResponse responseData = (GroupNumberOfModelGroupidsResponse) ApiInvoker.deserialize(response.response, "", GroupNumberOfModelGroupidsResponse.class);
                                if (ackCallback != null)
                                    ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                            } else if (ackCallback != null) {
                                ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                            }
                        }
                    });
                } else if (response.status == 200) {
                    // Immediate 200: the count arrives at ackCallback with status 0, and
                    // requestSentCallback is not called.
                    GroupNumberOfModelGroupidsResponse responseData = (GroupNumberOfModelGroupidsResponse) ApiInvoker.deserialize(response.response, "", GroupNumberOfModelGroupidsResponse.class);
                    if (ackCallback != null)
                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                } else if (requestSentCallback != null) {
                    // Other statuses reach only requestSentCallback; when it is null the failure
                    // is dropped silently.
                    requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                }
            }
        });
    }

    /**
     * Set the group id a model of the device uses at one group index.
     */
    public int setModelGroupid(String tenant_id,
                               String site_id,
                               String mesh_id,
                               String device_id,
                               String csrmeshApplicationCode,
                               Integer ackCount,
                               GroupSetModelGroupidRequest body,
                               RequestSentCallback requestSentCallback,
                               GroupModelGroupidResponseCallback ackCallback) {
        // Flow and ack type match getModelGroupid; only the path and the request body class
        // differ.
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        // The server URL is fixed when this method runs, not when the reply comes back.
        String cncUrl = Config.getCNCServerUrl();
        String path, method;
        String acceptHeader;

        // create path and map variables
        path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/group/messages/set_model_groupid".replaceAll("\\{format\\}", "json");
        // A null tenant, site, mesh or device id throws NullPointerException here, so no request
        // goes out.
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

        // query params
        Map<String, String> queryParamsMap = new HashMap<String, String>();
        // Carries the application code and Accept value; it is reused unchanged for link requests
        // after a 202.
        Map<String, String> headerParamsMap = new HashMap<String, String>();

        // Convert Multiple to query params
        if (ackCount != null && !"null".equals(ackCount.toString()))
            queryParamsMap.put("multiple", ackCount.toString());

        //Mandatory values
        headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
        acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
        // Reduces the wrapped form to 'application/vnd.csrmesh.vd07r24+json'.
        acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
        headerParamsMap.put("Accept", acceptHeader);

        method = "POST";
        final String acceptHeaderFinal = acceptHeader;
        // ackCount 2 or more makes this true; null or 1 leaves it false.
        Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

        // Posts body as the request payload and returns invokeAPI's int right away.
        return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                , headerParamsMap, acceptHeaderFinal, new ApiInvoker.ApiResponseCallback() {
            @Override
            public void onResponse(ApiInvoker.ApiResponse response) {
                ErrorResponse errorResponse = null;
                // Decoded up front, so the same error object may reach either callback.
                if (response.errResponse != null)
                    errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);

                // A 202 gives two callbacks in order: requestSentCallback with 0 now, then
                // ackCallback later from the link.
                if (response.status == 202) {
                    if (requestSentCallback != null)
                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                    // The link in the 202 body is what ResponseLinkHandler follows.
                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                    final ErrorResponse errorResponseFinal = errorResponse;
                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, acceptHeaderFinal, headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                        @Override
                        public void onResponse(ApiInvoker.ApiResponse response) {
                            // A 200 from the link is decoded and reported with 0; anything else is
                            // reported as that status with null.
                            if (response.status == 200) {
                                GroupModelGroupidResponse responseData = (GroupModelGroupidResponse) ApiInvoker.deserialize(response.response, "", GroupModelGroupidResponse.class);
                                if (ackCallback != null)
                                    ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                            } else if (ackCallback != null) {
                                ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                            }
                        }
                    });
                } else if (response.status == 200) {
                    // A 200 already carries the ack, so it is decoded and sent to ackCallback with
                    // status 0.
                    GroupModelGroupidResponse responseData = (GroupModelGroupidResponse) ApiInvoker.deserialize(response.response, "", GroupModelGroupidResponse.class);
                    if (ackCallback != null)
                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                } else if (requestSentCallback != null) {
                    // Remaining statuses go to requestSentCallback, the only report of the
                    // failure.
                    requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                }
            }
        });
    }
}
