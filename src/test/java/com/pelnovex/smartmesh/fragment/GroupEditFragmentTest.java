/*
 * Runs the group editor against two lamps reached over the mesh and checks that the database and
 * each lamp's entry under key 0xFF00 agree after a group is made, edited and deleted. It also
 * covers groups that list device ids with no stored device, with the missing id in either
 * position. A second case fills the editor with more devices than fit on screen and checks that
 * row views reused while scrolling do not carry a member's check onto other rows. Both cases read
 * and write through DatabaseManager.getInstance on the test application.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.DefaultFrame;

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
        // The app starts with the same two ids that were stored, and bridge.lamp then gives each
        // id's lamp, whose groups map and power the test reads and sets.
        AppStart app = AppStart.start(0x8001, 0x8002);
        final StandInBridge.Lamp lamp1 = app.bridge.lamp(0x8001);
        final StandInBridge.Lamp lamp2 = app.bridge.lamp(0x8002);
        final DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        // Tab 1 holds the groups screen. Its add button opens the editor, which is then looked up
        // under tag.group.view.
        app.activity.setCurrentTab(1);
        AppStart.click(app.screen("tag.groups.view"), R.id.add);

        // Make, after the user left the app and came back: each lamp is given the new group id, and
        // each reply adds it to the group once.
        GroupEditFragment edit = app.screen("tag.group.view");
        // The pause and resume happen before any box is checked, so the selections are made on the
        // editor as it stands after resume. idleMainLooper then runs whatever the resume posted.
        getInstrumentation().callActivityOnPause(app.activity);
        getInstrumentation().callActivityOnResume(app.activity);
        ShadowLooper.idleMainLooper();
        ListView devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.click(edit, R.id.text_btn);
        // The save is complete only when there is exactly one group and it holds both ids, since
        // each lamp's reply adds its device separately.
        AppStart.await(() -> db.getAllGroups().size() == 1 && db.getAllGroups().get(0).getDeviceIds().length == 2);
        // The group id comes from the database, not from the test. It must match what each lamp
        // holds under 0xFF00 and the first group slot of the stored device.
        final int groupId = db.getAllGroups().get(0).getGroupId();
        assertEquals(groupId, (int) lamp1.groups.get(0xFF00));
        assertEquals(groupId, (int) lamp2.groups.get(0xFF00));
        assertEquals(groupId, db.getDeviceById(0x8002).getGroupIds()[0]);
        ListView groups = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 1);
        // The members are compared in order, so they must come out as 0x8001 then 0x8002.
        assertArrayEquals(new int[]{0x8001, 0x8002}, db.getGroupById(groupId).getDeviceIds());

        // Edit: a device taken out is sent group 0; one unchecked and checked again stays as it is.
        AppStart.clickRowMenu(groups, 0);
        // Opening row 0's menu shows the saved group in the editor again, under the same tag.
        edit = app.screen("tag.group.view");
        devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        // Light 1 is clicked twice and ends checked as before, while Light 2 is clicked once and
        // ends unchecked, so only Light 2 should be sent group 0.
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.click(edit, R.id.text_btn);
        // Both changes must be seen: lamp2's entry set to 0 and the group down to one member.
        AppStart.await(() -> lamp2.groups.get(0xFF00) == 0 && db.getGroupById(groupId).getDeviceIds().length == 1);
        assertArrayEquals(new int[]{0x8001}, db.getGroupById(groupId).getDeviceIds());
        // The removed device's first group slot in the database is reset to 0 as well as the
        // lamp's entry.
        assertEquals(0, db.getDeviceById(0x8002).getGroupIds()[0]);

        // Delete: the members are sent group 0, then the group goes.
        groups = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 1);
        AppStart.clickRowMenu(groups, 0);
        AppStart.click(app.screen("tag.group.view"), R.id.group_delete_btn);
        // Deletion goes through a dialog, which confirmDialog accepts before the wait.
        AppStart.confirmDialog();
        AppStart.await(() -> lamp1.groups.get(0xFF00) == 0 && db.getGroupById(groupId) == null);
        // The groups list is now expected to be empty.
        AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 0);

        // Groups listing an id with no stored device: Light 1 is taken out of Hall, whose first
        // member is such an id, and Porch, whose second member is, is deleted. Light 2, of Porch,
        // checked and unchecked again in Hall, stays in Porch until then.
        GroupsFragmentTest.storeGroup(100, "Hall", 0x9999, 0x8001);
        // Hall lists the missing 0x9999 first and Light 1 second. Porch lists Light 2 first and
        // the missing 0x9998 second.
        GroupsFragmentTest.storeGroup(200, "Porch", 0x8002, 0x9998);
        // The lamps are put straight into groups 100 and 200, so what the editor sends shows up as
        // a change to 0.
        lamp1.groups.put(0xFF00, 100);
        lamp2.groups.put(0xFF00, 200);
        // Going to the devices tab and back shows the groups screen again, now expected to hold
        // two rows.
        app.activity.setCurrentTab(0);
        app.screen("tag.devices.view");
        app.activity.setCurrentTab(1);
        AppStart.clickRowMenu(AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 2), 0);
        edit = app.screen("tag.group.view");
        devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        // Light 1 is unchecked from Hall. Light 2 is checked and unchecked again, so it ends as it
        // started and must be sent nothing.
        AppStart.checkBox(devices, "Light 1").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.checkBox(devices, "Light 2").performClick();
        AppStart.click(edit, R.id.text_btn);
        AppStart.await(() -> lamp1.groups.get(0xFF00) == 0 && db.getGroupById(100).getDeviceIds().length == 1);
        // Only the missing id is left in Hall. It is kept even though no device record exists for
        // it.
        assertArrayEquals(new int[]{0x9999}, db.getGroupById(100).getDeviceIds());
        groups = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 2);
        // Light 2 still holds 200, so the check and uncheck in Hall sent it nothing.
        assertEquals(200, (int) lamp2.groups.get(0xFF00));
        // Porch is row 1, after Hall.
        AppStart.clickRowMenu(groups, 1);
        AppStart.click(app.screen("tag.group.view"), R.id.group_delete_btn);
        AppStart.confirmDialog();
        // Deleting Porch clears Light 2 even though Porch's other member has no stored device.
        AppStart.await(() -> lamp2.groups.get(0xFF00) == 0 && db.getGroupById(200) == null);
    }

    /** Needs no lamp: JUnit's default order runs it after the case above, whose mesh link it reuses and whose group 100 it takes over. */
    @Test
    public void scrollingPastACheckedGuestMemberLeavesTheOtherRowsUnchecked() {
        // Guest is stored with group 100 in its first slot and appearance 4192, and Hall's only
        // member is Guest's id, so Guest is the one checked row.
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        BaseFrame guest = new DefaultFrame();
        guest.setDeviceId(0x8021);
        guest.setName("Guest");
        guest.setGroupName("Hall");
        guest.setAppearance(4192);
        guest.setGroupIds(new int[]{100, 0, 0, 0});
        guest.setRoleType(1213);
        db.saveDevice(guest);
        // Eleven more lamps, 0x8022 to 0x802C, make twelve rows in all, more than fit on screen,
        // so the list must reuse row views while scrolling.
        for (int i = 2; i <= 12; i++) {
            AppStart.storeDevice(0x8020 + i, 4192, "Lamp " + i);
        }
        DeviceRecord group = new DeviceRecord();
        group.setGroupId(100);
        group.setName("Hall");
        group.setDeviceIds(new int[]{0x8021});
        db.saveGroup(group);
        AppStart app = AppStart.start(0x8021);
        app.activity.setCurrentTab(1);
        AppStart.clickRowMenu(AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 1), 0);
        final ListView devices = (ListView) AppStart.find(app.screen("tag.group.view"), R.id.devices_select_lv);
        // Rows must be laid out, but not all twelve at once, or the drag would have nothing to
        // scroll.
        AppStart.await(() -> devices.getChildCount() > 0 && devices.getChildCount() < 12);

        // The guest member is checked at the top; drag until its row has left and been bound again.
        float x = devices.getWidth() / 2f;
        // The drag starts 10 px above the list's bottom edge and moves up 20 px per step.
        float y = devices.getHeight() - 10;
        drag(devices, MotionEvent.ACTION_DOWN, x, y);
        // It stops after 30 moves, or as soon as position 4 is the last one visible.
        for (int i = 0; i < 30 && devices.getLastVisiblePosition() < 4; i++) {
            y -= 20;
            drag(devices, MotionEvent.ACTION_MOVE, x, y);
        }
        // Position 0, the checked Guest row, must have scrolled off, so every row still on screen
        // is expected to be unchecked.
        assertTrue(devices.getFirstVisiblePosition() >= 1);
        for (int i = 0; i < devices.getChildCount(); i++) {
            assertFalse(((CheckBox) devices.getChildAt(i).findViewById(R.id.group_device_select_cb)).isChecked());
        }
    }

    // Sends one touch event at the current uptime, recycles it, and idles the main looper so the
    // list runs any scroll work it posted.
    private static void drag(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
