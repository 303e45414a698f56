/*
 * Drives each LightModelApi call with both callbacks: a three-argument one for the send step that
 * fills sent, and a four-argument one for the acknowledgement that fills ack. JUnit builds a new
 * instance for each test method, so both Reply fields start unset every time. ackedState waits
 * only for ack and then checks sent without waiting, so it relies on the send callback having run
 * before the acknowledgement. The last two tests show the other endings: an error response, and an
 * unacknowledged set, each stop at sent with no ack.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.LightSetColorTempRequest;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetPowerLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetRgbRequest;
import com.calterex.internal.mesh.client.api.model.LightState;
import com.calterex.internal.mesh.client.api.model.LightStateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Light model calls as csrmesh2.LightControl makes them, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class LightModelApiTest extends GatewayTestBase {

	private final LightModelApi api = new LightModelApi();
	private final Reply<Object> sent = new Reply<Object>();
	private final Reply<LightStateResponse> ack = new Reply<LightStateResponse>();

	/**
	 * Asserts status 0 and the echoed request id, then returns the first state of the ack for the
	 * caller to check the model fields.
	 */
	private LightState ackedState(int requestId) throws InterruptedException {
		ack.await();
		assertEquals(0, ack.status);
		assertEquals(requestId, ack.requestId);
		assertEquals(0, sent.status);
		return ack.response.getState().get(0);
	}

	@Test
	public void getStateAcksTheDeviceState() throws Exception {
		gateway.addDevice(5);
		int requestId = api.getState(TENANT, SITE, MESH, id(5), APP_CODE, 1,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		LightState state = ackedState(requestId);
		assertEquals(5, (int) state.getDeviceId());
		assertEquals(LightState.PowerEnum.Off, state.getPower());
		assertEquals(7, (int) state.getSupports());
		// The gateway records the method and path of each request in order. The path holds tenant,
		// site, mesh and device id in that order, and the sixth argument, 1, shows up as
		// multiple=1.
		assertEquals("GET " + CloudGatewayStandIn.CNC_BASE + "/tenants/tenant1/sites/site1/meshes/7/devices/5/models/light/messages/get_state?multiple=1",
				gateway.getRequests().get(0));
	}

	@Test
	public void setLevelAcksTheNewLevel() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(6);
		LightSetLevelRequest request = new LightSetLevelRequest();
		request.setLevel(128);
		int requestId = api.setLevel(TENANT, SITE, MESH, id(6), APP_CODE, 1, true, request,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(128, (int) ackedState(requestId).getLevel());
		// Beyond the ack, the device's own level must now be 128.
		assertEquals(128, lamp.getLevel());
	}

	@Test
	public void setRgbAcksTheNewColour() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(7);
		LightSetRgbRequest request = new LightSetRgbRequest();
		request.setLevel(255);
		request.setRed(10);
		request.setGreen(20);
		request.setBlue(30);
		request.setColorDuration(0);
		int requestId = api.setRgb(TENANT, SITE, MESH, id(7), APP_CODE, 1, true, request,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		LightState state = ackedState(requestId);
		assertEquals(10, (int) state.getRed());
		assertEquals(20, (int) state.getGreen());
		assertEquals(30, (int) state.getBlue());
		assertEquals(30, lamp.getBlue());
	}

	@Test
	public void setColorTempAcksTheNewTemperature() throws Exception {
		gateway.addDevice(8);
		LightSetColorTempRequest request = new LightSetColorTempRequest();
		request.setColorTemperature(4000);
		request.setTempDuration(0);
		int requestId = api.setColorTemp(TENANT, SITE, MESH, id(8), APP_CODE, 1, request,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		assertEquals(4000, (int) ackedState(requestId).getColorTemperature());
	}

	@Test
	public void setPowerLevelAcksPowerAndLevel() throws Exception {
		gateway.addDevice(9);
		LightSetPowerLevelRequest request = new LightSetPowerLevelRequest();
		request.setPower(LightSetPowerLevelRequest.PowerEnum.On);
		request.setLevel(200);
		request.setLevelDuration(1);
		request.setSustain(0);
		request.setDecay(0);
		int requestId = api.setPowerLevel(TENANT, SITE, MESH, id(9), APP_CODE, 1, true, request,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		LightState state = ackedState(requestId);
		assertEquals(LightState.PowerEnum.On, state.getPower());
		assertEquals(200, (int) state.getLevel());
	}

	@Test
	public void errorBodyReachesRequestSentWithItsStatus() throws Exception {
		gateway.addDevice(5);
		LightSetRgbRequest request = new LightSetRgbRequest();
		// With level 300 and no colour values, this request draws status 400 instead of an ack.
		request.setLevel(300);
		int requestId = api.setRgb(TENANT, SITE, MESH, id(5), APP_CODE, 1, true, request,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		sent.await();
		// The error status arrives both as the send callback's status and inside the ErrorResponse
		// body, alongside the same request id.
		assertEquals(400, sent.status);
		assertEquals(requestId, sent.requestId);
		assertEquals(400, (int) sent.error.getStatusCode());
		// Waiting 300 ms with no ack counts as proof that the acknowledgement callback never fires
		// after an error.
		assertFalse(ack.came(300));
	}

	@Test
	public void unacknowledgedSetEndsAtRequestSent() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(5);
		LightSetLevelRequest request = new LightSetLevelRequest();
		request.setLevel(3);
		// false makes the set unacknowledged: the device still applies level 3, but only sent
		// fires, with status 0 and no error.
		api.setLevel(TENANT, SITE, MESH, id(5), APP_CODE, 1, false, request,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		sent.await();
		assertEquals(0, sent.status);
		assertNull(sent.error);
		assertEquals(3, lamp.getLevel());
		assertFalse(ack.came(300));
	}
}
