package com.calterex.internal.mesh.client.api.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Server address rules of Config.setServerInfo. */
public class ConfigTest {

	@Test
	public void nullArgumentsKeepTheStoredPortInTheUrl() {
		Config.setServerInfo(Config.ServerComponent.CNC, "http", "gw.local", "8080", null);
		// Only the scheme changes to https; host gw.local and port 8080 stay, and /csrmesh/cnc is
		// the path that was stored before, since both calls passed null for it.
		Config.setServerInfo(Config.ServerComponent.CNC, "https", null, null, null);
		assertEquals("https://gw.local:8080/csrmesh/cnc", Config.getCNCServerUrl());
		Config.setServerInfo(Config.ServerComponent.CONFIG, "http", "gw.local", "8443", "/cfg");
		Config.setServerInfo(Config.ServerComponent.CONFIG, null, "gw2.local", null, null);
		// Only the host changes to gw2.local; the http scheme, port 8443 and path /cfg set by the
		// call before are kept.
		assertEquals("http://gw2.local:8443/cfg", Config.getCONFIGServerUrl());
	}
}
