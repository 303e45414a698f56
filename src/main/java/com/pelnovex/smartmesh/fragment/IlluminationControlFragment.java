/*
 * Shows and edits one mesh device's illumination intensity using 8-byte frames sent with
 * DataCommands.sendData, with replies arriving as broadcasts. onCreate registers statusReceiver,
 * onCreateView reads the device arguments, binds views and starts a polling timer, and onStart
 * asks the device for its current state. Saving checks the typed value, sends it and sets
 * configPending, so the next DATA_SENT or TIMEOUT broadcast for this device opens a success or
 * failure dialog. Reply frames update the present and desired fields only when their last byte
 * matches the low byte of the sum of bytes 1 to 6. onDestroy unregisters the receiver and cancels
 * the timer.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calterex.csrmesh2.DataCommands;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.Timer;
import java.util.TimerTask;

public class IlluminationControlFragment extends BaseFragment implements View.OnClickListener {

    private int deviceId;
    private int rollBackType;
    private String deviceName;
    private int role;

    /**
     * Runs requestSensorData in the background; created by startPolling and cancelled in
     * onDestroy.
     */
    private Timer pollTimer;

    private TextView presentIntensityText;
    private EditText desiredIntensityEdit;

    /**
     * Progress overlay shown while a status request or save is outstanding, and hidden by a
     * matching reply, DATA_SENT or TIMEOUT.
     */
    private RelativeLayout syncLayout;
    private TextView syncHintText;

    private DatabaseManager database;
    private ConnectionManager connectionManager;
    private MessageDialog errorDialog;
    private MessageDialog resultDialog;

    /**
     * True from sending a desired value until the next DATA_SENT or TIMEOUT for deviceId, so only
     * the broadcast that follows a save opens a result dialog.
     */
    private boolean configPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_illumination_sensor_control, container, false);
        database = DatabaseManager.getInstance(getActivity().getApplicationContext());
        connectionManager = ConnectionManager.getInstance();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments give deviceId -1 and rollBackType 32333. In onBackButtonPressed, 32333
            // returns to the devices view.
            deviceId = bundle.getInt("deviceId", -1);
            rollBackType = bundle.getInt("rollBackType", 32333);
            deviceName = bundle.getString("deviceName");
            role = bundle.getInt("role");
        }
        this.setupTitleBar(v, R.string.title_control, true, false, true);
        // Binding here comes before onStart, whose refreshSyncStatus writes to syncLayout and
        // syncHintText.
        bindViews(v);

        startPolling();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver stays registered from here until onDestroy, across any stop and start of
        // the fragment.
        registerStatusReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate and stops the timer started in onCreateView.
        getActivity().unregisterReceiver(statusReceiver);
        pollTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-reads the device state, so values are refreshed whenever the fragment
        // comes back to the foreground.
        refreshSyncStatus();
    }

    @Override
    protected boolean onBackButtonPressed() {
        Bundle bundle = new Bundle();
        bundle.putInt("deviceId", deviceId);
        bundle.putString("deviceName", deviceName);

        // Hides any soft keyboard left open by the desired-value field before the view changes.
        if (getActivity() != null) {
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Any rollBackType other than 32333 returns to the groups view; both views receive this
        // device's id and name.
        if (rollBackType == 32333) {
            fragmentManager.showFragment("tag.devices.view", 0, false, bundle);
        } else {
            fragmentManager.showFragment("tag.groups.view", 0, false, bundle);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // text_btn is the title-bar button that bindViews labels as save.
        if (v.getId() == R.id.text_btn) {
            // Validation runs first, so an empty or out-of-range value shows its error even when
            // disconnected.
            if (!isDesiredValueValid()) {
                showErrorDialog(R.string.illumination_value_invalid_text);
                return;
            }

            if (connectionManager.isConnected()) {
                // The overlay stays up until DATA_SENT or TIMEOUT for this device hides it.
                syncLayout.setVisibility(View.VISIBLE);
                int desiredValue = Integer.valueOf(desiredIntensityEdit.getText().toString());
                sendDesiredValue(deviceId, desiredValue);
            } else {
                showErrorDialog(R.string.no_connection_text);
            }
        }
    }

    /**
     * Accepts a non-empty value below 10000: 9999 passes and 10000 fails, which keeps every
     * accepted value within the two bytes sendDesiredValue writes.
     */
    private boolean isDesiredValueValid() {
        Editable editable = desiredIntensityEdit.getText();
        if (editable == null || "".equals(editable.toString())) {
            return false;
        } else if (Integer.valueOf(editable.toString()) >= 10000) {
            return false;
        }
        return true;
    }

    /**
     * Dismisses a dialog that is still showing, so only one result dialog is on screen.
     */
    private void showResultDialog(int msgId) {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }

        resultDialog = new MessageDialog(getActivity(), "", getString(msgId));
        resultDialog.setButton(getString(R.string.button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
            }
        });
        resultDialog.show();
    }

    /**
     * translate bytes to unsigned bytes.
     *
     * @param signedBytes signed bytes.
     * @return unsigned bytes.
     */
    private int[] toUnsignedBytes(byte[] signedBytes) {
        if (signedBytes == null || signedBytes.length <= 0) {
            return null;
        }

        int[] unsignedBytes = new int[signedBytes.length];
        for (int i = 0; i < signedBytes.length; i++) {
            // Adds 256 to negative values, so -12 (0xF4) becomes 244; null or empty input yields
            // null, which the receiver treats as an unknown frame.
            unsignedBytes[i] = (signedBytes[i] < 0 ? signedBytes[i] + 256 : signedBytes[i]);
        }

        return unsignedBytes;
    }

    private void startPolling() {

        // Cancelling an earlier timer keeps a single poll loop running even if this is called
        // again.
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        pollTimer = new Timer();
        // The first poll comes after 1000 ms and then every 800 ms on the Timer's own thread;
        // ticks while disconnected send nothing.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(connectionManager.isConnected()) {
                    requestSensorData();
                }
            }
        }, 1000, 800);
    }

    private void bindViews(View v) {

        // Clicks on the title-bar button reach onClick through this fragment.
        textButton.setText(getString(R.string.save_btn_text));
        textButton.setOnClickListener(this);

        presentIntensityText = (TextView) v.findViewById(R.id.illumination_intensity_present_et);
        desiredIntensityEdit = (EditText) v.findViewById(R.id.illumination_intensity_desired_et);

        syncLayout = (RelativeLayout) v.findViewById(R.id.sync_illumination_sensor_layout);
        syncHintText = (TextView) v.findViewById(R.id.sync_illumination_sensor_hint_text);
    }

    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        filter.addAction("TIMEOUT");
        filter.addAction("DATA_SENT");
        filter.addAction("DATA_RECEIVE_STREAM");
        filter.addAction("DATA_RECEIVE_STREAM_END");

        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(statusReceiver, filter);
        }
    }

    private void sendDesiredValue(int deviceId, int intensity) {
        // Splits the value big-endian: 500 gives high 0x01 and low 0xF4, which are written to
        // bytes 3 and 4.
        int high = intensity >> 8 & 0xFF;
        int low = intensity & 0xFF;

        byte[] data = new byte[8];
        data[0] = 0x25;
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = (byte) high;
        data[4] = (byte) low;
        data[5] = 0x00;
        data[6] = 0x00;

        // checksum covers payload bytes 1..6, not the command byte
        int checksum = 0;
        // For 500 the signed sum is 0+0+1+(-12) = -11, and masking gives 0xF5, the same as the
        // unsigned 1+244; only the low byte is kept, so signed bytes do not change the result.
        for (int i = 1; i < data.length - 1; i++) {
            checksum = checksum + data[i];
        }

        checksum &= 0xFF;
        data[7] = (byte) checksum;

        DataCommands.sendData(deviceId, data, true);
        // Set after the send, so the coming DATA_SENT or TIMEOUT for this device reports this
        // save.
        configPending = true;
    }

    private void requestSensorData() {
        // Poll frame with command byte 0x29 and an all-zero payload, so its checksum byte is also
        // zero.
        byte[] data = {(byte) 0x29, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        DataCommands.sendData(deviceId, data, false);
    }

    private void showErrorDialog(int msgId) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        errorDialog = new MessageDialog(getActivity(), "", getString(msgId));
        errorDialog.setButton(getString(R.string.button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.show();
    }

    private void refreshSyncStatus() {

        // The overlay is shown even when disconnected, and then it carries the no-connection hint.
        this.syncLayout.setVisibility(View.VISIBLE);

        if(connectionManager.isConnected()) {
            syncHintText.setText(getString(R.string.get_information_text));

            // Status request with command byte 0x26, built the same way as the poll frame.
            byte[] data = {(byte) 0x26, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
            DataCommands.sendData(deviceId, data, false);
        } else {
            syncHintText.setText(getString(R.string.no_connection_text));
        }
    }

    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Used by the 0x27 and 0x28 branches; each onReceive call starts it at zero.
            int checksum = 0;

            if (action.equals("CHANNEL_READY")) {

                // Only Bluetooth connections toggle connectedStateView here; a ready channel also
                // re-requests the device status.
                if(ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {

                    if (ConnectionManager.getInstance().isConnected()) {

                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                connectedStateView.setVisibility(View.GONE);
                            }
                        };

                        getActivity().runOnUiThread(task);
                    }
                    refreshSyncStatus();
                }
            } else if (action.equals("CHANNEL_NOT_READY")) {

                if(ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {

                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.VISIBLE);
                        }
                    };

                    getActivity().runOnUiThread(task);
                }
            } else if (action.equals("DATA_SENT")) {
                // Broadcasts without extras or for another device are ignored.
                if (bundle == null || bundle.getInt("DEVICEID") != deviceId) {
                    return;
                }
                // A DATA_SENT with no save pending returns before hiding the overlay, leaving it
                // for a reply to hide.
                if (configPending) {
                    showResultDialog(R.string.configure_success);
                    configPending = false;
                } else {
                    return;
                }
                syncLayout.setVisibility(View.GONE);
            } else if (action.equals("DATA_RECEIVE_STREAM")) {
                if (bundle == null) {
                    return;
                }

                byte[] bytes = bundle.getByteArray("DATA");
                int[] unsignedBytes = toUnsignedBytes(bytes);

                // 0x27 frames carry both the present and desired values; 0x28 frames carry only
                // the present value.
                if (unsignedBytes != null && unsignedBytes.length == 8
                        && unsignedBytes[0] == 0x27 ) {

                    // checksum covers payload bytes 1..6, not the command byte
                    for (int i = 1; i < unsignedBytes.length - 1; i++) {
                        checksum = checksum + unsignedBytes[i];
                    }
                    checksum &= 0xFF;

                    // A mismatch returns before the overlay is hidden, unlike the 0x28 branch.
                    if (checksum != unsignedBytes[7]) {
                        return;
                    }

                    // Bytes 1-2 and 3-4 are big-endian 16-bit values, so 0x01 followed by 0xF4
                    // gives 500.
                    int current = unsignedBytes[1] << 8 | unsignedBytes[2];
                    int desired = unsignedBytes[3] << 8 | unsignedBytes[4];
                    presentIntensityText.setText(current + "");
                    desiredIntensityEdit.setText(desired + "");
                } else if (unsignedBytes != null && unsignedBytes.length == 8
                        && unsignedBytes[0] == 0x28 ) {

                    for (int i = 1; i < unsignedBytes.length - 1; i++) {
                        checksum = checksum + unsignedBytes[i];
                    }
                    checksum &= 0xFF;

                    // a bad checksum skips the update but still hides the sync layout
                    if (checksum == unsignedBytes[7]) {
                        int current = unsignedBytes[1] << 8 | unsignedBytes[2];
                        presentIntensityText.setText(current + "");
                    }
                } else {
                    // Frames of any other length or command byte leave the overlay as it is.
                    return;
                }

                syncLayout.setVisibility(View.GONE);
            } else if (action.equals("TIMEOUT")) {
                // Works like DATA_SENT: only a pending save for this device gets the failure
                // dialog and clears the overlay.
                if (bundle.getInt("DEVICEID") != deviceId) {
                    return;
                }
                if (configPending) {
                    showResultDialog(R.string.configure_fail);
                    configPending = false;
                } else {
                    return;
                }
                syncLayout.setVisibility(View.GONE);
            }
        }
    };
}
