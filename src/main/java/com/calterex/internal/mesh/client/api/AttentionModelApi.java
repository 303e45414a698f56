/*
 * Sends the attention model's set_state message for one mesh device as a POST to the server URL
 * from Config, and delivers the reply through two callbacks. setState builds the path from escaped
 * ids, adds the optional multiple parameter and the application-code and Accept headers, and
 * passes a response handler to invokeAPI. That handler routes by HTTP status. Anything other than
 * 200 or 202 goes only to the RequestSentCallback. A 202 is reported as sent and its ResponseLink
 * is followed by ResponseLinkHandler. A 200 body is decoded at once as an AttentionStateResponse.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.AttentionSetStateRequest;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponse;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class AttentionModelApi {  

    /**
	 * @param tenant_id (required)
	 * @param site_id (required)
	 * @param mesh_id (required)
	 * @param device_id (required)
	 * @param csrmeshApplicationCode (required)
	 * @param multiple (optional)
	 */
	@SneakyThrows
	public int setState (String tenant_id, String site_id, String mesh_id, String device_id, String csrmeshApplicationCode, Integer multiple, AttentionSetStateRequest requestBody, RequestSentCallback requestSentCallback, final AttentionStateResponseCallback callback) {

        ApiInvoker apiInvoker = ApiInvoker.getInstance();
        String serverUrl = Config.getCNCServerUrl();
        // Ids are escaped before they are substituted. A null id throws NullPointerException on
        // toString() before anything is sent.
        String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/attention/messages/set_state"
        .replaceAll("\\{" + "format" + "\\}","json")
        .replaceAll("\\{" + "tenant_id" + "\\}",apiInvoker.escapeString(tenant_id.toString()))
        .replaceAll("\\{" + "site_id" + "\\}",apiInvoker.escapeString(site_id.toString()))
        .replaceAll("\\{" + "mesh_id" + "\\}",apiInvoker.escapeString(mesh_id.toString()))
        .replaceAll("\\{" + "device_id" + "\\}",apiInvoker.escapeString(device_id.toString()));
        
        // query params
		Map<String, String> queryParams = new HashMap<String, String>();
		// header params
		Map<String, String> headerParams = new HashMap<String, String>();
		
		// multiple is sent only when given. For example, multiple=2 stores "2" and makes
		// isMulticast true.
		if (multiple != null && !"null".equals(String.valueOf(multiple))) {
			queryParams.put("multiple", String.valueOf(multiple));
		}
		headerParams.put("CsrmeshApplicationCode", csrmeshApplicationCode);
		// The braces and "mediaType=" are removed, leaving application/vnd.csrmesh.vd07r24+json
		// for the header and the accept argument.
		headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
        String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");

        // Both flags are read from the query map, so only entries put into it above can set them.
        final boolean ack = (queryParams.get("ack") != null) && (queryParams.get("ack").equals("true"));
        final boolean ackPresent = queryParams.get("ack") != null;
        // Only a multiple above 1 counts as multicast. 1 or null gives false.
        final Boolean isMulticast = multiple != null && multiple > 1;
        
        // Construct ResponseCallbackAdapter
        final ApiInvoker.ApiResponseCallback rspCallback = new ApiInvoker.ApiResponseCallback(){
            // This local and the others it uses are captured by the anonymous classes, so they
            // must stay effectively final.
            @Override
            @SneakyThrows
            public void onResponse(ApiInvoker.ApiResponse rsp) {
                ErrorResponse error = null;
                if(rsp.errResponse != null){
                    // The error body is decoded before the status checks so that it reaches
                    // whichever callback ends up being called.
                    error = (ErrorResponse) ApiInvoker.deserialize(rsp.errResponse, "ErrorResponse", ErrorResponse.class);
                }
                // For a failure such as 500, only requestSentCallback hears of it, with that
                // status.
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
                    // On a 202 the send is reported with status 0 before the link is followed. The
                    // attention state comes later through the nested callback.
                    if(requestSentCallback != null){
                        requestSentCallback.onRequestSent(0, rsp.requestID, error);
                    }
                    try {
                    	ResponseLink link = (ResponseLink) ApiInvoker.deserialize(rsp.response, "", ResponseLink.class);
                    	// The copy exists because error is reassigned above and so cannot be
                    	// captured directly.
                    	final ErrorResponse finalError = error;
                        ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, serverUrl, accept, headerParams, isMulticast, link, rsp.requestID, 
                            new ApiInvoker.ApiResponseCallback() {
                                @Override
                                @SneakyThrows
                                public void onResponse(ApiInvoker.ApiResponse rsp2) {
                                    //chose ack msg
                                    if (rsp2.status == 200) {
                                        // A 200 follow-up is decoded as AttentionStateResponse and
                                        // passed on with status 0.
                                        try {
                                            AttentionStateResponse ackRsp = null;
                                            ackRsp = (AttentionStateResponse) ApiInvoker.deserialize(rsp2.response, "", AttentionStateResponse.class);
                                                if(callback != null){
                                                    callback.onAckReceived(ackRsp, 0, rsp2.requestID, finalError);
                                            }
                                                return;
                                        } catch (ApiException ex) {
                                            throw ex;
                                        }
                                    }
                                  
                                    // Other follow-up statuses reach callback with a null response
                                    // and the original error.
                                    if(callback != null){
                                            callback.onAckReceived(null, rsp2.status, rsp2.requestID, finalError);
                                    }
                                }
                        });
                    } catch (ApiException ex) {
                        // The exception is rethrown unchanged. When decoding fails, neither
                        // callback is called for this reply.
                        throw ex;
                    }
                    return;
                }
                 //json response as answ
                if (rsp.status == 200){
                    // A 200 holds the state directly, so requestSentCallback is skipped and
                    // callback gets it with status 0.
                    try {
                        AttentionStateResponse attentionState = null;
                        attentionState = (AttentionStateResponse) ApiInvoker.deserialize(rsp.response, "", AttentionStateResponse.class);
                        if(callback != null){
                            callback.onAckReceived(attentionState, 0, rsp.requestID, error);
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
            // invokeAPI returns the sequence number that setState hands back. Replies arrive
            // through rspCallback.
            sequenceNumber = apiInvoker.invokeAPI(serverUrl, path, "POST", queryParams, requestBody, headerParams, accept, rspCallback);
        } catch (ApiException ex) {
            throw ex;
        }
        return sequenceNumber;
    }
    
}
