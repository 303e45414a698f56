/*
 * Sets group 0x8001 on model 2, index 1 of lamp 5, reads it back and counts the model's group
 * slots, first on Bluetooth and then on the cloud. Sets and gets post 204 and the count posts 203.
 * On the cloud, a set aimed at a device the gateway lacks posts 228 naming 204 as the expected
 * message.
 */
package com.calterex.csrmesh2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.calterex.internal.mesh.client.CloudGatewayStandIn;
import com.calterex.internal.mesh_le.StandInBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupCommandsTest extends CommandTestBase {

    /** The 203 of the count. */
    private Bundle count;

    /** Sets, reads back and counts group ids on the current bearer; returns the 204 of the set. */
    private Bundle groupCallsPost204And203() {
        int requestId = GroupCommands.setModelGroupid(5, 2, 1, 0, 0x8001);
        Bundle set = inbox.await(204);
        assertEquals(requestId, set.getInt("MESHREQUESTID"));
        assertEquals(5, set.getInt("DEVICEID"));
        assertEquals(0x8001, set.getInt("GROUPID"));

        GroupCommands.getModelGroupid(5, 2, 1);
        assertEquals(0x8001, inbox.await(204).getInt("GROUPID"));
        GroupCommands.getNumberOfModelGroupids(5, 2);
        // Kept in a field so that each test can compare NUMGROUPIDS with its own bearer's slot
        // count.
        count = inbox.await(203);
        assertEquals(5, count.getInt("DEVICEID"));
        return set;
    }

    @Test
    public void a_bluetoothGroupCallsPost204And203() {
        StandInBridge bridge = bluetooth(5);
        Bundle set = groupCallsPost204And203();
        assertEquals(2, set.getInt("MODELNO"));
        assertEquals(1, set.getInt("GROUPINDEX"));
        // The lamp keys its groups by model in the high byte and index in the low byte: 2 << 8 | 1
        // is 513.
        assertEquals(0x8001, (int) bridge.lamp(5).groups.get(2 << 8 | 1));
        assertEquals(StandInBridge.Lamp.NUM_GROUPS, count.getInt("NUMGROUPIDS"));
    }

    @Test
    public void b_cloudGroupCallsPost204And203AndAFailurePosts228() throws Exception {
        CloudGatewayStandIn gateway = cloud(5);
        Bundle set = groupCallsPost204And203();
        // The cloud bearer posts these fields as bytes, so they are read with getByte; getInt
        // would not read them.
        assertEquals(2, set.getByte("MODELNO"));
        assertEquals(1, set.getByte("GROUPINDEX"));
        assertEquals(0x8001, gateway.getDevice(5).getGroupId(2, 1));
        assertEquals(gateway.getDevice(5).groupSlots, count.getByte("NUMGROUPIDS"));

        // The gateway has no device 9, so this set fails with 228.
        int requestId = GroupCommands.setModelGroupid(9, 2, 1, 0, 0x8001);
        Bundle failed = inbox.await(228);
        // EXPECTEDMESSAGE names the code the failed call would have posted.
        assertEquals(204, failed.getInt("EXPECTEDMESSAGE"));
        assertEquals(requestId, failed.getInt("MESHREQUESTID"));
    }

    @Test
    public void c_cloudGroupCallsUnderAnArabicLocale() throws Exception {
        arabicLocale();
        cloud(5);
        groupCallsPost204And203();
        assertAsciiDeviceIds();
    }
}
