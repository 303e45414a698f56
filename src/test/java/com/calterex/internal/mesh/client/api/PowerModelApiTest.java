/*
 * Covers PowerModelApi get, set and toggle on new devices, each with a null send callback and an
 * ack that fills the shared ack Reply. ackedState checks status, request id and device id, then
 * hands back the acknowledged power state. Set and toggle tests also check the power text the
 * device recorded.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.PowerSetStateRequest;
import com.calterex.internal.mesh.client.api.model.PowerState;
import com.calterex.internal.mesh.client.api.model.PowerStateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Power model calls as csrmesh2.PowerControl makes them, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class PowerModelApiTest extends GatewayTestBase {

	private final PowerModelApi api = new PowerModelApi();
	private final Reply<PowerStateResponse> ack = new Reply<PowerStateResponse>();

	private PowerState.StateEnum ackedState(int requestId, int deviceId) throws InterruptedException {
		ack.await();
		assertEquals(0, ack.status);
		assertEquals(requestId, ack.requestId);
		// Checks the device id in the ack so an answer from another device cannot pass.
		assertEquals(deviceId, (int) ack.response.getState().get(0).getDeviceId());
		return ack.response.getState().get(0).getState();
	}

	@Test
	public void getStateAcksThePowerState() throws Exception {
		gateway.addDevice(3);
		int requestId = api.getState(TENANT, SITE, MESH, id(3), APP_CODE, 1, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(PowerState.StateEnum.Off, ackedState(requestId, 3));
		// The first word of the recorded request line is the HTTP method, and power getState must
		// go as POST.
		assertEquals("POST", gateway.getRequests().get(0).split(" ")[0]);
	}

	@Test
	public void setStateAcksTheStateSet() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(4);
		PowerSetStateRequest request = new PowerSetStateRequest();
		// The constant is picked by position, the fourth one; the ack must report OnFromStandby,
		// so this test depends on the enum's order.
		request.setState(PowerSetStateRequest.StateEnum.values()[3]);
		int requestId = api.setState(TENANT, SITE, MESH, id(4), APP_CODE, 1, true, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(PowerState.StateEnum.OnFromStandby, ackedState(requestId, 4));
		assertEquals("OnFromStandby", lamp.getPower());
	}

	@Test
	public void toggleStateAcksTheOtherState() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(4);
		// A new device reads Off through getState, so a toggle must ack On and leave the device's
		// power as "On".
		int requestId = api.toggleState(TENANT, SITE, MESH, id(4), APP_CODE, 1, true, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(PowerState.StateEnum.On, ackedState(requestId, 4));
		assertEquals("On", lamp.getPower());
	}
}
