/*
 * Checks PingModelApi.request against device 34. The answer must echo the device id and the
 * arbitrary data, and report the TTL and RSSI at receipt.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.PingRequestRequest;
import com.calterex.internal.mesh.client.api.model.PingResponse;
import com.calterex.internal.mesh.client.api.model.PingResponseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Ping model call against the stand-in gateway (no caller in the app). */
@RunWith(RobolectricTestRunner.class)
public class PingModelApiTest extends GatewayTestBase {

	@Test
	public void requestAcksTheDevicesAnswer() throws Exception {
		// The device's rssi of -61 must come back as RSSIAtRx in the answer.
		gateway.addDevice(34).rssi = -61;
		PingRequestRequest request = new PingRequestRequest();
		request.setArbitraryData(Arrays.asList(1, 2, 3, 4));
		// The rspTTl of 20 must come back as TTLAtRx.
		request.setRspTTl(20);
		Reply<PingResponseResponse> ack = new Reply<PingResponseResponse>();
		int requestId = new PingModelApi().request(TENANT, SITE, MESH, id(34), APP_CODE, 1, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		PingResponse answer = ack.await().response.getResponse().get(0);
		assertEquals(requestId, ack.requestId);
		assertEquals(34, (int) answer.getDeviceId());
		assertEquals(Arrays.asList(1, 2, 3, 4), answer.getArbitraryData());
		assertEquals(20, (int) answer.getTTLAtRx());
		assertEquals(-61, (int) answer.getRSSIAtRx());
	}
}
