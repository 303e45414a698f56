/*
 * Sends actuator-model messages for one mesh device as POST requests to the server URL from
 * Config, and turns the replies into typed callbacks. Each method fills the path template with
 * escaped ids, adds optional query parameters plus the application-code and Accept headers, then
 * passes an ApiInvoker.ApiResponseCallback to invokeAPI and returns the sequence number that call
 * gives back. The reply handler routes by HTTP status. Failures and sends without an
 * acknowledgement go only to the RequestSentCallback. A 202 is followed through a ResponseLink by
 * ResponseLinkHandler, and a 200 body is decoded at once. getTypes and setValue differ only in
 * path, the ack query parameter and the response type they decode.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ActuatorGetTypesRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorSetValueRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponseCallback;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class ActuatorModelApi {  

    /**
	 * @param tenant_id (required)
	 * @param site_id (required)
	 * @param mesh_id (required)
	 * @param device_id (required)
	 * @param csrmeshApplicationCode (required)
	 * @param multiple (optional)
	 */
	@SneakyThrows
	public int getTypes (String tenant_id, String site_id, String mesh_id, String device_id, String csrmeshApplicationCode, Integer multiple, ActuatorGetTypesRequest requestBody, RequestSentCallback requestSentCallback, final ActuatorTypesResponseCallback callback) {

        // The invoker, server URL, headers and accept value are read once per call and captured by
        // the callbacks below. A 202 follow-up therefore uses the same ones as the first request.
        // None of these locals may be reassigned, because anonymous classes can only capture
        // effectively final variables.
        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String serverUrl = Config.getCNCServerUrl();
        // Each placeholder is replaced by the escaped id. The format substitution finds no
        // placeholder in this path. A null id fails on toString() with NullPointerException before
        // any request is sent.
        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/actuator/messages/get_types"
        .replaceAll("\\{" + "format" + "\\}","json")
        .replaceAll("\\{" + "tenant_id" + "\\}",apiInvoker.escapeString(tenant_id.toString()))
        .replaceAll("\\{" + "site_id" + "\\}",apiInvoker.escapeString(site_id.toString()))
        .replaceAll("\\{" + "mesh_id" + "\\}",apiInvoker.escapeString(mesh_id.toString()))
        .replaceAll("\\{" + "device_id" + "\\}",apiInvoker.escapeString(device_id.toString()));
        
        // query params
		Map<String, String> queryParams = new HashMap<String, String>();
		// header params
		Map<String, String> headerParams = new HashMap<String, String>();
		
		// multiple is sent only when non-null. For example, multiple=3 stores "multiple" -> "3"
		// and also makes isMulticast true below.
		if (multiple != null && !"null".equals(String.valueOf(multiple))) {
			queryParams.put("multiple", String.valueOf(multiple));
		}
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
		// Removing "mediaType=" and both braces leaves application/vnd.csrmesh.vd07r24+json. That
		// value is the Accept header and is also passed to invokeAPI and ResponseLinkHandler.
		headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
        String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

        // The flags are read back from the query map, so they depend only on the entries put into
        // it above. ackPresent is true when an ack entry exists, and ack only when that entry is
        // "true".
        final boolean ack = (queryParams.get("ack") != null) && (queryParams.get("ack").equals("true"));
        final boolean ackPresent = queryParams.get("ack") != null;
        // A multiple above 1 marks the request as multicast for ResponseLinkHandler. For example,
        // 3 gives true, while 1 or null gives false.
        final Boolean isMulticast = multiple != null && multiple > 1;
        
        // Construct ResponseCallbackAdapter
        final ApiInvoker.ApiResponseCallback rspCallback = new ApiInvoker.ApiResponseCallback(){
            // Runs for the reply to this request. A status other than 200 or 202 ends in
            // requestSentCallback only. A 202 reports the send and then follows the link. A 200 is
            // decoded and handed to callback without calling requestSentCallback.
            @Override
            @SneakyThrows
            public void onResponse(ApiInvoker.ApiResponse rsp) {
                // The error body is decoded first, so every path below can pass it on, including
                // the nested link callback.
                ErrorResponse error = null;
                if(rsp.errResponse != null){
                    error = (ErrorResponse) ApiInvoker.deserialize(rsp.errResponse, "ErrorResponse", ErrorResponse.class);
                }
                // For a failure such as 404, that status is given to requestSentCallback and
                // callback is not invoked for this request.
                if(rsp.status != 200 && rsp.status != 202){
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(rsp.status, rsp.requestID, error);
                    }
                    return;
                }
                
                // just accept() call w/o ack
                if (ackPresent && !ack) {
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(0, rsp.requestID, error);
                    }
                    return;
                }
                
                // json ack as answ
                if (rsp.status == 202){
                    // A 202 carries a link rather than the result. The send is reported with
                    // status 0 first, and the typed result arrives later through the nested
                    // callback.
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(0, rsp.requestID, error);
                    }
                    try {
                    	// The 202 body is decoded as a ResponseLink. ResponseLinkHandler then uses
                    	// it with the same invoker, server URL, accept value, headers and
                    	// multicast flag, and with the original requestID.
                    	ResponseLink link = (ResponseLink) ApiInvoker.deserialize(rsp.response, "", ResponseLink.class);
                    	// error is assigned after its declaration, so it is not effectively final
                    	// and cannot be captured by the inner class. This copy carries the first
                    	// reply's error into the acknowledgement callback.
                    	final ErrorResponse finalError = error;
                        ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMulticast, link, rsp.requestID, 
                            new ApiInvoker.ApiResponseCallback() {
                                @Override
                                @SneakyThrows
                                public void onResponse(ApiInvoker.ApiResponse rsp2) {
                                    //chose ack msg
                                    if (rsp2.status == 200) {
                                        // Only a 200 follow-up is decoded, and its result reaches
                                        // callback with status 0.
                                        try {
                                            ActuatorTypesResponse ackRsp = null;
                                            ackRsp = (ActuatorTypesResponse) ApiInvoker.deserialize(rsp2.response, "", ActuatorTypesResponse.class);
                                                if(callback != null){
                                                    callback.onAckReceived(ackRsp, 0, rsp2.requestID, finalError);
                                            }
                                                return;
                                        } catch (ApiException ex) {
                                            // The exception is rethrown unchanged, and
                                            // @SneakyThrows lets it leave onResponse. A body that
                                            // fails to decode therefore reaches neither callback.
                                            throw ex;
                                        }
                                    }
                                  
                                    // Any other follow-up status goes to callback with a null
                                    // response. On the 202 path, callback thus receives both
                                    // results and failures.
                                    if(callback != null){
                                            callback.onAckReceived(null, rsp2.status, rsp2.requestID, finalError);
                                    }
                                }
                        });
                    } catch (ApiException ex) {
                        throw ex;
                    }
                    return;
                }
                 //json response as answ
                if (rsp.status == 200){
                    // A 200 carries the types directly. They are decoded here and delivered with
                    // status 0, with no follow-up request.
                    try {
                        ActuatorTypesResponse actuatorTypes = null;
                        actuatorTypes = (ActuatorTypesResponse) ApiInvoker.deserialize(rsp.response, "", ActuatorTypesResponse.class);
                        if(callback != null){
                            callback.onAckReceived(actuatorTypes, 0, rsp.requestID, error);
                        }
                        return;
                    } catch (ApiException ex) {
                        throw ex;
                    }
                }
            }
        };
        
        Integer sequenceNumber;
        try {
            // The sequence number from invokeAPI is the method's result. The reply itself is
            // handled by rspCallback, not through this return value.
            sequenceNumber = apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, requestBody, headerParams, accept, rspCallback);
        } catch (ApiException ex) {
            throw ex;
        }
        return sequenceNumber;
    }
    /**
	 * @param tenant_id (required)
	 * @param site_id (required)
	 * @param mesh_id (required)
	 * @param device_id (required)
	 * @param csrmeshApplicationCode (required)
	 * @param multiple (optional)
	 * @param ack (optional)
	 */
	@SneakyThrows
	public int setValue (String tenant_id, String site_id, String mesh_id, String device_id, String csrmeshApplicationCode, Integer multiple, Boolean ack, ActuatorSetValueRequest requestBody, RequestSentCallback requestSentCallback, final ActuatorValueAckResponseCallback callback) {

        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String serverUrl = Config.getCNCServerUrl();
        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/actuator/messages/set_value"
        .replaceAll("\\{" + "format" + "\\}","json")
        .replaceAll("\\{" + "tenant_id" + "\\}",apiInvoker.escapeString(tenant_id.toString()))
        .replaceAll("\\{" + "site_id" + "\\}",apiInvoker.escapeString(site_id.toString()))
        .replaceAll("\\{" + "mesh_id" + "\\}",apiInvoker.escapeString(mesh_id.toString()))
        .replaceAll("\\{" + "device_id" + "\\}",apiInvoker.escapeString(device_id.toString()));
        
        // query params
		Map<String, String> queryParams = new HashMap<String, String>();
		// header params
		Map<String, String> headerParams = new HashMap<String, String>();
		
		if (multiple != null && !"null".equals(String.valueOf(multiple))) {
			queryParams.put("multiple", String.valueOf(multiple));
		}
		// ack is added only when non-null, and its string form drives the flags below. For
		// example, ack=false stores "false".
		if (ack != null && !"null".equals(String.valueOf(ack))) {
			queryParams.put("ack", String.valueOf(ack));
		}
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
		headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
        String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

        // ack=true makes ackRequested true. ack=false makes ackPresent true and ackRequested
        // false, which sends every 200 or 202 reply to the accept-only branch. A null ack leaves
        // both false, so the reply is routed by status alone.
        final boolean ackRequested = (queryParams.get("ack") != null) && (queryParams.get("ack").equals("true"));
        final boolean ackPresent = queryParams.get("ack") != null;
        final Boolean isMulticast = multiple != null && multiple > 1;
        
        // Construct ResponseCallbackAdapter
        final ApiInvoker.ApiResponseCallback rspCallback = new ApiInvoker.ApiResponseCallback(){
            @Override
            @SneakyThrows
            public void onResponse(ApiInvoker.ApiResponse rsp) {
                ErrorResponse error = null;
                if(rsp.errResponse != null){
                    error = (ErrorResponse) ApiInvoker.deserialize(rsp.errResponse, "ErrorResponse", ErrorResponse.class);
                }
                if(rsp.status != 200 && rsp.status != 202){
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(rsp.status, rsp.requestID, error);
                    }
                    return;
                }
                
                // just accept() call w/o ack
                if (ackPresent && !ackRequested) {
                    // With ack=false the send is reported with status 0, no body is decoded, and
                    // callback is never invoked.
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(0, rsp.requestID, error);
                    }
                    return;
                }
                
                // json ack as answ
                if (rsp.status == 202){
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(0, rsp.requestID, error);
                    }
                    try {
                    	// On this path the link body, not the acknowledgement, is decoded. The
                    	// ActuatorValueAckResponse arrives only through the nested callback.
                    	ResponseLink link = (ResponseLink) ApiInvoker.deserialize(rsp.response, "", ResponseLink.class);
                    	final ErrorResponse finalError = error;
                        ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMulticast, link, rsp.requestID, 
                            new ApiInvoker.ApiResponseCallback() {
                                @Override
                                @SneakyThrows
                                public void onResponse(ApiInvoker.ApiResponse rsp2) {
                                    //chose ack msg
                                    if (rsp2.status == 200) {
                                        try {
                                            ActuatorValueAckResponse ackRsp = null;
                                            // The acknowledgement is decoded as the same
                                            // ActuatorValueAckResponse type as on the direct 200
                                            // path, so callback sees one type either way.
                                            ackRsp = (ActuatorValueAckResponse) ApiInvoker.deserialize(rsp2.response, "", ActuatorValueAckResponse.class);
                                                if(callback != null){
                                                    callback.onAckReceived(ackRsp, 0, rsp2.requestID, finalError);
                                            }
                                                return;
                                        } catch (ApiException ex) {
                                            throw ex;
                                        }
                                    }
                                  
                                    if(callback != null){
                                            // A non-200 follow-up gives callback a null response
                                            // with that status, together with the error from the
                                            // first reply.
                                            callback.onAckReceived(null, rsp2.status, rsp2.requestID, finalError);
                                    }
                                }
                        });
                    } catch (ApiException ex) {
                        throw ex;
                    }
                    return;
                }
                 //json response as answ
                if (rsp.status == 200){
                    try {
                        ActuatorValueAckResponse valueAck = null;
                        // This reply already holds the acknowledgement, so requestSentCallback is
                        // skipped and only callback is told, with status 0.
                        valueAck = (ActuatorValueAckResponse) ApiInvoker.deserialize(rsp.response, "", ActuatorValueAckResponse.class);
                        if(callback != null){
                            callback.onAckReceived(valueAck, 0, rsp.requestID, error);
                        }
                        return;
                    } catch (ApiException ex) {
                        throw ex;
                    }
                }
            }
        };
        
        Integer sequenceNumber;
        try {
            // The POST is issued with the ack and multiple entries in queryParams. The returned
            // sequence number is passed back to the caller.
            sequenceNumber = apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, requestBody, headerParams, accept, rspCallback);
        } catch (ApiException ex) {
            throw ex;
        }
        return sequenceNumber;
    }
    
}
