/*
 * Controls a radar sensor box through a circular slider and an on/off switch. The slider level is
 * sent as the blue channel of an RGB command, and in scene-pick mode it is saved into a scene.
 * Slider callbacks store the angle and a pending flag, and a Handler loop started in onResume
 * checks that flag every 200 ms and calls sendColor. The radar button opens a settings screen with
 * a Bundle of the current state under the same keys onCreateView reads. The save button packs the
 * scene fields into an 8-byte data command and stores the device status and scene membership in
 * the database.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.LightControl;
import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.view.CircularSlider;
import com.pelnovex.smartmesh.view.MessageDialog;

public class RadarBoxControlFragment extends BaseFragment implements OnClickListener {
    private Bundle arguments;
    private int deviceId;
    private int groupId;
    /**
     * Defaults to 32333 when absent. In scene-pick mode, 52555 returns to the scene view and any
     * other value to device selection. Outside that mode, 32333 returns to the device list and any
     * other value to the group list.
     */
    private int rollBackType;
    private int sceneId;
    private int sceneNameId;
    private String sceneName;
    private Button switchButton;
    private CircularSlider lightSlider;
    private boolean isOn = false;
    private MessageDialog messageDialog;
    private DatabaseManager sceneManager;
    private boolean pickUpColor = false;
    private String deviceName;
    private int role;
    /**
     * Copied from the slider's isStart flag and cleared by commandLoop after one send, so at most
     * one command goes out per 200 ms tick.
     */
    private boolean sendPending = false;
    private ImageView radarButton;
    /**
     * Starts at 360, so a screen opened without a stored angle shows full level and a pressed
     * switch.
     */
    private int sliderAngle = 360;
    /**
     * First scene parameter. It is 0 after a slider send and 1 or 0 after the switch.
     */
    private int scenarioParam;
    /**
     * Becomes the high nibble of the save command's last byte. sendColor sets it to 2 and the
     * switch to 1.
     */
    private int scenarioMode = 2;
    /**
     * Set to 0 by sendColor and otherwise left at its default of 0, so the saved status records
     * red as 0.
     */
    private int coldValue; // red
    private int greenValue;
    private int blueValue; // blue
    /**
     * Gate for the save button. It is set by the switch or any send, and it is carried out to the
     * radar screen and read back from the arguments.
     */
    private boolean hasOperated = false;
    
    /**
     * Each call replaces messageDialog, so the OK handler dismisses the most recent dialog.
     */
    private void showMessage(String msg) {
        messageDialog = new MessageDialog(getActivity(), "", msg);
        messageDialog.setButton(getString(R.string.button_ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }
    
    /**
     * The parameter shadows the field of the same name. The level maps to blue only as angle/360 ×
     * 255, so 180 gives 127 and 360 gives 255. Parameter 0 and mode 2 are then recorded for a
     * save.
     */
    private void sendColor(int sliderAngle) {
        hasOperated = true;
        coldValue = 0;
        greenValue = 0;
        blueValue = (int) (sliderAngle / 360.0f * 0xff);
        scenarioParam = 0;
        scenarioMode = 0x02;
        
        int color = Color.rgb(coldValue, greenValue, blueValue);
        LightControl.setLightRgb((rollBackType == 52555 || rollBackType == 32333) ? deviceId : groupId, color, 1, false);
        
        // A zero level counts as off and any other level as on. The switch image and isOn follow
        // every send.
        if (sliderAngle == 0) {
            switchButton.setBackgroundResource(R.drawable.light_normal);
            isOn = false;
        } else {
            switchButton.setBackgroundResource(R.drawable.light_pressed);
            isOn = true;
        }
    }
    
    /**
     * Linear scan used to avoid adding a device to a scene twice. An empty array gives false.
     */
    private boolean containsId(int[] ids, int id) {
        for (int memberId : ids) {
            if (memberId == id) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Paired with unregisterReceiver in onDestroy, which throws for a receiver that is not
     * registered.
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(receiver, filter);
    }
    
    /**
     * Shows the stored angle and the matching switch state, then reads the angle back from the
     * view, so sliderAngle holds the value the view ended up with.
     */
    public void bindViews(View view) {
        lightSlider = (CircularSlider) view.findViewById(R.id.light_slider);
        switchButton = (Button) view.findViewById(R.id.light_swtich);
        switchButton.setOnClickListener(this);
        lightSlider.setOnValueChangedListener(new CircularSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value, boolean isStart) {
                Log.e("apps", "value = " + value + " isStart = " + isStart);
                sliderAngle = value;
                sendPending = isStart;
            }
        });
        
        lightSlider.updateAngle(sliderAngle, false);
        if (sliderAngle == 0) {
            switchButton.setBackgroundResource(R.drawable.light_normal);
            isOn = false;
        } else {
            switchButton.setBackgroundResource(R.drawable.light_pressed);
            isOn = true;
        }
        sliderAngle = lightSlider.getAngleValue();
        
        radarButton = (ImageView) view.findViewById(R.id.radar_btn);
        radarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys match those read in onCreateView. A bundle carrying them back restores the angle,
                // the operated flag and the scene values.
                Bundle arguments = new Bundle();
                arguments.putInt("sceneId", sceneId);
                arguments.putInt("sceneNameId", sceneNameId);
                arguments.putString("sceneName", sceneName);
                arguments.putBoolean("pickUpColor", pickUpColor);
                arguments.putInt("deviceId", deviceId);
                arguments.putString("deviceName", deviceName);
                
                arguments.putInt("param0", scenarioParam);
                arguments.putInt("green", greenValue);
                arguments.putInt("blue", blueValue);
                arguments.putInt("scenarioMode", scenarioMode);
                arguments.putBoolean("isHasOperate", hasOperated);
                arguments.putInt("mSliderAngleValue", sliderAngle);
                
                // Sending rollBackType along lets onCreateView restore the same command target and
                // back-navigation choice.
                arguments.putInt("rollBackType", rollBackType);
                
                fragmentManager.showFragment(
                        "tag.radar.setting.view", 0, false, arguments);
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerChannelReceiver();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radar_box_control, container, false);
        arguments = getArguments();
        if (arguments != null) {
            deviceId = arguments.getInt("deviceId", -1);
            groupId = arguments.getInt("groupId", -1);
            // Defaults to 32333 when absent, which makes commands address deviceId.
            rollBackType = arguments.getInt("rollBackType", 32333);
            int switchValue = arguments.getInt("switch");
            isOn = switchValue == 0;
            pickUpColor = arguments.getBoolean("pickUpColor", false);
            deviceName = arguments.getString("deviceName");
            role = arguments.getInt("role");
            sceneId = arguments.getInt("sceneId");
            sceneNameId = arguments.getInt("sceneNameId");
            sceneName = arguments.getString("sceneName");
            hasOperated = arguments.getBoolean("isHasOperate", false);
            // The scene values sent before the radar settings come back with the operated flag.
            scenarioParam = arguments.getInt("param0", scenarioParam);
            greenValue = arguments.getInt("green", greenValue);
            blueValue = arguments.getInt("blue", blueValue);
            scenarioMode = arguments.getInt("scenarioMode", scenarioMode);
            // Each read falls back to the field's current value, so when keys are absent a first
            // open keeps angle 360 and mode 2.
            sliderAngle = arguments.getInt("mSliderAngleValue", sliderAngle);
        }
        
        setupTitleBar(view, R.string.label_brightness_control_text, true, false, pickUpColor);
        
        if (pickUpColor) {
            textButton.setText(getString(R.string.save_text));
            textButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent or stored without a mesh connection or before any operation.
                    if (!ConnectionManager.getInstance().isConnected()) {
                        showMessage(getString(R.string.no_connection_text));
                        return;
                    }
                    
                    if (!hasOperated) {
                        showMessage(getString(R.string.no_operate_text));
                        return;
                    }
                    
                    // scene id split into high and low byte
                    int sceneIdHigh = (sceneId >> 8) & 0xff;
                    // For sceneId 300 (0x012C) this gives high 0x01 and low 0x2C. Bits above the
                    // lowest 16 are dropped.
                    int sceneIdLow = sceneId & 0xff;
                    int param1 = scenarioParam;
                    int param2 = greenValue;
                    int param3 = blueValue;
                    
                    // high nibble: mode, low nibble: low 4 bits of the parameter sum
                    int modeAndChecksum = ((scenarioMode << 4) & 0xf0) | (param1 + param2 + param3) & 0xf;
                    // Example: after a slider send at 360, the parameters are 0, 0 and 255. Their
                    // sum of 255 has low nibble 0xF, so with mode 2 the last byte is 0x2F. After
                    // the switch is turned on, the parameters are 1, 0 and 255, summing to 256
                    // with low nibble 0, so the last byte is 0x10.
                    byte[] paramsSet = new byte[]{(byte) 0x0b, 0x00, (byte) sceneIdHigh,
                            (byte) sceneIdLow, (byte) param1, (byte) param2,
                            (byte) param3, (byte) modeAndChecksum};
                    // Always addressed to deviceId, whatever rollBackType chose for live commands.
                    DataCommands.sendData(deviceId, paramsSet, false);
                    
                    // Appearance is (32 << 8) | 0x65, which is 0x2065.
                    ControlStatus controlStatus = new ControlStatus();
                    controlStatus.setDeviceId(deviceId);
                    controlStatus.setRed(coldValue);
                    controlStatus.setGreen(greenValue);
                    controlStatus.setBlue(blueValue);
                    controlStatus.setEnabled(isOn);
                    controlStatus.setEffect(scenarioMode == 4 ? 33792 : 0);
                    controlStatus.setWhite(0.0f);
                    controlStatus.setAppearance(32 << 8 | 0x65);
                    controlStatus.setSceneId(sceneId);
                    controlStatus.setDeviceName(deviceName);
                    controlStatus.setRole(role);
                    sceneManager.saveScenario(controlStatus);
                    
                    // When the scene does not exist yet, it is created with this device as its
                    // only member. Otherwise the device is appended once, so a repeated save
                    // leaves the member list unchanged.
                    GroupInfo scene = sceneManager.getSceneById(sceneId);
                    if (scene == null) {
                        scene = new GroupInfo();
                        scene.setSceneId(sceneId);
                        scene.setSceneNameId(sceneNameId);
                        scene.setSceneName(sceneName);
                        int[] members = new int[1];
                        members[0] = deviceId;
                        scene.setMembers(members);
                    } else {
                        int[] members = scene.getMembers();
                        if (!containsId(members, deviceId)) {
                            // Copies into an array one element longer. For example, members {4, 7}
                            // with deviceId 9 become {4, 7, 9}.
                            int[] newMembers = new int[members.length + 1];
                            for (int i = 0; i < members.length; i++) {
                                newMembers[i] = members[i];
                            }
                            newMembers[members.length] = deviceId;
                            scene.setMembers(newMembers);
                        }
                    }
                    sceneManager.saveScene(scene);
                    // Only the scene identity goes on to device selection. This local Bundle
                    // shadows the arguments field.
                    Bundle arguments = new Bundle();
                    arguments.putInt("sceneId", sceneId);
                    arguments.putInt("sceneNameId", sceneNameId);
                    arguments.putString("sceneName", sceneName);
                    fragmentManager.showFragment("tag.scene.device.select.view", 0, false, arguments);
                }
            });
        }
        bindViews(view);
        
        // Uses the application context rather than the activity returned by getActivity().
        sceneManager = DatabaseManager.getInstance(getActivity().getApplicationContext());
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        getActivity().unregisterReceiver(receiver);
    }
    
    /**
     * Acts only on Bluetooth connections. CHANNEL_READY hides connectedStateView if the link
     * reports connected, and CHANNEL_NOT_READY shows it. getActivity() is called on each
     * broadcast, so it relies on the registration lasting only until onDestroy.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("CHANNEL_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
                    if (ConnectionManager.getInstance().isConnected()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectedStateView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                
            } else if (action.equals("CHANNEL_NOT_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };
    
    @Override
    protected boolean onBackButtonPressed() {
        // The scene and device fields are passed in both branches, including outside scene-pick
        // mode.
        Bundle arguments = new Bundle();
        arguments.putInt("sceneId", sceneId);
        arguments.putInt("sceneNameId", sceneNameId);
        arguments.putString("sceneName", sceneName);
        arguments.putBoolean("pickUpColor", pickUpColor);
        arguments.putInt("deviceId", deviceId);
        arguments.putString("deviceName", deviceName);
        
        if (pickUpColor) {
            fragmentManager.showFragment(rollBackType == 52555 ? "tag.scene.view"
                            : "tag.scene.device.select.view", 0,
                    false, arguments);
        } else {
            fragmentManager.showFragment(rollBackType == 32333 ? "tag.devices.view"
                    : "tag.groups.view", 0, false, arguments);
        }
        return true;
    }
    
    @Override
    public void onClick(View view) {
        // Any click here counts as an operation, even one that only turns the light off, so a save
        // is then allowed.
        hasOperated = true;
        if (view.getId() == R.id.light_swtich) {
            if (isOn) {
                // Turning off sends only a power command and moves the slider to 0 without calling
                // sendColor directly, so blueValue keeps its last level unless a later send
                // changes it.
                switchButton.setBackgroundResource(R.drawable.light_normal);
                PowerMode mode = PowerMode.OFF;
                // 52555 and 32333 address deviceId, as in sendColor. Any other value addresses groupId.
                PowerControl.setPowerState((rollBackType == 52555 || rollBackType == 32333) ? deviceId
                        : groupId, mode, false);
                isOn = false;
                lightSlider.setAngleValue(0);
            } else {
                // Turning on sends no power command, only the full-level RGB command from
                // sendColor.
                switchButton.setBackgroundResource(R.drawable.light_pressed);
                isOn = true;
                lightSlider.setAngleValue(360);
                // sendColor sets param 0 and mode 2, so the two assignments below must follow it to
                // record 1 and 1 for the save.
                sendColor(360);
            }
            scenarioParam = isOn ? 1 : 0;
            scenarioMode = 1;
        }
    }
    
    /**
     * Created with the Looper of the thread that constructs the fragment, and commandLoop runs on
     * that thread.
     */
    private Handler handler = new Handler();
    
    private void startCommandLoop() {
        // onStop removes every pending post of commandLoop.
        handler.postDelayed(commandLoop, 200);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        startCommandLoop();
    }
    
    // sends the slider value while it is being dragged
    private Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            // Sends once and clears the flag, and the next slider callback sets it again. This
            // limits drag traffic to one command per 200 ms tick.
            if (sendPending) {
                Log.e("apps", "SendCommand!!!!");
                sendColor(sliderAngle);
                sendPending = false;
            }
            // Reposts itself unconditionally. Only removeCallbacks in onStop stops the loop.
            handler.postDelayed(this, 200);
        }
    };
    
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(commandLoop);
    }
    
}
