/*
 * Calls MeshConfigGatewayApi methods that go to the CONFIG server entry, taking the application
 * code and, for removal, the mesh id, but no tenant, site or device. One test reads the gateway
 * profile, one starts a new-device broadcast and then polls its status, and one removes the
 * network.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.AssociationStatusLink;
import com.calterex.internal.mesh.client.api.model.GetGatewayProfileResponse;
import com.calterex.internal.mesh.client.api.model.NewDeviceBroadCastStatusResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** CONFIG server calls of MeshConfigGatewayApi against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class MeshConfigGatewayApiTest extends GatewayTestBase {

	private final MeshConfigGatewayApi api = new MeshConfigGatewayApi();

	@Test
	public void gatewayProfileAcksTheCncBasePath() throws Exception {
		Reply<GetGatewayProfileResponse> ack = new Reply<GetGatewayProfileResponse>();
		// The profile must name CNC_BASE as the gateway CGI base path, and APP_CODE must arrive in
		// the CsrmeshApplicationCode header.
		int requestId = api.gatewayProfile(APP_CODE, (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(0, ack.await().status);
		assertEquals(requestId, ack.requestId);
		assertEquals(CloudGatewayStandIn.CNC_BASE, ack.response.getGwCgiBasepath());
		assertNotNull(ack.response.getGwUuid());
		assertEquals(APP_CODE, gateway.getLastHeader("CsrmeshApplicationCode"));
	}

	@Test
	public void newDeviceBroadcastThenStatusReportsTheNewDeviceJoined() throws Exception {
		gateway.addNewDevice(0x77L);
		Reply<AssociationStatusLink> link = new Reply<AssociationStatusLink>();
		api.newDeviceBroadcast(APP_CODE, (resp, s, r, e) -> link.set(resp, s, r, e));
		assertEquals(0, link.await().status);
		// The status link is an absolute URL holding the port picked when the gateway started, so
		// it is compared with a string built at run time.
		assertEquals("http://127.0.0.1:" + gateway.getPort() + CloudGatewayStandIn.CONFIG_BASE + "/gateways/masp/new_device_broadcast/status",
				link.response.getStatusUrl());

		Reply<NewDeviceBroadCastStatusResponse> status = new Reply<NewDeviceBroadCastStatusResponse>();
		// Polling after the broadcast must report complete, and the device added with hash 0x77
		// must then be found under id 0x8001.
		api.statusNewDeviceBroadcast(APP_CODE, (resp, s, r, e) -> status.set(resp, s, r, e));
		assertEquals(0, status.await().status);
		assertEquals(NewDeviceBroadCastStatusResponse.AssocFlowStateEnum.complete, status.response.getAssocFlowState());
		assertEquals(0x77L, gateway.getDevice(0x8001).getHash());
	}

	@Test
	public void removeNetworkDeletesTheMesh() throws Exception {
		gateway.addDevice(40);
		Reply<Object> done = new Reply<Object>();
		// removeNetwork takes the mesh id and a three-argument callback. Afterwards "7" must be
		// listed as removed and device 40 must no longer be found.
		api.removeNetwork(APP_CODE, MESH, (s, r, e) -> done.set(null, s, r, e));
		assertEquals(0, done.await().status);
		assertNull(done.error);
		assertEquals(Arrays.asList(MESH), gateway.getRemovedMeshes());
		assertNull(gateway.getDevice(40));
	}
}
