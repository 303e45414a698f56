/*
 * Control screen for a four-button touch panel device. Tapping a button opens the scene selection
 * fragment with the device id, an isSwitchBox2 flag set to true and the button's index from 0 to
 * 3. A broadcast receiver hides or shows connectedStateView as the Bluetooth channel changes
 * state. On a TIMEOUT broadcast whose expected message is 204, it shows a toast and navigates
 * back. The receiver is registered in onResume and unregistered in onDestroy.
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
import android.widget.Button;
import android.widget.Toast;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;

public class TouchPanelFragment extends BaseFragment implements View.OnClickListener {
    private Button buttonA;
    private Button buttonB;
    private Button buttonC;
    private Button buttonD;
    /**
     * Read from the arguments in onCreateView and passed on to the scene selection screen.
     */
    private int deviceId;
    public BroadcastReceiver channelReceiver;

    public TouchPanelFragment() {
        // Created in the constructor so the same instance is registered in onResume and unregistered in
        // onDestroy. Unregistering without a prior registration throws IllegalArgumentException.
        this.channelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Extras are used only in the TIMEOUT branch, where they must be present for
                // getInt to be called.
                Bundle bundle = intent.getExtras();
                if (action.equals("TIMEOUT")) {
                    // Only a timeout whose EXPECTEDMESSAGE extra is 204 is handled; any other
                    // value is ignored.
                    if (bundle.getInt("EXPECTEDMESSAGE") == 204) {
                        Toast.makeText(TouchPanelFragment.this.getActivity(), "TIMEOUT!", Toast.LENGTH_SHORT).show();
                        // Leaving goes through the back handling, so the keyboard is hidden and
                        // the device list is shown.
                        TouchPanelFragment.this.onBackButtonPressed();
                    }
                } else if (action.equals("CHANNEL_READY")) {
                    // Hides the state view only for a connected Bluetooth channel.
                    if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH && ConnectionManager.getInstance().isConnected()) {
                        TouchPanelFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                TouchPanelFragment.this.connectedStateView.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (action.equals("CHANNEL_NOT_READY")) {
                    // For Bluetooth the view is shown again without checking isConnected.
                    if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
                        TouchPanelFragment.this.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                TouchPanelFragment.this.connectedStateView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_switch_box2, container, false);
        setupTitleBar(view, R.string.title_control, true, false, false);
        initViews(view);
        // getArguments() must not return null here, since getInt is called on it directly.
        this.deviceId = getArguments().getInt("deviceId");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(this.channelReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        // The device list is shown even when getActivity() is null. Only the keyboard hiding depends on it.
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        this.fragmentManager.showFragment("tag.devices.view", 0, false, null);
        return true;
    }

    @Override
    public void onClick(View view) {
        // A fresh bundle is built for each click, so the scene selection screen gets the device
        // id, the flag and the buttonId of the tapped button only.
        Bundle args = new Bundle();
        args.putInt("deviceId", this.deviceId);
        args.putBoolean("isSwitchBox2", true);
        // Buttons A to D map to buttonId 0 to 3.
        switch (view.getId()) {
            case R.id.touch_panel_btn_a:
                args.putInt("buttonId", 0);
                break;
            case R.id.touch_panel_btn_b:
                args.putInt("buttonId", 1);
                break;
            case R.id.touch_panel_btn_c:
                args.putInt("buttonId", 2);
                break;
            case R.id.touch_panel_btn_d:
                args.putInt("buttonId", 3);
                break;
        }
        this.fragmentManager.showFragment("tag.touch.panel.scene.select.view", 0, false, args);
    }

    private void initViews(View view) {
        this.buttonA = (Button) view.findViewById(R.id.touch_panel_btn_a);
        this.buttonB = (Button) view.findViewById(R.id.touch_panel_btn_b);
        this.buttonC = (Button) view.findViewById(R.id.touch_panel_btn_c);
        this.buttonD = (Button) view.findViewById(R.id.touch_panel_btn_d);
        this.buttonA.setOnClickListener(this);
        this.buttonB.setOnClickListener(this);
        this.buttonC.setOnClickListener(this);
        this.buttonD.setOnClickListener(this);
    }

    private void registerChannelReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TIMEOUT");
        intentFilter.addAction("DATA_RECEIVE_STREAM_END");
        intentFilter.addAction("DATA_RECEIVE_STREAM");
        intentFilter.addAction("CHANNEL_READY");
        intentFilter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(this.channelReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here relies on getActivity() being attached, which holds while the fragment
        // resumes.
        registerChannelReceiver();
    }
}
