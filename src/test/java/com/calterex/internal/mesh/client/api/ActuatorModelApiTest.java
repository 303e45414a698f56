/*
 * Exercises ActuatorModelApi.getTypes and setValue against a device added to the gateway. Each
 * test builds the request model and passes a four-argument lambda that fills a Reply, with null in
 * the slot before it. It then awaits and checks the acknowledged body, and for setValue also the
 * value the device recorded.
 */
package com.calterex.internal.mesh.client.api;

import static org.junit.Assert.assertEquals;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.GatewayTestBase;
import com.calterex.internal.mesh.client.api.model.ActuatorGetTypesRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorSetValueRequest;
import com.calterex.internal.mesh.client.api.model.ActuatorTypes;
import com.calterex.internal.mesh.client.api.model.ActuatorTypesResponse;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAck;
import com.calterex.internal.mesh.client.api.model.ActuatorValueAckResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Actuator model calls against the stand-in gateway (no caller in the app). */
@RunWith(RobolectricTestRunner.class)
public class ActuatorModelApiTest extends GatewayTestBase {

	private final ActuatorModelApi api = new ActuatorModelApi();

	@Test
	public void getTypesAcksTheTypesFromTheFirstAsked() throws Exception {
		// Device 31 reports three types in this order. Asking from fan_speed must ack only
		// fan_speed and desired_fan_speed, the types from the asked one onward, and leave out
		// desired_air_temperature, which comes before it.
		gateway.addDevice(31).actuatorTypes = Arrays.asList("desired_air_temperature", "fan_speed", "desired_fan_speed");
		ActuatorGetTypesRequest request = new ActuatorGetTypesRequest();
		request.setFirstType(ActuatorGetTypesRequest.FirstTypeEnum.fan_speed);
		Reply<ActuatorTypesResponse> ack = new Reply<ActuatorTypesResponse>();
		// The null fills the callback slot used for the send step in LightModelApiTest, so only
		// the acknowledgement is observed here.
		api.getTypes(TENANT, SITE, MESH, id(31), APP_CODE, 1, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		ActuatorTypes types = ack.await().response.getTypes().get(0);
		assertEquals(0, ack.status);
		assertEquals(Arrays.asList(ActuatorTypes.TypesEnum.fan_speed, ActuatorTypes.TypesEnum.desired_fan_speed), types.getTypes());
	}

	@Test
	public void setValueAcksTheTypeSet() throws Exception {
		CloudGatewayStandIn.Device heater = gateway.addDevice(32);
		ActuatorSetValueRequest request = new ActuatorSetValueRequest();
		request.setType(ActuatorSetValueRequest.TypeEnum.desired_air_temperature);
		// The two octets 0x2C and 0x01 are recorded by the device as the list [44,1], their
		// decimal forms, which the last assertion compares as text.
		request.setValue(Arrays.asList(0x2C, 0x01));
		Reply<ActuatorValueAckResponse> ack = new Reply<ActuatorValueAckResponse>();
		// setValue returns a request id, and the ack callback must give back the same id.
		int requestId = api.setValue(TENANT, SITE, MESH, id(32), APP_CODE, 1, true, request, null, (resp, s, r, e) -> ack.set(resp, s, r, e));
		ActuatorValueAck valueAck = ack.await().response.getValueAck().get(0);
		assertEquals(requestId, ack.requestId);
		assertEquals(ActuatorValueAck.TypeEnum.desired_air_temperature, valueAck.getType());
		assertEquals("[44,1]", heater.getActuatorValue("desired_air_temperature").toString());
	}
}
