package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;

import com.calterex.csrmesh2.PowerMode;
import com.calterex.csrmesh2.j.DesiredAirTemperature;
import com.calterex.csrmesh2.j.TemperatureSetting.TemperatureType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.UUID;

/** Commands through MeshManager's stack to the stand-in lamps and back, as client messages. */
// The stack alone: the app's own Application would take the stack's client Handler first.
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class MeshCommandsTest {
    // The stack keeps its state in statics: one bridge and one manager for the whole class.
    private static MeshTestSupport.Inbox inbox;
    private static StandInBridge bridge;
    private static MeshManager mesh;

    @Before
    public void connect() {
        // Only the first test run builds the bridge and manager; later tests reuse them whatever
        // order JUnit picks.
        if (bridge == null) {
            inbox = new MeshTestSupport.Inbox();
            bridge = StandInBridge.start(1, 2, 3, 4);
            mesh = MeshTestSupport.connect(inbox, bridge);
        }
        // The adapter is set enabled before every test, so each one starts with Bluetooth on.
        shadowOf(StandInBridge.adapter()).setEnabled(true);
    }

    @Test
    public void lightCommandsReportTheLampState() {
        // The fade's blue and level come back in a 207 naming lamp 1.
        LightingCommands.sendColorFade(1, 10, 20, 30, 200, 0, true);
        Bundle fade = inbox.await(207);
        assertEquals(30, fade.getInt("BLUE"));
        assertEquals(200, fade.getInt("LEVEL"));
        assertEquals(1, fade.getInt("DEVICEID"));

        LightingCommands.sendColorTemperature(1, 3000, 0);
        assertEquals(3000, inbox.await(207).getInt("COLORTEMP"));
        LightingCommands.sendLevelEnvelope(1, PowerMode.ON, 50, 1, 1, 1, true);
        assertEquals(50, inbox.await(207).getInt("LEVEL"));
        // Sent without acknowledgement, so the next 207 must be the status reply with the matching
        // request id. Its level 77 and its green 20 from the earlier fade show the lamp keeps all
        // of its state.
        LightingCommands.sendLevel(1, 77, false);
        int request = LightingCommands.requestStatus(1);
        Bundle status = inbox.await(207);
        assertEquals(request, status.getInt("MESHREQUESTID"));
        assertEquals(77, status.getInt("LEVEL"));
        assertEquals(20, status.getInt("GREEN"));
    }

    @Test
    public void powerSetToggleAndQuery() {
        PowerModelApi.setPowerState(2, PowerMode.ON, true);
        // ON reports POWERSTATE 1, and setPowerMode(2, true) toggles it to 0.
        assertEquals(1, inbox.await(208).getInt("POWERSTATE"));
        PowerModelApi.setPowerMode(2, true);
        assertEquals(0, inbox.await(208).getInt("POWERSTATE"));
        // With false, no 208 of its own is taken: the query's 208 reports 1, and the lamp's own
        // field agrees.
        PowerModelApi.setPowerMode(2, false);
        PowerModelApi.queryPowerModel(2);
        Bundle query = inbox.await(208);
        assertEquals(1, query.getInt("POWERSTATE"));
        assertEquals(2, query.getInt("DEVICEID"));
        assertEquals(1, bridge.lamp(2).power);
    }

    @Test
    public void dataBlocksAndStreamsBothWays() {
        final StandInBridge.Lamp lamp = bridge.lamp(1);
        // Clears blocks left by earlier tests, so indexes 0 and 1 belong to this test.
        lamp.dataReceived.clear();
        byte[] block = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        // The non-stream send returns 0 here, so delivery is checked on the lamp itself.
        assertEquals(0, LeDataCommands.sendData(1, block, false));
        assertTrue(StandInBridge.await(() -> lamp.dataReceived.size() == 1, 5000));
        assertArrayEquals(block, lamp.dataReceived.get(0));

        byte[] stream = new byte[20];
        for (int i = 0; i < stream.length; i++) {
            stream[i] = (byte) (i * 7);
        }
        // A 20-byte stream posts 212 with the request id returned by sendData.
        int request = LeDataCommands.sendData(1, stream, true);
        Bundle sent = inbox.await(212);
        assertEquals(request, sent.getInt("MESHREQUESTID"));
        assertArrayEquals(stream, lamp.dataReceived.get(1));

        // The lamp answers request 42 with that stream in 8-byte pieces. The first 213 carries
        // bytes 0 to 7, the next two report sequence 8 and 16, and 215 reports the total of 20.
        lamp.streams.put(42L, stream);
        mesh.requestData(1, 42L, 5000, 10);
        assertArrayEquals(java.util.Arrays.copyOfRange(stream, 0, 8), inbox.await(213).getByteArray("DATA"));
        assertEquals(8, inbox.await(213).getInt("DATASQN"));
        assertEquals(16, inbox.await(213).getInt("DATASQN"));
        assertEquals(20, inbox.await(215).getInt("DATALENGTH"));

        // A block sent from lamp 1 to the stack's own id arrives as 214 naming lamp 1.
        lamp.sendBlock(mesh.getDeviceId(), new byte[] {9, 8, 7});
        Bundle fromLamp = inbox.await(214);
        assertArrayEquals(new byte[] {9, 8, 7}, fromLamp.getByteArray("DATA"));
        assertEquals(1, fromLamp.getInt("DEVICEID"));
    }

    @Test
    public void modelGroups() {
        // Both calls answer 204. The read-back must report the group 0x1234 bound first and index
        // 1.
        ModelCommands.bindModelToGroup(3, 2, 1, 0, 0x1234);
        assertEquals(0x1234, inbox.await(204).getInt("GROUPID"));
        ModelCommands.setModelGroup(3, 2, 1);
        Bundle read = inbox.await(204);
        assertEquals(0x1234, read.getInt("GROUPID"));
        assertEquals(1, read.getInt("GROUPINDEX"));
        ModelCommands.getModelStatus(3, 2);
        // getModelStatus reports the lamp's group count as 203.
        assertEquals(StandInBridge.Lamp.NUM_GROUPS, inbox.await(203).getInt("NUMGROUPIDS"));
    }

    @Test
    public void deviceCommands() {
        final StandInBridge.Lamp lamp = bridge.lamp(4);
        DeviceCommands.getDeviceInfo(4);
        // The 202 reply must carry the same 64-bit hash the lamp computes from its UUID.
        assertEquals(lamp.uuidHash64(), inbox.await(202).getLong("UUIDHASH64"));
        DeviceCommands.requestCharacteristic(4, DeviceCommands.CharacteristicType.VID_PID_VERSION);
        Bundle info = inbox.await(209);
        assertEquals(0x0A, info.getInt("VIDINFORMATION"));
        assertEquals(1, info.getInt("PIDINFORMATION"));
        // setAdvertisingParams and getDeviceStatus both answer 227. The first reports the interval
        // 300, and the second the TTL 20 set here.
        DeviceCommands.setAdvertisingParams(4, 300, 40, 10, 3, 20);
        assertEquals(300, inbox.await(227).getInt("TXINTERVAL"));
        DeviceCommands.getDeviceStatus(4);
        assertEquals(20, inbox.await(227).getInt("TTL"));

        // Registering by the lamp's hash gives it id 0x22. The reset is then sent to that new id
        // and returns the lamp to 0.
        DeviceCommands.registerDevice(4, lamp.uuidHash64(), 0x22);
        assertTrue(StandInBridge.await(() -> lamp.deviceId == 0x22, 5000));
        DeviceCommands.resetDevice(0x22);
        assertTrue(StandInBridge.await(() -> lamp.deviceId == 0, 5000));
    }

    @Test
    public void bearerFirmwareActuatorAndSensorCommands() {
        BearerCommands.setBearerFlags(3, 1, 3, 0);
        assertEquals(3, inbox.await(205).getInt("BEARERENABLED"));
        ConfigCommands.getConfig(3);
        assertEquals(2, inbox.await(206).getInt("FWVERMAJ"));

        // The sensor-type reply 220 lists two types.
        PacketSender.sendTemperatureType(3, TemperatureType.DESIRED_AIR_TEMPERATURE);
        assertEquals(2, inbox.await(220).getIntegerArrayList("SENSORTYPES").size());
        // Below zero: the reading comes back as 217, not as an exception.
        DesiredAirTemperature desired = new DesiredAirTemperature(-1.5f);
        PacketSender.sendTemperature(3, desired, true);
        assertEquals(TemperatureType.DESIRED_AIR_TEMPERATURE.ordinal(), inbox.await(221).getInt("SENSORTYPE"));

        TemperatureModelApi.sendSingleType(3, TemperatureType.INTERNAL_AIR_TEMPERATURE);
        assertEquals(2, inbox.await(218).getIntegerArrayList("SENSORTYPES").size());
        TemperatureModelApi.sendTypeWithValue(3, TemperatureType.INTERNAL_AIR_TEMPERATURE, 30);
        assertEquals(30, inbox.await(219).getInt("REPEAT_INTERVAL"));
        // Reads back the desired temperature stored earlier. The raw value is cast to a signed
        // short before dividing by the multiplier, so the negative reading comes back as -1.5
        // within 0.01.
        TemperatureModelApi.sendTwoTypes(3, TemperatureType.DESIRED_AIR_TEMPERATURE, null);
        DesiredAirTemperature value = inbox.await(217).getParcelable("SENSORVALUE1");
        assertEquals(-1.5f, (short) value.getValue() / (float) DesiredAirTemperature.multiplier, 0.01f);
    }

    @Test
    public void failedWriteIsResentWhole() {
        // The bridge fails the next write once; the lamp still reaches STANDBY, so the write was
        // sent again.
        bridge.failWrites = 1;
        PowerModelApi.setPowerState(3, PowerMode.STANDBY, false);
        assertTrue(StandInBridge.await(() -> bridge.lamp(3).power == PowerMode.STANDBY.ordinal(), 5000));
    }

    @Test
    public void queuedRequestGoesToItsOwnDevice() {
        mesh.setTimeout(100);
        mesh.setRetries(2);
        bridge.lamp(1).silent = true;
        try {
            // Ten requests keep every worker busy; the eleventh waits for one.
            for (int i = 0; i < 10; i++) {
                LightingCommands.requestStatus(1);
            }
            // Lamp 2's reply must arrive while lamp 1's requests are still retrying. Each of the
            // ten then ends in a 201 naming device 1.
            PowerModelApi.queryPowerModel(2);
            assertEquals(2, inbox.await(208).getInt("DEVICEID"));
            for (int i = 0; i < 10; i++) {
                assertEquals(1, inbox.await(201).getInt("DEVICEID"));
            }
        } finally {
            bridge.lamp(1).silent = false;
            mesh.setTimeout(500);
            mesh.setRetries(19);
        }
    }

    @Test
    public void disabledDeviceGetsNothingUntilEnabled() {
        // While lamp 3 is disabled, the set does not reach it and the query times out as 201
        // expecting 208.
        mesh.disableDevice(3);
        PowerModelApi.setPowerState(3, PowerMode.ON_FROM_STANDBY, false);
        mesh.setTimeout(100);
        mesh.setRetries(2);
        try {
            PowerModelApi.queryPowerModel(3);
            assertEquals(208, inbox.await(201).getInt("EXPECTEDMESSAGE"));
        } finally {
            mesh.setTimeout(500);
            mesh.setRetries(19);
            mesh.enableDevice(3);
        }
        // After enabling, the lamp's power is still not ON_FROM_STANDBY, so the command sent while
        // disabled was dropped rather than held.
        assertTrue(bridge.lamp(3).power != PowerMode.ON_FROM_STANDBY.ordinal());
        PowerModelApi.setPowerState(3, PowerMode.ON, true);
        assertEquals(1, inbox.await(208).getInt("POWERSTATE"));
    }

    @Test
    public void unansweredRequestTimesOutAndInvalidIdIsRefused() {
        mesh.setTimeout(100);
        mesh.setRetries(2);
        bridge.lamp(1).silent = true;
        try {
            int request = LightingCommands.requestStatus(1);
            Bundle timeout = inbox.await(201);
            assertEquals(207, timeout.getInt("EXPECTEDMESSAGE"));
            assertEquals(1, timeout.getInt("DEVICEID"));
            assertEquals(request, timeout.getInt("MESHREQUESTID"));
        } finally {
            bridge.lamp(1).silent = false;
            mesh.setTimeout(500);
            mesh.setRetries(19);
        }
        try {
            // 0x10000 needs 17 bits and is refused with IllegalArgumentException.
            PowerModelApi.queryPowerModel(0x10000);
            fail("device id 0x10000 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sensorValueNamesTheLampThatSentIt() {
        TemperatureModelApi.sendTwoTypes(3, TemperatureType.INTERNAL_AIR_TEMPERATURE, null);
        // The sensor reply must name lamp 3, the one asked.
        assertEquals(3, inbox.await(217).getInt("DEVICEID"));
    }

    @Test
    public void settingsReadBackAsSet() {
        mesh.setRetries(19);
        assertEquals(19, mesh.getRetries());
        // The stack's own id, 0x8000 unless set.
        assertEquals(0x8000, mesh.getDeviceId());
    }

    @Test
    public void notificationsSetWithScanningReachTheClient() {
        StandInBridge.Lamp lamp = bridge.addLamp(0, UUID.randomUUID());
        // Notifications and scanning are enabled in one call; the announcement must still arrive
        // as 101.
        mesh.setNotificationsAndScanning(true, true);
        lamp.announce();
        assertEquals(MeshManager.uuidHash(lamp.uuid), inbox.await(101).getInt("UUIDHASH31"));
    }

    @Test
    public void replyForAManagerThatIsGoneIsDropped() {
        // Reinitializing this second manager leaves the codec's replyHandler pointing at it, and
        // that handler is kept in held.
        MeshManager other = new MeshManager(RuntimeEnvironment.getApplication());
        other.reinitialize();
        Handler held = McpCodec.getInstance().replyHandler;
        // A weak reference lets the test tell when the second manager has been collected.
        final WeakReference<MeshManager> gone = new WeakReference<MeshManager>(other);
        other = null;
        // Reinitializing the shared manager ties the stack to it again, so only held still leads
        // to the dropped manager.
        mesh.reinitialize();
        // System.gc() runs on every poll until the weak reference clears, for up to 5 s.
        assertTrue(StandInBridge.await(() -> {
            System.gc();
            return gone.get() == null;
        }, 5000));
        // The stack still holds the handler: a late reply is dropped, not thrown on the main thread.
        held.dispatchMessage(Message.obtain(held, 207));
    }

    @Test
    public void streamsOfDistinctDevicesKeepDistinctMachineIds() {
        McpCodec codec = McpCodec.getInstance();
        // Lamp 0x0201 streams to the app; lamp 1 streams to lamp 2, which the app hears too.
        Packet toApp = codec.buildPacket(10, (byte) 0x70, 0x0201, codec.getLocalDeviceId());
        Packet between = codec.buildPacket(10, (byte) 0x70, 0x0001, 0x0002);
        assertNotEquals(codec.getMachineId(0x0201, toApp, false), codec.getMachineId(1, between, false));
        // The app's own stream to lamp 0x0201 is the same transaction as the lamp's to the app.
        Packet fromApp = codec.buildPacket(10, (byte) 0x72, codec.getLocalDeviceId(), 0x0201);
        assertEquals(codec.getMachineId(0x0201, toApp, false), codec.getMachineId(0x0201, fromApp, true));
    }

    @Test
    public void packetSurvivesAParcelledBundle() {
        Bundle bundle = new Bundle();
        // Writing the bundle to a Parcel and reading it back with Packet's class loader forces the
        // Packet to be parcelled and recreated, not handed over as the same object.
        bundle.putParcelable("PACKET", new Packet(Packet.PacketType.MCP, new byte[] {1, 2, 3}, 0));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Packet back = parcel.readBundle(Packet.class.getClassLoader()).getParcelable("PACKET");
        parcel.recycle();
        assertArrayEquals(new byte[] {1, 2, 3}, back.copyPayload());
    }

    @Test
    public void writesGoOnAfterTheBridgeIsLostWithWritesQueued() {
        bridge.holdWrites = true;
        bridge.heldWrites = 0;
        LightingCommands.sendLevel(1, 10, false);
        LightingCommands.sendLevel(1, 11, false);
        LightingCommands.sendLevel(1, 12, false);
        // The first write goes unanswered; after its timeout the second is written, the third waits.
        assertTrue(StandInBridge.await(() -> bridge.heldWrites == 2, 10000));
        // Dropping the bridge while writes are queued must post 2.
        bridge.dropConnection();
        inbox.await(2);
        bridge.holdWrites = false;
        // The second write's timeout passes with no bridge connected.
        StandInBridge.await(() -> false, 6000);
        // Advertising again reconnects with 1. A fresh level must then reach the lamp, so the
        // queue left from before the loss does not block new writes.
        bridge.advertise(-40);
        inbox.await(1);
        LightingCommands.sendLevel(1, 13, false);
        assertTrue(StandInBridge.await(() -> bridge.lamp(1).level == 13, 5000));
    }
}
