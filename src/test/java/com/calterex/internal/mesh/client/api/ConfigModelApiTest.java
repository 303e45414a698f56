/*
 * Runs each ConfigModelApi call against devices added to the gateway: discovery, info, parameters,
 * identifier assignment, reset and sequence number. Acknowledged calls are checked through the
 * response body and the echoed request id. resetDevice and lastSequenceNumber take only a
 * three-argument callback, so those tests wait on it and then inspect what the device recorded.
 * The eight-byte device hash travels as a list of ints with the least significant byte first, and
 * both hash tests convert between that list and a long.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponse;
import com.calterex.internal.mesh.client.api.model.ConfigGetInfoRequest;
import com.calterex.internal.mesh.client.api.model.ConfigInfo;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponse;
import com.calterex.internal.mesh.client.api.model.ConfigLastSequenceNumberRequest;
import com.calterex.internal.mesh.client.api.model.ConfigParameters;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponse;
import com.calterex.internal.mesh.client.api.model.ConfigSetDeviceIdentifierRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetParametersRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Config model calls as csrmesh2.ConfigCommands makes them, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class ConfigModelApiTest extends GatewayTestBase {

	private final ConfigModelApi api = new ConfigModelApi();

	@Test
	public void discoverDeviceAcksTheDeviceHash() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(21);
		Reply<ConfigDeviceIdentifierResponse> ack = new Reply<ConfigDeviceIdentifierResponse>();
		int requestId = api.discoverDevice(TENANT, SITE, MESH, id(21), APP_CODE, 1, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		List<Integer> hash = ack.await().response.getDeviceIdentifier().get(0).getDeviceHash();
		assertEquals(requestId, ack.requestId);
		long value = 0;
		// Rebuilds the long with index 0 as the lowest byte, so the list 0x08, 0x07, ... 0x01
		// gives 0x0102030405060708. The cast to long comes before the shift because Java takes an
		// int shift distance modulo 32, which would fold bytes 4 to 7 onto bytes 0 to 3.
		for (int i = 0; i < 8; i++)
			value |= (long) hash.get(i) << (8 * i);
		assertEquals(lamp.getHash(), value);
	}

	@Test
	public void getInfoAcksVidPidAndVersion() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(22);
		lamp.vid = 0x1234;
		lamp.pid = 0x5678;
		lamp.version = 0x0A0B0C0D;
		ConfigGetInfoRequest request = new ConfigGetInfoRequest();
		request.setInfo(ConfigGetInfoRequest.InfoEnum.VID_PID_Version);
		Reply<ConfigInfoResponse> ack = new Reply<ConfigInfoResponse>();
		api.getInfo(TENANT, SITE, MESH, id(22), APP_CODE, 1, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		ConfigInfo info = ack.await().response.getInfo().get(0);
		assertEquals(ConfigInfo.InfoEnum.VID_PID_Version, info.getInfo());
		assertEquals(Arrays.asList(0x34, 0x12, 0x78, 0x56, 0x0D, 0x0C, 0x0B, 0x0A), info.getInformation());
	}

	@Test
	public void setParametersAcksAndGetParametersReadsThemBack() throws Exception {
		gateway.addDevice(23);
		ConfigSetParametersRequest request = new ConfigSetParametersRequest();
		request.setTxInterval(100);
		request.setTxDuration(500);
		request.setRxDutyCycle(50);
		request.setTxPower(2);
		request.setTimeToLive(30);
		Reply<ConfigParametersResponse> setAck = new Reply<ConfigParametersResponse>();
		api.setParameters(TENANT, SITE, MESH, id(23), APP_CODE, 1, request, null, (resp, s, r, e) -> setAck.set(resp, s, r, e));
		// The set ack already carries the new parameters, but only ttl is checked here; all five
		// are read back with getParameters below.
		assertEquals(30, (int) setAck.await().response.getParameters().get(0).getTtl());

		Reply<ConfigParametersResponse> getAck = new Reply<ConfigParametersResponse>();
		// getParameters sends no request body, so every value checked below must be what
		// setParameters stored on device 23.
		int requestId = api.getParameters(TENANT, SITE, MESH, id(23), APP_CODE, 1, null, (resp, s, r, e) -> getAck.set(resp, s, r, e));
		ConfigParameters parameters = getAck.await().response.getParameters().get(0);
		assertEquals(requestId, getAck.requestId);
		assertEquals(100, (int) parameters.getTxInterval());
		assertEquals(500, (int) parameters.getTxDuration());
		assertEquals(50, (int) parameters.getRxDutyCycle());
		assertEquals(2, (int) parameters.getTxPower());
		assertEquals(30, (int) parameters.getTtl());
	}

	@Test
	public void setDeviceIdentifierGivesTheHashedDeviceItsId() throws Exception {
		long uuidHash = 0x0102030405060708L;
		// addNewDevice registers a device by this hash, and after the call it must be found under
		// id 0x8005.
		CloudGatewayStandIn.Device lamp = gateway.addNewDevice(uuidHash);
		ConfigSetDeviceIdentifierRequest request = new ConfigSetDeviceIdentifierRequest();
		request.setDeviceId(0x8005);
		List<Integer> hash = new ArrayList<Integer>();
		for (int i = 0; i < 8; i++)
			hash.add((int) (uuidHash >> (8 * i)) & 0xFF);
		request.setDeviceHash(hash);
		Reply<ConfigDeviceIdentifierResponse> ack = new Reply<ConfigDeviceIdentifierResponse>();
		// The path names id 0x1234, which no device has. The assertion that lamp now answers to
		// 0x8005 shows that the hash in the body, not this path id, picks the device.
		api.setDeviceIdentifier(TENANT, SITE, MESH, id(0x1234), APP_CODE, 1, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(0x8005, (int) ack.await().response.getDeviceIdentifier().get(0).getDeviceId());
		assertEquals(lamp, gateway.getDevice(0x8005));
	}

	@Test
	public void resetDeviceIsSentOnly() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(24);
		Reply<Object> sent = new Reply<Object>();
		// resetDevice has no acknowledgement callback; a status of 0 on the send callback is the
		// only success signal, and afterwards the device must be marked reset and removed from
		// gateway lookup.
		int requestId = api.resetDevice(TENANT, SITE, MESH, id(24), APP_CODE, (s, r, e) -> sent.set(null, s, r, e));
		sent.await();
		assertEquals(0, sent.status);
		assertEquals(requestId, sent.requestId);
		assertTrue(lamp.isReset());
		assertNull(gateway.getDevice(24));
	}

	@Test
	public void lastSequenceNumberIsSentOnly() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(25);
		ConfigLastSequenceNumberRequest request = new ConfigLastSequenceNumberRequest();
		// 513 must be stored on the device as its seqAltered value; no acknowledgement callback
		// exists for this call.
		request.setSeqAltered(513);
		Reply<Object> sent = new Reply<Object>();
		api.lastSequenceNumber(TENANT, SITE, MESH, id(25), APP_CODE, request, (s, r, e) -> sent.set(null, s, r, e));
		assertEquals(0, sent.await().status);
		assertEquals(513, (int) lamp.getSeqAltered());
	}
}
