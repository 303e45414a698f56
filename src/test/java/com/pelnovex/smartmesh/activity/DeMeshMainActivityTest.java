/*
 * Exercises the main screen's start-up and tabs against StandInBridge and the stored
 * AGREE_PRIVACY_POLICY flag. The first-start test walks the whole chain in its required order:
 * consent, the Bluetooth notice and system prompt, the permission request once Bluetooth is on,
 * the location dialog, and the connection on resume. The other tests preset consent through
 * FlagPrefs to skip the policy dialog. They then check the four tabs, withdrawing consent from
 * Settings, and rebuilding the Settings view. Every start idles the main looper so posted work
 * such as dialogs has run before anything is checked.
 */
package com.pelnovex.smartmesh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calterex.internal.mesh_le.StandInBridge;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.RealTabHost;
import com.pelnovex.smartmesh.fragment.DevicesFragment;
import com.pelnovex.smartmesh.fragment.GroupsFragment;
import com.pelnovex.smartmesh.fragment.ScenesFragment;
import com.pelnovex.smartmesh.fragment.SettingsFragment;
import com.pelnovex.smartmesh.util.FlagPrefs;
import com.pelnovex.smartmesh.view.ConfirmDialog;
import com.pelnovex.smartmesh.view.PrivacyPolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class DeMeshMainActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // setup() takes the activity through create, start and resume. The idle then runs dialogs and
    // other work posted during start-up.
    private static ActivityController<DeMeshMainActivity> start() {
        ActivityController<DeMeshMainActivity> controller = Robolectric.buildActivity(DeMeshMainActivity.class).setup();
        idle();
        return controller;
    }

    @Test
    public void firstStartAsksConsentThenBluetoothPermissionsLocationAndConnects() {
        Application app = RuntimeEnvironment.getApplication();
        final StandInBridge bridge = StandInBridge.start(0x8001);
        // Bluetooth and GPS both start off so that every step of the first-start chain appears.
        StandInBridge.setBluetooth(false);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        ActivityController<DeMeshMainActivity> controller = start();
        final DeMeshMainActivity activity = controller.get();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PrivacyPolicyDialog && policy.isShowing());
        ((CheckBox) policy.findViewById(R.id.agree_check)).setChecked(true);
        idle();
        // Checking agree alone stores consent, before any later dialog is answered.
        assertTrue(FlagPrefs.getFlag(app, "AGREE_PRIVACY_POLICY"));

        // The Bluetooth notice, then the system prompt to turn Bluetooth on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The enable request is started for a result, so it is read from the started-for-result
        // queue.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());

        // Bluetooth comes on while the screen stays in front: the state receiver asks for permissions.
        StandInBridge.setBluetooth(true);
        idle();
        // Only the first requested permission is checked. The request is granted in the shadow and
        // answered by hand, since no system dialog returns a result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[4] is all zeros, which equals PackageManager.PERMISSION_GRANTED, so four grants
        // are reported. This assumes four permissions were requested.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[4]);
        idle();

        // GPS is off: the location dialog; with GPS on the next resume connects to the bridge.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming with GPS on starts the connect. The banner stays visible until the
        // bridge is found.
        controller.pause().resume();
        final View banner = activity.findViewById(R.id.mesh_connected_state_tv);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(StandInBridge.await(() -> {
            bridge.advertise(-40);
            return banner.getVisibility() == View.GONE;
        }, 30000));
        assertTrue(bridge.isConnected());
    }

    @Test
    public void disagreeingEndsTheActivityAndAnAgreedStartSkipsThePolicy() {
        DeMeshMainActivity activity = start().get();
        Dialog policy = ShadowDialog.getLatestDialog();
        ((CheckBox) policy.findViewById(R.id.disagree_check)).setChecked(true);
        // Disagreeing finishes the activity at once, with no idle needed.
        assertTrue(activity.isFinishing());

        FlagPrefs.setFlag(RuntimeEnvironment.getApplication(), "AGREE_PRIVACY_POLICY", true);
        // Clears the recorded dialogs so the check sees only the dialogs from the second start.
        ShadowDialog.reset();
        start();
        assertFalse(ShadowDialog.getLatestDialog() instanceof PrivacyPolicyDialog);
    }

    @Test
    public void tabBarShowsFourTabsEachOpeningItsScreen() {
        FlagPrefs.setFlag(RuntimeEnvironment.getApplication(), "AGREE_PRIVACY_POLICY", true);
        DeMeshMainActivity activity = start().get();
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        String[] titles = {"Devices", "Groups", "Scenes", "Settings"};
        Class<?>[] screens = {DevicesFragment.class, GroupsFragment.class, ScenesFragment.class, SettingsFragment.class};
        assertEquals(4, tabs.getTabCount());
        // Walks from Settings down to Devices, so each click moves to a different tab from the one
        // the previous click opened.
        for (int i = 3; i >= 0; i--) {
            View tab = tabs.getChildTabViewAt(i);
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.textview)).getText().toString());
            tab.performClick();
            idle();
            // The clicked tab's fragment must be the one in id_content, and its view must be on
            // screen.
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.id_content);
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
    }

    @Test
    public void settingsShowsThePolicyAgainAndWithdrawingEndsTheActivity() {
        FlagPrefs.setFlag(RuntimeEnvironment.getApplication(), "AGREE_PRIVACY_POLICY", true);
        DeMeshMainActivity activity = start().get();
        // Tab 3 is Settings, where the privacy entry lives.
        activity.setCurrentTab(3);
        idle();
        activity.findViewById(R.id.layout_privacy_policy).performClick();
        idle();
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy instanceof PrivacyPolicyDialog && policy.isShowing());
        ((CheckBox) policy.findViewById(R.id.disagree_check)).setChecked(true);
        // Withdrawing clears the flag set above and finishes the activity.
        assertFalse(FlagPrefs.getFlag(activity, "AGREE_PRIVACY_POLICY"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsViewRebuiltOnTheSameScreenIsDestroyedAgainWithoutACrash() {
        FlagPrefs.setFlag(RuntimeEnvironment.getApplication(), "AGREE_PRIVACY_POLICY", true);
        DeMeshMainActivity activity = start().get();
        activity.setCurrentTab(3);
        idle();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment settings = fm.findFragmentById(R.id.id_content);
        // Detach and attach rebuild the Settings view. The second detach and the remove then
        // destroy that rebuilt view, and the test passes if neither step throws.
        fm.beginTransaction().detach(settings).commitNow();
        fm.beginTransaction().attach(settings).commitNow();
        assertTrue(settings.getView().findViewById(R.id.layout_privacy_policy).isShown());
        fm.beginTransaction().detach(settings).commitNow();
        fm.beginTransaction().remove(settings).commitNow();
    }
}
