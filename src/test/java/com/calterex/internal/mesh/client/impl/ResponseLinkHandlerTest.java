/*
 * Drives LightModelApi.getState against the CloudGatewayStandIn from GatewayTestBase and checks
 * how the final reply is reached by following a status link. Each test sends one request with two
 * callbacks. The first records the send outcome in sent, and the second records the final outcome
 * in ack. ack.await() blocks until that second callback has fired. statusPolls counts the GETs the
 * gateway recorded under the status path, so each test can check how often the link was followed.
 */
package com.calterex.internal.mesh.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.LightModelApi;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.LightStateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Following the 202 status link of an acknowledged request until it ends. */
@RunWith(RobolectricTestRunner.class)
public class ResponseLinkHandlerTest extends GatewayTestBase {

	/**
	 * Only sent.status is checked; 0 is what the tests require for a request that went out.
	 */
	private final Reply<Object> sent = new Reply<Object>();
	private final Reply<LightStateResponse> ack = new Reply<LightStateResponse>();

	/**
	 * Counts only requests whose text starts with "GET " plus the status path, so the initial
	 * request is not counted.
	 */
	private int statusPolls() {
		int polls = 0;
		for (String request : gateway.getRequests())
			if (request.startsWith("GET " + CloudGatewayStandIn.CNC_BASE + "/status/"))
				polls++;
		return polls;
	}

	@Test
	public void linkIsPolledThroughPendingUntilCompleted() throws Exception {
		gateway.addDevice(5);
		// Two pending answers and then the completing one give the three status polls asserted at
		// the end.
		gateway.setPendingPolls(2);
		int requestId = new LightModelApi().getState(TENANT, SITE, MESH, id(5), APP_CODE, 1,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		ack.await();
		assertEquals(0, sent.status);
		assertEquals(0, ack.status);
		assertEquals(requestId, ack.requestId);
		assertEquals(LightStateResponse.StatusEnum.Completed, ack.response.getStatus());
		assertEquals(5, (int) ack.response.getState().get(0).getDeviceId());
		assertEquals(3, statusPolls());
	}

	@Test
	public void linkEndingInTimeOutGives504AfterTheLastAttempt() throws Exception {
		// No device is added in this test, so the link never completes and polling stops after
		// Config.getMaxRetryAttempts() requests. The final callback still carries the request id,
		// but a 504 and no response.
		int requestId = new LightModelApi().getState(TENANT, SITE, MESH, id(99), APP_CODE, 1,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		ack.await();
		assertEquals(0, sent.status);
		assertEquals(504, ack.status);
		assertEquals(requestId, ack.requestId);
		assertNull(ack.response);
		assertEquals((int) Config.getMaxRetryAttempts(), statusPolls());
	}

	@Test
	public void linkAnsweringABodyThatIsNotJsonEndsWith500() throws Exception {
		gateway.addDevice(5);
		// The status link answers HTML rather than JSON, so the final callback gets 500 and no
		// response, but keeps the request id.
		gateway.setStatusBody("<html>Service unavailable</html>");
		int requestId = new LightModelApi().getState(TENANT, SITE, MESH, id(5), APP_CODE, 1,
				(s, r, e) -> sent.set(null, s, r, e), (resp, s, r, e) -> ack.set(resp, s, r, e));
		ack.await();
		assertEquals(500, ack.status);
		assertEquals(requestId, ack.requestId);
		assertNull(ack.response);
	}
}
