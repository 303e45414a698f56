/*
 * Drives a mesh light's brightness and colour tone from a circular slider, three tone buttons and
 * an on/off switch, and in scene-pick mode saves the chosen setting into a scene. Slider callbacks
 * only record the angle and a dragging flag. A Handler loop started in onResume checks that flag
 * every 100 ms and calls sendColor, which scales the chosen red and blue weights by angle/360 and
 * sends an RGB command. The tone buttons and the switch write the same fields (redScale,
 * blueScale, brightnessLevel, modeValue), and the save button later packs these into an 8-byte
 * data command and stores them in the database. A broadcast receiver registered in onCreate shows
 * or hides the connection indicator for Bluetooth links.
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
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.view.CircularSlider;
import com.pelnovex.smartmesh.view.MessageDialog;

/**
 * brightness control
 * such as circle brightness control
 */
public class BrightnessControlFragment extends BaseFragment implements OnClickListener {
    private Bundle arguments;
    /**
     * Target of mesh commands when rollBackType is 3333 or in scene-pick mode, and always the
     * target of the scene data command. -1 when the argument is absent.
     */
    private int deviceId;
    /**
     * Target of live commands for any rollBackType other than 3333 outside scene-pick mode. -1
     * when absent.
     */
    private int groupId;
    /**
     * Also chooses where the back button goes. Outside scene-pick mode, 3333 returns to the device
     * list and any other value to the group list. In scene-pick mode, 5555 returns to the scene
     * view and any other value to device selection.
     */
    private int rollBackType;
    private CircularSlider lightSlider;
    private Button switchButton;
    /**
     * Overwritten in onCreateView: true only when the "switch" argument is 0 or missing.
     */
    private boolean isOn = false;
    private MessageDialog messageDialog;
    private Button coldButton, coldWarmButton, warmButton;
    /**
     * Weight of the red channel at full slider angle, 0 to 0xff, set by the tone buttons. When
     * both redScale and blueScale are zero, no tone has been chosen yet, and sendColor and the
     * switch replace them with the 0x7f/0x80 mix.
     */
    private int redScale;
    private int blueScale;
    /**
     * Last slider value in degrees, used by sendColor as a fraction of 360. A value at or below 0
     * is raised to 360 when a tone button or the switch turns the light on.
     */
    private int sliderAngle;
    /**
     * Copied from the slider's isStart flag and cleared by commandLoop after one send, so at most
     * one colour command goes out per 100 ms tick.
     */
    private boolean isDragging = false;
    /**
     * Gate for the save button. Any slider change or tone button sets it, but the switch alone
     * does not, because its branch in onClick returns first.
     */
    private boolean hasValueChanged = false;
    private int sceneId;
    private int sceneNameId;
    private String sceneName;
    private int role;
    private String deviceName;
    private DatabaseManager sceneManager;
    private boolean pickUpColor = false;
    private int redValue;
    private int greenValue;
    private int blueValue;
    /**
     * Sent as the first scene parameter. It holds the red value after a colour send, or 1/0 after
     * the switch.
     */
    private int brightnessLevel;
    private boolean hasOperated = false;
    /**
     * Becomes 2 after a colour send and 1 after the switch. Only its low 4 bits reach
     * modeAndChecksum. Only the value 4 gives a non-zero temperature.
     */
    private int modeValue = 2;
    
    /**
     * Each call builds a new dialog and replaces messageDialog, so the OK handler dismisses the
     * most recent one.
     */
    private void showMessage(String msg) {
        messageDialog = new MessageDialog(getActivity(), "", msg);
        messageDialog.setButton("OK", new OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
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
     * Registered in onCreate and unregistered in onDestroy. Keep the two paired, because unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(receiver, filter);
    }
    
    /**
     * Must run after inflation. It routes all four buttons to this fragment's onClick, and the
     * slider listener only stores state, leaving the actual send to commandLoop.
     */
    public void bindViews(View view) {
        lightSlider = (CircularSlider) view.findViewById(R.id.light_slider);
        switchButton = (Button) view.findViewById(R.id.light_swtich);
        coldButton = (Button) view.findViewById(R.id.cold_btn);
        coldWarmButton = (Button) view.findViewById(R.id.cold_warm_btn);
        warmButton = (Button) view.findViewById(R.id.warm_btn);
        switchButton.setOnClickListener(this);
        coldButton.setOnClickListener(this);
        coldWarmButton.setOnClickListener(this);
        warmButton.setOnClickListener(this);
        lightSlider.setOnValueChangedListener(new CircularSlider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value, boolean isStart) {
                Log.e("apps", "value = " + value + " isStart = " + isStart);
                
                sliderAngle = value;
                isDragging = isStart;
                hasValueChanged = true;
            }
        });
        
        // Seeds sliderAngle from the view, so a tone press before any drag starts from the
        // slider's own initial angle.
        sliderAngle = lightSlider.getAngleValue();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerChannelReceiver();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brightness_control, container, false);
        arguments = getArguments();
        if (arguments != null) {
            // Missing ids become -1 and are passed unchanged to the mesh calls.
            deviceId = arguments.getInt("deviceId", -1);
            groupId = arguments.getInt("groupId", -1);
            // 3333 and scene-pick mode address deviceId. Any other value sends to groupId.
            rollBackType = arguments.getInt("rollBackType", 3333);
            int switchValue = arguments.getInt("switch");
            isOn = switchValue == 0;
            pickUpColor = arguments.getBoolean("pickUpColor", false);
            deviceName = arguments.getString("deviceName");
            role = arguments.getInt("role");
            sceneId = arguments.getInt("sceneId");
            sceneNameId = arguments.getInt("sceneNameId");
            sceneName = arguments.getString("sceneName");
        }
        
        setupTitleBar(view, R.string.label_brightness_control_text, true,
                false, pickUpColor);
        
        // In scene-pick mode, the title bar's text button becomes Save. textButton is used only
        // after setupTitleBar has run.
        if (pickUpColor) {
            textButton.setText(getString(R.string.save_text));
            textButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent or stored without a mesh connection, or when there has been
                    // no slider or tone change since the screen opened.
                    if (!ConnectionManager.getInstance().isConnected()) {
                        showMessage(getString(R.string.no_connection_text));
                        return;
                    }
                    if (!hasValueChanged) {
                        showMessage(getString(R.string.no_operate_text));
                        return;
                    }
                    // scene id split into high and low byte
                    int sceneIdHigh = (sceneId >> 8) & 0xff;
                    // For sceneId 300 (0x012C) this gives high 0x01 and low 0x2C. Bits above the
                    // lowest 16 are dropped.
                    int sceneIdLow = sceneId & 0xff;
                    int param1 = brightnessLevel;
                    int param2 = greenValue;
                    int param3 = blueValue;
                    
                    // high nibble: mode, low nibble: low 4 bits of the parameter sum
                    int modeAndChecksum = ((modeValue << 4) & 0xf0) | (param1 + param2 + param3) & 0xf;
                    // Payload order is 0x0b, 0x00, scene id high, scene id low, three parameters,
                    // then the mode/checksum byte. Example: a cold-warm send at 360 degrees gives
                    // parameters 127, 0 and 128. Their sum of 255 has low nibble 0xF, so with mode
                    // 2 the last byte is 0x2F.
                    byte[] paramsSet = new byte[]{(byte) 0x0b, 0x00, (byte) sceneIdHigh,
                            (byte) sceneIdLow, (byte) param1, (byte) param2,
                            (byte) param3, (byte) modeAndChecksum};
                    // Always addressed to deviceId, even when live control used groupId.
                    DataCommands.sendData(deviceId, paramsSet, false);
                    // Stores the last sent colour for this device under the scene. The appearance
                    // value is (64 << 8) | 0x63, which is 0x4063, because << binds tighter than |.
                    ControlStatus controlStatus = new ControlStatus();
                    controlStatus.setDeviceId(deviceId);
                    controlStatus.setRed(redValue);
                    controlStatus.setGreen(greenValue);
                    controlStatus.setBlue(blueValue);
                    controlStatus.setEnabled(isOn);
                    controlStatus.setEffect(modeValue == 4 ? 33792 : 0);
                    controlStatus.setWhite(0.0f);
                    controlStatus.setAppearance(64 << 8 | 0x63);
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
                    fragmentManager.showFragment(
                            "tag.scene.device.select.view", 0, false, arguments);
                }
            });
            
        }
        
        bindViews(view);
        // Assigned after the save listener is built, which works because the listener reads it
        // only when clicked.
        sceneManager = DatabaseManager.getInstance(getActivity());
        
        return view;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        getActivity().unregisterReceiver(receiver);
    }
    
    @Override
    protected boolean onBackButtonPressed() {
        // Passes the scene identity back so the scene screens reopen the same scene. Outside
        // scene-pick mode, no Bundle is passed.
        if (pickUpColor) {
            Bundle arguments = new Bundle();
            arguments.putInt("sceneId", sceneId);
            arguments.putInt("sceneNameId", sceneNameId);
            arguments.putString("sceneName", sceneName);
            
            fragmentManager.showFragment(rollBackType == 5555 ? "tag.scene.view"
                            : "tag.scene.device.select.view", 0,
                    false, arguments);
        } else {
            fragmentManager.showFragment(rollBackType == 3333 ? "tag.devices.view"
                    : "tag.groups.view", 0, false, null);
        }
        return true;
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
    
    /**
     * Each channel is its weight times angle/360, with green at 0. For example, the cold-warm
     * weights 0x7f/0x80 at 180 degrees give red 63 and blue 64, while cold at 360 gives red 255
     * and blue 0. Red is kept as brightnessLevel and mode 2 is recorded for a later save before
     * the RGB command is sent.
     */
    private void sendColor() {
        // A drag before any colour button or the switch takes the cold-warm mix, as the switch does.
        if (redScale == 0 && blueScale == 0) {
            redScale = 0x7f;
            blueScale = 0x80;
        }
        redValue = (int) (redScale * (sliderAngle / 360.0f));
        blueValue = (int) (blueScale * (sliderAngle / 360.0f));
        greenValue = 0;
        int color = Color.rgb(redValue, greenValue, blueValue);
        brightnessLevel = redValue;
        modeValue = 0x02;
        LightControl.setLightRgb((pickUpColor || rollBackType == 3333) ? deviceId : groupId,
                color, 0, false);
    }
    
    @Override
    public void onClick(View view) {
        // The three tone buttons only set the weights and then drop to the shared send below the
        // switch. The switch case returns early, so it neither marks a change nor sends a colour.
        switch (view.getId()) {
            case R.id.cold_btn:
                redScale = 0xff;
                blueScale = 0x00;
                break;
            
            case R.id.cold_warm_btn:
                redScale = 0x7f;
                blueScale = 0x80;
                break;
            
            case R.id.warm_btn:
                redScale = 0x00;
                blueScale = 0xff;
                break;
            
            case R.id.light_swtich:
                if (isOn) {
                    isOn = false;
                    PowerMode mode = PowerMode.OFF;
                    switchButton.setBackgroundResource(R.drawable.light_normal);
                    lightSlider.updateAngle(0, false);
                    PowerControl.setPowerState((pickUpColor || rollBackType == 3333) ? deviceId
                            : groupId, mode, false);
                } else {
                    isOn = true;
                    PowerMode mode = PowerMode.ON;
                    // Turning on defaults the tone to the cold-warm mix and a zero angle to full,
                    // so the slider shows a lit position.
                    if (redScale == 0 && blueScale == 0) {
                        redScale = 0x7f;
                        blueScale = 0x80;
                    }
                    switchButton
                            .setBackgroundResource(R.drawable.light_pressed);
                    if (sliderAngle <= 0) {
                        sliderAngle = 360;
                    }
                    lightSlider.updateAngle(sliderAngle, false);
                    PowerControl.setPowerState((pickUpColor || rollBackType == 3333) ? deviceId
                            : groupId, mode, false);
                }
                // Records the switch state as parameter 1 or 0 with mode 1, so a later save stores
                // an on/off scene.
                brightnessLevel = isOn ? 1 : 0;
                modeValue = 0x01;
                return;
        }
        hasValueChanged = true;
        // A tone press while the slider is at zero jumps to full brightness and shows the switch
        // as pressed.
        if (sliderAngle <= 0) {
            sliderAngle = 360;
            switchButton.setBackgroundResource(R.drawable.light_pressed);
        }
        lightSlider.updateAngle(sliderAngle, true);
        sendColor();
    }
    
    /**
     * Created with the Looper of the thread that constructs the fragment, and commandLoop runs on
     * that thread.
     */
    private Handler handler = new Handler();
    
    private void startCommandLoop() {
        // onStop removes every pending post of commandLoop.
        handler.postDelayed(commandLoop, 100);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        startCommandLoop();
    }
    
    // sends the color while the slider is being dragged
    private Runnable commandLoop = new Runnable() {
        @Override
        public void run() {
            Log.e("apps", "commandSenderRunnable!!!!");
            // Sends once and clears the flag, and the next slider callback sets it again. This
            // limits drag traffic to one command per tick.
            if (isDragging) {
                sendColor();
                isDragging = false;
            }
            // Reposts itself unconditionally. Only removeCallbacks in onStop stops the loop.
            handler.postDelayed(this, 100);
        }
    };
    
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(commandLoop);
    }
}
