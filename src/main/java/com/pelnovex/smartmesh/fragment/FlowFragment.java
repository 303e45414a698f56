/*
 * Provides a control screen for one device, set by the deviceId argument. Seven buttons send a
 * flow operation through DataCommands, and the remaining switch button toggles the device's power
 * through PowerControl. Every command targets deviceId, and switchOn keeps a local power state
 * that the flow buttons reset to on. The channel receiver is registered in onCreate, unregistered
 * in onDestroy, and toggles connectedStateView for Bluetooth only. Back navigates to the device
 * list.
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
import android.widget.Button;

import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;

public class FlowFragment extends BaseFragment implements View.OnClickListener {

    /**
     * This is the target of every command; it stays 0 if the fragment has no arguments or the
     * deviceId key is missing.
     */
    private int deviceId;

    private Button flowButton1;
    private Button flowButton2;
    private Button flowButton3;
    private Button flowButton4;
    private Button flowButton5;
    private Button flowButton6;
    private Button flowStopButton;

    private Button flowSwitchButton;
    /**
     * Holds an assumed power state that is never read from the device. It starts true and is set
     * true again after any flow command.
     */
    private boolean switchOn = true;

    /**
     * All eight buttons share this fragment as their listener, and onClick tells them apart by
     * view id.
     */
    private void bindButtons(View rootView) {
        flowButton1 = (Button) rootView.findViewById(R.id.flow_btn1);
        flowButton2 = (Button) rootView.findViewById(R.id.flow_btn2);
        flowButton3 = (Button) rootView.findViewById(R.id.flow_btn3);
        flowButton4 = (Button) rootView.findViewById(R.id.flow_btn4);
        flowButton5 = (Button) rootView.findViewById(R.id.flow_btn5);
        flowButton6 = (Button) rootView.findViewById(R.id.flow_btn6);
        flowStopButton = (Button) rootView.findViewById(R.id.flow_btn_stop);

        flowSwitchButton = (Button) rootView.findViewById(R.id.flow_btn_switch);

        flowButton1.setOnClickListener(this);
        flowButton2.setOnClickListener(this);
        flowButton3.setOnClickListener(this);
        flowButton4.setOnClickListener(this);
        flowButton5.setOnClickListener(this);
        flowButton6.setOnClickListener(this);
        flowStopButton.setOnClickListener(this);

        flowSwitchButton.setOnClickListener(this);

    }

    /**
     * Must stay balanced with the unregisterReceiver call in onDestroy. Unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(channelReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is paired with the single unregisterReceiver call in onDestroy.
        registerChannelReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_flow, container, false);

        setupTitleBar(rootView, R.string.title_control, true, false, false);

        // Only deviceId is read from the arguments; any other keys are ignored here.
        Bundle deviceBundle = getArguments();
        if (deviceBundle != null) {
            deviceId = deviceBundle.getInt("deviceId", 0);
        }

        bindButtons(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(channelReceiver);

    }

    public BroadcastReceiver channelReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This behaves the same as the device list's receiver: it reacts only for Bluetooth,
            // and hides the banner on CHANNEL_READY only when connected.
            if (action.equals("CHANNEL_READY")) {

                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {

                    if (ConnectionManager.getInstance().isConnected()) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                connectedStateView.setVisibility(View.GONE);

                            }
                        });

                    } else {
                        return;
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

                } else {
                    return;
                }

            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Always switches to the device list tag with no arguments and returns true.
     */
    @Override
    protected boolean onBackButtonPressed() {
        fragmentManager.showFragment("tag.devices.view", 0, false, null);
        return true;
    }


    @Override
    public void onClick(View v) {
        // The value 0xff marks a button that is not a flow button. The seven flow buttons map to
        // operations 0x00 through 0x06 in layout order.
        int type = 0xff;

        switch (v.getId()) {
            case R.id.flow_btn1:
                type = 0x00;
                break;
            case R.id.flow_btn2:
                type = 0x01;
                break;
            case R.id.flow_btn3:
                type = 0x02;
                break;
            case R.id.flow_btn4:
                type = 0x03;
                break;
            case R.id.flow_btn5:
                type = 0x04;
                break;
            case R.id.flow_btn6:
                type = 0x05;
                break;
            case R.id.flow_btn_stop:
                type = 0x06;
                break;
            default:
                type = 0xff;
        }

        // For example, flow_btn3 gives type 0x02, which sends operation 0x02 with param 0x00 and
        // sets switchOn to true.
        if (type != 0xff) {
            sendFlowCommand(deviceId, type, 0x00);

            switchOn = true;

        } else {

            // any other button toggles the device power
            switchOn = !switchOn;
            PowerControl.setPowerState(deviceId, switchOn ? PowerMode.ON : PowerMode.OFF, false);

        }
    }

    /**
     * Packs an 8-byte payload: a fixed first byte, the operation in byte 1, the param in byte 2,
     * and zeros in bytes 3 to 7. The (byte) casts keep only the low 8 bits, so callers must pass
     * values from 0 to 255.
     */
    private void sendFlowCommand(int deviceId, int operation, int param) {
        byte[] data = new byte[8];
        data[0] = 0x0e;
        data[1] = (byte) operation;
        data[2] = (byte) param;
        data[3] = 0x00;
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = 0x00;

        DataCommands.sendData(deviceId, data, false);
    }
    
    /**
     * Like onResume, this only calls the superclass and adds no behavior.
     */
    @Override
	public void onPause() {
		super.onPause();
	}

}
