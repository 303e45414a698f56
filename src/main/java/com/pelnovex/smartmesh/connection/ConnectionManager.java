/*
 * Keeps one app-wide ConnectionManager that initialises MeshService, registers its own Handler as
 * the app handler and sets the bearer from the connection type. Mesh events arrive on that
 * main-looper Handler. It updates the bridge count and the scan flag, then rebroadcasts each event
 * as a package-local intent named by the action. isConnected reads the bridge count on Bluetooth
 * and the cloud settings otherwise. initInstance must run before getInstance or any other call.
 */
package com.pelnovex.smartmesh.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.MeshService;

/**
 * App-wide connection to the mesh. It holds the connection type and state, drives MeshService for
 * Bluetooth, and turns the library's Handler messages into the app's broadcasts, each carrying the
 * message's Bundle as its extras.
 */
public class ConnectionManager {

    /**
     * How the app reaches the mesh: through a Bluetooth bridge or through the cloud gateway.
     */
    public enum ConnectionType {
        BLUETOOTH, CLOUD
    }

    /**
     * Data frame asking a node for its groups; the node answers with ff fe frames.
     */
    private static final byte[] GROUPS_REQUEST = {(byte) 0x0A, (byte) 0x02, (byte) 0xFF, (byte) 0xFE};

    /**
     * Null until initInstance runs, and getInstance returns it as is, so callers that come earlier
     * get null.
     */
    private static ConnectionManager instance;

    private final Context context;
    private ConnectionType connectionType;
    /**
     * Bridge count as last reported in NUMCONNECTIONS; on Bluetooth, isConnected depends only on
     * it being above zero.
     */
    private int numConnections = 0;
    /**
     * True from the bridge auto-connect start until the bearer stops or gives up scanning, so a
     * repeated setBluetoothAndConnect does not start a second scan.
     */
    private boolean bluetoothStarted = false;

    /**
     * The library holds this Handler only weakly, so it is kept here for the life of the app.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case 1:
                    // A bridge is connected.
                    numConnections = data.getInt("NUMCONNECTIONS");
                    broadcast("CHANNEL_READY", data);
                    break;
                case 2:
                    // A bridge is lost, or Bluetooth came back on.
                case 5:
                    // The scan attempts are used up.
                    numConnections = data.getInt("NUMCONNECTIONS");
                    // Only case 5 clears the flag, so the next setBluetoothAndConnect can scan
                    // again; case 2 leaves it set.
                    if (msg.what == 5) {
                        bluetoothStarted = false;
                    }
                    // Not-ready goes out only when no bridge remains: with two bridges and one
                    // lost, NUMCONNECTIONS is 1 and nothing is broadcast.
                    if (numConnections == 0) {
                        broadcast("CHANNEL_NOT_READY", data);
                    }
                    break;
                case 3:
                    // The bearer has stopped.
                    numConnections = 0;
                    bluetoothStarted = false;
                    broadcast("CHANNEL_NOT_READY", data);
                    break;
                case 4:
                    // Bluetooth is off.
                    numConnections = 0;
                    // Asks the UI to turn Bluetooth on before it reports the channel as down.
                    broadcast("BT_REQUEST", data);
                    broadcast("CHANNEL_NOT_READY", data);
                    break;
                case 201:
                    broadcast("TIMEOUT", data);
                    break;
                case 228:
                    broadcast("ERROR", data);
                    break;
                case 204:
                    broadcast("GROUP_MODEL_GROUPID", data);
                    break;
                case 212:
                    broadcast("DATA_SENT", data);
                    break;
                case 213:
                case 214:
                    broadcast("DATA_RECEIVE_STREAM", data);
                    break;
                case 215:
                    broadcast("DATA_RECEIVE_STREAM_END", data);
                    break;
                // Other message codes are dropped without a broadcast.
                default:
                    break;
            }
        }
    };

    private ConnectionManager(Context context, ConnectionType type) {
        // The application context outlives any Activity passed in, which matters because the
        // instance is held in a static field.
        this.context = context.getApplicationContext();
        // MeshService must be initialised before getInstance is used on the next line;
        // setConnectionType below also calls into it.
        MeshService.init(this.context);
        MeshService.getInstance().setAppHandler(handler);
        setConnectionType(type);
    }

    /**
     * Creates the connection once, from Application.onCreate.
     */
    public static void initInstance(Context context, ConnectionType type) {
        // Later calls are ignored, even with another type.
        if (instance == null) {
            instance = new ConnectionManager(context, type);
        }
    }

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Bluetooth: at least one bridge is connected. Cloud: the cloud server is set.
     */
    public boolean isConnected() {
        if (connectionType == ConnectionType.BLUETOOTH) {
            return numConnections > 0;
        }
        return MeshService.getInstance().hasCloudSettings();
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    private void setConnectionType(ConnectionType type) {
        connectionType = type;
        // Keeps the library's bearer in step with the field, so commands go out over the chosen
        // bearer.
        MeshService.getInstance().setBearer(type == ConnectionType.BLUETOOTH
                ? MeshService.Bearer.BLUETOOTH : MeshService.Bearer.CLOUD);
    }

    /**
     * Switches to Bluetooth and connects a bridge. Asks for Bluetooth (BT_REQUEST) when it is off.
     */
    public void setBluetoothAndConnect() {
        // The bearer switches to Bluetooth even when the adapter turns out to be off below.
        setConnectionType(ConnectionType.BLUETOOTH);

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // A device without Bluetooth has no adapter and takes the same path as a disabled one.
        // bluetoothStarted stays false here, so a later call, once Bluetooth is on, does start the
        // scan.
        if (adapter == null || !adapter.isEnabled()) {
            broadcast("BT_REQUEST", new Bundle());
            return;
        }

        // Guards against a second scan; handler cases 3 and 5 clear the flag.
        if (!bluetoothStarted) {
            bluetoothStarted = true;
            MeshService.getInstance().startBluetooth();
        }
    }

    /**
     * Asks a node for its groups; the answer arrives as data frames.
     */
    public void requestGroups(int deviceId) {
        // The third argument is false here; the node's reply is not returned by this call and
        // reaches the app through the handler's data messages.
        DataCommands.sendData(deviceId, GROUPS_REQUEST, false);
    }

    private void broadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Extras are the message's Bundle as given; for BT_REQUEST from setBluetoothAndConnect the
        // Bundle is empty.
        intent.putExtras(extras);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
