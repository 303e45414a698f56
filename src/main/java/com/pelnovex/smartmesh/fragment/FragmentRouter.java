/*
 * Maps a fragment tag string to a new instance of the matching screen fragment.
 * LocalFragmentManager.showFragment calls createFragment only when the support manager holds no
 * fragment under that tag. Because each call builds a fresh instance, the caller decides whether
 * an existing fragment is reused. setFragmentManager only stores the manager in fragmentManager,
 * and createFragment does not read it.
 */
package com.pelnovex.smartmesh.fragment;

public class FragmentRouter {

    protected LocalFragmentManager fragmentManager = null;

    /**
     * Tags are tested with equals in the order listed, and the first match wins. For example,
     * "tag.scene.view" yields a StackBridge and "tag.switch.box2.view" a TouchPanelFragment. A
     * null fragmentTag throws NullPointerException at the first equals call.
     */
    public android.support.v4.app.Fragment createFragment(String fragmentTag) {
        android.support.v4.app.Fragment fragment = null;

        if (fragmentTag.equals("tag.device.view")) {
            fragment = new DeviceSettingsFragment();
        } else if (fragmentTag.equals("tag.devices.view")) {
            fragment = new DevicesFragment();
        } else if (fragmentTag.equals("tag.groups.view")) {
            fragment = new GroupsFragment();
        } else if (fragmentTag.equals("tag.group.view")) {
            fragment = new GroupEditFragment();
        } else if (fragmentTag.equals("tag.scenes.view")) {
            fragment = new ScenesFragment();
        } else if (fragmentTag.equals("tag.scene.view")) {
            fragment = new StackBridge();
        } else if (fragmentTag.equals("tag.setting.view")) {
            fragment = new SettingsFragment();
        } else if (fragmentTag.equals("tag.scene.device.select.view")) {
            fragment = new SceneDevicesFragment();
        } else if (fragmentTag.equals("tag.light.control.view")) {
            fragment = new BulbControlFragment();
        } else if (fragmentTag.equals("tag.panel.light.control.view")) {
            fragment = new BrightnessControlFragment();
        } else if (fragmentTag.equals("tag.create.network.view")) {
            fragment = new ShareNetworkFragment();
        } else if (fragmentTag.equals("tag.join.network.view")) {
            fragment = new JoinNetworkFragment();
        } else if (fragmentTag.equals("tag.switch.box.view")) {
            fragment = new SwitchBoxFragment();
        } else if (fragmentTag.equals("tag.switch.box2.view")) {
            fragment = new TouchPanelFragment();
        } else if (fragmentTag.equals("tag.controlling.box.view")) {
            fragment = new LightControlFragment();
        } else if (fragmentTag.equals("tag.radar.controlling.box.view")) {
            fragment = new RadarBoxControlFragment();
        } else if (fragmentTag.equals("tag.radar.setting.view")) {
            fragment = new RadarSettingFragment();
        } else if (fragmentTag.equals("tag.touch.panel.view")) {
            fragment = new TouchPanelFragment2();
        } else if (fragmentTag.equals("tag.touch.panel.scene.select.view")) {
            fragment = new SceneSelectFragment();
        } else if (fragmentTag.equals("tag.flow.view")) {
            fragment = new FlowFragment();
        } else if (fragmentTag.equals("tag.glh.box.view")) {
            fragment = new BoxBrightnessFragment();
        } else if (fragmentTag.equals("tag.gll.box.view")) {
            fragment = new CentralControlFragment();
        } else if (fragmentTag.equals("tag.human.sensor.control")) {
            fragment = new HumanSensorFragment();
        } else if (fragmentTag.equals("tag.illumination.sensor.control")) {
            fragment = new IlluminationControlFragment();
        }


        // Still null when no tag matched. showFragment then returns without committing anything.
        return fragment;
    }

    public void setFragmentManager(LocalFragmentManager manager) {
        fragmentManager = manager;
    }
}
