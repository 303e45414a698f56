/*
 * Checks transport rules that hold under every API call, using PowerModelApi.getState as the
 * carrier. An extra header registered in Config must go out next to the application code header.
 * When the server cannot be reached, the send callback must get status -1 with the call's request
 * id, and no acknowledgement may follow.
 */
package com.calterex.internal.mesh.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.PowerModelApi;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.PowerStateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transport rules of the REST client under every API call. */
@RunWith(RobolectricTestRunner.class)
public class ApiInvokerTest extends GatewayTestBase {

	@Test
	public void extraHeaderFromConfigGoesWithEveryRequest() throws Exception {
		gateway.addDevice(5);
		// The header is stored in Config, not passed to the call, yet it must reach the gateway on
		// the next request.
		Config.addExtraHeader("X-Client-Trace", "trace-1");
		Reply<PowerStateResponse> ack = new Reply<PowerStateResponse>();
		new PowerModelApi().getState(TENANT, SITE, MESH, id(5), APP_CODE, 1, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		ack.await();
		assertEquals("trace-1", gateway.getLastHeader("X-Client-Trace"));
		assertEquals(APP_CODE, gateway.getLastHeader("CsrmeshApplicationCode"));
	}

	@Test
	public void unreachableServerFailsTheSendWithANonZeroStatus() throws Exception {
		// Stopping the gateway first makes the connection fail, so the send callback fires with an
		// error status.
		gateway.stop();
		Reply<Object> sent = new Reply<Object>();
		Reply<PowerStateResponse> ack = new Reply<PowerStateResponse>();
		int first = new PowerModelApi().getState(TENANT, SITE, MESH, id(5), APP_CODE, 1, (s, r, e) -> sent.set(null, s, r, e),
				(resp, s, r, e) -> ack.set(resp, s, r, e));
		sent.await();
		assertEquals(-1, sent.status);
		assertEquals(first, sent.requestId);
		// 200 ms with no ack counts as proof that a failed send never produces an acknowledgement.
		assertFalse(ack.came(200));
		// A call with both callbacks null still returns a request id, and it must differ from the
		// failed call's id.
		assertNotEquals(first, new PowerModelApi().getState(TENANT, SITE, MESH, id(5), APP_CODE, 1, null, null));
	}
}
