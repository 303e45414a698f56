/*
 * Opens a bulb from the devices list and checks that each control reaches the lamp: power, the
 * colour wheel, the red, green, blue and white buttons, the brightness bar and the effect button.
 * It then checks that leaving the screen drops the screen's posted work. Before each step, lamp
 * fields are set to values the step would not produce, so each wait proves that a new command
 * arrived.
 */
package com.pelnovex.smartmesh.fragment;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class BulbControlFragmentTest {

    // Sends one event at the view's centre, with equal down and event times, and recycles it after
    // dispatch.
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void awaitColour(final StandInBridge.Lamp lamp, final int red, final int green, final int blue) {
        AppStart.await(() -> lamp.red == red && lamp.green == green && lamp.blue == blue);
    }

    @Test
    public void powerColourBrightnessWhiteAndEffectEachReachTheLamp() {
        AppStart.storeDevice(0x8001, 4192, "Light 1");
        AppStart app = AppStart.start(0x8001);
        final StandInBridge.Lamp lamp = app.bridge.lamp(0x8001);
        ListView list = AppStart.list(app.screen("tag.devices.view"), R.id.devices_listview, 1);
        AppStart.clickRow(list, 0);
        BulbControlFragment bulb = app.screen("tag.light.control.view");

        // The stored device is on, so the first tap switches it off.
        lamp.power = 1;
        AppStart.click(bulb, R.id.btn_switch);
        AppStart.await(() -> lamp.power == 0);
        AppStart.click(bulb, R.id.btn_switch);
        AppStart.await(() -> lamp.power == 1);

        // The wheel sends the colour under the finger, at the bar's brightness (full).
        lamp.red = -1;
        lamp.level = 0;
        View wheel = AppStart.find(bulb, R.id.colorWheel);
        touch(wheel, MotionEvent.ACTION_DOWN);
        touch(wheel, MotionEvent.ACTION_UP);
        AppStart.await(() -> lamp.red >= 0 && lamp.level == 255);

        AppStart.click(bulb, R.id.btn_red);
        awaitColour(lamp, 255, 0, 0);
        AppStart.click(bulb, R.id.btn_green);
        awaitColour(lamp, 0, 255, 0);
        AppStart.click(bulb, R.id.btn_blue);
        awaitColour(lamp, 0, 0, 255);

        // White sends the bar's level; the bar then sets the brightness (50 % -> 127).
        lamp.level = 0;
        AppStart.click(bulb, R.id.btn_white);
        AppStart.await(() -> lamp.level == 255);
        SeekBar bar = (SeekBar) AppStart.find(bulb, R.id.seekBar);
        bar.setProgress(50);
        AppStart.await(() -> lamp.level == 127);
        // Low levels: under 4 (of 255) is off, 4 to 19 is raised to 20.
        bar.setProgress(5);
        AppStart.await(() -> lamp.level == 20);
        bar.setProgress(1);
        AppStart.await(() -> lamp.level == 0);

        // The effect resends the current colour with the effect timing.
        lamp.blue = 0;
        AppStart.click(bulb, R.id.effect_btn);
        awaitColour(lamp, 0, 0, 255);
        assertEquals(1, lamp.power);

        // Leaving the screen stops its refresh loop.
        AppStart.click(bulb, R.id.back);
        // Counts runnables from BulbControlFragment's nested classes that are still queued on the
        // main looper; none may remain.
        assertEquals(0, ControlScreens.queued(BulbControlFragment.class));
    }
}
