/*
 * Answers every CNC and CONFIG request at once from an in-memory mesh under one lock, with no
 * radio traffic behind it. A status link therefore reports Pending only for the polls set by
 * setPendingPolls, and TimeOut only when the addressed device id is not in the mesh.
 */
package com.calterex.internal.mesh.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the cloud gateway server (the CSRmesh gateway's CNC and CONFIG REST components) that
 * the REST client com.calterex.internal.mesh.client talks to. Not part of the project; tests only.
 *
 * A small HTTP server on 127.0.0.1 at a free port. It keeps one mesh of devices and the state each
 * device holds from the messages it was sent. A model message is answered 202 with a status link
 * ({"status_url": absolute URL}); a GET on that link answers Pending for the first
 * {@link #setPendingPolls} polls, then Completed with the device's state, or TimeOut when no such
 * device is in the mesh ({@link #setStatusBody} makes the polls answer 200 with a given text
 * instead, as a page served in front of the gateway would). Messages sent with ack=false,
 * reset_device and last_sequence_number get a 202 with no link. Bad input gets an error body
 * {"status_code": n, "message": text}.
 *
 * Point the client at it with Config.setServerInfo(CNC, "http", "127.0.0.1", port, CNC_BASE) and
 * the same for CONFIG with CONFIG_BASE.
 */
public class CloudGatewayStandIn {

	public static final String CNC_BASE = "/csrmesh/cnc";
	public static final String CONFIG_BASE = "/csrmesh/config";
	public static final String MEDIA_TYPE = "application/vnd.csrmesh.vd07r24+json";
	public static final String CONFIG_MEDIA_TYPE = "application/vnd.csrmesh.config.v1+json";

	private static final Pattern MODEL_PATH = Pattern.compile(
			CNC_BASE + "/tenants/[^/]+/sites/[^/]+/meshes/[^/]+/devices/([^/]+)/models/([a-z_]+)/messages/([a-z_]+)");
	private static final Pattern STATUS_PATH = Pattern.compile(CNC_BASE + "/status/(\\d+)");
	private static final Pattern MESH_PATH = Pattern.compile(CONFIG_BASE + "/meshes/([^/]+)");
	private static final List<String> GET_MESSAGES = Arrays.asList("light/get_state", "config/discover_device", "config/get_parameters");
	private static final List<String> POWER = Arrays.asList("Off", "On", "Standby", "OnFromStandby");

	/** A device of the mesh as the gateway sees it. Its state changes only through messages. */
	public static class Device {
		int id;
		final long hash;
		boolean reset;
		Integer seqAltered;
		/** Light and power state: Power, Level, Red, Green, Blue, ColorTemperature, Supports. */
		final ObjectNode light;
		/** TxInterval, TxDuration, RxDutyCycle, TxPower, TTL. */
		final ObjectNode parameters;
		final ObjectNode attention;
		/** "model/index" -> {Model, GroupIndex, Instance, GroupID}. */
		final Map<String, ObjectNode> groups = new TreeMap<String, ObjectNode>();
		final Map<String, JsonNode> actuatorValues = new HashMap<String, JsonNode>();
		final List<byte[]> data = new ArrayList<byte[]>();
		/** Group slots per model, actuator types, VID/PID/version, appearance, RSSI: what the device is. */
		public volatile int groupSlots = 4;
		public volatile List<String> actuatorTypes = Arrays.asList("desired_air_temperature", "fan_speed");
		public volatile int vid = 0x0A12, pid = 0x4C00, version = 0x01020304, appearance = 0x1001;
		public volatile int rssi = -52;

		Device(int id, long hash) {
			this.id = id;
			this.hash = hash;
			ObjectMapper mapper = new ObjectMapper();
			light = mapper.createObjectNode().put("Power", "Off").put("Level", 0).put("Red", 0).put("Green", 0).put("Blue", 0)
					.put("ColorTemperature", 0).put("Supports", 0x07);
			parameters = mapper.createObjectNode().put("TxInterval", 90).put("TxDuration", 600).put("RxDutyCycle", 100).put("TxPower", 0).put("TTL", 50);
			attention = mapper.createObjectNode().put("AttractAttention", "False").put("Duration", 0);
		}

		public long getHash() { return hash; }
		public synchronized String getPower() { return light.get("Power").asText(); }
		public synchronized int getLevel() { return light.get("Level").asInt(); }
		public synchronized int getBlue() { return light.get("Blue").asInt(); }
		public synchronized String getAttractAttention() { return attention.get("AttractAttention").asText(); }
		public synchronized Integer getSeqAltered() { return seqAltered; }
		public synchronized boolean isReset() { return reset; }
		/** The group id at a model's group index, 0 when none was set. */
		public synchronized int getGroupId(int model, int index) {
			ObjectNode slot = groups.get(model + "/" + index);
			return slot == null ? 0 : slot.get("GroupID").asInt();
		}
		public synchronized JsonNode getActuatorValue(String type) { return actuatorValues.get(type); }
		/** Every data block the device received, in order. */
		public synchronized List<byte[]> getReceivedData() { return new ArrayList<byte[]>(data); }
	}

	/** A status link: what to answer once the device has answered. */
	private static class Link {
		String list;
		Device device;
		Reply reply;
		int pendingPolls;
	}

	private interface Reply {
		JsonNode item(Device device);
	}

	private static class Failure extends Exception {
		final int status;
		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final Map<Integer, Device> mesh = new TreeMap<Integer, Device>();
	private final List<Device> newDevices = new ArrayList<Device>();
	private final Map<Integer, Link> links = new HashMap<Integer, Link>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> removedMeshes = new ArrayList<String>();
	private volatile Map<String, List<String>> lastHeaders = new HashMap<String, List<String>>();
	private int nextLink = 1;
	private int nextDeviceId = 0x8001;
	private int pendingPolls = 0;
	private volatile String statusBody;
	private String assocState = "not_started";
	private long assocTime = 0;

	private CloudGatewayStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> handle(exchange));
		server.start();
	}

	/** Starts a gateway at a free port of 127.0.0.1. */
	public static CloudGatewayStandIn start() throws IOException {
		return new CloudGatewayStandIn();
	}

	public void stop() {
		server.stop(0);
	}

	public String getHost() {
		return "127.0.0.1";
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Puts a device with this id into the mesh. */
	public synchronized Device addDevice(int deviceId) {
		Device device = new Device(deviceId, 0x5A00000000000000L | deviceId);
		mesh.put(deviceId, device);
		return device;
	}

	/** A device of the mesh, null when none has this id (never added, reset or removed). */
	public synchronized Device getDevice(int deviceId) {
		return mesh.get(deviceId);
	}

	/** A new device, not yet in the mesh, that answers a new-device broadcast. */
	public synchronized Device addNewDevice(long uuidHash) {
		Device device = new Device(0, uuidHash);
		newDevices.add(device);
		return device;
	}

	/** How many polls of each later status link answer Pending before the device's answer. */
	public synchronized void setPendingPolls(int polls) {
		pendingPolls = polls;
	}

	/** The text later status link polls answer with 200 in place of their JSON; null for none. */
	public void setStatusBody(String body) {
		statusBody = body;
	}

	/** Every request so far, as "METHOD path?query". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** A header of the last request, null when it had none. */
	public String getLastHeader(String name) {
		for (Map.Entry<String, List<String>> header : lastHeaders.entrySet())
			if (header.getKey().equalsIgnoreCase(name))
				return header.getValue().get(0);
		return null;
	}

	public synchronized List<String> getRemovedMeshes() {
		return new ArrayList<String>(removedMeshes);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(method + " " + path + (query == null ? "" : "?" + query));
		lastHeaders = new HashMap<String, List<String>>(exchange.getRequestHeaders());
		int status = 200;
		JsonNode reply;
		try {
			JsonNode body = readBody(exchange.getRequestBody());
			Matcher m;
			synchronized (this) {
				if ((m = MODEL_PATH.matcher(path)).matches()) {
					checkMediaType(exchange, MEDIA_TYPE, body);
					status = 202;
					reply = message(method, m.group(1), m.group(2) + "/" + m.group(3), query, body, exchange);
				} else if ((m = STATUS_PATH.matcher(path)).matches() && method.equals("GET")) {
					reply = poll(Integer.parseInt(m.group(1)));
				} else if (path.equals(CONFIG_BASE + "/gateways/profile") && method.equals("GET")) {
					checkMediaType(exchange, CONFIG_MEDIA_TYPE, body);
					reply = mapper.createObjectNode().put("gw_uuid", "standin-" + getPort()).put("gw_cgi_basepath", CNC_BASE);
				} else if (path.equals(CONFIG_BASE + "/gateways/masp/new_device_broadcast") && method.equals("POST")) {
					checkMediaType(exchange, CONFIG_MEDIA_TYPE, body);
					assocState = "initiated";
					assocTime = System.currentTimeMillis() / 1000;
					reply = mapper.createObjectNode().put("status_url", baseUrl() + path + "/status");
				} else if (path.equals(CONFIG_BASE + "/gateways/masp/new_device_broadcast/status") && method.equals("GET")) {
					checkMediaType(exchange, CONFIG_MEDIA_TYPE, body);
					reply = associationStatus();
				} else if ((m = MESH_PATH.matcher(path)).matches() && method.equals("DELETE")) {
					checkMediaType(exchange, CONFIG_MEDIA_TYPE, body);
					removedMeshes.add(m.group(1));
					mesh.clear();
					status = 204;
					reply = null;
				} else {
					throw new Failure(404, "No such resource: " + method + " " + path);
				}
			}
		} catch (Failure failure) {
			status = failure.status;
			reply = mapper.createObjectNode().put("status_code", failure.status).put("message", failure.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			reply = mapper.createObjectNode().put("status_code", 500).put("message", String.valueOf(e));
		}
		byte[] bytes = reply == null ? new byte[0] : mapper.writeValueAsBytes(reply);
		if (statusBody != null && STATUS_PATH.matcher(path).matches()) {
			status = 200;
			bytes = statusBody.getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", path.startsWith(CONFIG_BASE) ? CONFIG_MEDIA_TYPE : MEDIA_TYPE);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JsonNode readBody(InputStream in) throws IOException, Failure {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		if (bytes.size() == 0)
			return null;
		try {
			return mapper.readTree(bytes.toByteArray());
		} catch (IOException e) {
			throw new Failure(400, "Body is not JSON: " + e.getMessage());
		}
	}

	private void checkMediaType(HttpExchange exchange, String mediaType, JsonNode body) throws Failure {
		if (!mediaType.equals(exchange.getRequestHeaders().getFirst("Accept")))
			throw new Failure(406, "Accept must be " + mediaType);
		if (body != null && !mediaType.equals(exchange.getRequestHeaders().getFirst("Content-Type")))
			throw new Failure(415, "Content-Type must be " + mediaType);
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/** Applies one model message to its device and answers with a link to the device's answer. */
	private JsonNode message(String method, String deviceText, String message, String query, JsonNode body, HttpExchange exchange) throws Failure {
		if (!method.equals(GET_MESSAGES.contains(message) ? "GET" : "POST"))
			throw new Failure(405, method + " not allowed on " + message);
		int deviceId;
		try {
			deviceId = Integer.parseInt(deviceText);
		} catch (NumberFormatException e) {
			throw new Failure(400, "Device id is not a number: " + deviceText);
		}
		Device device = mesh.get(deviceId);
		String list;
		Reply reply;
		switch (message) {
		case "light/get_state":
			list = "state"; reply = d -> lightState(d);
			break;
		case "light/set_level":
			apply(device, device == null ? null : device.light, body, 255, "Level");
			list = "state"; reply = d -> lightState(d);
			break;
		case "light/set_rgb":
			apply(device, device == null ? null : device.light, body, 255, "Level", "Red", "Green", "Blue");
			list = "state"; reply = d -> lightState(d);
			break;
		case "light/set_color_temp":
			apply(device, device == null ? null : device.light, body, 65535, "ColorTemperature");
			list = "state"; reply = d -> lightState(d);
			break;
		case "light/set_power_level":
			setPower(device, body, "Power");
			apply(device, device == null ? null : device.light, body, 255, "Level");
			list = "state"; reply = d -> lightState(d);
			break;
		case "power/get_state":
			list = "state"; reply = d -> powerState(d);
			break;
		case "power/set_state":
			setPower(device, body, "State");
			list = "state"; reply = d -> powerState(d);
			break;
		case "power/toggle_state":
			if (device != null) {
				synchronized (device) {
					String power = device.light.get("Power").asText();
					device.light.put("Power", power.equals("Off") || power.equals("Standby") ? "On" : "Off");
				}
			}
			list = "state"; reply = d -> powerState(d);
			break;
		case "config/discover_device":
			list = "device_identifier"; reply = d -> identifier(d);
			break;
		case "config/set_device_identifier":
			device = setIdentifier(body);
			list = "device_identifier"; reply = d -> identifier(d);
			break;
		case "config/get_info":
			String info = text(body, "Info");
			if (!Arrays.asList("UUID_low", "UUID_high", "Model_low", "Model_high", "VID_PID_Version", "Appearance", "LastETag").contains(info))
				throw new Failure(400, "Unknown Info: " + info);
			list = "info"; reply = d -> information(d, info);
			break;
		case "config/get_parameters":
			list = "parameters"; reply = d -> parameters(d);
			break;
		case "config/set_parameters":
			if (body != null && body.hasNonNull("TimeToLive"))
				((ObjectNode) body).set("TTL", body.get("TimeToLive"));
			apply(device, device == null ? null : device.parameters, body, 65535, "TxInterval", "TxDuration", "RxDutyCycle", "TxPower", "TTL");
			list = "parameters"; reply = d -> parameters(d);
			break;
		case "config/reset_device":
			if (device != null) {
				synchronized (device) {
					device.reset = true;
				}
				mesh.remove(deviceId);
			}
			return mapper.createObjectNode();
		case "config/last_sequence_number":
			int seq = number(body, "SeqAltered", 65535);
			if (device != null) {
				synchronized (device) {
					device.seqAltered = seq;
				}
			}
			return mapper.createObjectNode();
		case "group/get_number_of_model_groupids":
			int model = number(body, "Model", 255);
			list = "number_of_model_groupids";
			reply = d -> mapper.createObjectNode().put("DeviceID", d.id).put("Model", model).put("NumGroups", d.groupSlots);
			break;
		case "group/get_model_groupid":
		case "group/set_model_groupid":
			String slot = number(body, "Model", 255) + "/" + number(body, "GroupIndex", 255);
			if (device != null) {
				synchronized (device) {
					if (number(body, "GroupIndex", 255) >= device.groupSlots)
						throw new Failure(400, "GroupIndex beyond the device's " + device.groupSlots + " groups");
					if (message.startsWith("group/set")) {
						device.groups.put(slot, mapper.createObjectNode().put("Model", number(body, "Model", 255))
								.put("GroupIndex", number(body, "GroupIndex", 255)).put("Instance", number(body, "Instance", 255))
								.put("GroupID", number(body, "GroupID", 65535)));
					}
				}
			}
			list = "model_groupid";
			reply = d -> {
				ObjectNode group = d.groups.get(slot);
				String[] parts = slot.split("/");
				return (group != null ? group.deepCopy() : mapper.createObjectNode().put("Model", Integer.parseInt(parts[0]))
						.put("GroupIndex", Integer.parseInt(parts[1])).put("Instance", 0).put("GroupID", 0)).put("DeviceID", d.id);
			};
			break;
		case "data/send":
			JsonNode octets = body == null ? null : body.get("DataOctets");
			if (octets == null || !octets.isArray())
				throw new Failure(400, "DataOctets missing");
			byte[] bytes = new byte[octets.size()];
			for (int i = 0; i < bytes.length; i++) {
				if (!octets.get(i).isInt() || octets.get(i).asInt() < 0 || octets.get(i).asInt() > 255)
					throw new Failure(400, "DataOctets[" + i + "] out of 0..255");
				bytes[i] = (byte) octets.get(i).asInt();
			}
			if (device != null) {
				synchronized (device) {
					device.data.add(bytes);
				}
			}
			list = null; reply = null;
			break;
		case "actuator/get_types":
			String first = body == null ? null : body.path("FirstType").asText(null);
			list = "types";
			reply = d -> {
				List<String> types = d.actuatorTypes;
				int from = Math.max(0, types.indexOf(first));
				ObjectNode item = mapper.createObjectNode().put("DeviceID", d.id);
				for (String type : types.subList(from, types.size()))
					item.withArray("Types").add(type);
				return item;
			};
			break;
		case "actuator/set_value":
			String type = text(body, "Type");
			if (device != null) {
				synchronized (device) {
					device.actuatorValues.put(type, body.get("Value"));
				}
			}
			list = "value_ack"; reply = d -> mapper.createObjectNode().put("DeviceID", d.id).put("Type", type);
			break;
		case "attention/set_state":
			String attract = text(body, "AttractAttention");
			if (!attract.equals("True") && !attract.equals("False"))
				throw new Failure(400, "AttractAttention must be True or False");
			apply(device, device == null ? null : device.attention, body, 65535, "Duration");
			if (device != null) {
				synchronized (device) {
					device.attention.put("AttractAttention", attract);
				}
			}
			list = "state"; reply = d -> d.attention.deepCopy().put("DeviceID", d.id);
			break;
		case "ping/request":
			JsonNode arbitrary = body == null ? null : body.get("ArbitraryData");
			int ttl = number(body, "RspTTL", 255);
			list = "response";
			reply = d -> {
				ObjectNode item = mapper.createObjectNode().put("DeviceID", d.id).put("TTLAtRx", ttl).put("RSSIAtRx", d.rssi);
				item.set("ArbitraryData", arbitrary == null ? mapper.createArrayNode() : arbitrary);
				return item;
			};
			break;
		default:
			throw new Failure(404, "No such model message: " + message);
		}
		if (query != null && Arrays.asList(query.split("&")).contains("ack=false"))
			return mapper.createObjectNode();
		Link link = new Link();
		link.list = list;
		link.device = device;
		link.reply = reply;
		link.pendingPolls = pendingPolls;
		int id = nextLink++;
		links.put(id, link);
		return mapper.createObjectNode().put("status_url", baseUrl() + CNC_BASE + "/status/" + id);
	}

	private JsonNode poll(int id) throws Failure {
		Link link = links.get(id);
		if (link == null)
			throw new Failure(404, "No such status link: " + id);
		ObjectNode answer = mapper.createObjectNode();
		if (link.pendingPolls > 0) {
			link.pendingPolls--;
			answer.put("status", "Pending");
		} else if (link.device == null) {
			answer.put("status", "TimeOut");
		} else {
			answer.put("status", "Completed");
			if (link.list != null) {
				synchronized (link.device) {
					answer.withArray(link.list).add(link.reply.item(link.device));
				}
			}
			return answer;
		}
		if (link.list != null)
			answer.withArray(link.list);
		return answer;
	}

	private JsonNode associationStatus() {
		ObjectNode status = mapper.createObjectNode();
		ArrayNode errors = status.putArray("error_codes");
		if (assocState.equals("initiated")) {
			if (newDevices.isEmpty()) {
				assocState = "failed";
				errors.addObject().put("code", 1).put("message", "No new device answered the broadcast");
			} else {
				for (Device device : newDevices) {
					device.id = nextDeviceId++;
					mesh.put(device.id, device);
				}
				newDevices.clear();
				assocState = "complete";
			}
		}
		status.put("assoc_flow_state", assocState);
		status.put("timestamp", assocTime);
		return status;
	}

	private ObjectNode lightState(Device d) {
		return d.light.deepCopy().put("DeviceID", d.id);
	}

	private ObjectNode powerState(Device d) {
		return mapper.createObjectNode().put("DeviceID", d.id).put("State", d.light.get("Power").asText());
	}

	private ObjectNode identifier(Device d) {
		ObjectNode item = mapper.createObjectNode().put("DeviceID", d.id);
		ArrayNode hash = item.putArray("DeviceHash");
		for (int i = 0; i < 8; i++)
			hash.add((int) (d.hash >>> (8 * i)) & 0xFF);
		return item;
	}

	private ObjectNode parameters(Device d) {
		return d.parameters.deepCopy().put("DeviceID", d.id);
	}

	/** Info octets, least significant first: VID_PID_Version is VID(2), PID(2), version(4). */
	private ObjectNode information(Device d, String info) {
		long[] fields;
		int[] sizes;
		switch (info) {
		case "UUID_low": fields = new long[] { d.hash }; sizes = new int[] { 8 }; break;
		case "UUID_high": fields = new long[] { ~d.hash }; sizes = new int[] { 8 }; break;
		case "VID_PID_Version": fields = new long[] { d.vid, d.pid, d.version }; sizes = new int[] { 2, 2, 4 }; break;
		case "Appearance": fields = new long[] { d.appearance }; sizes = new int[] { 3 }; break;
		default: fields = new long[] { 0 }; sizes = new int[] { 8 }; break;
		}
		ObjectNode item = mapper.createObjectNode().put("DeviceID", d.id).put("Info", info);
		ArrayNode octets = item.putArray("Information");
		for (int f = 0; f < fields.length; f++)
			for (int i = 0; i < sizes[f]; i++)
				octets.add((int) (fields[f] >>> (8 * i)) & 0xFF);
		return item;
	}

	/** Gives the device (in the mesh or new) whose hash is DeviceHash the id DeviceID. */
	private Device setIdentifier(JsonNode body) throws Failure {
		int newId = number(body, "DeviceID", 65535);
		JsonNode hashOctets = body.get("DeviceHash");
		if (hashOctets == null || !hashOctets.isArray() || hashOctets.size() != 8)
			throw new Failure(400, "DeviceHash must hold 8 octets");
		long hash = 0;
		for (int i = 0; i < 8; i++)
			hash |= (hashOctets.get(i).asLong() & 0xFF) << (8 * i);
		List<Device> all = new ArrayList<Device>(mesh.values());
		all.addAll(newDevices);
		for (Device device : all) {
			if (device.hash == hash) {
				mesh.remove(device.id);
				newDevices.remove(device);
				synchronized (device) {
					device.id = newId;
				}
				mesh.put(newId, device);
				return device;
			}
		}
		return null;
	}

	private void setPower(Device device, JsonNode body, String key) throws Failure {
		String power = text(body, key);
		if (!POWER.contains(power))
			throw new Failure(400, key + " must be one of " + POWER);
		if (device != null) {
			synchronized (device) {
				device.light.put("Power", power);
			}
		}
	}

	/** Copies the given number fields of the body into the device's state, each checked 0..max. */
	private void apply(Device device, ObjectNode state, JsonNode body, int max, String... keys) throws Failure {
		if (body == null)
			return;
		for (String key : keys)
			if (body.hasNonNull(key))
				number(body, key, max);
		if (device == null)
			return;
		synchronized (device) {
			for (String key : keys)
				if (body.hasNonNull(key))
					state.put(key, body.get(key).asInt());
		}
	}

	private static int number(JsonNode body, String key, int max) throws Failure {
		JsonNode value = body == null ? null : body.get(key);
		if (value == null || !value.isInt() || value.asInt() < 0 || value.asInt() > max)
			throw new Failure(400, key + " must be a number 0.." + max);
		return value.asInt();
	}

	private static String text(JsonNode body, String key) throws Failure {
		JsonNode value = body == null ? null : body.get(key);
		if (value == null || !value.isTextual())
			throw new Failure(400, key + " missing");
		return value.asText();
	}
}
