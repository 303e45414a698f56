/*
 * Control screen for one device, with two buttons that each send an 8-byte data command carrying
 * level 1 or 2 to the device id given in the fragment arguments. A broadcast receiver hides or
 * shows connectedStateView as the channel becomes ready or not ready over Bluetooth. The receiver
 * is registered in onCreate and unregistered in onDestroy, so the two calls pair over the
 * fragment's life.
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
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;

public class SwitchBoxFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set from the deviceId argument in initViews; it stays 0 when the fragment has no arguments.
     */
    private int deviceId;
    private Button whiteLightButton;
    private Button colorsButton;
    public BroadcastReceiver channelReceiver;

    public SwitchBoxFragment() {
        // Created in the constructor so the same instance is registered in onCreate and unregistered in
        // onDestroy. Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered.
        this.channelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("CHANNEL_READY")) {
                    // The state view is hidden only when Bluetooth is the connection type and the
                    // manager reports connected; other connection types leave it untouched.
                    if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH && ConnectionManager.getInstance().isConnected()) {
                        // runOnUiThread keeps the visibility change on the UI thread.
                        SwitchBoxFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                SwitchBoxFragment.this.connectedStateView.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (action.equals("CHANNEL_NOT_READY")) {
                    // On not-ready, the state view is shown for Bluetooth without checking
                    // isConnected.
                    if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
                        SwitchBoxFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                SwitchBoxFragment.this.connectedStateView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch_box, container, false);
        setupTitleBar(view, R.string.title_control, true, false, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(this.channelReceiver);
    }

    @Override
    public void onClick(View view) {
        // White light keeps the default level 1, colours sets 2, and any other view id returns
        // without sending anything.
        int level = 1;
        switch (view.getId()) {
            case R.id.adjust_colors_btn:
                level = 2;
                break;
            case R.id.adjust_white_light_btn:
                break;
            default:
                return;
        }
        sendLevelCommand((byte) level);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration uses getActivity(), which is attached by the time onCreate runs.
        registerChannelReceiver();
    }

    private void initViews(View view) {
        this.whiteLightButton = (Button) view.findViewById(R.id.adjust_white_light_btn);
        this.colorsButton = (Button) view.findViewById(R.id.adjust_colors_btn);
        this.whiteLightButton.setOnClickListener(this);
        this.colorsButton.setOnClickListener(this);
        Bundle args = getArguments();
        if (args != null) {
            this.deviceId = args.getInt("deviceId");
        }
    }

    private void registerChannelReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANNEL_READY");
        intentFilter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(this.channelReceiver, intentFilter);
    }

    private void sendLevelCommand(byte level) {
        // Byte 0 is fixed at 8 and byte 1 carries the level; the other six bytes stay zero, as
        // Java initialises new arrays.
        byte[] data = new byte[8];
        data[0] = 8;
        data[1] = level;
        DataCommands.sendData(this.deviceId, data, false);
    }

    @Override
    protected boolean onBackButtonPressed() {
        // Back always returns to the device list and returns true.
        this.fragmentManager.showFragment("tag.devices.view", 0, false, null);
        return true;
    }
}
