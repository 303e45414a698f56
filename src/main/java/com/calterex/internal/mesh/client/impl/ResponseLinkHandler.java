/*
 * Polls a status URL taken from a ResponseLink with repeated GET requests until the server reports
 * completion or the retry limit is reached. responseWithApiClient records each poll as a
 * PendingRequest in pendingRequests under the caller's request id, then calls sendRequest. The
 * response callback looks that entry up again by id and either finishes it, gives up on it, or
 * schedules a RetryTask on the shared timer, which calls sendRequest once more. The map entry is
 * removed on every final outcome, so it only holds polls still in progress.
 */
package com.calterex.internal.mesh.client.impl;

import android.os.Build;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class ResponseLinkHandler {	
	/**
	 * Per-poll state shared between the first send, each response callback and each retry.
	 * attempts starts at 1 and rises by one before every retry.
	 */
	private static class PendingRequest {
		private ApiInvoker invoker;
		private String url;
		private String serverUrl;
		private String contentType;
		private ApiInvoker.ApiResponseCallback callback;
		private Map<String, String> headers;
		private Integer attempts;
		private Date lastAttempt;
		private Boolean notifyIntermediate;
		private Integer requestId;
	}	
	
	/**
	 * Keyed by the caller's request id. A second poll started with an id already present replaces
	 * the earlier entry.
	 */
	private ConcurrentHashMap<Integer, PendingRequest> pendingRequests;
	/**
	 * Created eagerly at class load. getInstance is the only way to reach it, because the
	 * constructor is private.
	 */
	private static ResponseLinkHandler instance = new ResponseLinkHandler();
	// One daemon thread runs the retries of every poll.
	private final Timer retryTimer = new Timer(true);
	private ResponseLinkHandler() {
		synchronized (this) {
			pendingRequests = new ConcurrentHashMap<Integer, PendingRequest>();
		}
	}
	
	/**
	 * Guesses from Build fields whether the app runs in an Android emulator. Any one match is
	 * enough.
	 */
	private static boolean isEmulator() {
	    return Build.FINGERPRINT.startsWith("generic")
	            || Build.FINGERPRINT.startsWith("unknown")
	            || Build.MODEL.contains("google_sdk")
	            || Build.MODEL.contains("Emulator")
	            || Build.MODEL.contains("Android SDK built for x86")
	            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
	            || "google_sdk".equals(Build.PRODUCT);
	}


	public static ResponseLinkHandler getInstance() {
		return instance;
	}
	
	/**
	 * Issues one GET of request.url. The callback decides what follows using the entry stored
	 * under request.requestId, not the request object passed in.
	 */
	void sendRequest(final PendingRequest request) throws ApiException {
		final String contentType = request.contentType;
		final Integer requestId = request.requestId;
		CSRLog.v("ResponseLinkHandler", "Submitting request url : " + request.url);
		CSRLog.v("ResponseLinkHandler", "Submitting request headers : " + request.headers);
		CSRLog.v("ResponseLinkHandler", "Submitting request content type : " + contentType);
		// GET with no query parameters and no body. The stored headers and content type are passed
		// on each attempt.
		request.invoker.invokeAPI("", request.url, "GET", new HashMap<String, String>(), null, request.headers, contentType, new ApiInvoker.ApiResponseCallback() {
			
			@Override
			public void onResponse(ApiInvoker.ApiResponse response) {
				
				// Looked up by id because the callback runs later, after the entry may have been
				// updated by earlier attempts.
				PendingRequest pendingRequest = pendingRequests.get(requestId);
				
				response.requestID = pendingRequest.requestId; // Fill in the application requestId
				
				CSRLog.v("ResponseLinkHandler", "Response received status: " + response.status);				
				CSRLog.v("ResponseLinkHandler", "Response received data: " + response.response);				
				 
				boolean isPending = true;
				boolean isNotEmpty = false;
				
				if (response.status == 200) {
					JsonNode rootNode;
					try {
						rootNode = new ObjectMapper().readTree(response.response);
		        		// Still pending unless the JSON field "status" equals "Completed",
		        		// ignoring case. For example, {"status":"completed"} ends the poll.
		        		isPending = !rootNode.path("status").textValue().equalsIgnoreCase("Completed");

		        		// Iterating an object node visits its field values. isNotEmpty turns true
		        		// if any top-level field is a non-empty array, e.g.
		        		// {"status":"Running","items":[1]}.
		        		for (final JsonNode node : rootNode) {
		        		    if (node != null && node.isArray() && node.size() > 0) {
		        		    	isNotEmpty = true;
		        		    	break;
		        		    }
		        		}
					} catch (IOException e) {
						// A body that is not JSON ends the poll: the caller gets it as a final
						// reply with status 500.
						pendingRequests.remove(requestId);
						response.status = 500;
						pendingRequest.callback.onResponse(response);
						return;
					}	
				}
				
				// A 200 reply marked complete is the final answer, passed to the caller unchanged.
				if (response.status == 200 && isPending == false) {
					pendingRequest.callback.onResponse(response);
					pendingRequests.remove(requestId);
					return;
			   	}
			   	else if (pendingRequest.attempts >= Config.getMaxRetryAttempts()) {
			   		CSRLog.v("ResponseLinkHandler", "Max attempt: " + Config.getMaxRetryAttempts() + " exceeded");
			   		pendingRequests.remove(requestId);
			   		// A last reply without array data loses its body. A 200 status becomes 504,
			   		// and any other status is kept. A reply with array data is passed on as it is.
			   		if (isNotEmpty == false) {
				   		if (response.status == 200) {
				   			response.status =504; // Gateway Timeout
				   		}
			   			response.response = null;
			   		}
			   		pendingRequest.callback.onResponse(response);
			   		return;
			   	}
			   	else {
			   		// With notifyIntermediate set, the caller also sees each non-final reply
			   		// before the next attempt.
			   		if (pendingRequest.notifyIntermediate == true)
			   			pendingRequest.callback.onResponse(response);
			   		
			   		class RetryTask extends TimerTask {
			   			private PendingRequest request = null;
			   			
			   			RetryTask (PendingRequest request) {
			   				this.request = request;
			   			}
			   			
			   			public void run() {
			   				// Counts the attempt before sending, so the limit check in the next
			   				// callback sees the new total.
			   				request.attempts++;
			   				request.lastAttempt = new Date();
			   				CSRLog.v("ResponseLinkHandler", "Submitting request url :" + request.url + " Attempt : " + request.attempts);
			   				
			   				// TimerTask.run cannot throw a checked exception, so ApiException has
			   				// to be caught here.
			   				try {
								ResponseLinkHandler.getInstance().sendRequest(request);
							} catch (ApiException e) {
							}		   				
			   			}
			   		}

					// Runs after Config.getRetryInterval() milliseconds on the shared daemon timer
					// thread.
					retryTimer.schedule(new RetryTask(pendingRequest), Config.getRetryInterval());
			   	} 
			}
			
		});
	}
	
	/**
	 * Processes a response link returned from a given API service (call).
	 * 
	 * <br>The status url of the given response link is polled until the response is completed
	 * or the maximum number of attempts is reached.
	 * 
	 * @param callback a callback to receive the response once it's completed
	 */
	public void responseWithApiClient(ApiInvoker apiInvoker,
            final String serverUrl, final String contentType,
            final Map<String, String> headerParams, Boolean notifyIntermediate, ResponseLink link,
			Integer requestId, ApiInvoker.ApiResponseCallback callback){
		
		 // Builds the poll state. The entry must be in pendingRequests before sendRequest, because
		 // the response callback reads it from there.
		 PendingRequest request = new PendingRequest();
		 
		 request.invoker = apiInvoker;
		 request.serverUrl = serverUrl;
		 request.contentType = contentType;
		 request.notifyIntermediate = notifyIntermediate;
		 request.url = link.getStatusUrl();
		 // A null header map is replaced by an empty one, so later attempts always have a map to
		 // send.
		 if (headerParams != null)
			 request.headers = headerParams;
		 else
			 request.headers = new HashMap<String, String>();
		 
		 if (ResponseLinkHandler.isEmulator()) {
			 request.url = request.url.replace("http://localhost:", "http://10.0.2.2:");
		 }
		 
		 request.callback = callback;
		 request.requestId = requestId;
		 // The first GET counts as attempt 1.
		 request.attempts = 1;
		 request.lastAttempt = new Date();
		 pendingRequests.put(request.requestId, request);
		 
		 try {
			 // Pauses for two milliseconds before the first send. An interrupt only cuts the pause
			 // short.
			 Thread.sleep(2);
		 } catch (InterruptedException e) {
		 } 
		 
		 try {
			sendRequest(request);
		} catch (ApiException e) {
			// Lets the checked ApiException leave a method that does not declare it. The throw
			// keyword just marks that the method ends here.
			throw sneakyThrow(e);
		}	
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original exception object is thrown unchanged.
		throw (T) thrown;
	}
}
