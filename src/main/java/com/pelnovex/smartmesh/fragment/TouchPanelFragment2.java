/*
 * Shows six touch-panel buttons for one mesh device and opens the scene-select screen for
 * whichever button is tapped. onCreateView inflates the layout, wires all six buttons to this
 * fragment's onClick and reads deviceId from the arguments. A broadcast receiver registered in
 * onResume keeps the connection indicator in step with the Bluetooth state. The same receiver
 * leaves for the device list when a timeout arrives for expected message 0xcc. Back navigation
 * hides the soft keyboard and then shows the device list.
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
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;

public class TouchPanelFragment2 extends BaseFragment implements View.OnClickListener {

	private DatabaseManager database;
	private Button buttonA;
	private Button buttonB;
	private Button buttonC;
	private Button buttonD;
	private Button buttonE;
	private Button buttonF;
	/**
	 * The device this panel belongs to; it is passed on to the scene-select screen with each
	 * button press.
	 */
	private int deviceId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_touch_panel, container,
				false);
		database = DatabaseManager.getInstance(getActivity());
		setupTitleBar(view, R.string.title_control, true, false, false);
		bindButtons(view);
		// Arguments must be set before the view is created, because getArguments() is used here
		// without a null check.
		deviceId = getArguments().getInt("deviceId");
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This must stay paired with the registration in onResume. Unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(statusReceiver);
	}

	@Override
	protected boolean onBackButtonPressed() {
		// Hides the soft keyboard first, if any view holds focus, so it does not stay open over
		// the device list.
		if (getActivity() != null) {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// Always goes to the device list with no arguments, whichever screen opened this one.
		fragmentManager
				.showFragment("tag.devices.view",
						0, false, null);
		return true;
	}

	private void bindButtons(View view) {
		buttonA = (Button) view.findViewById(R.id.touch_panel_btn_a);
		buttonB = (Button) view.findViewById(R.id.touch_panel_btn_b);
		buttonC = (Button) view.findViewById(R.id.touch_panel_btn_c);
		buttonD = (Button) view.findViewById(R.id.touch_panel_btn_d);
		buttonE = (Button) view.findViewById(R.id.touch_panel_btn_e);
		buttonF = (Button) view.findViewById(R.id.touch_panel_btn_f);

		buttonA.setOnClickListener(this);
		buttonB.setOnClickListener(this);
		buttonC.setOnClickListener(this);
		buttonD.setOnClickListener(this);
		buttonE.setOnClickListener(this);
		buttonF.setOnClickListener(this);
	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("TIMEOUT");
		filter.addAction("GROUP_MODEL_GROUPID");
		// Update Bluetooth state
		filter.addAction("CHANNEL_READY");
		filter.addAction("CHANNEL_NOT_READY");
		getActivity().registerReceiver(statusReceiver, filter);
	}

	public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (action.equals("TIMEOUT")) {
				int expectedMessage = extras
						.getInt("EXPECTEDMESSAGE");
				// Only a timeout for message 0xcc ends this screen. Timeouts for other messages
				// are ignored here.
				if (expectedMessage == 0xcc) {
					Toast.makeText(getActivity(), "TIMEOUT!", Toast.LENGTH_SHORT).show();
					onBackButtonPressed();
				}
			} else if (action.equals("CHANNEL_READY")) {
				if (ConnectionManager.getInstance()
						.getConnectionType() == ConnectionType.BLUETOOTH) {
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
				if (ConnectionManager.getInstance()
						.getConnectionType() == ConnectionType.BLUETOOTH) {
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
	public void onClick(View v) {
		Bundle args = new Bundle();
		args.putInt("deviceId", deviceId);
		switch (v.getId()) {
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
		case R.id.touch_panel_btn_e:
			args.putInt("buttonId", 4);
			break;
		case R.id.touch_panel_btn_f:
			args.putInt("buttonId", 5);
			break;

		default:
			break;
		}
		// No isSwitchBox2 flag is passed, so the scene-select screen reads false and later returns
		// to the touch panel view with the same deviceId.
		fragmentManager
				.showFragment("tag.touch.panel.scene.select.view",
						0, false, args);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onDestroy.
		registerStatusReceiver();
	}

}
