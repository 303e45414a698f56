/*
 * Checks two ways the group editor refuses input. After a 4192 light is checked, a device with
 * another appearance is left unchecked and an alert gives the reason. A name of only spaces gets
 * an error on the field, and no group is saved.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class GroupEditRefusalTest {

    @Test
    public void aDeviceOfAnotherTypeAndAnEmptyGroupNameAreRefused() {
        AppStart.storeDevice(0x8001, 4192, "Light 1");
        // Panel 2's appearance, 0x4063, differs from Light 1's 4192. That difference is what makes
        // the editor refuse it once Light 1 is checked first.
        AppStart.storeDevice(0x8002, 0x4063, "Panel 2");
        AppStart app = AppStart.start(0x8001, 0x8002);
        app.activity.setCurrentTab(1);
        AppStart.click(app.screen("tag.groups.view"), R.id.add);
        GroupEditFragment edit = app.screen("tag.group.view");
        ListView devices = AppStart.list(edit, R.id.devices_select_lv, 2);
        AppStart.checkBox(devices, "Light 1").performClick();
        CheckBox panel = (CheckBox) AppStart.checkBox(devices, "Panel 2");
        panel.performClick();
        // The click is undone, and the latest alert dialog holds the appearance-different text.
        assertFalse(panel.isChecked());
        assertEquals(edit.getString(R.string.appearance_different_remind_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        EditText name = (EditText) AppStart.find(edit, R.id.et_group_name);
        // Two spaces count as an empty name: the field gets an error and the database still has no
        // groups.
        name.setText("  ");
        AppStart.click(edit, R.id.text_btn);
        assertNotNull(name.getError());
        assertEquals(0, DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getAllGroups().size());
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("tag.groups.view"));
    }
}
