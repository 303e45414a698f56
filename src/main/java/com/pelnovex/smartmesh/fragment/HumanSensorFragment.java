/*
 * Reads and writes a device's sensor settings over the mesh: two sensitivity levels, on and off
 * brightness percentages, and a hold duration in seconds. While the view is built, an 8-byte query
 * with command byte 34 is sent to the device. channelReceiver decodes an 8-byte reply that starts
 * with 35, checks its checksum and fills the spinners and seek bars. Save sends an 8-byte packet
 * with command byte 33 and sets awaitingConfigAck, so the next DATA_SENT or TIMEOUT for this
 * device shows a success or failure dialog. The duration bar's 0–100 scale is converted to seconds
 * in onProgressChanged and back in secondsToProgress.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calterex.csrmesh2.DataCommands;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.view.MessageDialog;

/**
 * 人体传感器控制界面
 */
public class HumanSensorFragment extends BaseFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private DatabaseManager database;

    private Spinner brightnessSpinner;
    private Spinner humanBodySpinner;
    private TextView brightnessPercentText;
    private TextView offBrightnessText;
    private TextView durationText;

    private SeekBar brightOnBar;
    private SeekBar brightOffBar;
    private SeekBar durationBar;

    private RelativeLayout syncLayout;
    private TextView syncHintText;

    /**
     * Hold the selected sensitivities. The spinners update them, and a valid device reply
     * overwrites them before being shown.
     */
    private int brightnessSensitivity;
    private int bodySensitivity;
    /**
     * The duration sent on save. Only the duration bar and device replies change it;
     * secondsToProgress only reads a copy.
     */
    private int durationSeconds;

    /**
     * Defaults to -1 when the arguments lack it and stays 0 when there are no arguments. Every
     * outgoing packet targets it, and the receiver ignores sent and timeout events for other ids.
     */
    private int deviceId;
    /**
     * Only compared with 32333 on back press. That value, which is also the default, returns to
     * the devices screen; any other value returns to the groups screen.
     */
    private int rollBackType;
    private int role;
    private String deviceName;
    private ConnectionManager connectionManager;
    private MessageDialog dialog;
    private MessageDialog resultDialog;
    /**
     * True from a save until the matching DATA_SENT or TIMEOUT. Those events are ignored while it
     * is false, so the info query never triggers a result dialog.
     */
    private boolean awaitingConfigAck = false;

    /**
     * Dismisses a result dialog that is still open before showing the new one, so repeated results
     * do not stack.
     */
    private void showResultDialog(int message) {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        resultDialog = new MessageDialog(getActivity(), "", getString(message));
        resultDialog.setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultDialog.dismiss();
            }
        });
        resultDialog.show();
    }

    /**
     * Timer duration is represented by 0~100, So we will have to convert seconds to the
     * 0~100 range
     */
    private int secondsToProgress(int seconds) {
        // Inverse of onProgressChanged's scale. Under a minute maps to seconds/2, whole minutes to
        // minutes+29 (30–88) and whole hours up to 12 to hours+88 (89–100); remainders are
        // truncated, and more than 12 hours falls back to 20. For example, 7200 s gives 90, 90 s
        // gives 30 (shown as 1 minute) and 45 s gives 22 (shown as 44 s).
        int value = 0;
        int minuteValue = seconds / 60;
        int hourValue = minuteValue / 60;
        if (hourValue > 0) {
            if (hourValue <= 12) {
                value = hourValue + 88;
            } else {
                value = 20;
            }
        } else if (minuteValue > 0) {
            if (minuteValue <= 59) {
                value = minuteValue + 29;
            } else {
                value = 20;
            }
        } else {
            value = seconds / 2;
            if (value >= 30) {
                value = 20;
            }
        }
        if (value <= 100) {
            return value;
        } else {
            return 20;
        }
    }

    /**
     * Widens signed Java bytes to 0–255 so the checksum and the duration shift use wire values;
     * for example, byte -56 becomes 200. It returns null for null or empty input, which the
     * receiver rejects.
     */
    private int[] toUnsignedArray(byte[] data) {
        if (data == null || data.length <= 0) {
            return null;
        }
        int[] result = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (data[i] < 0) ? (data[i] + 256) : data[i];
        }
        return result;
    }

    /**
     * Binds views from the root view and requests the current sensor settings
     */
    private void bindViews(View rootView) {
        textButton.setText(getString(R.string.save_btn_text));
        textButton.setOnClickListener(this);

        syncLayout = (RelativeLayout) rootView.findViewById(R.id.sync_human_sensor_layout);
        syncHintText = (TextView) rootView.findViewById(R.id.sync_human_sensor_hint_text);

        brightnessSpinner = (Spinner) rootView.findViewById(R.id.human_sensor_brightness_sensitive_spinner);
        humanBodySpinner = (Spinner) rootView.findViewById(R.id.human_sensor_human_body_sensitive_spinner);
        brightnessPercentText = (TextView) rootView.findViewById(R.id.human_sensor_brightness_percent_tv);
        offBrightnessText = (TextView) rootView.findViewById(R.id.human_sensor_off_brightness_tv);
        durationText = (TextView) rootView.findViewById(R.id.human_sensor_body_duration_tv);
        brightOnBar = (SeekBar) rootView.findViewById(R.id.human_body_bright_on_seekBar);
        brightOffBar = (SeekBar) rootView.findViewById(R.id.human_body_bright_off_seekBar);
        durationBar = (SeekBar) rootView.findViewById(R.id.human_sensor_duration_seekBar);

        brightnessSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position itself is used as the sensitivity byte, both when sending and when
                // selecting from a reply. The spinner's entry order must therefore match the
                // device's values.
                brightnessSensitivity = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        humanBodySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                bodySensitivity = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // All three bars share onProgressChanged, which tells them apart by view id.
        brightOnBar.setOnSeekBarChangeListener(this);
        brightOffBar.setOnSeekBarChangeListener(this);
        durationBar.setOnSeekBarChangeListener(this);

        // The info query is sent while the view is created, so deviceId and connectionManager
        // must already be set.
        requestSensorInfo();
    }

    public BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (action.equals("CHANNEL_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH
                        && ConnectionManager.getInstance().isConnected()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.GONE);
                        }
                    });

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
            } else if (action.equals("DATA_SENT")) {
                // Success is reported only for this device and only once per save, since the flag
                // is cleared here. The sync overlay is hidden at the same time.
                if (bundle == null) {
                    return;
                }
                int destDeviceId = bundle.getInt("DEVICEID");
                if (destDeviceId != deviceId) {
                    return;
                }
                if (!awaitingConfigAck) {
                    return;
                }
                showResultDialog(R.string.configure_success);
                awaitingConfigAck = false;
                syncLayout.setVisibility(View.GONE);
            } else if (action.equals("TIMEOUT")) {
                // Gated like DATA_SENT but reports failure. Either outcome clears the flag and
                // hides the overlay.
                if (bundle.getInt("DEVICEID") != deviceId) {
                    return;
                }
                if (!awaitingConfigAck) {
                    return;
                }
                showResultDialog(R.string.configure_fail);
                awaitingConfigAck = false;
                syncLayout.setVisibility(View.GONE);
            } else if (action.equals("DATA_RECEIVE_STREAM")) {
                if (bundle == null) {
                    return;
                }
                byte[] messageData = bundle.getByteArray("DATA");

                int[] realData = toUnsignedArray(messageData);
                // A reply is accepted only when it is exactly 8 bytes, starts with 35, and its
                // last byte equals the low 8 bits of the sum of bytes 1–6. For example,
                // 1,44,1,2,20,80 sums to 148, so byte 7 must be 148. Any other packet is dropped
                // silently.
                if (realData == null || realData.length != 8 || realData[0] != 35) {
                    return;
                }
                int checkSum = (realData[1] + realData[2] + realData[3] + realData[4] + realData[5] + realData[6]) & 0xFF;
                if (checkSum != realData[7]) {
                    return;
                }
                // Bytes 1–2 hold the duration high byte first, so 1 and 44 give 300 s. Byte 5 is
                // the off brightness and byte 6 the on brightness, the same order sendConfig
                // writes.
                durationSeconds = (realData[1] << 8) | realData[2];
                brightnessSensitivity = realData[3];
                bodySensitivity = realData[4];
                int downBright = realData[5];
                int upBright = realData[6];

                brightnessSpinner.setSelection(brightnessSensitivity);
                humanBodySpinner.setSelection(bodySensitivity);
                brightOnBar.setProgress(upBright);
                brightOffBar.setProgress(downBright);

                // When the bar's position changes, setProgress also calls onProgressChanged, which
                // rewrites durationSeconds to the rounded value. 300 s maps to 34 and back to 300
                // s, but 90 s maps to 30 and becomes 60 s.
                int progress = secondsToProgress(durationSeconds);
                durationBar.setProgress(progress);
                syncLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registered once in onCreate on the activity and removed in onDestroy, so replies are caught
     * only while the fragment exists.
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        filter.addAction("TIMEOUT");
        filter.addAction("DATA_SENT");
        filter.addAction("DATA_RECEIVE_STREAM");
        filter.addAction("DATA_RECEIVE_STREAM_END");
        getActivity().registerReceiver(channelReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerChannelReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_human_sensor_control, container, false);

        database = DatabaseManager.getInstance(getActivity().getApplicationContext());

        connectionManager = ConnectionManager.getInstance();
        // Arguments are read before bindViews because bindViews immediately sends the info query
        // to deviceId.
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceId = bundle.getInt("deviceId", -1);
            rollBackType = bundle.getInt("rollBackType", 32333);
            deviceName = bundle.getString("deviceName");
            role = bundle.getInt("role");
        }

        setupTitleBar(view, R.string.title_control, true, false, true);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(channelReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        Bundle args = new Bundle();
        args.putInt("deviceId", deviceId);
        args.putString("deviceName", deviceName);
        if(getActivity() != null) {
            // Hides the soft keyboard when some view in the activity has focus, then navigates
            // according to rollBackType with the device id and name.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        if (rollBackType == 32333) {
            fragmentManager.showFragment("tag.devices.view", 0, false, args);
        } else {
            fragmentManager.showFragment("tag.groups.view", 0, false, args);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the title bar's text button is handled; bindViews points its listener here.
        switch (view.getId() ) {
            case R.id.text_btn:
                if(connectionManager.isConnected()){
                    // The on bar is passed as upBright and the off bar as downBright.
                    // durationSeconds is whatever the bar or the last reply left.
                    sendConfig(
                            deviceId,
                            brightnessSensitivity,
                            bodySensitivity,
                            brightOnBar.getProgress(),
                            brightOffBar.getProgress(),
                            durationSeconds);
                    // The overlay stays up with its hint hidden until DATA_SENT or TIMEOUT for
                    // this device hides it.
                    syncHintText.setVisibility(View.INVISIBLE);
                    syncLayout.setVisibility(View.VISIBLE);
                    syncLayout.setBackgroundColor(getResources().getColor(R.color.sync_layout_color2));

                }else {
                    // Without a connection nothing is sent; a dialog replaces any earlier one to
                    // say so.
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = new MessageDialog(getActivity(), "", getString(R.string.no_connection_text));
                    dialog.setPositiveButton(getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                break;

        }

    }

    /**
     * The checksum adds the two duration bytes and the four setting bytes, masked to 8 bits.
     * Adding signed bytes gives the same low 8 bits as adding their unsigned values, so it matches
     * the receiver's unsigned check. For example, 300 s with settings 1, 2, 20 and 80 gives
     * 1+44+1+2+20+80 = 148. The longest bar value, 12 h or 43200 s, fits in the two duration
     * bytes.
     */
    private void sendConfig(int deviceId, int brightnessSensitivity, int bodySensitivity, int upBright, int downBright, int durationSeconds) {
        // Packet: command, duration (high, low), sensitivities, off/on brightness, checksum
        byte command = 33;
        int hByte = (durationSeconds >> 8) & 0xff;
        int lByte = durationSeconds & 0xff;
        byte brightSensiValue = (byte) brightnessSensitivity;
        byte bodySensiValue = (byte) bodySensitivity;
        byte offValue = (byte) downBright;
        byte onValue = (byte) upBright;
        byte checkSum = (byte) ((hByte + lByte + brightSensiValue + bodySensiValue + offValue + onValue) & 0xff);
        byte[] realData = new byte[]{command, (byte) hByte, (byte) lByte,
                brightSensiValue, bodySensiValue, offValue, onValue, checkSum};
        DataCommands.sendData(deviceId, realData, true);
        awaitingConfigAck = true;
    }


    private void requestSensorInfo(){
        // The query is command 34 padded with zeros to the same 8-byte length as the configuration
        // packet. Without a connection, only the hint text changes.
        if(connectionManager.isConnected()){
            syncHintText.setText(getString(R.string.get_information_text));
            int command = 34;
            byte[] realData = new byte[]{(byte)command, 0, 0, 0, 0, 0, 0, 0};
            DataCommands.sendData(deviceId, realData, false);
        }else {
            syncHintText.setText(getString(R.string.no_connection_text));
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.human_body_bright_on_seekBar:
                brightnessPercentText.setText(progress + "%");
                break;
            case R.id.human_body_bright_off_seekBar:
                offBrightnessText.setText(progress + "%");
                break;
            case R.id.human_sensor_duration_seekBar:
                // Progress 0–29 gives 0–58 s in 2 s steps, 30–88 gives 1–59 min and 89–100 gives
                // 1–12 h; for example, 95 sets 7 h, which is 25200 s. This also runs for
                // programmatic changes, so a reply that moves the bar rewrites durationSeconds.
                if (progress < 30) {
                    durationSeconds = progress * 2;
                    durationText.setText(durationSeconds + " " + getString(R.string.seconds_text));
                } else if (progress < 89) {
                    durationSeconds = (progress - 29) * 60;
                    durationText.setText(progress - 29 + " " + getString(R.string.minutes_text));
                } else if (progress <= 100) {
                    durationSeconds = (progress - 88) * 60 * 60;
                    durationText.setText(progress - 88 + " " + getString(R.string.hours_text));
                }
                break;
            default:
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
        super.onResume();
    }
}
