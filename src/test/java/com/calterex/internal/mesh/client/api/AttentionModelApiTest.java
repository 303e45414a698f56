/*
 * Checks that AttentionModelApi.setState carries the attractAttention flag and the duration to
 * device 33. The acknowledged state must echo both, and the device's own record must hold the flag
 * as the name of the enum constant sent.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.AttentionSetStateRequest;
import com.calterex.internal.mesh.client.api.model.AttentionState;
import com.calterex.internal.mesh.client.api.model.AttentionStateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Attention model call against the stand-in gateway (no caller in the app). */
@RunWith(RobolectricTestRunner.class)
public class AttentionModelApiTest extends GatewayTestBase {

	@Test
	public void setStateAcksTheAttentionState() throws Exception {
		CloudGatewayStandIn.Device lamp = gateway.addDevice(33);
		AttentionSetStateRequest request = new AttentionSetStateRequest();
		request.setAttractAttention(AttentionSetStateRequest.AttractAttentionEnum.True);
		// The 3000 must come back unchanged in the first state of the ack; getDuration is unboxed
		// for the int comparison.
		request.setDuration(3000);
		Reply<AttentionStateResponse> ack = new Reply<AttentionStateResponse>();
		new AttentionModelApi().setState(TENANT, SITE, MESH, id(33), APP_CODE, 1, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		AttentionState state = ack.await().response.getState().get(0);
		assertEquals(AttentionState.AttractAttentionEnum.True, state.getAttractAttention());
		assertEquals(3000, (int) state.getDuration());
		assertEquals("True", lamp.getAttractAttention());
	}
}
