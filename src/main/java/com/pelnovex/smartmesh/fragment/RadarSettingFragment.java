/*
 * Edits a radar sensor's settings on one mesh device and writes them back as 8-byte data frames.
 * On resume, requestDeviceInfo sends a query frame, and statusReceiver watches connection and data
 * broadcasts. When a valid reply frame arrives, it is decoded into the seek bars and toggle
 * buttons, and the sync overlay is hidden. Seek-bar and button callbacks keep the settings fields
 * in step with the controls. The save button packs those fields into a frame led by commandCode
 * and returns to the control view with the arguments it was opened with. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calterex.csrmesh2.DataCommands;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.util.MeshConstants;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.Arrays;

/**
 * Acts as its own listener for the four seek bars and the six type/output buttons, and tells them
 * apart by view id in onProgressChanged and onClick.
 */
public class RadarSettingFragment extends BaseFragment
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private DatabaseManager database;
    private Bundle arguments;

    /**
     * Stays MeshConstants.NONE unless the arguments supply an id; sendSettings sends nothing for
     * ids outside 1..65535.
     */
    private int deviceId = MeshConstants.NONE;
    /**
     * These fields, through rollBackType, are read from the arguments in onCreateView and written
     * back into the bundle in onBackButtonPressed, so the control view gets them back unchanged.
     */
    private String deviceName;
    private boolean pickUpColor;
    private int sceneId;
    private int sceneNameId;
    private String sceneName;

    private int scenarioMode;
    private boolean isHasOperate;
    private int param0, green, blue;

    private int sliderAngleValue;
    private int rollBackType;

    private RelativeLayout syncRadarLayout;
    private TextView syncRadarHintText;

    /**
     * Progress on these bars is the source of truth: the update* methods derive the fields below
     * from it.
     */
    private SeekBar sensitivitySeekBar, onSeekBar, offSeekBar, durationSeekBar;

    private TextView sensitivityText, onText, offText, durationText;
    private Button levelA0Button, simulationA0Button;
    private Button levelA1Button, simulationA1Button;

    private Button pwmButton, voltage010Button;
    private MessageDialog messageDialog;

    /**
     * Values that the save button sends; initDefaults seeds them and the update* methods overwrite
     * them whenever a bar's progress changes.
     */
    private int sensorThreshold;
    private int sensorCount;
    private int onPercent;
    private int offPercent;
    private int durationSeconds;

    /**
     * Each holds 0 for the left (level / PWM) choice and non-zero for the right one; sendSettings
     * packs A and output into bit 7 of two bytes and B into the checksum's high nibble.
     */
    private byte sensorTypeA;
    private byte sensorTypeB;
    private byte outputType;
    /**
     * Opcode placed in byte 0 of the settings frame built by sendSettings.
     */
    private static byte commandCode = (byte) 0x0D;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Only cleared, by stopPolling through pollRunnable; nothing shown here sets it to true.
     */
    private boolean isPolling = false;
    /**
     * Re-posts itself every 200 ms, so once started in onResume it keeps running until onPause
     * removes it from handler; each run only clears isPolling.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPolling) {
                stopPolling();
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Processes connection state and device data broadcasts; each branch checks action and extras
     * first, so an intent with no action, or without extras where extras are needed, is ignored.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            Log.e("apps", "action = " + action);
            if (action == null) {
                return;
            }
            if (action.equals("TIMEOUT")
                    || action.equals("ERROR")) {
                if (bundle == null) {
                    return;
                }
                // Both values default to 0 if the extras lack them, and the toast still shows.
                int expectedOperationMessageId = bundle.getInt("EXPECTEDMESSAGE");
                int error = bundle.getInt("ERRORCODE");
                String message;
                message = "Unknown error " + error + " - Expected Operation "
                        + "Message ID: " + expectedOperationMessageId;
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                Log.e("apps", message);
            } else if (action.equals("CHANNEL_READY")) {
                // Re-reading the settings needs an open Bluetooth link, so the query is sent only
                // in that case; UI changes are posted to the activity's UI thread.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH
                        && ConnectionManager.getInstance().isConnected()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.GONE);
                            requestDeviceInfo();
                        }
                    });
                }
            } else if (action.equals("CHANNEL_NOT_READY")) {
                // Shows the connection overlay again and resets the hint, so stale values are not
                // presented as synced.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.VISIBLE);
                            syncRadarHintText.setText(getString(R.string.sync_radar_connect_to_a_device));
                        }
                    });
                }
            } else if (action.equals("DATA_RECEIVE_STREAM")
                    || action.equals("DATA_SENT")) {
                if (bundle == null) {
                    return;
                }
                // The same decoding runs for received and sent frames; only 8-byte frames whose
                // first byte is 0x13 are used.
                byte[] data = bundle.getByteArray("DATA");

                if (data != null && data.length == 8) {
                    int responseMsgId = data[0];
                    if (responseMsgId == 0x13) {
                        Log.e("apps", "length = " + data.length);
                        Log.e("apps", "" + Arrays.toString(data));

                        // Addition binds tighter than &, so the six payload bytes are summed as
                        // signed values and the total is masked to 8 bits. For payload
                        // 0x96,0x64,0,0,0x14,0 the signed sum is -106+100+20 = 14, the same as the
                        // unsigned 270 & 0xFF; the received byte is made unsigned to compare.
                        int checksum = data[1] + data[2] + data[3] + data[4] + data[5] + data[6] & 0xFF;
                        int receivedChecksum = ((data[7] < 0) ? data[7] + 256 : data[7]);
                        // A frame whose checksum does not match is dropped.
                        int threshold = 0, time = 0, stA = 0, stB = 0, op = 0;
                        int on = 0, off = 0;
                        if (checksum == receivedChecksum) {
                            // Reply layout: byte 1 is the threshold, bytes 2 and 3 are the on/off
                            // percentages in their low 7 bits, with sensor type A and output type
                            // in bit 7. Bytes 4-5 are the duration in seconds, high byte first,
                            // and byte 6 is sensor type B as a whole signed byte.
                            threshold = (data[1] < 0) ? data[1] + 256 : data[1];
                            on = ((data[2] < 0) ? data[2] + 256 : data[2]) & 0x7F;
                            off = ((data[3] < 0) ? data[3] + 256 : data[3]) & 0x7F;
                            // A negative byte shifts to -1, and the & 0x01 reduces it to 1, so
                            // each flag comes out as 0 or 1.
                            stA = (data[2] >> 7) & 0x01;
                            op = (data[3] >> 7) & 0x01;

                            time = (((data[4] < 0) ? data[4] + 256 : data[4]) << 8) |
                                    ((data[5] < 0) ? data[5] + 256 : data[5]);
                            stB = data[6];
                        } else {
                            return;
                        }

                        // Inverts updateSensitivity: threshold 150 gives 100, capped at 100, minus
                        // 10 gives progress 90, shown as 100%. Threshold 200 gives progress 40
                        // (50%). Thresholds above 230 all fall to the floor of 10.
                        int sensitivity = 0xFA - threshold;
                        sensitivity = sensitivity > 100 ? 100 : sensitivity;
                        sensitivity = sensitivity - 10 >= 10 ? sensitivity - 10 : 10;
                        // setProgress triggers onProgressChanged only when the value changes, so
                        // each update* call is also made directly to refresh the field and label.
                        sensitivitySeekBar.setProgress(sensitivity);
                        updateSensitivity();

                        onSeekBar.setProgress(on);
                        updateOnPercent();

                        offSeekBar.setProgress(off);
                        updateOffPercent();

                        // Duration is mapped back to a bar step; see durationToProgress for the
                        // rounding.
                        durationSeekBar.setProgress(durationToProgress(time));
                        updateDuration();

                        sensorTypeA = (byte) stA;
                        sensorTypeB = (byte) stB;
                        outputType = (byte) op;

                        // The pressed drawable and default_text_color2 mark the selected half of
                        // each pair, matching what onClick does for a tap.
                        if (sensorTypeA == 0) {
                            levelA0Button.setBackgroundResource(R.drawable.radar_setting_left_btn_press);
                            simulationA0Button.setBackgroundResource(R.drawable.radar_setting_right_btn_normal);
                            levelA0Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                            simulationA0Button.setTextColor(getResources().getColor(R.color.default_text_color));
                        } else {
                            levelA0Button.setBackgroundResource(R.drawable.radar_setting_left_btn_normal);
                            simulationA0Button.setBackgroundResource(R.drawable.radar_setting_right_btn_press);
                            levelA0Button.setTextColor(getResources().getColor(R.color.default_text_color));
                            simulationA0Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                        }
                        if (sensorTypeB == 0) {
                            levelA1Button.setBackgroundResource(R.drawable.radar_setting_left_btn_press);
                            simulationA1Button.setBackgroundResource(R.drawable.radar_setting_right_btn_normal);
                            levelA1Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                            simulationA1Button.setTextColor(getResources().getColor(R.color.default_text_color));
                        } else {
                            levelA1Button.setBackgroundResource(R.drawable.radar_setting_left_btn_normal);
                            simulationA1Button.setBackgroundResource(R.drawable.radar_setting_right_btn_press);
                            levelA1Button.setTextColor(getResources().getColor(R.color.default_text_color));
                            simulationA1Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                        }


                        if (outputType == 0) {
                            pwmButton.setBackgroundResource(R.drawable.radar_setting_left_btn_press);
                            voltage010Button.setBackgroundResource(R.drawable.radar_setting_right_btn_normal);
                            pwmButton.setTextColor(getResources().getColor(R.color.default_text_color2));
                            voltage010Button.setTextColor(getResources().getColor(R.color.default_text_color));
                        } else {
                            pwmButton.setBackgroundResource(R.drawable.radar_setting_left_btn_normal);
                            voltage010Button.setBackgroundResource(R.drawable.radar_setting_right_btn_press);
                            pwmButton.setTextColor(getResources().getColor(R.color.default_text_color));
                            voltage010Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                        }

                        //根据A、B类型启用灵敏度调节
                        updateSensitivityEnabled();
                        // The sync overlay is hidden only after a frame with a valid checksum has
                        // been applied.
                        syncRadarLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Builds a new dialog on each call; messageDialog keeps the latest one so its OK handler can
     * dismiss it.
     */
    private void showMessageDialog(String message) {
        messageDialog = new MessageDialog(getActivity(), "", message);
        messageDialog.setButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * Used when save is pressed before any reply has been decoded. Threshold 150 matches 100%
     * sensitivity, and 20 s is bar step 9.
     */
    private void initDefaults() {
        sensorThreshold = 150;
        sensorCount = 3;
        onPercent = 100;
        offPercent = 0;
        durationSeconds = 20;
    }

    /**
     * Inverse of updateDuration: whole hours map to 88+h, whole minutes to 29+m, and otherwise
     * seconds/2, each minus 1. For example, 7200 s gives 90 and progress 89, 600 s gives 39 and
     * progress 38, and 21 s gives progress 9 (20 s). More than 12 hours or 59 minutes falls back
     * to 20, giving progress 19. Inputs below 2 s give -1.
     */
    private int durationToProgress(int seconds) {
        int duration = 20;
        int temp = (seconds / 60) / 60;
        if (temp > 0) {
            temp = temp <= 12 ? temp + 88 : 20;
            duration = (temp <= 100 ? temp : 20) - 1;
            return duration;
        }

        temp = seconds / 60;
        if (temp > 0) {
            temp = temp <= 59 ? temp + 29 : 20;
            duration = (temp <= 100 ? temp : 20) - 1;
            return duration;
        }

        temp = seconds / 2;
        temp = temp < 30 ? temp : 20;
        duration = (temp <= 100 ? temp : 20) - 1;
        return duration;
    }

    private void bindViews(View view) {
        syncRadarLayout = view.findViewById(R.id.sync_radar_layout);
        syncRadarHintText = view.findViewById(R.id.sync_radar_hint_text);

        sensitivitySeekBar = (SeekBar) view.findViewById(R.id.sensitivity_seekBar);
        // Starts disabled because both sensor types start at 0; updateSensitivityEnabled enables
        // it later.
        sensitivitySeekBar.setEnabled(false);
        sensitivitySeekBar.setOnSeekBarChangeListener(this);

        onSeekBar = (SeekBar) view.findViewById(R.id.on_seekBar);
        onSeekBar.setOnSeekBarChangeListener(this);

        offSeekBar = (SeekBar) view.findViewById(R.id.off_seekBar);
        offSeekBar.setOnSeekBarChangeListener(this);

        durationSeekBar = (SeekBar) view.findViewById(R.id.duration_seekBar);
        durationSeekBar.setOnSeekBarChangeListener(this);

        sensitivityText = (TextView) view.findViewById(R.id.sensitivity_text);
        onText = (TextView) view.findViewById(R.id.on_text);
        offText = (TextView) view.findViewById(R.id.off_text);
        durationText = (TextView) view.findViewById(R.id.duration_text);
        // setupTitleBar has already run in onCreateView, and this turns textButton into the save
        // button.
        textButton.setText(getString(R.string.save_btn_text));
        textButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The frame is sent only when connected. The view then goes back at once without
                // waiting for any acknowledgement; when not connected, a dialog is shown instead.
                if (ConnectionManager.getInstance().isConnected()) {
                    sendSettings(deviceId, sensorThreshold, sensorCount, onPercent, offPercent, durationSeconds, sensorTypeA, sensorTypeB, outputType);
                    onBackButtonPressed();
                } else {
                    showMessageDialog(getString(R.string.no_connection_text));
                }
            }
        });

        levelA0Button = (Button) view.findViewById(R.id.radar_sensor_type_level_a0_btn);
        levelA1Button = (Button) view.findViewById(R.id.radar_sensor_type_level_a1_btn);
        simulationA0Button = (Button) view.findViewById(R.id.radar_sensor_type_simulation_a0_btn);
        simulationA1Button = (Button) view.findViewById(R.id.radar_sensor_type_simulation_a1_btn);

        pwmButton = (Button) view.findViewById(R.id.radar_pwm_btn);
        voltage010Button = (Button) view.findViewById(R.id.radar_0_10v_btn);

        levelA0Button.setOnClickListener(this);
        levelA1Button.setOnClickListener(this);
        simulationA0Button.setOnClickListener(this);
        simulationA1Button.setOnClickListener(this);

        pwmButton.setOnClickListener(this);
        voltage010Button.setOnClickListener(this);
    }

    private void updateOnPercent() {
        onPercent = onSeekBar.getProgress();
        onText.setText(" " + onPercent + "%");
    }

    private void updateOffPercent() {
        offPercent = offSeekBar.getProgress();
        offText.setText(" " + offPercent + "%");
    }

    private void updateDuration() {
        // Bar position 0..99 becomes step 1..100. Steps 1-29 give 2-58 s in 2 s steps, 30-88 give
        // 1-59 min, and 89-100 give 1-12 h. Higher steps leave durationSeconds and the label
        // unchanged. Example: progress 38 is step 39, which is 10 min or 600 s.
        int seconds = durationSeekBar.getProgress() + 1;
        if (seconds < 30) {
            durationSeconds = seconds * 2;
            durationText.setText(" " + durationSeconds + " " + getString(R.string.seconds_text));
        } else if (seconds < 89) {
            int minutes = seconds - 29;
            durationSeconds = minutes * 60;
            durationText.setText(" " + minutes + " " + getString(R.string.minutes_text));
        } else if (seconds <= 100) {
            int hours = seconds - 88;
            durationSeconds = hours * 60 * 60;
            durationText.setText(" " + hours + " " + getString(R.string.hours_text));
        }
    }

    private void updateSensitivity() {
        // The label shows progress+10, and the threshold is 250 minus that value, clamped to at
        // least 2. For example, progress 40 shows 50% and gives threshold 200.
        int threshold = (0xFA - (sensitivitySeekBar.getProgress() + 10));
        sensorThreshold = threshold < 2 ? 2 : threshold;
        // Always resets sensorCount to 3, so it can't drift from the value the frame expects.
        sensorCount = 3;
        sensitivityText.setText(" " + (sensitivitySeekBar.getProgress() + 10) + "%");
    }

    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIMEOUT");
        filter.addAction("ERROR");
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        filter.addAction("DATA_RECEIVE_STREAM");
        filter.addAction("DATA_SENT");
        // From Android 13 on, the receiver is registered as not exported, so only broadcasts from
        // within this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getActivity().registerReceiver(statusReceiver, filter);
        }
    }

    private void sendSettings(int deviceId, int sensorThreshold, int sensorCount, int onPercent,
                              int offPercent, int durationSeconds, byte sensorTypeA, byte sensorTypeB, byte outputType) {
        // Ids outside 1..65535 are dropped silently, and the caller still navigates back.
        if (deviceId > 0 && deviceId <= 65535) {
            byte[] msg = new byte[8];
            msg[0] = commandCode;
            // Each value is cast to a byte, so only its low 8 bits are sent; durationSeconds peaks
            // at 43200, which fits the two bytes 5-6.
            msg[1] = (byte) sensorThreshold;
            msg[2] = (byte) sensorCount;
            // Shift binds tighter than &, so a non-zero type sets bit 7 over the 0-100 percentage.
            // The flag bit then also counts in the checksum below.
            onPercent |= (sensorTypeA << 7) & 0x80;
            msg[3] = (byte) (onPercent);
            offPercent |= (outputType << 7) & 0x80;
            msg[4] = (byte) offPercent;
            msg[5] = (byte) ((durationSeconds >> 8) & 0xFF);
            msg[6] = (byte) (durationSeconds & 0xFF);

            int checksum = sensorThreshold + sensorCount + onPercent + offPercent
                    + ((durationSeconds >> 8) & 0xFF) + (durationSeconds & 0xFF);
            // Only the low nibble of the sum is kept, and sensor type B fills the high nibble. For
            // example, 150+3+228 (100 with type A set)+0+0+20 = 401, whose low nibble is 1; with
            // type B 1 the byte is 0x11.
            checksum = checksum & 0x0F;
            checksum |= sensorTypeB << 4 & 0xF0;
            msg[7] = (byte) (checksum);

            DataCommands.sendData(deviceId, msg, false);
        }
    }

    /**
     * Only clears the flag; the pollRunnable loop keeps posting until onPause removes it.
     */
    private void stopPolling() {
        isPolling = false;
    }

    //A、B均为LEVEL时禁用灵敏度调节
    private void updateSensitivityEnabled() {
        // sensorTypeB may hold any byte taken from a reply, and any non-zero value counts as
        // non-level here.
        if (sensorTypeA == 0 && sensorTypeB == 0)  //在A、B woring均为LEVEL
            sensitivitySeekBar.setEnabled(false);
        else
            sensitivitySeekBar.setEnabled(true);
    }

    /**
     * The first run happens 200 ms after onResume; onPause stops the loop with removeCallbacks.
     */
    private void startPolling() {
        handler.postDelayed(pollRunnable, 200);
    }

    /**
     * Sends a query frame with opcode 0x12 and a zero payload; statusReceiver decodes the
     * answering 0x13 frame. When not connected, only the hint is updated.
     */
    private void requestDeviceInfo() {
        if (ConnectionManager.getInstance().isConnected()) {
            syncRadarHintText.setText(getString(R.string.sync_radar_getting_device_information));
            byte[] msg = new byte[8];
            msg[0] = 0x12;
            msg[1] = 0;
            msg[2] = 0;
            msg[3] = 0;
            msg[4] = 0;
            msg[5] = 0;
            msg[6] = 0;
            msg[7] = 0;
            DataCommands.sendData(deviceId, msg, false);
        } else {
            syncRadarHintText.setText(getString(R.string.sync_radar_connect_to_a_device));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDefaults();
        registerStatusReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_radar_setting, container, false);
        database = DatabaseManager.getInstance(getActivity());
        arguments = getArguments();
        if (arguments != null) {
            deviceId = arguments.getInt("deviceId", MeshConstants.NONE);
            deviceName = arguments.getString("deviceName");
            pickUpColor = arguments.getBoolean("pickUpColor");
            sceneId = arguments.getInt("sceneId");
            sceneNameId = arguments.getInt("sceneNameId");
            sceneName = arguments.getString("sceneName");
            param0 = arguments.getInt("param0");
            green = arguments.getInt("green");
            blue = arguments.getInt("blue");
            scenarioMode = arguments.getInt("scenarioMode");
            isHasOperate = arguments.getBoolean("isHasOperate");
            // Falls back to the field's current value when the key is absent, unlike the other
            // ints, which fall back to 0.
            sliderAngleValue = arguments.getInt("mSliderAngleValue", sliderAngleValue);
            rollBackType = arguments.getInt("rollBackType");
        }
        // Called before bindViews, which then relabels textButton.
        setupTitleBar(view, R.string.title_control, true, false, true);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives for the whole fragment
        // and not just its view.
        this.getActivity().unregisterReceiver(statusReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        Bundle bundle = new Bundle();
        bundle.putInt("deviceId", deviceId);
        bundle.putString("deviceName", deviceName);
        bundle.putBoolean("pickUpColor", pickUpColor);
        bundle.putInt("sceneId", sceneId);
        bundle.putInt("sceneNameId", sceneNameId);
        bundle.putString("sceneName", sceneName);
        bundle.putInt("param0", param0);
        bundle.putInt("green", green);
        bundle.putInt("blue", blue);
        bundle.putInt("scenarioMode", scenarioMode);
        bundle.putBoolean("isHasOperate", isHasOperate);
        bundle.putInt("mSliderAngleValue", sliderAngleValue);
        bundle.putInt("rollBackType", rollBackType);
        fragmentManager.showFragment("tag.radar.controlling.box.view", 0, false, bundle);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each pair works as a two-way toggle. The sensor-type buttons also re-evaluate whether
        // sensitivity is adjustable, while the output buttons change only outputType.
        switch (v.getId()) {
            case R.id.radar_sensor_type_level_a0_btn:
                levelA0Button.setBackgroundResource(R.drawable.radar_setting_left_btn_press);
                levelA0Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                simulationA0Button.setBackgroundResource(R.drawable.radar_setting_right_btn_normal);
                simulationA0Button.setTextColor(getResources().getColor(R.color.default_text_color));
                sensorTypeA = 0;
                updateSensitivityEnabled();
                break;
            case R.id.radar_sensor_type_level_a1_btn:
                levelA1Button.setBackgroundResource(R.drawable.radar_setting_left_btn_press);
                levelA1Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                simulationA1Button.setBackgroundResource(R.drawable.radar_setting_right_btn_normal);
                simulationA1Button.setTextColor(getResources().getColor(R.color.default_text_color));
                sensorTypeB = 0;
                updateSensitivityEnabled();
                break;
            case R.id.radar_sensor_type_simulation_a0_btn:
                simulationA0Button.setBackgroundResource(R.drawable.radar_setting_right_btn_press);
                simulationA0Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                levelA0Button.setBackgroundResource(R.drawable.radar_setting_left_btn_normal);
                levelA0Button.setTextColor(getResources().getColor(R.color.default_text_color));
                sensorTypeA = 1;
                updateSensitivityEnabled();
                break;
            case R.id.radar_sensor_type_simulation_a1_btn:
                simulationA1Button.setBackgroundResource(R.drawable.radar_setting_right_btn_press);
                simulationA1Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                levelA1Button.setBackgroundResource(R.drawable.radar_setting_left_btn_normal);
                levelA1Button.setTextColor(getResources().getColor(R.color.default_text_color));
                sensorTypeB = 1;
                updateSensitivityEnabled();
                break;
            case R.id.radar_pwm_btn:
                pwmButton.setBackgroundResource(R.drawable.radar_setting_left_btn_press);
                pwmButton.setTextColor(getResources().getColor(R.color.default_text_color2));
                voltage010Button.setBackgroundResource(R.drawable.radar_setting_right_btn_normal);
                voltage010Button.setTextColor(getResources().getColor(R.color.default_text_color));
                outputType = 0;
                break;
            case R.id.radar_0_10v_btn:
                voltage010Button.setBackgroundResource(R.drawable.radar_setting_right_btn_press);
                voltage010Button.setTextColor(getResources().getColor(R.color.default_text_color2));
                pwmButton.setBackgroundResource(R.drawable.radar_setting_left_btn_normal);
                pwmButton.setTextColor(getResources().getColor(R.color.default_text_color));
                outputType = 1;
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sensitivity_seekBar:
                updateSensitivity();
                break;
            case R.id.on_seekBar:
                updateOnPercent();
                break;
            case R.id.off_seekBar:
                updateOffPercent();
                break;
            case R.id.duration_seekBar:
                updateDuration();
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        // Each resume starts the handler loop and asks the device for its current settings again,
        // so the controls reflect the device and not stale values.
        super.onResume();
        startPolling();
        requestDeviceInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the self-reposting pollRunnable; without this it would keep running while the
        // fragment is paused.
        handler.removeCallbacks(pollRunnable);
    }
}
