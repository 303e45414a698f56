/*
 * Controls one mesh light or a group, or picks a brightness for a scene. The slider listener only
 * records the angle and a flag. A 200 ms loop started in onResume and removed in onStop sends the
 * latest angle as a blue-only RGB command. The light button sends power off or full brightness.
 * When picking for a scene, Save sends an 8-byte scene payload to the device, stores a scenario,
 * adds the device to the scene record and opens the scene device picker. Fragment arguments decide
 * whether the device id or group id is addressed, and where back navigation goes.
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

import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.LightControl;
import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.view.CircularSlider;
import com.pelnovex.smartmesh.view.MessageDialog;

/**
 * Brightness control fragment: switches a device or group on and off and sets its brightness.
 */
public class LightControlFragment extends BaseFragment implements OnClickListener {

    /**
     * Whether the light is on.
     */
    private boolean lightOn = false;

    /**
     * Circular slider for the brightness level.
     */
    private CircularSlider slider;
    /**
     * Last angle reported by the slider, expected in 0 to 360. bindViews seeds it from the
     * slider's current value.
     */
    private int sliderAngle;
    /**
     * Set by the slider listener and cleared by sendTask after each send, so one reported change
     * yields at most one command.
     */
    private boolean sliderActive = false;
    /**
     * Scene picking mode: shows the Save button, addresses deviceId and changes back navigation.
     */
    private boolean pickUpColor = false;

    /**
     * Whether the user has changed the light since the view was opened.
     */
    private boolean userTouched = false;

    private Bundle arguments;
    /**
     * A rollBackType of 32333 makes commands address deviceId and back go to the device list. In
     * scene picking, 52555 sends back to the scene view.
     */
    private int deviceId , groupId, rollBackType;
    private int role;
    private String deviceName;
    private int sceneId;
    private int sceneNameId;
    private String sceneName;
    /**
     * These levels and controlMode are the last values applied; Save packs them into the scene
     * payload and the stored scenario.
     */
    private int powerState;
    private int greenLevel;
    private int redLevel;
    private int blueLevel;
    private int controlMode = 2;
    private MessageDialog dialog;
    private DatabaseManager database;
    private Button lightButton;
    
    /**
     * Each call replaces the dialog field with a new dialog that the OK button dismisses.
     */
    private void showMessage(String content) {
        dialog = new MessageDialog(getActivity(),
                "", content);
        dialog.setPositiveButton("OK",
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }
    
    /**
     * Send a brightness command to the device or group.
     * @param brightness slider angle, value should between 0 - 360 .
     */
    private void applyBrightness(int brightness){
        userTouched = true;
        redLevel = 0;
        greenLevel = 0;
        // Maps the angle linearly onto 0 to 255, truncating: 360 gives 255, 180 gives 127, 90
        // gives 63, and 0 gives 0.
        blueLevel = (int)((brightness/360.0f) *255f);
        // Brightness commands reset the power state to 0 and the mode to 2; the light button
        // handler overwrites both afterwards.
        powerState = 0;
        controlMode = 2;
        if(pickUpColor|| (rollBackType == 32333)) {// a single device is addressed when picking a scene colour or coming from the device list
            LightControl.setLightRgb(deviceId, Color.rgb(0, 0, blueLevel), 1, false);
        } else {
            // otherwise the group id is used.
            LightControl.setLightRgb(groupId, Color.rgb(0, 0, blueLevel), 1, false);
        }

        // Only an angle of 0 counts as off; any other angle shows the pressed image and marks the
        // light on.
        if (brightness == 0) {
            lightButton.setBackgroundResource(R.drawable.light_normal);
            lightOn = false;
        } else {
            lightButton.setBackgroundResource(R.drawable.light_pressed);
            lightOn = true;
        }
    }
    
    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    private boolean containsId(int[] ids, int id) {
        boolean containFlag = false;
        for (int tmpId : ids) {
            if (tmpId == id) {
                containFlag = true;
                break;
            }
        }

        return containFlag;
    }
    

    /**
     * Receiver of mesh stack notification messages: connection state change signal.
     * When device is in disconnected mode, show the connection error message.
     */
    public BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Hides the error view only for a Bluetooth link that also reports connected.
            if (intent.getAction().equals("CHANNEL_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
                    if(ConnectionManager.getInstance().isConnected()) {
                        // hide the connection error view.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                connectedStateView.setVisibility(View.GONE);
                            }
                        });
                    }

                }
            } else if (intent.getAction().equals("CHANNEL_NOT_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
                    // show the connection error view.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            connectedStateView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    private Handler handler = new Handler();

    /**
     * Polls every 200 ms and always reposts itself, so it runs until removed in onStop. Only the
     * latest angle is sent; angles passed between polls are dropped.
     */
    private Runnable sendTask = new Runnable() {
        public void run() {
            // Sends only when the listener flagged a change since the last poll; otherwise the
            // tick does nothing but repost.
            if (sliderActive) {
                Log.e("apps", "SendCommand!!!!");
                applyBrightness(sliderAngle);
                sliderActive = false;
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Register notification message receiver.
     * @see #channelReceiver
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(channelReceiver, filter);
    }

    /**
     * Each call adds another posting of sendTask; onStop removes them with removeCallbacks.
     */
    private void startSendLoop() {
    	handler.postDelayed(sendTask, 200);
    }
    

    public void bindViews(View view) {
        slider = (CircularSlider) view.findViewById(R.id.light_slider);
        lightButton = (Button) view.findViewById(R.id.light_swtich);
        lightButton.setOnClickListener(this);

        /**
         * OnValueChangedListener to get the value as it is updated
         * real-time.
         */
        slider.setOnValueChangedListener(new CircularSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value, boolean start) {
                Log.e("apps", "value = " + value + " isStart = " + start);
                // The listener only stores the state, so fast slider movement is throttled by
                // sendTask to one command per 200 ms.
                sliderAngle = value;
                sliderActive = start;
            }
        });

        // Seeds the angle so that a send before any slider event uses the slider's current
        // position.
        sliderAngle = slider.getAngleValue();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy; unregistering a receiver that is not registered
        // throws.
        registerChannelReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_controling_box_control, container, false);

        // get device info
        arguments = getArguments();
        // With no arguments the ids stay 0 and rollBackType stays 0, because the 32333 default
        // only applies when a bundle lacks the key.
        if (arguments != null) {
            deviceId = arguments.getInt("deviceId", 0);
            groupId = arguments.getInt("groupId", 0);
            rollBackType = arguments.getInt("rollBackType", 32333);
            // A missing switch key reads as 0, so the light starts marked on.
            lightOn = (arguments.getInt("switch") == 0) ? true : false;
            pickUpColor = arguments.getBoolean("pickUpColor", false);
            deviceName = arguments.getString("deviceName");
            role = arguments.getInt("role");

            sceneId = arguments.getInt("sceneId");
            sceneNameId = arguments.getInt("sceneNameId");
            sceneName = arguments.getString("sceneName");
        }
        setupTitleBar(view, R.string.label_brightness_control_text, true, false, pickUpColor);
        
        if(pickUpColor) {
            textButton.setText(getString(R.string.save_text));
            textButton.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Saving needs a live connection and at least one change by the user;
                    // otherwise a message dialog explains why nothing was sent.
                    if (ConnectionManager.getInstance().isConnected()) {
                        if(userTouched) {
                            // The scene id is split into two bytes, high first: 0x1234 gives
                            // sceneIdHigh 0x12 and sceneIdLow 0x34. Bits above the lower 16 are dropped.
                            int sceneIdHigh = (sceneId >> 8) & 0xff;
                            int sceneIdLow = sceneId & 0xff;
                            int version = 0;
                            // Only powerState, greenLevel and blueLevel feed the check value;
                            // redLevel and controlMode are left out.
                            int sum = powerState + greenLevel + blueLevel;

                            // scene action: command type, version, scene id, levels, mode and checksum
                            byte[] data = new byte[8];
                            data[0] = 11;
                            data[1] = (byte) version;
                            data[2] = (byte) sceneIdHigh;
                            data[3] = (byte) sceneIdLow;
                            data[4] = (byte) powerState;
                            data[5] = (byte) greenLevel;
                            data[6] = (byte) blueLevel;
                            // The high nibble holds controlMode and the low nibble the lower 4
                            // bits of the sum. With mode 2 and sum 127 (0x7F) the byte is 0x2F.
                            data[7] = (byte) (((controlMode << 4) & 0xf0) | (sum & 0x0f));
                            DataCommands.sendData(deviceId, data, false);

                            // The scenario record keeps the levels locally so the scene and device
                            // views can show them later.
                            ControlStatus controlStatus = new ControlStatus();
                            controlStatus.setDeviceId(deviceId);
                            controlStatus.setRed(redLevel);
                            controlStatus.setGreen(greenLevel);
                            controlStatus.setBlue(blueLevel);
                            controlStatus.setEnabled(lightOn);
                            // The effect is 33792 only when controlMode is 4, otherwise 0.
                            controlStatus.setEffect(controlMode == 4?33792:0);
                            controlStatus.setWhite(0f);
                            controlStatus.setAppearance(4196);
                            controlStatus.setSceneId(sceneId);
                            controlStatus.setDeviceName(deviceName);
                            controlStatus.setRole(role);

                    database.saveScenario(controlStatus);

                        GroupInfo sceneEntity = database.getSceneById(sceneId);
                        // A missing scene is created with this device as its only member; an
                        // existing one gets the device appended once.
                        if(sceneEntity == null) {
                            sceneEntity = new GroupInfo();
                            sceneEntity.setSceneId(sceneId);
                            sceneEntity.setSceneNameId(sceneNameId);
                            sceneEntity.setSceneName(sceneName);
                            sceneEntity.setMembers(new int[] {deviceId});
                        } else {
                            int[] idlist = sceneEntity.getMembers();

                            if(!containsId(idlist, deviceId)) {
                                // Appends at the end, keeping order: members {3,5} plus device 8
                                // become {3,5,8}.
                                int[] newList = new int[idlist.length + 1];

                                for(int i = 0; i < idlist.length; i++) {
                                    newList[i] = idlist[i];
                                }

                                newList[newList.length - 1] = deviceId;

                                sceneEntity.setMembers(newList);
                            }
                        }
                        database.saveScene(sceneEntity);

                            // After saving, the scene id and names are handed on so the scene
                            // device picker reopens for the same scene.
                            Bundle bundle = new Bundle();
                            bundle.putInt("sceneId", sceneId);
                            bundle.putInt("sceneNameId", sceneNameId);
                            bundle.putString("sceneName", sceneName);
                            fragmentManager.showFragment("tag.scene.device.select.view", 0, false, bundle);

                        } else {
                            showMessage(getString(R.string.no_operate_text));
                        }
                    } else {
                        showMessage(getString(R.string.no_connection_text));
                    }
                }
            });
        }
        bindViews(view);
        // Assigned after bindViews; only the Save click uses it, and that runs after onCreateView
        // returns.
        database = DatabaseManager.getInstance(getActivity());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(channelReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        // In scene picking, 52555 returns to the scene view and any other value to the scene
        // device picker. Otherwise 32333 returns to the device list and any other value to the
        // group list.
        if(pickUpColor) {
            Bundle bundle = new Bundle();
            bundle.putInt("sceneId", sceneId);
            bundle.putInt("sceneNameId", sceneNameId);
            bundle.putString("sceneName", sceneName);
            if(rollBackType == 52555) {
                fragmentManager.showFragment("tag.scene.view", 0, false, bundle);
            } else {
                fragmentManager.showFragment("tag.scene.device.select.view", 0, false, bundle);
            }
        } else {
            if(rollBackType == 32333) {
                fragmentManager.showFragment("tag.devices.view", 0, false, null);
            } else {
                fragmentManager.showFragment("tag.groups.view", 0, false, null);
            }
        }
        
        return true;
    }

    @Override
    public void onClick(View view) {
        // Any click counts as a user change, which Save requires before sending.
        userTouched = true;
        switch (view.getId()) {

            case R.id.light_swtich: {
                if (lightOn) {
                    lightButton.setBackgroundResource(R.drawable.light_normal);
                    // Same addressing rule as applyBrightness, so on and off reach the same
                    // target.
                    int targetId = this.deviceId;
                    // The off command targets groupId unless picking a scene colour or rollBackType is 32333.
                    if(!(pickUpColor || rollBackType == 32333)) {
                        targetId = groupId;
                    }
                    PowerControl.setPowerState(targetId, PowerMode.OFF, false);
                    lightOn = false;
                    // Moves the slider to match the off state; the off command itself is a power
                    // command, not a brightness of 0.
                    slider.setAngleValue(0);
                } else {
                    lightButton.setBackgroundResource(R.drawable.light_pressed);
                    lightOn = true;
                    slider.setAngleValue(360);
                    // Turning on sends full brightness, which is blue 255 through applyBrightness.
                    applyBrightness(360);
                }
                // Set after applyBrightness so the button's state wins: on gives powerState 1 and
                // mode 1, off gives 0 and 1.
                powerState = lightOn ? 1 : 0;
                controlMode = 1;
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on each resume and removed in onStop, so commands are only sent while the
        // fragment is visible.
        startSendLoop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the 200 ms polling loop started in onResume.
        handler.removeCallbacks(sendTask);
    }

  }
