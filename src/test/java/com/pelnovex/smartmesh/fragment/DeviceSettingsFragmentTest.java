/*
 * Renames a stored light through its row's swipe menu and then deletes it, checking the list, the
 * database and the lamp after each step. Both lights are stored before AppStart.start, so the list
 * opens with two rows.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class DeviceSettingsFragmentTest {

    @Test
    public void deviceSettingsRenameTheDeviceAndRemoveItResettingTheLamp() {
        AppStart.storeDevice(0x8001, 4192, "Light 1");
        AppStart.storeDevice(0x8002, 4192, "Light 2");
        AppStart app = AppStart.start(0x8001, 0x8002);
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

        ListView list = AppStart.list(app.screen("tag.devices.view"), R.id.devices_listview, 2);
        AppStart.clickRowMenu(list, 0);
        DeviceSettingsFragment settings = app.screen("tag.device.view");
        ((EditText) AppStart.find(settings, R.id.et_device_name)).setText("Desk lamp");
        AppStart.click(settings, R.id.text_btn);
        // The list is fetched again after returning, and the wait for two rows lets it reload with
        // the saved name.
        list = AppStart.list(app.screen("tag.devices.view"), R.id.devices_listview, 2);
        assertEquals("Desk lamp", AppStart.rowName(list, 0));
        assertEquals("Desk lamp", db.getDeviceById(0x8001).getName());

        AppStart.clickRowMenu(list, 0);
        settings = app.screen("tag.device.view");
        AppStart.click(settings, R.id.device_delete_btn);
        AppStart.confirmDialog();
        // The lamp is reset (it forgets its device id) and the device leaves the list.
        AppStart.await(() -> app.bridge.lamp(0x8001) == null);
        list = AppStart.list(app.screen("tag.devices.view"), R.id.devices_listview, 1);
        assertEquals("Light 2", AppStart.rowName(list, 0));
        // Only the other light remains in the list, and the database no longer returns the deleted
        // one.
        assertNull(db.getDeviceById(0x8001));
    }
}
