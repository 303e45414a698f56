/*
 * Gives every subclass test a freshly started CloudGatewayStandIn and points both the CNC and the
 * CONFIG server entries of Config at its host and port, then stops it after the test. Tests call
 * the API classes with the shared TENANT, SITE, MESH and APP_CODE values. Each asynchronous
 * callback is collected in a Reply, and the test thread blocks in its await until that callback
 * has fired.
 */
package com.calterex.internal.mesh.client;

import static org.junit.Assert.assertTrue;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in gateway for each test and points the REST client at it, the way the app's
 * settings do: Config.setServerInfo with 127.0.0.1 and the stand-in's port.
 */
public abstract class GatewayTestBase {

	protected static final String TENANT = "tenant1", SITE = "site1", MESH = "7", APP_CODE = "app-code";
	protected CloudGatewayStandIn gateway;

	@Before
	public void startGateway() throws Exception {
		gateway = CloudGatewayStandIn.start();
		String port = String.valueOf(gateway.getPort());
		Config.setServerInfo(Config.ServerComponent.CNC, "http", gateway.getHost(), port, CloudGatewayStandIn.CNC_BASE);
		Config.setServerInfo(Config.ServerComponent.CONFIG, "http", gateway.getHost(), port, CloudGatewayStandIn.CONFIG_BASE);
		// Config is set through static methods, so these values are set again before every test
		// rather than left over from an earlier one.
		Config.setRetryInterval(50);
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/**
	 * Formats the device number in decimal, so id(0x8001) gives "32769", and that text is what
	 * goes into the request path.
	 */
	protected static String id(int deviceId) {
		return String.format("%d", deviceId);
	}

	/** What one callback was given; await() waits for it, bounded. */
	public static class Reply<T> {
		/**
		 * The count of one means the first set call releases await; later set calls overwrite the
		 * fields but cannot close the latch again.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		public volatile T response;
		/**
		 * status starts at Integer.MIN_VALUE, so a Reply that was never set cannot pass a check
		 * such as assertEquals(0, status).
		 */
		public volatile int status = Integer.MIN_VALUE, requestId;
		public volatile ErrorResponse error;

		/**
		 * All four fields are written before countDown, so a thread that returns from await sees
		 * every value of this callback.
		 */
		public void set(T response, int status, int requestId, ErrorResponse error) {
			this.response = response;
			this.status = status;
			this.requestId = requestId;
			this.error = error;
			done.countDown();
		}

		public Reply<T> await() throws InterruptedException {
			// Fails the test instead of hanging when no callback comes within 10 seconds, and
			// returns this so a field can be read straight after.
			assertTrue("no callback within 10 s", done.await(10, TimeUnit.SECONDS));
			return this;
		}

		/**
		 * Returns false on timeout instead of failing, which lets a test assert that a callback
		 * did not come.
		 */
		public boolean came(long millis) throws InterruptedException {
			return done.await(millis, TimeUnit.MILLISECONDS);
		}
	}
}
