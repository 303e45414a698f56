package com.pelnovex.smartmesh.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnovex.smartmesh.model.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void insertsAGroupOnceThenUpdatesIt() {
        DeviceRecord group = new DeviceRecord();
        group.setChannel(5);
        group.setName("Hall");
        group.setData(new int[]{0x8001, 0x8002});
        assertTrue(db.saveGroup(group));
        group.setName("Hallway");
        assertFalse(db.saveGroup(group));

        DeviceRecord read = db.getGroupById(5);
        assertEquals("Hallway", read.getName());
        assertEquals(0x8002, read.getData()[1]);
        assertEquals(1, db.getGroupCount());
    }
}
