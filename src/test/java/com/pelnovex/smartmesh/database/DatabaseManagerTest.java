/*
 * Checks DatabaseManager's storage rules. saveGroup reports insert versus update and keeps one row
 * per group id. A device hash above 31 bits survives a save. A nameless frame cached twice comes
 * back as null.
 */
package com.pelnovex.smartmesh.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.DefaultFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * Each test gets its manager from the Robolectric application built for that test.
     */
    private final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void insertsAGroupOnceThenUpdatesIt() {
        DeviceRecord group = new DeviceRecord();
        group.setGroupId(5);
        group.setName("Hall");
        group.setDeviceIds(new int[]{0x8001, 0x8002});
        // Returns true on insert. It returns false when the group id already exists and the row is
        // updated, which leaves one group.
        assertTrue(db.saveGroup(group));
        group.setName("Hallway");
        assertFalse(db.saveGroup(group));

        DeviceRecord read = db.getGroupById(5);
        assertEquals("Hallway", read.getName());
        assertEquals(0x8002, read.getDeviceIds()[1]);
        assertEquals(1, db.getGroupCount());
    }

    @Test
    public void aDeviceKeepsAHashAbove31BitsAndAFailedSaveCachesNothing() {
        BaseFrame device = new DefaultFrame();
        device.setDeviceId(0x8003);
        // 0x9E3779B9 exceeds Integer.MAX_VALUE (0x7FFFFFFF), so it reads back equal only if the
        // save keeps it as a long.
        device.setDeviceHash(0x9E3779B9L);
        device.setName("Light 3");
        device.setGroupIds(new int[]{0, 0, 0, 0});
        assertEquals(0x9E3779B9L, db.saveDevice(device).getDeviceHash());

        // A frame without a name is inserted again, so two rows share its id and none reads back.
        BaseFrame unnamed = new DefaultFrame();
        unnamed.setDeviceId(0x8004);
        unnamed.setGroupIds(new int[]{0, 0, 0, 0});
        db.cacheDevice(unnamed, true);
        assertNull(db.cacheDevice(unnamed, true));
    }
}
