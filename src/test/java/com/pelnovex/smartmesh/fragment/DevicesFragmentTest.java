/*
 * Checks the devices list: rows appear in stored order, and a row's power icon switches its lamp.
 * Each device type opens its own control screen, carrying its id and rollBackType. A reload after
 * pause and resume keeps row taps on the right device.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.widget.ListView;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class DevicesFragmentTest {

    @Test
    public void listsTheStoredDevicesAndOpensTheControlScreenOfEachType() {
        AppStart.storeDevice(0x8001, 4192, "Light 1");
        AppStart.storeDevice(0x8002, 0x4063, "Panel 2");
        AppStart app = AppStart.start(0x8001, 0x8002);

        DevicesFragment devices = app.screen("tag.devices.view");
        ListView list = AppStart.list(devices, R.id.devices_listview, 2);
        assertEquals("Light 1", AppStart.rowName(list, 0));
        assertEquals("Panel 2", AppStart.rowName(list, 1));

        // A row's power icon switches its lamp.
        app.bridge.lamp(0x8001).power = 1;
        // Taps the icon inside the row rather than the row itself, so the lamp switches without
        // its screen opening.
        list.getChildAt(0).findViewById(R.id.device_switch_state_iv).performClick();
        AppStart.await(() -> app.bridge.lamp(0x8001).power == 0);

        AppStart.clickRow(list, 1);
        BrightnessControlFragment panel = app.screen("tag.panel.light.control.view");
        assertEquals(0x8002, panel.getArguments().getInt("deviceId"));
        assertEquals(3333, panel.getArguments().getInt("rollBackType"));

        // Its title-bar back returns to the list.
        AppStart.click(panel, R.id.back);
        list = AppStart.list(app.screen("tag.devices.view"), R.id.devices_listview, 2);
        AppStart.clickRow(list, 0);
        BulbControlFragment bulb = app.screen("tag.light.control.view");
        assertEquals(0x8001, bulb.getArguments().getInt("deviceId"));
        assertEquals(2222, bulb.getArguments().getInt("rollBackType"));

        // The user leaves the app, a device is added, and the list reloads on return: a row tapped
        // before the new list is shown opens the device it shows.
        AppStart.click(bulb, R.id.back);
        list = AppStart.list(app.screen("tag.devices.view"), R.id.devices_listview, 2);
        AppStart.storeDevice(0x8000, 4192, "Light 0");
        // AsyncTask work goes to a paused executor, so the pause and resume run before the
        // reload's background part.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        getInstrumentation().callActivityOnPause(app.activity);
        getInstrumentation().callActivityOnResume(app.activity);
        ShadowLooper.idleMainLooper();
        // Runs the held load; the list reference from before the reload is tapped next.
        loads.runAll();
        // Position 1 held Panel 2 in the old rows, so the panel must get 0x8002 even though a new
        // device was stored.
        AppStart.clickRow(list, 1);
        panel = app.screen("tag.panel.light.control.view");
        assertEquals(0x8002, panel.getArguments().getInt("deviceId"));
    }
}
