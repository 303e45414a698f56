/*
 * Base for the Robolectric command tests. Each test first connects one bearer with bluetooth() or
 * cloud(), and that call also routes the library's app handler to the Inbox. Test bodies then call
 * a command, await the message code it posts and read the Bundle fields. @After restores the
 * default locale and stops any gateway the test started.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh.client.api.common.Config;
import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.connection.ConnectionManager;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app as CSRApplication starts it, on one bearer: Bluetooth through the stand-in bridge, or
 * the cloud through the stand-in gateway. The app Handler is an inbox the test reads. The mesh
 * stack keeps its bridge link in statics, so the Bluetooth test of a class runs first: subclasses
 * order their tests by name (a_, b_).
 */
public abstract class CommandTestBase {

    protected final Inbox inbox = new Inbox();
    protected CloudGatewayStandIn gateway;
    /**
     * Captured when the test instance is built, before the test changes the locale, so stopGateway
     * can restore it.
     */
    private final Locale locale = Locale.getDefault();

    /** Connects the stand-in bridge with lamps of these ids, as the app does. */
    protected StandInBridge bluetooth(int... deviceIds) {
        StandInBridge bridge = StandInBridge.start(deviceIds);
        // Goes through ConnectionManager as the app would; its own handler must still be the
        // registered one here, so that it counts the bridge.
        ConnectionManager.getInstance().setBluetoothAndConnect();
        bridge.advertise(-40);
        assertTrue("no bridge", StandInBridge.await(() -> ConnectionManager.getInstance().isConnected(), 10000));
        // Swapped in only after the connection is seen. Done earlier, ConnectionManager would
        // never get the connected message and isConnected would stay false. From here on,
        // ConnectionManager receives no further library messages.
        MeshService.getInstance().setAppHandler(inbox);
        return bridge;
    }

    /** Points the cloud bearer at the stand-in gateway, with these devices in its mesh. */
    protected CloudGatewayStandIn cloud(int... deviceIds) throws Exception {
        gateway = CloudGatewayStandIn.start();
        MeshService ms = MeshService.getInstance();
        ms.setServerInfo("http", gateway.getHost(), String.valueOf(gateway.getPort()), CloudGatewayStandIn.CNC_BASE);
        ms.setTenantId("tenant1");
        ms.setSiteId("site1");
        ms.setMeshId("7");
        ms.setApplicationCode("app-code");
        // Set on MeshService directly, so ConnectionManager's connection type does not change.
        ms.setBearer(MeshService.Bearer.CLOUD);
        ms.setAppHandler(inbox);
        Config.setRetryInterval(50);
        for (int id : deviceIds) {
            gateway.addDevice(id);
        }
        return gateway;
    }

    /** A phone set to Arabic: numbers format with Arabic-Indic digits until the test ends. */
    protected void arabicLocale() {
        // stopGateway restores the saved locale after the test.
        Locale.setDefault(new Locale("ar", "EG"));
    }

    /** Each message the gateway got names its device in ASCII digits. */
    protected void assertAsciiDeviceIds() {
        for (String request : gateway.getRequests()) {
            if (request.contains("/devices/")) {
                // A request line must be a method, a space, then a path whose device segment is
                // ASCII digits. "GET /x/devices/5/y" passes; the same line with an Arabic-Indic 5
                // fails.
                assertTrue(request, request.matches("[A-Z]+ [^ ]*/devices/[0-9]+/.*"));
            }
        }
    }

    @After
    public void stopGateway() {
        Locale.setDefault(locale);
        // Null in Bluetooth-only tests, which start no gateway.
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** Keeps the messages posted on the app Handler. */
    protected static final class Inbox extends Handler {
        private final List<Message> messages = new ArrayList<Message>();

        Inbox() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message after handleMessage returns, so only the what code and
            // a copy of the Bundle are kept, not msg itself.
            Message copy = Message.obtain(null, msg.what);
            copy.setData(new Bundle(msg.getData()));
            messages.add(copy);
        }

        /** The next message of this kind, waited for up to 10 s. */
        public Bundle await(final int what) {
            final Message[] found = new Message[1];
            // found is an array so the lambda can set it. The wait's own result is ignored, and
            // the assert below reports a miss along with the messages seen.
            StandInBridge.await(() -> {
                for (Message m : messages) {
                    if (m.what == what) {
                        // Takes the earliest match in arrival order.
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            }, 10000);
            assertNotNull("no message " + what + " in " + messages, found[0]);
            // Removed so that the next await for the same code gets the following message.
            messages.remove(found[0]);
            return found[0].getData();
        }
    }
}
