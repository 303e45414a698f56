/*
 * Sends power-model messages (get state, set state, toggle state) to one mesh device as POST
 * requests and routes each reply to two optional caller callbacks. Each public method fills a path
 * template with the tenant, site, mesh and device ids. It adds the multiple and ack query
 * parameters and the headers, then hands all of it to the shared ApiInvoker together with a
 * response callback. That callback sorts replies by HTTP status. A 202 reports the request as sent
 * and follows a ResponseLink through ResponseLinkHandler to collect the state. A 200 delivers the
 * state directly, and any other status goes to the sent callback with its code.
 */
package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.PowerSetStateRequest;
import com.calterex.internal.mesh.client.api.model.PowerStateResponse;
import com.calterex.internal.mesh.client.api.model.PowerStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.impl.ApiInvoker;
import com.calterex.internal.mesh.client.impl.ResponseLinkHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields. Each call reads the ApiInvoker instance and the server URL afresh, so calls
 * share only what those objects hold.
 */
public class PowerModelApi {

  /**
   * Send a POWER Get State message to a mesh device. 
   * 
   * @param tenantId 
   * @param siteId 
   * @param meshId 
   * @param deviceId 
   * @param applicationCode sent as the CsrmeshApplicationCode header
   * @param multiple tag this message as being sent to multiple devices
   * @param requestSentCallback A callback used to notify the caller when the request was sent or failed.
   * @param stateCallback A callback used to send the response to the caller when the ack response was received.
   * @return the request id
   */
  public int getState (String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple 
  		, RequestSentCallback requestSentCallback
  		, PowerStateResponseCallback stateCallback
  		) {
   // Everything in this body lands in the outer catch and is rethrown unchanged through
   // sneakyThrow. That includes the NullPointerException raised when a null tenantId, siteId,
   // meshId or deviceId has toString called on it, so the caller sees the original exception
   // without it being declared.
   try {
  	
    ApiInvoker apiInvoker = ApiInvoker.getInstance();
    // basePath, accept and headerParams are captured by the callbacks below and reused when the
    // response link is followed, so the follow-up request goes to the same server with the same
    // headers. In the path each escaped id replaces its placeholder, so tenantId "t1" yields
    // /tenants/t1/....
    String basePath = Config.getCNCServerUrl();

    // create path and map variables
    String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/power/messages/get_state".replaceAll("\\{format\\}","json").replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString())).replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString())).replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString())).replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

    // query params
    Map<String, String> queryParams = new HashMap<String, String>();
        Map headerParams = new HashMap();

    
    // A null multiple leaves the parameter out, and multiple 3 adds multiple=3. An Integer's text
    // is never "null", so the second test passes for every non-null value.
    if (multiple != null && !"null".equals(multiple.toString()))
      queryParams.put("multiple", multiple.toString());
    // applicationCode is stored as given, including null, since HashMap accepts null values.
    headerParams.put("CsrmeshApplicationCode", applicationCode);

    // Removing "mediaType=" and the braces leaves application/vnd.csrmesh.vd07r24+json. The same
    // value is sent as the Accept header and as the separate accept argument.
    headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
    
    String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
    // getState never puts an ack entry in queryParams, so ack and isAckPresent are both false
    // here. Every 200 or 202 reply therefore takes the acknowledgement handling, not the
    // fire-and-forget branch.
    boolean ack = queryParams.get("ack") != null && queryParams.get("ack").equals("true") ? true : false;
    boolean isAckPresent = queryParams.get("ack") != null ? true : false;
    // Only more than one device counts as multiple. Multiple 2 gives true, while 1 or null gives
    // false, even though 1 is still sent as a query parameter.
    Boolean isMultiple = multiple != null && multiple > 1 ? true : false;

    try {
		// The int from invokeAPI is returned as the request id. Results reach the caller only
		// through the two callbacks, never through this return value.
		return  apiInvoker.invokeAPI(
				basePath,
				path, 
		        "POST", 
		        queryParams, 
		        null, 
		        headerParams, 
		        accept, 
		        new ApiInvoker.ApiResponseCallback()
		        {
		        	@Override
		            public void onResponse( ApiInvoker.ApiResponse returnVal)
		            {
		             // A failure while handling the reply, such as a body that will not
		             // deserialize, is rethrown through sneakyThrow to whoever invoked onResponse.
		             // Neither callback is told about it.
		             try {
	            	// Deserialize errResponse if present.
		            ErrorResponse errResponse = null;
		        	if (returnVal.errResponse != null) {
		        		// The error body is parsed whatever the status, so a callback can receive
		        		// a non-null ErrorResponse alongside code 0.
		        		errResponse = (ErrorResponse) ApiInvoker.deserialize(returnVal.errResponse, "ErrorResponse", ErrorResponse.class);
		        	}
		        	
		            // Only 200 and 202 count as success. A 404, for example, skips to the final
		            // else and is reported through onRequestSent with code 404.
		            if ((returnVal.status == 200)||(returnVal.status == 202)) 
		            {
		                if(isAckPresent && !ack) {
		                    // If 'ack' is present and set to false, it is a fire and 
		                    // forget request: report it as sent without waiting 
		                    // for an acknowledgement
		                    if (requestSentCallback != null){
		                    	requestSentCallback.onRequestSent(0, returnVal.requestID, errResponse);
		                    }
		                }
		                else {
		                    // On 202 the caller is first told the request was sent with code 0,
		                    // then the state is fetched through the link. On 200 the state is
		                    // already in the body and onRequestSent is not called at all.
		                    if(returnVal.status == 202)
		                    {
		                        if (requestSentCallback != null){
		                        	requestSentCallback.onRequestSent(0, returnVal.requestID, errResponse);
		                        }
		                        // The acknowledgement is fetched through the returned response link
		                        try
		                        {
		                            // If the 202 body does not deserialize as a ResponseLink, the
		                            // exception leaves through the handler's catch. The link is
		                            // then never followed and stateCallback is never called.
		                            ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(returnVal.response, "", ResponseLink.class);
		                            // errResponse is assigned twice, so it is not effectively
		                            // final and the anonymous class below cannot capture it. This
		                            // copy carries it into the follow-up callback.
		                            ErrorResponse errResponseFinal = errResponse;
		                            // The headers, isMultiple and the request id of the 202 reply
		                            // go along with the link. The nested callback receives
		                            // whatever reply the handler passes back.
		                            ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, 
		                                                                                    basePath, 
		                                                                                    accept, 
		                                                                                    headerParams, 
		                                                                                    isMultiple, 
		                                                                                    responseLink, 
		                                                                                    returnVal.requestID, 
		                                                                                    new ApiInvoker.ApiResponseCallback()
		                            {
		                            	// This returnVal shadows the outer one: its status and
		                            	// requestID belong to the reply fetched through the link,
		                            	// not to the original 202.
		                            	@Override
		                                public void onResponse(ApiInvoker.ApiResponse returnVal)
		                                {
		                                  try {
		                                    // A 200 from the link delivers the parsed state with
		                                    // code 0. Any other status delivers a null state with
		                                    // that status as the code, so callers must check the
		                                    // code before using the state.
		                                    if (returnVal.status == 200) {
		                                    	try {
			                                        PowerStateResponse stateResponse = (PowerStateResponse) ApiInvoker.deserialize(returnVal.response, "", PowerStateResponse.class);
			                                        if(stateCallback != null)
			                                        	stateCallback.onAckReceived(stateResponse, 0, returnVal.requestID, errResponseFinal);
		                                    	}
		                                    	catch (ApiException e) {
		                                            throw e;
		                                    	}
		                           		    } else {
	                                            if(stateCallback != null)
	                                            	stateCallback.onAckReceived(null, returnVal.status, returnVal.requestID, errResponseFinal);
		                                    }
		                                  } catch (Throwable thrown) {
		                                    throw sneakyThrow(thrown);
		                                  }
		                                }
		                            });
		                        }
		                        catch (ApiException e) {
		                            throw e;
		                        }
		                    }
		                    else if(returnVal.status == 200)
		                    {
		                    	try {
		                            // The body of a direct 200 is already the state and is
		                            // delivered with code 0 and the error parsed above.
		                            PowerStateResponse stateResponse = (PowerStateResponse) ApiInvoker.deserialize(returnVal.response, "", PowerStateResponse.class);
                                    if(stateCallback != null)
                                    	stateCallback.onAckReceived(stateResponse, 0, returnVal.requestID, errResponse);
		                    	}
		                    	catch (ApiException e) {
		                            throw e;
		                    	}
		                    }
		                }
		            }
		            else {
		                // Non-success statuses reach only onRequestSent; stateCallback is never
		                // invoked for them.
		                if (requestSentCallback != null){
		                	requestSentCallback.onRequestSent(returnVal.status, returnVal.requestID, errResponse);
		                }
		            }
		             } catch (Throwable thrown) {
		                 throw sneakyThrow(thrown);
		             }
		        }
		    }
		);
    }
    catch (ApiException e) {
        // ApiException is rethrown as is; every other throwable is rethrown unchanged by the outer
        // catch.
        throw e;
    }
   } catch (Throwable thrown) {
       throw sneakyThrow(thrown);
   }

  }
  /**
   * Send a set state message 
   * 
   * @param tenantId 
   * @param siteId 
   * @param meshId 
   * @param deviceId 
   * @param applicationCode sent as the CsrmeshApplicationCode header
   * @param multiple tag this message as being sent to multiple devices
   * @param ack Ask the CNC Server for confirmation
   * @param message the set state request body
   * @param requestSentCallback A callback used to notify the caller when the request was sent or failed.
   * @param stateCallback A callback used to send the response to the caller when the ack response was received.
   * @return the request id
   */
  public int setState (String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, Boolean ack, PowerSetStateRequest message 
  		, RequestSentCallback requestSentCallback
  		, PowerStateResponseCallback stateCallback
  		) {
   // Follows the same flow as getState with two differences: message is sent as the request body,
   // and the optional ack parameter can switch the reply handling to fire-and-forget.
   try {
  	
    ApiInvoker apiInvoker = ApiInvoker.getInstance();
    String basePath = Config.getCNCServerUrl();

    // create path and map variables
    String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/power/messages/set_state".replaceAll("\\{format\\}","json").replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString())).replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString())).replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString())).replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

    // query params
    Map<String, String> queryParams = new HashMap<String, String>();
        Map headerParams = new HashMap();

    
    if (multiple != null && !"null".equals(multiple.toString()))
      queryParams.put("multiple", multiple.toString());
    // ack FALSE adds ack=false, ack TRUE adds ack=true, and null adds nothing.
    if (ack != null && !"null".equals(ack.toString()))
      queryParams.put("ack", ack.toString());
    headerParams.put("CsrmeshApplicationCode", applicationCode);

    headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
    
    String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
    // True only when ack is Boolean.TRUE, which gives the text "true".
    boolean ackRequested = queryParams.get("ack") != null && queryParams.get("ack").equals("true") ? true : false;
    // Trace: with ack false, isAckPresent is true and ackRequested is false, so a 200 or 202 only
    // triggers onRequestSent with code 0 and no state is fetched. ack true or null falls through
    // to the 202/200 handling.
    boolean isAckPresent = queryParams.get("ack") != null ? true : false;
    Boolean isMultiple = multiple != null && multiple > 1 ? true : false;

    try {
		// The setState request is the one of the three that passes a non-null body; message is
		// handed to invokeAPI as given.
		return  apiInvoker.invokeAPI(
				basePath,
				path, 
		        "POST", 
		        queryParams, 
		        message, 
		        headerParams, 
		        accept, 
		        new ApiInvoker.ApiResponseCallback()
		        {
		        	@Override
		            public void onResponse( ApiInvoker.ApiResponse returnVal)
		            {
		             try {
	            	// Deserialize errResponse if present.
		            ErrorResponse errResponse = null;
		        	if (returnVal.errResponse != null) {
		        		errResponse = (ErrorResponse) ApiInvoker.deserialize(returnVal.errResponse, "ErrorResponse", ErrorResponse.class);
		        	}
		        	
		            if ((returnVal.status == 200)||(returnVal.status == 202)) 
		            {
		                // In this branch even a 200 body is not parsed, so stateCallback never
		                // runs for a fire-and-forget request.
		                if(isAckPresent && !ackRequested) {
		                    // If 'ack' is present and set to false, it is a fire and 
		                    // forget request: report it as sent without waiting 
		                    // for an acknowledgement
		                    if (requestSentCallback != null){
		                    	requestSentCallback.onRequestSent(0, returnVal.requestID, errResponse);
		                    }
		                }
		                else {
		                    // As in getState: 202 means report sent, then follow the link; 200
		                    // means deliver the state now with no sent notice.
		                    if(returnVal.status == 202)
		                    {
		                        if (requestSentCallback != null){
		                        	requestSentCallback.onRequestSent(0, returnVal.requestID, errResponse);
		                        }
		                        // The acknowledgement is fetched through the returned response link
		                        try
		                        {
		                            ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(returnVal.response, "", ResponseLink.class);
		                            // Final copy so the anonymous callback below can capture the
		                            // error parsed from the 202 reply.
		                            ErrorResponse errResponseFinal = errResponse;
		                            ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, 
		                                                                                    basePath, 
		                                                                                    accept, 
		                                                                                    headerParams, 
		                                                                                    isMultiple, 
		                                                                                    responseLink, 
		                                                                                    returnVal.requestID, 
		                                                                                    new ApiInvoker.ApiResponseCallback()
		                            {
		                            	@Override
		                                public void onResponse(ApiInvoker.ApiResponse returnVal)
		                                {
		                                  try {
		                                    // Status and requestID here come from the link reply.
		                                    // A non-200 delivers a null state with that status.
		                                    if (returnVal.status == 200) {
		                                    	try {
			                                        PowerStateResponse stateResponse = (PowerStateResponse) ApiInvoker.deserialize(returnVal.response, "", PowerStateResponse.class);
			                                        if(stateCallback != null)
			                                        	stateCallback.onAckReceived(stateResponse, 0, returnVal.requestID, errResponseFinal);
		                                    	}
		                                    	catch (ApiException e) {
		                                            throw e;
		                                    	}
		                           		    } else {
	                                            if(stateCallback != null)
	                                            	stateCallback.onAckReceived(null, returnVal.status, returnVal.requestID, errResponseFinal);
		                                    }
		                                  } catch (Throwable thrown) {
		                                    throw sneakyThrow(thrown);
		                                  }
		                                }
		                            });
		                        }
		                        catch (ApiException e) {
		                            throw e;
		                        }
		                    }
		                    else if(returnVal.status == 200)
		                    {
		                    	try {
		                            PowerStateResponse stateResponse = (PowerStateResponse) ApiInvoker.deserialize(returnVal.response, "", PowerStateResponse.class);
                                    if(stateCallback != null)
                                    	stateCallback.onAckReceived(stateResponse, 0, returnVal.requestID, errResponse);
		                    	}
		                    	catch (ApiException e) {
		                            throw e;
		                    	}
		                    }
		                }
		            }
		            else {
		                // Statuses other than 200 and 202 are passed through as the code, with
		                // stateCallback left untouched.
		                if (requestSentCallback != null){
		                	requestSentCallback.onRequestSent(returnVal.status, returnVal.requestID, errResponse);
		                }
		            }
		             } catch (Throwable thrown) {
		                 throw sneakyThrow(thrown);
		             }
		        }
		    }
		);
    }
    catch (ApiException e) {
        throw e;
    }
   } catch (Throwable thrown) {
       // Null ids and any failure before invokeAPI returns are rethrown here unchanged.
       throw sneakyThrow(thrown);
   }

  }
  /**
   * Send a toggle state message 
   * 
   * @param tenantId 
   * @param siteId 
   * @param meshId 
   * @param deviceId 
   * @param applicationCode sent as the CsrmeshApplicationCode header
   * @param multiple tag this message as being sent to multiple devices
   * @param ack Ask the CNC Server for confirmation
   * @param requestSentCallback A callback used to notify the caller when the request was sent or failed.
   * @param stateCallback A callback used to send the response to the caller when the ack response was received.
   * @return the request id
   */
  public int toggleState (String tenantId, String siteId, String meshId, String deviceId, String applicationCode, Integer multiple, Boolean ack 
  		, RequestSentCallback requestSentCallback
  		, PowerStateResponseCallback stateCallback
  		) {
   // Same flow as setState, but with no request body: invokeAPI receives null for it, and ack
   // alone chooses between fire-and-forget and waiting for the state.
   try {
  	
    ApiInvoker apiInvoker = ApiInvoker.getInstance();
    String basePath = Config.getCNCServerUrl();

    // create path and map variables
    String path = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/power/messages/toggle_state".replaceAll("\\{format\\}","json").replaceAll("\\{" + "tenant_id" + "\\}", apiInvoker.escapeString(tenantId.toString())).replaceAll("\\{" + "site_id" + "\\}", apiInvoker.escapeString(siteId.toString())).replaceAll("\\{" + "mesh_id" + "\\}", apiInvoker.escapeString(meshId.toString())).replaceAll("\\{" + "device_id" + "\\}", apiInvoker.escapeString(deviceId.toString()));

    // query params
    Map<String, String> queryParams = new HashMap<String, String>();
        Map headerParams = new HashMap();

    
    if (multiple != null && !"null".equals(multiple.toString()))
      queryParams.put("multiple", multiple.toString());
    // ack false sends ack=false and later takes the fire-and-forget branch; null omits the
    // parameter and waits for the state.
    if (ack != null && !"null".equals(ack.toString()))
      queryParams.put("ack", ack.toString());
    headerParams.put("CsrmeshApplicationCode", applicationCode);

    headerParams.put("Accept", "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""));
    
    String accept = "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "");
    boolean ackRequested = queryParams.get("ack") != null && queryParams.get("ack").equals("true") ? true : false;
    boolean isAckPresent = queryParams.get("ack") != null ? true : false;
    // multiple 1 still sends multiple=1 but gives isMultiple false; only values above 1 give true.
    Boolean isMultiple = multiple != null && multiple > 1 ? true : false;

    try {
		return  apiInvoker.invokeAPI(
				basePath,
				path, 
		        "POST", 
		        queryParams, 
		        null, 
		        headerParams, 
		        accept, 
		        new ApiInvoker.ApiResponseCallback()
		        {
		        	@Override
		            public void onResponse( ApiInvoker.ApiResponse returnVal)
		            {
		             try {
	            	// Deserialize errResponse if present.
		            ErrorResponse errResponse = null;
		        	if (returnVal.errResponse != null) {
		        		errResponse = (ErrorResponse) ApiInvoker.deserialize(returnVal.errResponse, "ErrorResponse", ErrorResponse.class);
		        	}
		        	
		            if ((returnVal.status == 200)||(returnVal.status == 202)) 
		            {
		                // Fire-and-forget: both 200 and 202 produce onRequestSent with code 0 and
		                // nothing else.
		                if(isAckPresent && !ackRequested) {
		                    // If 'ack' is present and set to false, it is a fire and 
		                    // forget request: report it as sent without waiting 
		                    // for an acknowledgement
		                    if (requestSentCallback != null){
		                    	requestSentCallback.onRequestSent(0, returnVal.requestID, errResponse);
		                    }
		                }
		                else {
		                    // A 202 without ack=false notifies the sent callback, then hands the
		                    // link to ResponseLinkHandler to collect the state.
		                    if(returnVal.status == 202)
		                    {
		                        if (requestSentCallback != null){
		                        	requestSentCallback.onRequestSent(0, returnVal.requestID, errResponse);
		                        }
		                        // The acknowledgement is fetched through the returned response link
		                        try
		                        {
		                            ResponseLink responseLink = (ResponseLink) ApiInvoker.deserialize(returnVal.response, "", ResponseLink.class);
		                            ErrorResponse errResponseFinal = errResponse;
		                            ResponseLinkHandler.getInstance().responseWithApiClient(apiInvoker, 
		                                                                                    basePath, 
		                                                                                    accept, 
		                                                                                    headerParams, 
		                                                                                    isMultiple, 
		                                                                                    responseLink, 
		                                                                                    returnVal.requestID, 
		                                                                                    new ApiInvoker.ApiResponseCallback()
		                            {
		                            	@Override
		                                public void onResponse(ApiInvoker.ApiResponse returnVal)
		                                {
		                                  try {
		                                    if (returnVal.status == 200) {
		                                    	try {
			                                        PowerStateResponse stateResponse = (PowerStateResponse) ApiInvoker.deserialize(returnVal.response, "", PowerStateResponse.class);
			                                        if(stateCallback != null)
			                                        	stateCallback.onAckReceived(stateResponse, 0, returnVal.requestID, errResponseFinal);
		                                    	}
		                                    	catch (ApiException e) {
		                                            throw e;
		                                    	}
		                           		    } else {
	                                            // A link reply other than 200 is delivered as a null
	                                            // state with its status as the code.
	                                            if(stateCallback != null)
	                                            	stateCallback.onAckReceived(null, returnVal.status, returnVal.requestID, errResponseFinal);
		                                    }
		                                  } catch (Throwable thrown) {
		                                    throw sneakyThrow(thrown);
		                                  }
		                                }
		                            });
		                        }
		                        catch (ApiException e) {
		                            throw e;
		                        }
		                    }
		                    else if(returnVal.status == 200)
		                    {
		                    	try {
		                            PowerStateResponse stateResponse = (PowerStateResponse) ApiInvoker.deserialize(returnVal.response, "", PowerStateResponse.class);
                                    if(stateCallback != null)
                                    	stateCallback.onAckReceived(stateResponse, 0, returnVal.requestID, errResponse);
		                    	}
		                    	catch (ApiException e) {
		                            throw e;
		                    	}
		                    }
		                }
		            }
		            else {
		                if (requestSentCallback != null){
		                	// Failure statuses such as 500 are reported as onRequestSent with code
		                	// 500.
		                	requestSentCallback.onRequestSent(returnVal.status, returnVal.requestID, errResponse);
		                }
		            }
		             } catch (Throwable thrown) {
		                 throw sneakyThrow(thrown);
		             }
		        }
		    }
		);
    }
    catch (ApiException e) {
        throw e;
    }
   } catch (Throwable thrown) {
       // As in the other methods, null ids and invoker failures surface to the caller unchanged.
       throw sneakyThrow(thrown);
   }

  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so the original throwable is thrown as is. At each throw
    // sneakyThrow(...) site, T is inferred as RuntimeException, which lets checked exceptions
    // escape without being declared. The RuntimeException return type only lets callers write
    // throw so the compiler accepts the flow; the method never returns normally.
    throw (T) thrown;
  }
  
}
