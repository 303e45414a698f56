package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.widget.ListView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class GroupEditFragmentTest {

    @Test
    public void aGroupIsMadeOfTwoLampsEditedAndDeletedOverTheMesh() {
        AppStart.storeDevice(0x8001, 4192, "Light 1");
        AppStart.storeDevice(0x8002, 4192, "Light 2");
        AppStart app = AppStart.start(0x8001, 0x8002);
        final StandInBridge.Lamp lamp1 = app.bridge.lamp(0x8001);
        final StandInBridge.Lamp lamp2 = app.bridge.lamp(0x8002);
        final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        app.activity.setCurrentTab(1);
        AppStart.click(app.screen("tag.groups.view"), R.id.add);

        // Make, after the user left the app and came back: each lamp is given the new group id, and
        // each reply adds it to the group once.
        GroupEditFragment edit = app.screen("tag.group.view");
        getInstrumentation().callActivityOnPause(app.activity);
        getInstrumentation().callActivityOnResume(app.activity);
        ShadowLooper.idleMainLooper();
        ListView devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.click(edit, R.id.text_btn);
        AppStart.await(() -> db.getAllGroups().size() == 1 && db.getAllGroups().get(0).getData().length == 2);
        final int groupId = db.getAllGroups().get(0).getChannel();
        assertEquals(groupId, (int) lamp1.groups.get(0xFF00));
        assertEquals(groupId, (int) lamp2.groups.get(0xFF00));
        assertEquals(groupId, db.getDeviceById(0x8002).getValues()[0]);
        ListView groups = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 1);
        assertArrayEquals(new int[]{0x8001, 0x8002}, db.getGroupById(groupId).getData());

        // Edit: a device taken out is sent group 0; one unchecked and checked again stays as it is.
        AppStart.clickRowMenu(groups, 0);
        edit = app.screen("tag.group.view");
        devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.click(edit, R.id.text_btn);
        AppStart.await(() -> lamp2.groups.get(0xFF00) == 0 && db.getGroupById(groupId).getData().length == 1);
        assertArrayEquals(new int[]{0x8001}, db.getGroupById(groupId).getData());
        assertEquals(0, db.getDeviceById(0x8002).getValues()[0]);

        // Delete: the members are sent group 0, then the group goes.
        groups = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 1);
        AppStart.clickRowMenu(groups, 0);
        AppStart.click(app.screen("tag.group.view"), R.id.group_delete_btn);
        AppStart.confirmDialog();
        AppStart.await(() -> lamp1.groups.get(0xFF00) == 0 && db.getGroupById(groupId) == null);
        AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 0);

        // Groups listing an id with no stored device: Light 1 is taken out of Hall, whose first
        // member is such an id, and Porch, whose second member is, is deleted. Light 2, of Porch,
        // checked and unchecked again in Hall, stays in Porch until then.
        GroupsFragmentTest.storeGroup(100, "Hall", 0x9999, 0x8001);
        GroupsFragmentTest.storeGroup(200, "Porch", 0x8002, 0x9998);
        lamp1.groups.put(0xFF00, 100);
        lamp2.groups.put(0xFF00, 200);
        app.activity.setCurrentTab(0);
        app.screen("tag.devices.view");
        app.activity.setCurrentTab(1);
        AppStart.clickRowMenu(AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 2), 0);
        edit = app.screen("tag.group.view");
        devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.click(edit, R.id.text_btn);
        AppStart.await(() -> lamp1.groups.get(0xFF00) == 0 && db.getGroupById(100).getData().length == 1);
        assertArrayEquals(new int[]{0x9999}, db.getGroupById(100).getData());
        groups = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 2);
        assertEquals(200, (int) lamp2.groups.get(0xFF00));
        AppStart.clickRowMenu(groups, 1);
        AppStart.click(app.screen("tag.group.view"), R.id.group_delete_btn);
        AppStart.confirmDialog();
        AppStart.await(() -> lamp2.groups.get(0xFF00) == 0 && db.getGroupById(200) == null);
    }
}
