/*
 * Keeps one process-wide, static set of connection settings for two servers, CNC and CONFIG, plus
 * retry settings and extra HTTP headers for API calls. Each server has four parts: scheme, host,
 * port and base path. Its full URL is stored separately and is rebuilt only inside setServerInfo,
 * so that method is the one way to change a server's address. Every field is static, so a change
 * is seen by all later readers in the process.
 */
package com.calterex.internal.mesh.client.api.common;

import com.calterex.internal.mesh.client.impl.ApiInvoker;

public class Config {

    /**
     * Picks which server's fields setServerInfo updates.
     */
    public enum ServerComponent {
        CNC, CONFIG
    }

    /**
     * The default URL matches the default parts below (empty port, so no port segment); keep the
     * two in step if a default changes.
     */
    private static String cncServerUrl = "http://null/csrmesh/cnc";
    private static String cncUriScheme = "http";
    private static String cncHost = "null";
    /**
     * An empty port means the built URL has no ":port" segment.
     */
    private static String cncPort = "";
    private static String cncBasePath = "/csrmesh/cnc";

    private static String configServerUrl = "http://null/csrmesh/config";
    private static String configUriScheme = "http";
    private static String configHost = "null";
    private static String configPort = "";
    private static String configBasePath = "/csrmesh/config";

    /**
     * Retry settings are only stored here and handed out through the getters; their units are not
     * set by this class.
     */
    private static Integer maxRetryAttempts = 5;
    private static Integer retryInterval = 12000;

    /**
     * Add an extra HTTP header for API calls
     */
    public static void addExtraHeader(String name, String value){
	// The header is registered as a default on the shared ApiInvoker instance, not stored in this
	// class.
	ApiInvoker.getInstance().addDefaultHeader(name, value);
    }

    public static String getBasePathCNC() {
	return cncBasePath;
    }

    public static String getBasePathCONFIG() {
	return configBasePath;
    }

    /**
     * Get the URL for the CNC server
     */
    public static String getCNCServerUrl() {
	return cncServerUrl;
    }

    /**
     * Get the URL for the CONFIG server
     */
    public static String getCONFIGServerUrl() {
	return configServerUrl;
    }

    public static String getHostCNC() {
	return cncHost;
    }

    public static String getHostCONFIG() {
	return configHost;
    }

    public static Integer getMaxRetryAttempts() {
	return maxRetryAttempts;
    }

    public static String getPortCNC() {
	return cncPort;
    }

    public static String getPortCONFIG() {
	return configPort;
    }

    public static Integer getRetryInterval() {
	return retryInterval;
    }

    public static String getUriSchemeCNC() {
	return cncUriScheme;
    }

    public static String getUriSchemeCONFIG() {
	return configUriScheme;
    }

    public static void setMaxRetryAttempts(Integer maxRetryAttempts) {
	Config.maxRetryAttempts = maxRetryAttempts;
    }

    public static void setRetryInterval(Integer retryInterval) {
	Config.retryInterval = retryInterval;
    }

    /**
     * Helper method to set URI information for a server component.
     * Null arguments keep the current value.
     * 
     * @param component
     *            [CNC | CONFIG]
     * @param uriScheme
     *            http or https
     * @param host
     *            host-name or host-ip
     * @param port
     *            port
     * @param basePath
     *            /csrmesh/cnc or /csrmesh/config
     */
    public static void setServerInfo(ServerComponent component, String uriScheme, String host, String port, String basePath) {
	// A null component matches neither branch, so nothing changes.
	if (component == ServerComponent.CNC) {
	    // Null keeps the old part, so callers can change one part by passing null for the others.
	    cncUriScheme = (uriScheme == null ? cncUriScheme : uriScheme);
	    cncHost = (host == null ? cncHost : host);
	    // A non-null empty string is taken as given, which removes the port from the rebuilt URL.
	    cncPort = (port != null ? port : cncPort);
	    cncBasePath = (basePath == null ? cncBasePath : basePath);

	    if (cncPort != null && cncPort.length() > 0)
		cncServerUrl = cncUriScheme + "://" + cncHost + ":" + cncPort + cncBasePath;
	    else
		cncServerUrl = cncUriScheme + "://" + cncHost + cncBasePath;
	} else if (component == ServerComponent.CONFIG) {
	    configUriScheme = (uriScheme == null ? configUriScheme : uriScheme);
	    configHost = (host == null ? configHost : host);
	    configPort = (port != null ? port : configPort);
	    configBasePath = (basePath == null ? configBasePath : basePath);

	    // Same rule as the CNC branch: the ":port" segment is added only when the port is
	    // non-empty.
	    if (configPort != null && configPort.length() > 0)
		configServerUrl = configUriScheme + "://" + configHost + ":" + configPort + configBasePath;
	    else
		configServerUrl = configUriScheme + "://" + configHost + configBasePath;
	}
    }
}
