/*
 * Checks that the groups tab lists stored groups with their name and member count. Tapping a row's
 * switch icon must power all of that group's lamps off and then on, with the state recorded only
 * for that group. The test ends by opening the group editor over the tab and popping it.
 * storeGroup writes groups straight to the database and is also used by GroupEditFragmentTest.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListView;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class GroupsFragmentTest {

    // Every group written here starts with switch state 0, name id 1 and appearance 4192. members
    // may be empty, as for the second Hall.
    static void storeGroup(int groupId, String name, int... members) {
        DeviceRecord group = new DeviceRecord();
        group.setGroupId(groupId);
        group.setGroupNameId(1);
        group.setName(name);
        group.setDeviceIds(members);
        group.setSwitchState(0);
        group.setAppearanceType(4192);
        DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).saveGroup(group);
    }

    @Test
    public void theGroupsTabListsGroupsAndAGroupSwitchTurnsItsLampsOffAndOn() {
        AppStart.storeDevice(0x8001, 4192, "Light 1");
        AppStart.storeDevice(0x8002, 4192, "Light 2");
        storeGroup(100, "Hall", 0x8001, 0x8002);
        // Another group of the same name keeps its own switch state.
        storeGroup(200, "Hall");
        AppStart app = AppStart.start(0x8001, 0x8002);
        final StandInBridge.Lamp lamp1 = app.bridge.lamp(0x8001);
        final StandInBridge.Lamp lamp2 = app.bridge.lamp(0x8002);
        // Both lamps start in group 100 and powered on, so the first tap must show as power going
        // to 0.
        lamp1.groups.put(0xFF00, 100);
        lamp2.groups.put(0xFF00, 100);
        lamp1.power = 1;
        lamp2.power = 1;
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());

        app.activity.setCurrentTab(1);
        // Two rows are expected, because both groups are listed even though they share a name.
        ListView list = AppStart.list(app.screen("tag.groups.view"), R.id.groups_listview, 2);
        assertEquals("Hall", ((TextView) list.getChildAt(0).findViewById(R.id.group_name_tv)).getText().toString());
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.devices_count_tv)).getText().toString());

        // The first tap turns the lamps off yet stores switch state 1, and the second stores 0
        // with the lamps on, so the stored value 1 goes with off.
        list.getChildAt(0).findViewById(R.id.switch_state_iv).performClick();
        AppStart.await(() -> lamp1.power == 0 && lamp2.power == 0);
        assertEquals(1, db.getGroupById(100).getSwitchState());
        // Group 200 shares the name but keeps 0, so only the tapped group's record changes.
        assertEquals(0, db.getGroupById(200).getSwitchState());

        list.getChildAt(0).findViewById(R.id.switch_state_iv).performClick();
        AppStart.await(() -> lamp1.power == 1 && lamp2.power == 1);
        assertEquals(0, db.getGroupById(100).getSwitchState());

        // The editor opened over the back stack and closed again gives the tab a new view; the tab
        // is then left.
        GroupsFragment groups = app.screen("tag.groups.view");
        app.activity.getLocalFragmentManager().showFragment("tag.group.view", 0, true, null);
        app.screen("tag.group.view");
        app.activity.getLocalFragmentManager().popBackStack();
        // assertSame checks that the same fragment object comes back after the pop, with only its
        // view rebuilt.
        assertSame(groups, app.screen("tag.groups.view"));
        // Switching to tab 0 afterwards checks that the devices screen can still be shown.
        app.activity.setCurrentTab(0);
        app.screen("tag.devices.view");
    }
}
