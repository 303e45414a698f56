/*
 * Runs JSON-over-HTTP calls on background threads and reports each outcome as raw text. invokeAPI
 * builds the URL, merges the headers and serializes the body on the caller's thread, then queues
 * exchange on a pool of daemon threads and returns the request id at once. exchange does the
 * blocking I/O and fills an ApiResponse, which the worker stamps with the id before calling the
 * callback. Every call shares the ObjectMapper and the default headers.
 */
package com.calterex.internal.mesh.client.impl;

import com.calterex.internal.mesh.client.api.ApiException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON over HTTP engine shared by every API class. invokeAPI returns a fresh request id at once;
 * the exchange runs on a worker thread and its outcome reaches the given callback.
 */
public class ApiInvoker {

	/**
	 * Outcome of one exchange. status is the HTTP status (-1 when no reply came), response the
	 * body text ("" when empty) and errResponse the body text of a non-2xx reply, else null.
	 */
	public static class ApiResponse {
		public int status;
		public int requestID;
		public String response;
		public String errResponse;
	}

	public interface ApiResponseCallback {
		void onResponse(ApiResponse response);
	}

	private static final String TAG = "ApiInvoker";
	/**
	 * Created eagerly when the class loads, so getInstance always returns this one object and a
	 * default header added anywhere applies to all later requests.
	 */
	private static ApiInvoker instance = new ApiInvoker();
	// Unknown keys are skipped: the models know only part of what the server sends.
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * addDefaultHeader writes this map and invokeAPI copies it, both while holding a lock on the
	 * map itself, so headers can be added from any thread.
	 */
	private final Map<String, String> defaultHeaderMap = new HashMap<String, String>();
	private final AtomicInteger requestCounter = new AtomicInteger(0);
	/**
	 * A cached pool starts a new thread whenever all existing threads are busy, so slow requests
	 * run in parallel; because the threads are daemons, they do not keep the process alive.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "ApiInvoker");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static ApiInvoker getInstance() {
		return instance;
	}

	public void addDefaultHeader(String name, String value) {
		synchronized (defaultHeaderMap) {
			defaultHeaderMap.put(name, value);
		}
	}

	/**
	 * Percent-encodes one path segment or query value (UTF-8, a space as %20).
	 */
	public String escapeString(String str) {
		try {
			// URLEncoder does form encoding, which turns a space into +, and the replace
			// afterwards turns that into %20, so "a b" becomes a%20b. A literal + was already
			// encoded as %2B, so the replace leaves it alone.
			return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static Object deserialize(String json, String containerType, Class<?> cls) throws ApiException {
		try {
			return mapper.readValue(json, cls);
		} catch (IOException e) {
			throw new ApiException(500, e.getMessage());
		}
	}

	private static String serialize(Object obj) throws ApiException {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new ApiException(500, e.getMessage());
		}
	}

	public int invokeAPI(String host, String path, String method, Map<String, String> queryParams, Object body,
			Map<String, String> headerParams, String contentType, final ApiResponseCallback callback) throws ApiException {
		final int requestId = requestCounter.incrementAndGet();

		StringBuilder query = new StringBuilder();
		// The first parameter gets ? and each later one gets &, with every key and value
		// percent-encoded in the map's iteration order; for example, a=1 and b=x y give
		// ?a=1&b=x%20y.
		for (Map.Entry<String, String> param : queryParams.entrySet()) {
			query.append(query.length() == 0 ? "?" : "&").append(escapeString(param.getKey())).append("=")
					.append(escapeString(param.getValue()));
		}
		final String url = host + path + query;
		final String httpMethod = method;
		final String type = contentType;
		// The body is serialized here on the caller's thread, so a serialization failure throws
		// from invokeAPI and never reaches the callback.
		final String json = (body == null ? null : serialize(body));
		// Request headers are added second, so they override defaults that have the same name;
		// copying the map keeps later changes to the defaults out of this request.
		final Map<String, String> headers = new HashMap<String, String>();
		synchronized (defaultHeaderMap) {
			headers.putAll(defaultHeaderMap);
		}
		headers.putAll(headerParams);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				ApiResponse response = exchange(url, httpMethod, headers, type, json);
				response.requestID = requestId;
				// If the callback throws, the error is logged and swallowed so the pool thread
				// keeps running.
				try {
					callback.onResponse(response);
				} catch (Throwable thrown) {
					CSRLog.v(TAG, "Response handling failed for request " + requestId + " : " + thrown);
				}
			}
		});
		return requestId;
	}

	private static ApiResponse exchange(String url, String method, Map<String, String> headers, String contentType, String json) {
		ApiResponse response = new ApiResponse();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				// Request headers overwrite the defaults, so passing null for a default header's
				// name keeps that header off this request.
				if (header.getValue() != null)
					connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// Set after the header loop, so this content type wins over any Content-Type in the
			// header maps.
			if (contentType != null && contentType.length() > 0)
				connection.setRequestProperty("Content-Type", contentType);
			if (json != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes("UTF-8"));
				out.close();
			}
			response.status = connection.getResponseCode();
			// For a status of 400 or above, HttpURLConnection puts the body in the error stream,
			// which may be null; read turns a null stream into an empty string.
			response.response = read(response.status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			// Any non-2xx status that has a body, 1xx and 3xx included, copies that text into
			// errResponse; an empty body leaves errResponse null.
			if ((response.status < 200 || response.status > 299) && response.response.length() > 0)
				response.errResponse = response.response;
		} catch (IOException e) {
			CSRLog.v(TAG, method + " " + url + " failed: " + e);
			response.status = -1;
			response.response = "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null)
			return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
