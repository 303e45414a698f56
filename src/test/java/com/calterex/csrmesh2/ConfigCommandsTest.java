/*
 * Runs every ConfigCommands call over Bluetooth and then over the cloud bearer, checking the codes
 * posted and their Bundle fields. Discovery posts 202, device info posts 209 and parameters post
 * 227. The identifier change and the reset are checked on the device side, not in the inbox. A
 * uuidHash check and a cloud run under an Arabic locale follow.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh_le.MeshManager;
import com.calterex.internal.mesh_le.StandInBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigCommandsTest extends CommandTestBase {

    /** Parameters get and set on the current bearer: both post 227. */
    private void parametersPost227() {
        // getParameters below reads back the values set here, so the get must follow the set.
        int requestId = ConfigCommands.setParameters(5, 200, 30, 60, 5, 40);
        Bundle set = inbox.await(227);
        assertEquals(requestId, set.getInt("MESHREQUESTID"));
        assertEquals(200, set.getInt("TXINTERVAL"));
        assertEquals(30, set.getInt("TXDURATION"));
        assertEquals(60, set.getInt("RXDUTYCYCLE"));
        assertEquals(5, set.getInt("TXPOWER"));
        assertEquals(40, set.getInt("TTL"));
        ConfigCommands.getParameters(5);
        assertEquals(200, inbox.await(227).getInt("TXINTERVAL"));
    }

    @Test
    public void a_bluetoothConfigCalls() {
        final StandInBridge.Lamp lamp = bluetooth(5).lamp(5);
        ConfigCommands.discoverDevice(5);
        Bundle found = inbox.await(202);
        assertEquals(5, found.getInt("DEVICEID"));
        // UUIDHASH64 must match the hash the lamp reports for itself.
        assertEquals(lamp.uuidHash64(), found.getLong("UUIDHASH64"));

        ConfigCommands.getDeviceInfo(5, ConfigCommands.DeviceInfoType.VID_PID_VERSION);
        Bundle info = inbox.await(209);
        // Bluetooth and cloud report different VID and PID values; each test checks what its own
        // side returns.
        assertEquals(0x0A, info.getInt("VIDINFORMATION"));
        assertEquals(1, info.getInt("PIDINFORMATION"));
        assertArrayEquals(new byte[] {4, 3, 2, 1}, info.getByteArray("VERSIONINFORMATION"));

        parametersPost227();

        ConfigCommands.setDeviceIdentifier(5, lamp.uuidHash64(), 9);
        // Success shows on the lamp, which now answers to id 9; the reset below uses that id.
        assertTrue(StandInBridge.await(() -> lamp.deviceId == 9, 10000));
        ConfigCommands.resetDevice(9);
        // The reset brings the lamp's id back to 0.
        assertTrue(StandInBridge.await(() -> lamp.deviceId == 0, 10000));
    }

    @Test
    public void b_cloudConfigCalls() throws Exception {
        cloudConfigCalls();
    }

    /** Every ConfigCommands call on the cloud bearer, against lamp 5 of the stand-in gateway. */
    private void cloudConfigCalls() throws Exception {
        final CloudGatewayStandIn gateway = cloud(5);
        final long hash = gateway.getDevice(5).getHash();
        ConfigCommands.discoverDevice(5);
        Bundle found = inbox.await(202);
        assertEquals(5, found.getInt("DEVICEID"));
        assertEquals(hash, found.getLong("UUIDHASH64"));

        ConfigCommands.getDeviceInfo(5, ConfigCommands.DeviceInfoType.VID_PID_VERSION);
        Bundle info = inbox.await(209);
        // On the cloud, DEVICEINFO carries the ordinal of the requested type.
        assertEquals(ConfigCommands.DeviceInfoType.VID_PID_VERSION.ordinal(), info.getInt("DEVICEINFO"));
        assertEquals(0x0A12, info.getInt("VIDINFORMATION"));
        assertEquals(0x4C00, info.getInt("PIDINFORMATION"));
        // Version 0x01020304, least significant first, after VID and PID.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, info.getByteArray("VERSIONINFORMATION"));

        parametersPost227();

        ConfigCommands.setDeviceIdentifier(5, hash, 9);
        // The gateway now lists the device under 9, and after the reset it no longer does.
        assertTrue(StandInBridge.await(() -> gateway.getDevice(9) != null, 10000));
        ConfigCommands.resetDevice(9);
        assertTrue(StandInBridge.await(() -> gateway.getDevice(9) == null, 10000));
    }

    @Test
    public void c_kHashesAUuidAndGivesZeroForNone() {
        UUID uuid = UUID.fromString("0a120001-0000-1000-8000-00805f9b34fb");
        // Both uuidHash implementations must agree on the same UUID.
        assertEquals(MeshManager.uuidHash(uuid), MeshService.uuidHash(uuid));
        // A null UUID hashes to 0 instead of throwing.
        assertEquals(0, MeshService.uuidHash(null));
    }

    @Test
    public void d_cloudConfigCallsUnderAnArabicLocale() throws Exception {
        // Set before cloud(), so that every request built in this run uses the Arabic default
        // locale.
        arabicLocale();
        cloudConfigCalls();
        // Runs after the calls, so every request the gateway logged is checked.
        assertAsciiDeviceIds();
    }
}
