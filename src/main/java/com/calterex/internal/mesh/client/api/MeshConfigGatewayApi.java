/*
 * Builds and sends four requests to the server given by Config.getCONFIGServerUrl: reading the
 * gateway profile, starting a new-device broadcast, reading that broadcast's status, and deleting
 * a mesh. Each method follows the same path: take the base URL, fill in the resource path, set the
 * application-code and media-type headers, then hand everything to the shared ApiInvoker singleton
 * along with an anonymous callback. That callback maps status 200, 201, 202 or 204 to a code of 0
 * and any other status to itself, then passes the code, the request id and any deserialised
 * ErrorResponse to the caller's callback. Each method returns the id that invokeAPI gives back,
 * while the outcome is delivered through the callback.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.AssociationStatusLink;
import com.calterex.internal.mesh.client.api.model.AssociationStatusLinkCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.GetGatewayProfileResponse;
import com.calterex.internal.mesh.client.api.model.GetGatewayProfileResponseCallback;
import com.calterex.internal.mesh.client.api.model.NewDeviceBroadCastStatusResponse;
import com.calterex.internal.mesh.client.api.model.NewDeviceBroadCastStatusResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestCompleteCallback;
import com.calterex.internal.mesh.client.impl.ApiInvoker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; each method fetches ApiInvoker.getInstance() itself, so instances are
 * interchangeable.
 */
public class MeshConfigGatewayApi {

    public MeshConfigGatewayApi() {
    }

    /**
     * Sends a GET with no body and no query parameters, with applicationCode carried only as a
     * header. The parsed profile is delivered through responseCallback.onAckReceived.
     */
    public int gatewayProfile(String applicationCode,
                              final GetGatewayProfileResponseCallback responseCallback) {
        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        String basePath = Config.getCONFIGServerUrl();
        // The path holds no {format} token, so this replace leaves it unchanged.
        String path = "/gateways/profile".replaceAll("\\{format\\}", "json");
        String method = "GET";

        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("CsrmeshApplicationCode", applicationCode);

        // Stripping the "mediaType=" prefix and both braces from the template leaves the bare
        // vendor media type, which is used for both Content-Type and Accept.
        String[] contentTypes = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll(
                "mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

        String[] accepts = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=",
                "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null) {
            headerParams.put("Accept", accept);
        }
        // This method alone puts Content-Type into the header map as well as passing it to
        // invokeAPI; the other three pass it only as the argument.
        headerParams.put("Content-Type", contentType);

        Object postBody = null;
        // A rethrown exception skips the return, so any value the method returns comes from
        // invokeAPI.
        int tranId = 0;
        try {
            tranId = apiInvoker.invokeAPI(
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
                            // An error body is deserialised whenever one is present, whatever the
                            // status, so even a success callback can carry an ErrorResponse.
                            if (response.errResponse != null) {
                                errorResponse = (ErrorResponse) ApiInvoker.deserialize(
                                        response.errResponse,
                                        "ErrorResponse",
                                        ErrorResponse.class);
                            }

                            // Statuses 200, 201, 202 and 204 count as success and are reported as
                            // code 0; any other status, for example 404, becomes the code itself,
                            // with a null profile.
                            if (response.status == 200 || response.status == 201
                                    || response.status == 202 || response.status == 204) {
                            	GetGatewayProfileResponse getGatewayProfileResponse = null;
                                try {
                                    // An empty body, as a 204 would give, leaves the profile null
                                    // while still reporting code 0.
                                    if (response.response.length() > 0) {
                                        getGatewayProfileResponse = (GetGatewayProfileResponse) ApiInvoker.deserialize(
                                                response.response, "",
                                                GetGatewayProfileResponse.class);
                                    }

                                    // A null callback is allowed; the body is then still parsed,
                                    // and the result is dropped.
                                    if (responseCallback != null) {
                                        responseCallback.onAckReceived(
                                                getGatewayProfileResponse,
                                                0,
                                                response.requestID,
                                                errorResponse);
                                    }
                                } catch (ApiException e) {                                    
                                    // If deserialisation throws, the callback is not called and
                                    // the exception leaves onResponse unchanged.
                                    throw e;
                                }
                            } else {                               
                                if (responseCallback != null) {
                                    responseCallback.onAckReceived(null, response.status, response.requestID, errorResponse);
                                }
                            }
                        }
                    });
        } catch (ApiException e) {            
            throw e;
        }

        return tranId;
    }

    /**
     * Sends a POST with a null body, so the request consists only of the path and the headers. A
     * non-empty success body is parsed as an AssociationStatusLink.
     */
    public int newDeviceBroadcast(String applicationCode,
                                  final AssociationStatusLinkCallback responseCallback) {
        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        String basePath = Config.getCONFIGServerUrl();
        String path = "/gateways/masp/new_device_broadcast".replaceAll("\\{format\\}", "json");
        String method = "POST";

        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();

        // The header map ends up holding only the application code and Accept; the content type
        // travels only as the invokeAPI argument.
        headerParams.put("CsrmeshApplicationCode", applicationCode);

        String[] contentTypes = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll(
                "mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

        String[] accepts = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=",
                "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null) {
            headerParams.put("Accept", accept);
        }

        Object postBody = null;
        int tranId = 0;
        try {
            tranId = apiInvoker.invokeAPI(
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
                                        response.errResponse,
                                        "ErrorResponse",
                                        ErrorResponse.class);
                            }

                            // The success codes are the same as in gatewayProfile: 200, 201, 202
                            // and 204 give code 0.
                            if (response.status == 200 || response.status == 201
                                    || response.status == 202 || response.status == 204) {
                                AssociationStatusLink associationStatusLink = null;
                                try {
                                    // An empty success body yields a null link that is still
                                    // reported with code 0.
                                    if (response.response.length() > 0) {
                                        associationStatusLink = (AssociationStatusLink) ApiInvoker.deserialize(
                                                response.response, "",
                                                AssociationStatusLink.class);
                                    }

                                    if (responseCallback != null) {
                                        responseCallback.onAckReceived(
                                                associationStatusLink,
                                                0,
                                                response.requestID,
                                                errorResponse);
                                    }

                                } catch (ApiException e) {                                    
                                    // A parse failure skips the callback and propagates out of
                                    // onResponse.
                                    throw e;
                                }

                            } else {
                                if (responseCallback != null) {
                                    // On failure the link is null, and the HTTP status is the
                                    // code.
                                    responseCallback.onAckReceived(null, response.status, response.requestID, errorResponse);
                                }
                            }
                        }
                    });
        } catch (ApiException e) {            
            throw e;
        }

        return tranId;
    }
     
    /**
     * Sends a DELETE for one mesh and reports only a completion code, since no success body is
     * read. meshId must be non-null, because toString is called on it.
     */
    public int removeNetwork(String applicationCode, String meshId, final RequestCompleteCallback responseCallback) {
        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        String basePath = Config.getCONFIGServerUrl();
        // The mesh id is passed through the invoker's escapeString before it replaces the
        // {mesh_id} placeholder.
        String path = "/meshes/{mesh_id}".replaceAll("\\{format\\}", "json").replaceAll(
                "\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString()));
        String method = "DELETE";

        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
   
        headerParams.put("CsrmeshApplicationCode", applicationCode);
  
        String[] contentTypes = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll(
                "mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

        String[] accepts = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=",
                "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null) {
            headerParams.put("Accept", accept);
        }

        Object postBody = null;
        int tranId = 0;
        try {
            tranId = apiInvoker.invokeAPI(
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
                                        response.errResponse,
                                        "ErrorResponse",
                                        ErrorResponse.class);
                            }

                            if (response.status == 200 || response.status == 201
                                    || response.status == 202 || response.status == 204) {
                                // Success reports 0 through onRequestCompleted, with any
                                // ErrorResponse found alongside it.
                                if (responseCallback != null) {
                                    responseCallback.onRequestCompleted(
                                            0, response.requestID, errorResponse);
                                }
                            } else {
                                if (responseCallback != null) {
                                    // Any status other than the four success codes, for example
                                    // 404, is passed as the code.
                                    responseCallback.onRequestCompleted(
                                            response.status, response.requestID, errorResponse);
                                }
                            }
                        }
                    });
        } catch (ApiException e) {            
            throw e;
        }

        return tranId;
    }

    /**
     * Sends a GET for the broadcast status using only the application code. Nothing in this class
     * ties a status request to a particular newDeviceBroadcast call.
     */
    public int statusNewDeviceBroadcast(String applicationCode,
                                        final NewDeviceBroadCastStatusResponseCallback responseCallback) {
        ApiInvoker apiInvoker = ApiInvoker.getInstance();

        String basePath = Config.getCONFIGServerUrl();
        // The literal holds no {format} token, so this replace has no effect.
        String path = "/gateways/masp/new_device_broadcast/status".replaceAll("\\{format\\}",
                "json");
        String method = "GET";

        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();
    
        headerParams.put("CsrmeshApplicationCode", applicationCode);

        String[] contentTypes = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll(
                "mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String contentType = contentTypes.length > 0 ? contentTypes[0] : "application/json";

        String[] accepts = { "{mediaType=application/vnd.csrmesh.config.v1+json}".replaceAll("mediaType=",
                "").replaceAll("\\{", "").replaceAll("\\}", "") };
        String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null) {
            headerParams.put("Accept", accept);
        }

        Object postBody = null;
        int tranId = 0;
        try {
            tranId = apiInvoker.invokeAPI(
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
                                        response.errResponse,
                                        "ErrorResponse",
                                        ErrorResponse.class);
                            }

                            if (response.status == 200 || response.status == 201
                                    || response.status == 202 || response.status == 204) {
                            	NewDeviceBroadCastStatusResponse newDeviceBroadCastStatusResponse = null;
                                try {
                                    // An empty success body yields a null status response that is
                                    // still reported with code 0.
                                    if (response.response.length() > 0) {
                                    	newDeviceBroadCastStatusResponse = (NewDeviceBroadCastStatusResponse) ApiInvoker.deserialize(
                                                response.response, "",
                                        		NewDeviceBroadCastStatusResponse.class);
                                    }

                                    if (responseCallback != null) {
                                        responseCallback.onAckReceived(
                                        		newDeviceBroadCastStatusResponse,
                                                0,
                                                response.requestID,
                                                errorResponse);
                                    }

                                } catch (ApiException e) {                                    
                                    // A parse failure skips the callback and propagates out of
                                    // onResponse.
                                    throw e;
                                }

                            } else {
                                if (responseCallback != null) {
                                    // On failure the status object is null, and the HTTP status is
                                    // the code.
                                    responseCallback.onAckReceived(null, response.status, response.requestID, errorResponse);
                                }
                            }
                        }
                    });
        } catch (ApiException e) {
            throw e;
        }

        return tranId;
    }

}
