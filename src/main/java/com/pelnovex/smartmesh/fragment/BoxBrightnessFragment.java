/*
 * Lets the user set a light's brightness as one equal red, green and blue level. The level comes
 * from six preset buttons (50 to 100 percent) or a typed percentage, and is sent at once through
 * LightControl to a device or a group. The target and the screen to return to come from the
 * fragment arguments read in onCreateView, so they are in place before any click handler runs.
 * When pickUpColor is set, the title-bar button saves the last applied level as a scene action,
 * records it and the scene membership through DatabaseManager, then opens scene device selection.
 * A broadcast receiver, live from onCreate to onDestroy, toggles the disconnected banner.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.LightControl;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.view.MessageDialog;

public class BoxBrightnessFragment extends BaseFragment implements OnClickListener {
	
	private Button enterBtn, fiftyPercentBtn, sixtyPercentBtn, seventyPercentBtn, eightyPercentBtn, ninetyPercentBtn, hundredPercentBtn;
	private EditText powerEt;
	private MessageDialog messageDialog;
	/**
	 * True when the screen captures a level for a scene; it decides whether the save button is set
	 * up and where back navigation goes.
	 */
	private boolean pickUpColor;
	private int deviceId, groupId;
	/**
	 * Read from the arguments, 32333 when absent; 42444 sends brightness to groupId instead of
	 * deviceId, while 52555 and 32333 choose the back destination.
	 */
	private int rollBackType;
	/**
	 * Last level written by applyBrightness; the save handler reads these, so it sends whatever
	 * level was applied most recently.
	 */
	private int red, green, blue;
	private DatabaseManager sceneStore;
	private String deviceName;
	private int sceneNameId;
	private int sceneId;
	private int role;
	private String sceneName;
	private boolean hasOperated = false;
	/**
	 * Fixed at 2; its low four bits become the high nibble of the last byte of the scene action.
	 */
	private int mode = 2;
	
	/**
	 * Check if the value is incorrect.
	 */
	private void validatePercent(int value) {
		// Accepts 50 through 100 inclusive, matching the presets; it only reports the problem and
		// clears hasOperated, so the caller must check that flag to stop.
		if (value < 50 || value > 100) {
			showMessage("No available value.", "Please enter a valid value.");
			hasOperated = false;
		}
	}
	
	private void showMessage(String title, String message) {
		messageDialog = new MessageDialog(getActivity(), title, message);
		messageDialog.setPositiveButton("OK", new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}
	
	/**
	 * Scales a percentage to 0–255 with float math and truncation: 70 gives 178.5, stored as 178;
	 * 50 gives 127; 100 gives 255.
	 */
	private void applyBrightness(int percent) {
		int value = (int) (percent * 255f / 100);
		red = green = blue = value;
		// The fields are updated before sending so that a later save stores exactly the level the
		// light received.
		LightControl.setLightRgb(rollBackType == 42444 ? groupId : deviceId, Color.rgb(value, value, value), 0, false);
	}
	
	/**
	 * To bind basic views.
	 */
	private void bindViews(View rv) {
		enterBtn = (Button) rv.findViewById(R.id.glh_enter_btn);
		fiftyPercentBtn = (Button) rv.findViewById(R.id.glh_box_50_percent_btn);
		sixtyPercentBtn = (Button) rv.findViewById(R.id.glh_box_60_percent_btn);
		seventyPercentBtn = (Button) rv.findViewById(R.id.glh_box_70_percent_btn);
		eightyPercentBtn = (Button) rv.findViewById(R.id.glh_box_80_percent_btn);
		ninetyPercentBtn = (Button) rv.findViewById(R.id.glh_box_90_percent_btn);
		hundredPercentBtn = (Button) rv.findViewById(R.id.glh_box_100_percent_btn);
		enterBtn.setOnClickListener(this);
		fiftyPercentBtn.setOnClickListener(this);
		sixtyPercentBtn.setOnClickListener(this);
		seventyPercentBtn.setOnClickListener(this);
		eightyPercentBtn.setOnClickListener(this);
		ninetyPercentBtn.setOnClickListener(this);
		hundredPercentBtn.setOnClickListener(this);
		powerEt = (EditText) rv.findViewById(R.id.glh_power_et);
		
		// The title-bar button is repurposed only in scene-capture mode; otherwise it is left as
		// the base setup made it.
		if (pickUpColor) {
			textButton.setText(getString(R.string.save_text));
			textButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ConnectionManager.getInstance().isConnected()) {
						// Blocks saving until the last click produced a valid level, so a rejected
						// or unreadable entry cannot be saved.
						if (!hasOperated) {
							showMessage(getString(R.string.no_operate_text), "");
							return;
						}
						
						// Splits the scene id into two bytes, high first: 291 (0x0123) gives 0x01
						// and 0x23; any bits above sixteen are dropped.
						int sceneMSB = (sceneId >> 8) & 0xFF, sceneLSB = sceneId & 0xFF;
						byte[] action = new byte[8];
						action[0] = (byte) 0x0B;
						action[1] = (byte) 0x00;
						action[2] = (byte) sceneMSB;
						action[3] = (byte) sceneLSB;
						action[4] = (byte) red;
						action[5] = (byte) green;
						action[6] = (byte) blue;
						// Keeps the low four bits of the channel sum: three channels of 178 sum to
						// 534, and 534 & 0x0F is 6, so with mode 2 the last byte becomes 0x26.
						int value = (red + green + blue) & 0x0F;
						action[7] =(byte) ((value) | ((mode << 4) & 0xF0));
						DataCommands.sendData(deviceId, action, false);
						
						//Save to database.
						ControlStatus status = new ControlStatus();
						status.setDeviceId(deviceId);
						status.setRed(red);
						status.setGreen(green);
						status.setBlue(blue);
						status.setEnabled(true);
						status.setEffect(0);
						status.setWhite(0);
						status.setAppearance(24679);
						status.setSceneId(sceneId);
						status.setDeviceName(deviceName);
						status.setRole(role);
						// The stored status repeats the level just sent, with effect and white set
						// to zero, and is tied to this scene and device.
						sceneStore.saveScenario(status);

						//save device or group to scene, either scene has already existed or not.
						GroupInfo groupInfo = sceneStore.getSceneById(sceneId);
						// The first device saved for a scene creates that scene with a one-member
						// list.
						if (groupInfo == null) {
							GroupInfo info = new GroupInfo();
							info.setSceneId(sceneId);
							info.setSceneNameId(sceneNameId);
							info.setSceneName(sceneName);
							info.setMembers(new int[]{deviceId});
							sceneStore.saveScene(info);
						} else {
							// Appends the device only when absent, so saving the same device twice
							// leaves the member list unchanged; the scene is written back in both
							// cases.
							int[] members = groupInfo.getMembers();
							boolean isExist = containsId(members, deviceId);
							if (!isExist) {
								int[] devices = new int[members.length + 1];
								for (int j = 0; j < members.length; j++) {
									devices[j] = members[j];
								}
								devices[devices.length - 1] = deviceId;
								groupInfo.setMembers(devices);
							}
							sceneStore.saveScene(groupInfo);
						}
						
						// The scene identity is passed on so the selection screen continues with
						// the same scene.
						Bundle args = new Bundle();
						args.putInt("sceneId", sceneId);
						args.putInt("sceneNameId", sceneNameId);
						args.putString("sceneName", sceneName);

						// To hide the soft keyboard.
						if (getActivity() != null) {
							View v2 = getActivity().getCurrentFocus();
							if (v2 != null) {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
						fragmentManager.showFragment("tag.scene.device.select.view", 0, false, args);
					} else {
						showMessage(getString(R.string.no_connection_text), "");
					}
				}
			});
		}
	}
	
	/**
	 * Linear scan over the member list; an empty array returns false.
	 */
	private boolean containsId(int[] members, int deviceId) {
		for (int i = 0; i < members.length; i++) {
			if (members[i] == deviceId) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shows or hides the disconnected banner for Bluetooth connections only. It is registered in
	 * onCreate and unregistered in onDestroy, so those two must stay paired; unregistering a receiver that was
	 * never registered throws.
	 */
	public BroadcastReceiver channelReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("CHANNEL_READY")) {
				// The banner is hidden only when the connection also reports itself connected, not
				// just on the ready broadcast.
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH && ConnectionManager.getInstance().isConnected()) {
					// The view is changed on the UI thread; this relies on getActivity() still
					// returning the activity when the broadcast arrives.
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							connectedStateView.setVisibility(View.GONE);
						}
					});
				}
			} else if (action.equals("CHANNEL_NOT_READY")) {
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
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
	 * Register channel receiver.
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
		registerChannelReceiver();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View rv = inflater.inflate(R.layout.fragment_glh_box, container, false);
    	sceneStore = DatabaseManager.getInstance(getActivity().getApplicationContext());
    	
    	Bundle args = getArguments();
    	if (args != null) {
    		// Missing ids default to -1; if there are no arguments at all, every field keeps its
    		// Java default, so rollBackType is 0 and back goes to the groups screen.
    		deviceId = args.getInt("deviceId", -1);
    		groupId = args.getInt("groupId", -1);
    		rollBackType = args.getInt("rollBackType", 32333);
    		pickUpColor = args.getBoolean("pickUpColor", false);
    		deviceName = args.getString("deviceName");
    		
    		
    		role = args.getInt("role");
    		sceneId = args.getInt("sceneId");
			sceneNameId = args.getInt("sceneNameId");
			sceneName = args.getString("sceneName");
    	}
    	
    	setupTitleBar(rv, R.string.title_control, true, false, pickUpColor);
    	// Must follow reading the arguments, because bindViews checks pickUpColor.
    	bindViews(rv);
        return rv;
    }
    
    @Override
	public void onDestroy() {
    	super.onDestroy();
    	getActivity().unregisterReceiver(channelReceiver);
	}
    
    @Override
    protected boolean onBackButtonPressed() {
    	Bundle args = new Bundle();
    	args.putInt("sceneId", sceneId);
    	args.putInt("sceneNameId", sceneNameId);
    	args.putString("sceneName", sceneName);
    	args.putBoolean("pickUpColor", pickUpColor);
    	args.putInt("deviceId", deviceId);
    	args.putString("deviceName", deviceName);
    	
    	// To hide the soft keyboard.
		if (getActivity() != null) {
			View v = getActivity().getCurrentFocus();
			if (v != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
    	
    	if (pickUpColor) {
    		// In scene mode, 52555 returns to the scene view and any other value to scene device
    		// selection; otherwise 32333 returns to devices and any other value to groups.
    		fragmentManager.showFragment(rollBackType == 52555 ? "tag.scene.view" : "tag.scene.device.select.view", 0, false, args);
    	} else {
    		fragmentManager.showFragment(rollBackType == 32333 ? "tag.devices.view" : "tag.groups.view", 0, false, args);
    		
    	}
        return true;
    }

	@Override
	public void onClick(View v) {
		// Any button press counts as an operation; an out-of-range entry clears it again inside
		// validatePercent, an unreadable one in the catch below, and nothing is sent.
		hasOperated = true;
		int value = 0;
		
		switch (v.getId()) {
		case R.id.glh_enter_btn:
			try {
				// Empty or non-numeric text throws here and is handled by the catch below, which
				// clears hasOperated.
				value = Integer.parseInt(powerEt.getText().toString());
				validatePercent(value);
				if (!hasOperated) {
					return;
				}
			} catch (Exception e1) {
				showMessage(getString(R.string.no_available_value_text), getString(R.string.valid_value_hint));
				hasOperated = false;
				return;
			}
			break;
		case R.id.glh_box_50_percent_btn:
			value = 50;
			break;
		case R.id.glh_box_60_percent_btn:
			value = 60;
			break;
		case R.id.glh_box_70_percent_btn:
			value = 70;
			break;
		case R.id.glh_box_80_percent_btn:
			value = 80;
			break;
		case R.id.glh_box_90_percent_btn:
			value = 90;
			break;
		case R.id.glh_box_100_percent_btn:
			value = 100;
			break;
		}
		
		// Reached for a valid typed value or any preset; for example, typing 75 sends a level of
		// 191.
		applyBrightness(value);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

    
}
