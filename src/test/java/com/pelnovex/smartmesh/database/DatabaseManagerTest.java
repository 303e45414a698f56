package com.pelnovex.smartmesh.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.FrameFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void storesAndReadsBackADevice() {
        BaseFrame device = FrameFactory.createFrame(4192);
        device.setSequence(0x8001);
        device.setMessage("Lamp 1");
        device.setAddress(4192);
        device.setValues(new int[]{3, 7});
        BaseFrame saved = db.saveDevice(device);
        assertEquals("Lamp 1", saved.getMessage());
        assertEquals(4192, saved.getAddress());
        assertEquals(7, saved.getValues()[1]);

        db.updateDeviceName(0x8001, "Kitchen");
        assertEquals("Kitchen", db.getDeviceById(0x8001).getMessage());
        db.deleteDevice(0x8001);
        assertNull(db.getDeviceById(0x8001));
    }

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
