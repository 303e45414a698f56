/*
 * Keeps one process-wide service object that ties a Bluetooth mesh stack and the cloud REST
 * settings to a single reply Handler. init creates it once and getInstance hands it out, while
 * setAppHandler passes the same Handler to MeshManager so both bearers post to it. startBluetooth
 * drives MeshManager through filter, scan and bridge auto-connect. The cloud server is stored by
 * setServerInfo and copied into the global Config only by prepareCloudRequest.
 */
package com.calterex.csrmesh2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh_le.MeshManager;

import java.util.UUID;

/**
 * Holds the bearer the command classes send on. It owns the Bluetooth side (the mesh_le
 * MeshManager) and prepares the REST client for the cloud bearer. Commands post their replies on
 * the app Handler; Bluetooth replies reach the same Handler with the same message codes.
 */
public final class MeshService {

    /**
     * The bearer every command goes out on.
     */
    public enum Bearer {
        BLUETOOTH, CLOUD
    }

    /**
     * Bridge auto-connect: bridges to hold, scan time, delay between scans and scans before
     * giving up (message 5).
     */
    private static final int NUM_BRIDGES = 1;
    private static final long SCAN_TIME_MS = 5000;
    private static final long SCAN_DELAY_MS = 1000;
    private static final int SCAN_ATTEMPTS = 3;

    /**
     * Null until init runs, and getInstance returns it unchecked, so earlier callers get null.
     */
    private static MeshService instance;

    private final MeshManager meshManager;
    /**
     * Null until setBearer is called; nothing here picks a default.
     */
    private Bearer bearer;
    private Handler appHandler;

    /**
     * Stored as given and returned by the getters; nothing in this class checks or sends them.
     */
    private String tenantId;
    private String siteId;
    private String meshId;
    private String applicationCode;
    /**
     * Held here and copied into Config only by prepareCloudRequest, so setServerInfo alone changes
     * nothing that goes out on a request.
     */
    private String serverScheme;
    private String serverHost;
    private String serverPort;
    private String serverBasePath;

    /**
     * Scan results from Lock go back into the stack; MeshManager takes them in another order.
     */
    private final ScanResultHandler scanResultHandler = new ScanResultHandler() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            meshManager.onScanRecord(device, scanRecord, rssi);
        }
    };

    private MeshService(Context appContext) {
        meshManager = new MeshManager(appContext);
    }

    /**
     * Creates the service once. Must run on a thread with a Looper (the main thread): MeshManager
     * and the Bluetooth bearer bind their handlers to it.
     */
    public static synchronized void init(Context appContext) {
        // Later calls, even with another Context, change nothing; synchronized stops two first
        // calls from building two instances.
        if (instance == null) {
            instance = new MeshService(appContext);
        }
    }

    public static MeshService getInstance() {
        return instance;
    }

    /**
     * 31-bit device hash of a UUID; 0 when there is no UUID.
     */
    public static int uuidHash(UUID uuid) {
        if (uuid == null) {
            return 0;
        }
        return MeshManager.uuidHash(uuid);
    }

    public Bearer getBearer() {
        return bearer;
    }

    public void setBearer(Bearer bearer) {
        this.bearer = bearer;
    }

    public Handler getAppHandler() {
        return appHandler;
    }

    /**
     * Sets the Handler that receives every reply, cloud and Bluetooth alike.
     */
    public void setAppHandler(Handler handler) {
        appHandler = handler;
        // Handing the same Handler to MeshManager is what lets Bluetooth replies arrive where
        // cloud replies do.
        meshManager.setHandler(handler);
    }

    /**
     * Scans with the network's filter and connects bridges automatically. The network key and
     * the own device id stay at the stack's defaults.
     */
    public void startBluetooth() {
        // The filter is installed before scanning starts, and auto-connect is started last, after
        // scan results are already routed through scanResultHandler.
        meshManager.setFilter(NetKeyUuid.getNetworkKeyUuid());
        meshManager.startScan(scanResultHandler);
        meshManager.setNotificationsAndScanning(true, true);
        // With the constants above: one bridge, 5000 ms scans, 1000 ms between them, up to 3
        // scans.
        meshManager.startAutoConnect(NUM_BRIDGES, SCAN_TIME_MS, SCAN_DELAY_MS, SCAN_ATTEMPTS);
    }

    /**
     * Points the REST client at the stored server; runs before each cloud request.
     */
    public void prepareCloudRequest() {
        // DataModelApi and GroupModelApi take their URL from Config.getCNCServerUrl() when a
        // request is built, so this has to run before such a call.
        Config.setServerInfo(Config.ServerComponent.CNC, serverScheme, serverHost, serverPort, serverBasePath);
    }

    /**
     * Cloud server; a null part keeps the REST client's current value.
     */
    public void setServerInfo(String scheme, String host, String port, String basePath) {
        serverScheme = scheme;
        serverHost = host;
        serverPort = port;
        serverBasePath = basePath;
    }

    /**
     * True once a cloud server is set.
     */
    public boolean hasCloudSettings() {
        // Only the host decides, so a host set with a null scheme, port or base path still counts
        // as configured.
        return serverHost != null;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }
}
