/*
 * Covers GroupModelApi setting and getting a model's group id and reading the number of group
 * slots, on devices with ids from 0x8001. The first test sets and then gets on the same device, so
 * the get checks what the set stored under the same model and group index.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.GroupGetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.GroupGetNumberOfModelGroupidsRequest;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupid;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponse;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupids;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponse;
import com.calterex.internal.mesh.client.api.model.GroupSetModelGroupidRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group model calls as csrmesh2.GroupCommands makes them, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class GroupModelApiTest extends GatewayTestBase {

	private final GroupModelApi api = new GroupModelApi();

	@Test
	public void setModelGroupidAcksAndGetReadsItBack() throws Exception {
		// The device keeps group ids per model and group index, so after the set, getGroupId(20,
		// 1) must give 0x0102.
		CloudGatewayStandIn.Device lamp = gateway.addDevice(0x8001);
		GroupSetModelGroupidRequest set = new GroupSetModelGroupidRequest();
		set.setModel(20);
		set.setGroupIndex(1);
		// Instance 0 is sent, but neither the ack nor the device lookup checks it.
		set.setInstance(0);
		set.setGroupId(0x0102);
		Reply<GroupModelGroupidResponse> setAck = new Reply<GroupModelGroupidResponse>();
		int setId = api.setModelGroupid(TENANT, SITE, MESH, id(0x8001), APP_CODE, 1, set, null, (resp, s, r, e) -> setAck.set(resp, s, r, e));
		setAck.await();
		assertEquals(setId, setAck.requestId);
		assertEquals(0x0102, (int) setAck.response.getModelGroupid().get(0).getGroupId());
		assertEquals(0x0102, lamp.getGroupId(20, 1));

		// The get names only model and group index; the ack must fill in the device id 0x8001 and
		// the group id stored by the set.
		GroupGetModelGroupidRequest get = new GroupGetModelGroupidRequest();
		get.setModel(20);
		get.setGroupIndex(1);
		Reply<GroupModelGroupidResponse> getAck = new Reply<GroupModelGroupidResponse>();
		int getId = api.getModelGroupid(TENANT, SITE, MESH, id(0x8001), APP_CODE, 1, get, null, (resp, s, r, e) -> getAck.set(resp, s, r, e));
		GroupModelGroupid group = getAck.await().response.getModelGroupid().get(0);
		assertEquals(getId, getAck.requestId);
		assertEquals(0x8001, (int) group.getDeviceId());
		assertEquals(20, (int) group.getModel());
		assertEquals(1, (int) group.getGroupIndex());
		assertEquals(0x0102, (int) group.getGroupId());
	}

	@Test
	public void getNumberOfModelGroupidsAcksTheDeviceSlots() throws Exception {
		// numGroups must report the six slots set here, and the ack echoes the asked model 19 even
		// though no model is set on the device.
		gateway.addDevice(0x8002).groupSlots = 6;
		GroupGetNumberOfModelGroupidsRequest request = new GroupGetNumberOfModelGroupidsRequest();
		request.setModel(19);
		Reply<GroupNumberOfModelGroupidsResponse> ack = new Reply<GroupNumberOfModelGroupidsResponse>();
		api.getNumberOfModelGroupids(TENANT, SITE, MESH, id(0x8002), APP_CODE, 1, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		GroupNumberOfModelGroupids number = ack.await().response.getNumberOfModelGroupids().get(0);
		assertEquals(0, ack.status);
		assertEquals(19, (int) number.getModel());
		assertEquals(6, (int) number.getNumGroups());
	}
}
