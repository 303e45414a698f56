/*
 * Checks that DataModelApi.sendData delivers raw octets to device 12 and acknowledges them with
 * status 0, the same request id and a Completed status. The bytes go out as unsigned ints and must
 * reach the device as the same byte array.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Data model call as csrmesh2.DataCommands makes it, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class DataModelApiTest extends GatewayTestBase {

	@Test
	public void sendDataDeliversTheOctetsAndAcks() throws Exception {
		CloudGatewayStandIn.Device box = gateway.addDevice(12);
		byte[] data = { 0x01, (byte) 0xA5, (byte) 0xFF };
		List<Integer> octets = new ArrayList<Integer>();
		for (byte b : data)
			octets.add(b & 0xFF);
		DataSendRequest request = new DataSendRequest();
		request.setDataOctets(octets);
		Reply<DataReceivedResponse> ack = new Reply<DataReceivedResponse>();
		int requestId = new DataModelApi().sendData(TENANT, SITE, MESH, id(12), APP_CODE, 1, true, request, null,
				(resp, s, r, e) -> ack.set(resp, s, r, e));
		ack.await();
		assertEquals(0, ack.status);
		assertEquals(requestId, ack.requestId);
		assertEquals(DataReceivedResponse.StatusEnum.Completed, ack.response.getStatus());
		// The first data the device received must equal the original signed array, which shows the
		// ints were turned back into the same bytes.
		assertArrayEquals(data, box.getReceivedData().get(0));
	}
}
