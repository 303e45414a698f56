/*
 * Sends config-model messages to one mesh device over a REST server and passes the outcome to
 * caller callbacks. Each public method fills the tenant, site, mesh and device ids into a fixed
 * URL path and sets the application-code and Accept headers. It then hands the request to the
 * shared ApiInvoker and returns that call's int, while the server's reply is handled in a
 * callback. In the callbacks, 200 or 202 is reported as code 0 and any other status is passed
 * through. For the four methods that take an ack callback, a 202 reply carries a ResponseLink that
 * ResponseLinkHandler follows to fetch the typed acknowledgement, while a 200 reply is decoded at
 * once; lastSequenceNumber and resetDevice only report the send. The instance holds no state; the
 * invoker and server URL are looked up again on each call.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponse;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigGetInfoRequest;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponse;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigLastSequenceNumberRequest;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponse;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigSetDeviceIdentifierRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetParametersRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Has no fields, so one instance can serve any number of calls; each request's path, headers and
 * flags live in locals that its response callbacks capture.
 */
public class ConfigModelApi {

    public ConfigModelApi() {
    }

    /**
     * Discover device. The acknowledgement is delivered as a device identifier response.
     *
     * Request parameters:
     * - No input parameters
     */
    @SneakyThrows
    public int discoverDevice(String tenant_id,
                               String site_id,
                               String mesh_id,
                               String device_id,
                               String csrmeshApplicationCode,
                               Integer ackCount,
                               RequestSentCallback requestSentCallback,
                               ConfigDeviceIdentifierResponseCallback ackCallback) {
        // The try only rethrows ApiException unchanged; @SneakyThrows lets that exception reach
        // the caller without a throws clause on the method.
        try {
            // Shared invoker: it escapes path segments, sends the request and calls the response
            // callback passed at the end.
            ApiInvoker apiInvoker = ApiInvoker.getInstance();
            // Read on each call, so a new server URL in Config applies to the next request; the
            // same URL is reused when a ResponseLink is followed.
            String cncUrl = Config.getCNCServerUrl();
            String path, method;
            String acceptHeader, body;

            // create path and map variables
            path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/discover_device".replaceAll("\\{format\\}", "json");
            // Each placeholder is replaced by the escaped id, and a null id throws in toString()
            // before anything is sent. Because replaceAll treats a $ or backslash in the
            // replacement text specially, the escaped id must not contain either.
            path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
            path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
            path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
            path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

            // query params
            Map<String, String> queryParamsMap = new HashMap<String, String>();
            // These headers go with the request and, on a 202, with the follow-up fetch of the
            // ack. In the next step only a non-null ackCount becomes a query value, so ackCount 3
            // sends multiple=3 and null sends no query at all.
            Map<String, String> headerParamsMap = new HashMap<String, String>();

            // Convert Multiple to query params
            if (ackCount != null && !"null".equals(ackCount.toString()))
                queryParamsMap.put("multiple", ackCount.toString());

            //Mandatory values
            headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
            // The next line strips "mediaType=", "{" and "}" from this literal, leaving
            // application/vnd.csrmesh.vd07r24+json as the Accept value.
            acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
            acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            headerParamsMap.put("Accept", acceptHeader);

            // GET with no body. This method passes an empty string, not the media type, as
            // invokeAPI's accept argument and to the link follow-up, as getParameters does, while
            // the POST methods pass the media type.
            method = "GET";
            body = null;
            // Only "multiple" can be put into queryParamsMap above, so get("ack") is null here:
            // ackInQuery is false and ackIsNotPresent is true. As a result, every 200 or 202 reply
            // goes into the ack branch of the callback.
            boolean ackInQuery = queryParamsMap.get("ack") == null ? false : queryParamsMap.get("ack").equals("true");
            boolean ackIsNotPresent = queryParamsMap.get("ack") == null ? true : false;
            // True only when more than one ack is expected: ackCount 3 gives true, while 1, 0 or
            // null give false. The flag is handed to ResponseLinkHandler with the link.
            Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

            // invokeAPI's int is returned straight to the caller. The ack data does not come back
            // through this value; it reaches ackCallback from the callback below.
            return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                    , headerParamsMap, "", new ApiInvoker.ApiResponseCallback() {
                @Override
                @SneakyThrows
                public void onResponse(ApiInvoker.ApiResponse response) {
                    ErrorResponse errorResponse;
                    try {
                        // An error body, when the reply has one, is decoded and passed to
                        // whichever callback fires, even when the status is a success.
                        if (response.errResponse != null) {
                            errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                        } else {
                            errorResponse = null;
                        }

                        // Only 200 and 202 count as sent. Any other status skips decoding of the
                        // body and is handed to requestSentCallback as it is, and nothing is
                        // reported when that callback is null.
                        if ((response.status == 200) || (response.status == 202)) {
                            // With ackIsNotPresent true this holds for every 200 or 202. The else
                            // branch would only report the send, without waiting for an ack.
                            if ((ackIsNotPresent == true) || (ackIsNotPresent == false && ackInQuery == true)) {
                                // On a 202 the ack is not in this reply. The send is reported
                                // first with code 0, and then the body is read as a link to
                                // follow.
                                if (response.status == 202) {
                                    if (requestSentCallback != null)
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                                    // The 202 body is decoded into a ResponseLink with an empty
                                    // type name; this link is what ResponseLinkHandler fetches the
                                    // ack from.
                                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    
                                    // The inner callback reports this error payload from the first
                                    // reply; it never reads errResponse from the follow-up reply.
                                    final ErrorResponse errorResponseFinal = errorResponse;
                                    // The link is followed with the same invoker, server URL and
                                    // headers, and the multiple flag tells the handler whether to
                                    // expect more than one ack. The callback below runs on a
                                    // follow-up reply.
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, "", headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        @Override
                                        @SneakyThrows
                                        public void onResponse(ApiInvoker.ApiResponse response) {
                                            // A 200 follow-up holds the ack: it is decoded as
                                            // ConfigDeviceIdentifierResponse and delivered with
                                            // code 0.
                                            if (response.status == 200) {
                                                try {
                                                    ConfigDeviceIdentifierResponse responseData = (ConfigDeviceIdentifierResponse) ApiInvoker.deserialize(response.response, "", ConfigDeviceIdentifierResponse.class);
                                                    if (ackCallback != null)
                                                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                                                } catch (ApiException e) {
                                                    throw e;
                                                }
                                            } else {
                                                // Any other follow-up status reaches ackCallback
                                                // with null data and that status, for example (null,
                                                // 408, requestID, error).
                                                if (ackCallback != null)
                                                    ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                                            }
                                        }
                                    });
                                } else {
                                    // A direct 200 already carries the ack in its body. Here only
                                    // ackCallback is called; requestSentCallback is not called for
                                    // this reply.
                                    if (response.status == 200) {
                                        ConfigDeviceIdentifierResponse responseData = (ConfigDeviceIdentifierResponse) ApiInvoker.deserialize(response.response, "", ConfigDeviceIdentifierResponse.class);
                                        if (ackCallback != null)
                                            ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                                    }
                                }
                            } else {
                                // Reached only when an ack query value other than "true" is
                                // present. The send is reported with 0 and no ack is awaited.
                                if (requestSentCallback != null)
                                    requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                            }

                        } else if (requestSentCallback != null) {
                            // The status is passed as the code instead of 0, so a caller can tell
                            // failure from success by a non-zero code, for example 500.
                            requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                        }

                    } catch (ApiException exception) {
                        throw exception;
                    }

                }
            });
        } catch (ApiException exception) {
            // ApiException from path building or from invokeAPI reaches the caller unchanged.
            throw exception;
        }
    }

    /**
     * Request the basic information about the node. Request parameters:
     * - No input parameters 
     */
    @SneakyThrows
    public int getInfo(String tenant_id,
                        String site_id,
                        String mesh_id,
                        String device_id,
                        String csrmeshApplicationCode,
                        Integer ackCount,
                        ConfigGetInfoRequest body,
                        RequestSentCallback requestSentCallback,
                        ConfigInfoResponseCallback ackCallback) {
        // Same flow as discoverDevice, but sent as a POST with the ConfigGetInfoRequest body and
        // with the stripped media type as the accept argument.
        try {
            ApiInvoker apiInvoker = ApiInvoker.getInstance();
            String cncUrl = Config.getCNCServerUrl();
            String path, method;
            String acceptHeader;

            // create path and map variables
            path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/get_info".replaceAll("\\{format\\}", "json");
            // The path ends in get_info. The four ids fill their placeholders in turn, and a null
            // id throws before any request is made.
            path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
            path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
            path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
            path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

            // query params
            Map<String, String> queryParamsMap = new HashMap<String, String>();
            // A non-null ackCount adds multiple=<count> below, so 2 gives multiple=2; with null
            // the query map stays empty.
            Map<String, String> headerParamsMap = new HashMap<String, String>();

            // Convert Multiple to query params
            if (ackCount != null && !"null".equals(ackCount.toString()))
                queryParamsMap.put("multiple", ackCount.toString());

            //Mandatory values
            headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
            acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
            acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            headerParamsMap.put("Accept", acceptHeader);

            // POST, so the body argument carries the request object to invokeAPI; how it is
            // serialized is left to the invoker.
            method = "POST";
            // Same text as the Accept header, application/vnd.csrmesh.vd07r24+json. It is kept in
            // its own local for invokeAPI and for the link follow-up inside the callbacks.
            String acceptHeaderFinal = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            // No "ack" key is ever put in the map, so ackInQuery comes out false and
            // ackIsNotPresent comes out true.
            boolean ackInQuery = queryParamsMap.get("ack") == null ? false : queryParamsMap.get("ack").equals("true");
            boolean ackIsNotPresent = queryParamsMap.get("ack") == null ? true : false;
            // An ackCount of 2 or more asks the link handler for multiple acks; 1 or null asks for
            // one.
            Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

            return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                    , headerParamsMap, acceptHeaderFinal, new ApiInvoker.ApiResponseCallback() {
                @Override
                @SneakyThrows
                public void onResponse(ApiInvoker.ApiResponse response) {
                    // Set once in each branch below and then shared by both callback paths.
                    ErrorResponse errorResponse;
                    try {
                        if (response.errResponse != null) {
                            errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                        } else {
                            errorResponse = null;
                        }
                        // Status 200 or 202 takes the success path; every other status falls to
                        // the final else and is reported as it is.
                        if ((response.status == 200) || (response.status == 202)) {
                            if ((ackIsNotPresent == true) || (ackIsNotPresent == false && ackInQuery == true)) {
                                // Async reply: the send is reported with 0 before the link is
                                // followed, so on this path requestSentCallback is called ahead of
                                // any ack.
                                if (response.status == 202) {
                                    if (requestSentCallback != null)
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                                    // The 202 body names where the info will be available. It is
                                    // decoded into a ResponseLink for the handler.
                                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    
                                    final ErrorResponse errorResponseFinal = errorResponse;
                                    // acceptHeaderFinal is passed here, where the GET methods pass
                                    // an empty string.
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, acceptHeaderFinal, headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        @Override
                                        @SneakyThrows
                                        public void onResponse(ApiInvoker.ApiResponse response) {
                                            // A 200 follow-up yields a ConfigInfoResponse for
                                            // ackCallback with code 0, along with the error
                                            // payload taken from the first reply.
                                            if (response.status == 200) {
                                                try {
                                                    ConfigInfoResponse responseData = (ConfigInfoResponse) ApiInvoker.deserialize(response.response, "", ConfigInfoResponse.class);
                                                    if (ackCallback != null)
                                                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                                                } catch (ApiException e) {
                                                    throw e;
                                                }
                                            } else {
                                                // A non-200 follow-up gives ackCallback no data and
                                                // uses the follow-up status as the code.
                                                if (ackCallback != null)
                                                    ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                                            }
                                        }
                                    });
                                } else {
                                    // A 200 that already holds the info is decoded at once, and no
                                    // link is followed.
                                    if (response.status == 200) {
                                        ConfigInfoResponse responseData = (ConfigInfoResponse) ApiInvoker.deserialize(response.response, "", ConfigInfoResponse.class);
                                        if (ackCallback != null)
                                            ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                                    }
                                }
                            } else {
                                // Reports the send only, with code 0; ackCallback is not called on
                                // this path.
                                if (requestSentCallback != null)
                                    requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                            }
                        } else if (requestSentCallback != null) {
                            // A failure status, for example 400, is reported here as 400 together
                            // with any decoded error body.
                            requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                        }
                    } catch (ApiException exception) {
                        throw exception;
                    }
                }
            });
        } catch (ApiException exception) {
            throw exception;
        }
    }

    /**
     * Request the configuration parameters of the device. Request parameters: 
     * - No input parameters
     */
    @SneakyThrows
    public int getParameters(String tenant_id,
                              String site_id,
                              String mesh_id,
                              String device_id,
                              String csrmeshApplicationCode,
                              Integer ackCount,
                              RequestSentCallback requestSentCallback,
                              ConfigParametersResponseCallback ackCallback) {
        // GET variant like discoverDevice: no body, an empty accept argument, and acks decoded as
        // ConfigParametersResponse.
        try {
            ApiInvoker apiInvoker = ApiInvoker.getInstance();
            String cncUrl = Config.getCNCServerUrl();
            String path, method;
            String acceptHeader, body;

            // create path and map variables
            path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/get_parameters".replaceAll("\\{format\\}", "json");
            // For ids t1, s1, m1 and d1 that escapeString leaves as they are, the path becomes
            // /tenants/t1/sites/s1/meshes/m1/devices/d1/models/config/messages/get_parameters.
            path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
            path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
            path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
            path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

            // query params
            Map<String, String> queryParamsMap = new HashMap<String, String>();
            // Headers are kept after the call as well, because the callback reuses this map when a
            // 202 link is followed.
            Map<String, String> headerParamsMap = new HashMap<String, String>();

            // Convert Multiple to query params
            if (ackCount != null && !"null".equals(ackCount.toString()))
                queryParamsMap.put("multiple", ackCount.toString());

            //Mandatory values
            headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
            acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
            acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            headerParamsMap.put("Accept", acceptHeader);

            // This is a GET, so no body is sent.
            method = "GET";
            body = null;
            boolean ackInQuery = queryParamsMap.get("ack") == null ? false : queryParamsMap.get("ack").equals("true");
            boolean ackIsNotPresent = queryParamsMap.get("ack") == null ? true : false;
            // ackCount 1 means a single ack, so the flag is false; ackCount 4 makes it true.
            Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

            // The anonymous callback captures the header map, the flags and both caller callbacks,
            // and uses them when the reply arrives.
            return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                    , headerParamsMap, "", new ApiInvoker.ApiResponseCallback() {
                @Override
                @SneakyThrows
                public void onResponse(ApiInvoker.ApiResponse response) {
                    ErrorResponse errorResponse;
                    try {
                        if (response.errResponse != null) {
                            // A present error body is decoded even on 200 or 202, so an ack can
                            // arrive together with a non-null ErrorResponse.
                            errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                        } else {
                            errorResponse = null;
                        }

                        // Only 200 and 202 go on to ack handling; any other status goes to the
                        // final else.
                        if ((response.status == 200) || (response.status == 202)) {
                            if ((ackIsNotPresent == true) || (ackIsNotPresent == false && ackInQuery == true)) {
                                // 202: the send is reported with 0, and then the parameters are
                                // fetched through the link in the body.
                                if (response.status == 202) {
                                    if (requestSentCallback != null)
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    
                                    final ErrorResponse errorResponseFinal = errorResponse;
                                    // An empty accept argument is used for the follow-up as well,
                                    // as on the original GET.
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, "", headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        @Override
                                        @SneakyThrows
                                        public void onResponse(ApiInvoker.ApiResponse response) {
                                            // A 200 follow-up is decoded as
                                            // ConfigParametersResponse and delivered with code 0.
                                            if (response.status == 200) {
                                                try {
                                                    ConfigParametersResponse responseData = (ConfigParametersResponse) ApiInvoker.deserialize(response.response, "", ConfigParametersResponse.class);
                                                    if (ackCallback != null)
                                                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                                                } catch (ApiException e) {
                                                    throw e;
                                                }
                                            } else {
                                                // For a failed follow-up, ackCallback gets null data
                                                // and the follow-up status, not the original 202.
                                                if (ackCallback != null)
                                                    ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                                            }
                                        }
                                    });
                                } else {
                                    // A direct 200 returns the parameters at once: they are
                                    // decoded and handed to ackCallback.
                                    if (response.status == 200) {
                                        ConfigParametersResponse responseData = (ConfigParametersResponse) ApiInvoker.deserialize(response.response, "", ConfigParametersResponse.class);
                                        if (ackCallback != null)
                                            ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                                    }
                                }
                            } else {
                                // Send reported with 0, and no ack is awaited.
                                if (requestSentCallback != null)
                                    requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                            }

                        } else if (requestSentCallback != null) {
                            // A failure status, for example 500, reaches requestSentCallback as
                            // 500.
                            requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                        }

                    } catch (ApiException exception) {
                        throw exception;
                    }

                }
            });
        } catch (ApiException exception) {
            // ApiException is rethrown unchanged to the caller.
            throw exception;
        }
    }

    /**
     * Request the last sequence number used by the device.
     * 
     * Request parameters:
     * - uint16 seqAltered
     */
    public int lastSequenceNumber(String tenant_id,
                                   String site_id,
                                   String mesh_id,
                                   String device_id,
                                   String csrmeshApplicationCode,
                                   ConfigLastSequenceNumberRequest body,
                                   RequestSentCallback requestSentCallback) throws ApiException {
        // Only reports the send: the method declares throws ApiException instead of using
        // @SneakyThrows, and it takes no ackCount and no ack callback, so neither multiple nor a
        // link follow-up applies.
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String cncUrl = Config.getCNCServerUrl();
        String path, method;
        String acceptHeader;

        // create path and map variables
        path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/last_sequence_number".replaceAll("\\{format\\}", "json");
        // The path ends in last_sequence_number; each id is escaped before it is put in, and a
        // null id throws here.
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

        // query params
        Map<String, String> queryParamsMap = new HashMap<String, String>();
        // The query map stays empty, since there is no ackCount to turn into multiple, but it is
        // still passed to invokeAPI.
        Map<String, String> headerParamsMap = new HashMap<String, String>();

        //Mandatory values
        headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
        acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
        acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
        headerParamsMap.put("Accept", acceptHeader);

        // POST with the ConfigLastSequenceNumberRequest body. acceptHeader serves both as the
        // header value and as the accept argument.
        method = "POST";
        return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                , headerParamsMap, acceptHeader, new ApiInvoker.ApiResponseCallback() {
            @Override
            public void onResponse(ApiInvoker.ApiResponse response) {
                // This callback has no try block or @SneakyThrows, but an error body is still
                // decoded when present.
                ErrorResponse errorResponse;
                if (response.errResponse != null)
                    errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                else
                    errorResponse = null;
                // 202 is treated like 200: no ResponseLink is read, the send is reported with 0,
                // and the reply body is not used.
                if ( (response.status == 200) || (response.status == 202) ) {
                    if (requestSentCallback != null) {
                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                    }
                } else {
                    // Any other status is reported as it is, together with the decoded error, if
                    // any.
                    if (requestSentCallback != null) {
                        requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                    }
                }
            }
        });
    }

    /**
     * Reset the device.
     *
     * Request parameters:
     * - No input parameters
     */
    @SneakyThrows
    public int resetDevice(String tenant_id,
                            String site_id,
                            String mesh_id,
                            String device_id,
                            String csrmeshApplicationCode,
                            RequestSentCallback requestSentCallback) {
        // Like lastSequenceNumber, this only reports that the reset was sent; no ack is awaited or
        // decoded.
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String cncUrl = Config.getCNCServerUrl();
        String path, method;
        String acceptHeader;

        // create path and map variables
        path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/reset_device".replaceAll("\\{format\\}", "json");
        // The path ends in reset_device, filled with the escaped ids in turn.
        path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
        path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
        path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
        path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

        // query params
        Map<String, String> queryParamsMap = new HashMap<String, String>();
        // Empty query map: no ackCount is taken, so nothing is added.
        Map<String, String> headerParamsMap = new HashMap<String, String>();

        //Mandatory values
        headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
        acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
        acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
        headerParamsMap.put("Accept", acceptHeader);

        // POST to the reset path, with acceptHeader also passed as the accept argument.
        method = "POST";
        // The reset carries no payload, so a null body is posted.
        String body = null;

        return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                , headerParamsMap, acceptHeader, new ApiInvoker.ApiResponseCallback() {
            @Override
            public void onResponse(ApiInvoker.ApiResponse response) {
                // The error body is decoded when the reply has one.
                ErrorResponse errorResponse;
                if (response.errResponse != null) {
                    errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                } else {
                    errorResponse = null;
                }

                // 200 and 202 both become code 0, and the body of either is ignored.
                if ((response.status == 200) || (response.status == 202)) {
                    if (requestSentCallback != null) {
                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                    }
                } else {
                    // A failed reset is reported with its HTTP status, for example 404.
                    if (requestSentCallback != null) {
                        requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                    }
                }
            }
        });
    }

    /**
     * Set the device identifier.
     */
    @SneakyThrows
    public int setDeviceIdentifier(String tenant_id,
                                    String site_id,
                                    String mesh_id,
                                    String device_id,
                                    String csrmeshApplicationCode,
                                    Integer ackCount,
                                    ConfigSetDeviceIdentifierRequest body,
                                    RequestSentCallback requestSentCallback,
                                    ConfigDeviceIdentifierResponseCallback ackCallback) {
        // POST variant of the ack flow, sending the ConfigSetDeviceIdentifierRequest body. As with
        // discoverDevice, the ack is decoded as ConfigDeviceIdentifierResponse.
        try {
            ApiInvoker apiInvoker = ApiInvoker.getInstance();
            String cncUrl = Config.getCNCServerUrl();
            String path, method;
            String acceptHeader;

            // create path and map variables
            path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/set_device_identifier".replaceAll("\\{format\\}", "json");
            // The path ends in set_device_identifier; a null id throws in toString() before
            // sending.
            path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
            path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
            path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
            path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

            // query params
            Map<String, String> queryParamsMap = new HashMap<String, String>();
            // Shared with the link follow-up. A non-null ackCount adds multiple below, so 5 gives
            // multiple=5.
            Map<String, String> headerParamsMap = new HashMap<String, String>();

            // Convert Multiple to query params
            if (ackCount != null && !"null".equals(ackCount.toString()))
                queryParamsMap.put("multiple", ackCount.toString());

            //Mandatory values
            headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
            acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
            acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            headerParamsMap.put("Accept", acceptHeader);

            // POST with the request object as body.
            method = "POST";
            // The stripped media type, application/vnd.csrmesh.vd07r24+json, passed as the accept
            // argument here and on the follow-up.
            String acceptHeaderFinal = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            // "ack" is never put in the map, so these resolve to false and true, and every 200 or
            // 202 goes to ack handling.
            boolean ackInQuery = queryParamsMap.get("ack") == null ? false : queryParamsMap.get("ack").equals("true");
            boolean ackIsNotPresent = queryParamsMap.get("ack") == null ? true : false;
            // More than one expected ack switches the handler to multiple mode, for example
            // ackCount 2 gives true.
            Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

            // The int from invokeAPI is the method's result, and the identifier ack arrives
            // through ackCallback.
            return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                    , headerParamsMap, acceptHeaderFinal, new ApiInvoker.ApiResponseCallback() {
                @Override
                @SneakyThrows
                public void onResponse(ApiInvoker.ApiResponse response) {
                    // Decoded once, used on every path below.
                    ErrorResponse errorResponse;
                    try {
                        if (response.errResponse != null) {
                            errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                        } else {
                            errorResponse = null;
                        }

                        // Success statuses only; others are reported with their code.
                        if ((response.status == 200) || (response.status == 202)) {
                            if ((ackIsNotPresent == true) || (ackIsNotPresent == false && ackInQuery == true)) {
                                // 202: the send is reported first, and then the link is followed
                                // for the ack.
                                if (response.status == 202) {
                                    if (requestSentCallback != null)
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                                    // The body of a 202 is a link, not the ack itself.
                                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    
                                    final ErrorResponse errorResponseFinal = errorResponse;
                                    // Same invoker, URL, accept value and headers as the original
                                    // POST; the callback below handles the reply.
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, acceptHeaderFinal, headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        @Override
                                        @SneakyThrows
                                        public void onResponse(ApiInvoker.ApiResponse response) {
                                            // The ack is decoded on 200 and passed on with code 0
                                            // and the first reply's error payload.
                                            if (response.status == 200) {
                                                try {
                                                    ConfigDeviceIdentifierResponse responseData = (ConfigDeviceIdentifierResponse) ApiInvoker.deserialize(response.response, "", ConfigDeviceIdentifierResponse.class);
                                                    if (ackCallback != null)
                                                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                                                } catch (ApiException e) {
                                                    throw e;
                                                }
                                            } else {
                                                // Failed follow-up: null data and the follow-up
                                                // status.
                                                if (ackCallback != null)
                                                    ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                                            }
                                        }
                                    });
                                } else {
                                    // A direct 200 holds the ack, so it is decoded without
                                    // following a link.
                                    if (response.status == 200) {
                                        ConfigDeviceIdentifierResponse responseData = (ConfigDeviceIdentifierResponse) ApiInvoker.deserialize(response.response, "", ConfigDeviceIdentifierResponse.class);
                                        if (ackCallback != null)
                                            ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                                    }
                                }
                            } else {
                                // Reports only the send, with code 0.
                                if (requestSentCallback != null)
                                    requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                            }

                        } else if (requestSentCallback != null) {
                            // The status is passed through, so a non-zero code means the request
                            // was not accepted.
                            requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                        }
                    } catch (ApiException exception) {
                        throw exception;
                    }
                }
            });
        } catch (ApiException exception) {
            // ApiException reaches the caller unchanged.
            throw exception;
        }

    }

    /**
     * Set the configuration parameters of the device.
     */
    @SneakyThrows
    public int setParameters(String tenant_id,
                              String site_id,
                              String mesh_id,
                              String device_id,
                              String csrmeshApplicationCode,
                              Integer ackCount,
                              ConfigSetParametersRequest body,
                              RequestSentCallback requestSentCallback,
                              ConfigParametersResponseCallback ackCallback) {
        // POST variant that sends the ConfigSetParametersRequest body. As with getParameters, the
        // ack is decoded as ConfigParametersResponse.
        try {
            ApiInvoker apiInvoker = ApiInvoker.getInstance();
            String cncUrl = Config.getCNCServerUrl();
            String path, method;
            String acceptHeader;

            // create path and map variables
            path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/set_parameters".replaceAll("\\{format\\}", "json");
            // The path ends in set_parameters; the ids are escaped and put in one by one.
            path = path.replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenant_id.toString()));
            path = path.replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(site_id.toString()));
            path = path.replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(mesh_id.toString()));
            path = path.replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(device_id.toString()));

            // query params
            Map<String, String> queryParamsMap = new HashMap<String, String>();
            // Headers are reused if a 202 link is followed. A non-null ackCount becomes multiple
            // below.
            Map<String, String> headerParamsMap = new HashMap<String, String>();

            // Convert Multiple to query params
            if (ackCount != null && !"null".equals(ackCount.toString()))
                queryParamsMap.put("multiple", ackCount.toString());

            //Mandatory values
            headerParamsMap.put("CsrmeshApplicationCode", csrmeshApplicationCode);
            // Becomes application/vnd.csrmesh.vd07r24+json after the wrapper is stripped on the
            // next line.
            acceptHeader = "{mediaType=application/vnd.csrmesh.vd07r24+json}";
            acceptHeader = acceptHeader.replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            headerParamsMap.put("Accept", acceptHeader);

            // POST with the parameters object as body.
            method = "POST";
            // Same media type as the header, kept for the accept argument of the request and of
            // the follow-up.
            String acceptHeaderFinal = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
            boolean ackInQuery = queryParamsMap.get("ack") == null ? false : queryParamsMap.get("ack").equals("true");
            boolean ackIsNotPresent = queryParamsMap.get("ack") == null ? true : false;
            // ackCount 3 gives true, and null gives false, so one ack is expected.
            Boolean ackCallbackMultiple = (ackCount != null && ackCount > 1);

            // invokeAPI's int is returned, and the parameters ack is delivered later through
            // ackCallback.
            return apiInvoker.invokeAPI(cncUrl, path, method, queryParamsMap, body
                    , headerParamsMap, acceptHeaderFinal, new ApiInvoker.ApiResponseCallback() {
                @Override
                @SneakyThrows
                public void onResponse(ApiInvoker.ApiResponse response) {
                    // Any error body is decoded before the status is checked.
                    ErrorResponse errorResponse;
                    try {
                        if (response.errResponse != null) {
                            errorResponse = (ErrorResponse) ApiInvoker.deserialize(response.errResponse, "ErrorResponse", ErrorResponse.class);
                        } else {
                            errorResponse = null;
                        }

                        // 200 or 202 is success; anything else drops to the final else.
                        if ((response.status == 200) || (response.status == 202)) {
                            if ((ackIsNotPresent == true) || (ackIsNotPresent == false && ackInQuery == true)) {
                                // On 202, requestSentCallback gets 0 before the link is followed,
                                // so on this path it fires ahead of any ack.
                                if (response.status == 202) {
                                    if (requestSentCallback != null)
                                        requestSentCallback.onRequestSent(0, response.requestID, errorResponse);

                                    // The 202 body is decoded into the link the handler follows.
                                    ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(response.response, "", ResponseLink.class);
                                    
                                    final ErrorResponse errorResponseFinal = errorResponse;
                                    // The follow-up uses the media type as its accept argument and
                                    // shares the header map with the POST.
                                    ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, cncUrl, acceptHeaderFinal, headerParamsMap, ackCallbackMultiple, responseLink, response.requestID, new ApiInvoker.ApiResponseCallback() {
                                        @Override
                                        @SneakyThrows
                                        public void onResponse(ApiInvoker.ApiResponse response) {
                                            // A 200 follow-up holds the applied parameters for
                                            // ackCallback, with code 0.
                                            if (response.status == 200) {
                                                try {
                                                    ConfigParametersResponse responseData = (ConfigParametersResponse) ApiInvoker.deserialize(response.response, "", ConfigParametersResponse.class);
                                                    if (ackCallback != null)
                                                        ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponseFinal);
                                                } catch (ApiException e) {
                                                    throw e;
                                                }
                                            } else {
                                                // A non-200 follow-up gives ackCallback null data
                                                // with that status.
                                                if (ackCallback != null)
                                                    ackCallback.onAckReceived(null, response.status, response.requestID, errorResponseFinal);
                                            }
                                        }
                                    });
                                } else {
                                    // A direct 200 carries the parameters, so they are decoded and
                                    // delivered at once.
                                    if (response.status == 200) {
                                        ConfigParametersResponse responseData = (ConfigParametersResponse) ApiInvoker.deserialize(response.response, "", ConfigParametersResponse.class);
                                        if (ackCallback != null)
                                            ackCallback.onAckReceived(responseData, 0, response.requestID, errorResponse);
                                    }
                                }
                            } else {
                                // Only the send is reported, with 0.
                                if (requestSentCallback != null)
                                    requestSentCallback.onRequestSent(0, response.requestID, errorResponse);
                            }

                        } else if (requestSentCallback != null) {
                            // A failure status, for example 409, is passed to requestSentCallback
                            // unchanged.
                            requestSentCallback.onRequestSent(response.status, response.requestID, errorResponse);
                        }
                    } catch (ApiException exception) {
                        throw exception;
                    }
                }
            });
        } catch (ApiException exception) {
            // ApiException from building or sending is rethrown to the caller.
            throw exception;
        }

    }
}
