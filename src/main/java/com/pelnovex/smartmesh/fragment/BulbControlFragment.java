/*
 * Drives a mesh light or group from a colour wheel, preset colour buttons, a brightness seek bar,
 * a power toggle and an effect button. Colour choices made on the wheel or with a preset, and seek
 * bar moves in HSV mode, only update the colour fields and set pendingUpdate. A 200 ms handler
 * loop started in onResume sends the colour. Power, effect, white and non-HSV brightness commands
 * go out at once. In pickUpColor mode the save button packs the last command into a data packet,
 * sends it to the device and records the device's settings and scene membership in the database. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, reports errors and
 * shows or hides the connection indicator.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.calterex.csrmesh2.DataCommands;
import com.calterex.csrmesh2.LightControl;
import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.util.MeshConstants;
import com.pelnovex.smartmesh.view.GColorPickView;
import com.pelnovex.smartmesh.view.MessageDialog;

public class BulbControlFragment extends BaseFragment implements OnClickListener, OnSeekBarChangeListener {



	private DatabaseManager database;
	/**
	 * Kind of the last command sent: 1 power, 2 colour, 3 brightness, 4 effect, and 0 if none yet.
	 * The save packet carries it in the high nibble of its last byte.
	 */
	private int commandType;
	/**
	 * Value paired with commandType: 1 or 0 for power, the red channel for colour, or the 0–255
	 * level for brightness. The effect button leaves it unchanged. It becomes the level byte of
	 * the save packet.
	 */
	private int sentLevel;
	/**
	 * Defaults to 2222 when absent, and 2222 makes most commands target deviceId instead of
	 * groupId. In pickUpColor mode, 2225 sends the back button to the scene view.
	 */
	private int rollBackType;
	private int deviceId = MeshConstants.NONE;
	private int groupId = MeshConstants.NONE;

	private Handler handler = new Handler();

	private Button switchButton;

	/**
	 * Is there a new message to be sent?
	 */
	private boolean pendingUpdate = false;

	/**
	 * Is this a group?
	 */
	private boolean isGroup = false;

	/**
	 * True after the user has touched the screen and then released it
	 */
	private boolean pendingRelease = false;

	/**
	 * color is the colour to send. baseColor keeps the chosen colour so the seek bar can rescale
	 * its HSV value without compounding earlier changes.
	 */
	private int color = Color.rgb(255, 255, 255);
	private int baseColor = Color.rgb(255, 255, 255);

	private GColorPickView colorWheel = null;

	private SeekBar seekBar;
	/**
	 * True after a preset or wheel choice, so the seek bar changes the colour's value; false after
	 * white or effect, so the seek bar sends plain brightness.
	 */
	private boolean hsvMode;

	private int brightness;
	private boolean switchOn = true;
	private Bundle arguments;
	private boolean pickUpColor = false;
	private boolean userChanged = false;
	private String deviceName;
	private int role;
	private int sceneId;
	private int sceneNameId;
	private String sceneName;
	/**
	 * Last level computed by sendBrightness, stored as the white value when a scene is saved.
	 */
	private int brightnessLevel;
	private MessageDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerStatusReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.third_fragment_bulb_control, container, false);
		database = DatabaseManager.getInstance(getActivity());
		arguments = getArguments();
		// Bundle.getInt returns 0 for missing keys here, so an absent "switch" reads as on and an
		// absent groupId as 0.
		deviceId = arguments.getInt("deviceId", MeshConstants.NONE);
		rollBackType = arguments.getInt("rollBackType",2222);
		groupId = arguments.getInt("groupId");
		isGroup = arguments.getBoolean("isGroup");
		brightness = arguments.getInt("brightness");
		switchOn = arguments.getInt("switch") == 0;
		pickUpColor = arguments.getBoolean("pickUpColor", false);
		deviceName = arguments.getString("deviceName");
		role = arguments.getInt("role");

		sceneId = arguments.getInt("sceneId");
		sceneNameId = arguments.getInt("sceneNameId");
		sceneName = arguments.getString("sceneName");

		// In pickUpColor mode the title bar's text button becomes the save button wired below.
		setupTitleBar(view, R.string.title_control, true, false, pickUpColor);
		if(pickUpColor){
			textButton.setText(getString(R.string.save_text));
			textButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ConnectionManager.getInstance().isConnected()){
						// userChanged is set by any control, so a save with no interaction only
						// shows a message.
						if(userChanged){
							// Splits the scene id into two bytes, e.g. 0x0203 gives sceneIdHigh 2 and
							// sceneIdLow 3. Bits above 16 are dropped.
							int sceneIdHigh = (sceneId>>8) &0xff;
							int sceneIdLow = sceneId & 0xff;

							int level = sentLevel;
							int green = Color.green(color);
							int blue = Color.blue(color);
							// Only the low 4 bits of the sum survive. For example level 200, green
							// 100 and blue 50 sum to 350 (0x15E), giving 0xE; with commandType 2
							// the last byte is 0x2E.
							int checkSum = level + green + blue;

							// The casts keep the low 8 bits, so 255 becomes byte -1 but the bits
							// sent are unchanged.
							byte levelByte = (byte) (level );

							byte greenByte = (byte)(green);



							byte blueByte = (byte)(blue);


							// Last byte: command type in the high nibble, checksum in the low nibble
							int typeBits = commandType <<4;
							byte typeAndChecksum = (byte) ((typeBits&0xf0) | (checkSum & 0xf));
							// Eight bytes: two constant leading bytes, the scene id, the level,
							// green, blue and the type/checksum byte; red is not sent.
							byte[] data = {11,0,(byte) sceneIdHigh,(byte) sceneIdLow,levelByte,greenByte,blueByte,typeAndChecksum};

							DataCommands.sendData(deviceId,data,false);

							//save to database.
							ControlStatus controlStatus = new ControlStatus();
							controlStatus.setDeviceId(deviceId);
							controlStatus.setRed(Color.red(color));
							controlStatus.setGreen(Color.green(color));
							controlStatus.setBlue(Color.blue(color));
							controlStatus.setEnabled(switchOn);
							// The effect code is recorded only when the last command was the
							// effect button.
							controlStatus.setEffect(commandType == 4? 0x8400:0);
							// Stays 0 if sendBrightness never ran while this fragment was open.
							controlStatus.setWhite(brightnessLevel);
							controlStatus.setAppearance(4192);
							controlStatus.setSceneId(sceneId);
							controlStatus.setDeviceName(deviceName);
							controlStatus.setRole(role);
							database.saveScenario(controlStatus);
							// Creates the scene with this device as sole member, or appends the
							// device once; an existing member is not added twice.
							GroupInfo groupInfo = database.getSceneById(sceneId);
							if(groupInfo == null){
								groupInfo = new GroupInfo();
								groupInfo.setSceneId(sceneId);
								groupInfo.setSceneNameId(sceneNameId);
								groupInfo.setSceneName(sceneName);
								groupInfo.setMembers(new int[]{deviceId});
							}else{
								int[] devices = groupInfo.getMembers();
								if(!contains(devices,deviceId)){
									// Copies into an array one longer, e.g. members [3, 5] plus
									// device 7 give [3, 5, 7].
									int len = devices.length+1;
									int[] newArray = new int[len];
									for(int i=0;i<devices.length;i++){
										newArray[i] = devices[i];
									}
									newArray[len-1] = deviceId;
									groupInfo.setMembers(newArray);
								}
							}
							database.saveScene(groupInfo);

							Bundle bundle = new Bundle();
							bundle.putInt("sceneId", sceneId);
							bundle.putInt("sceneNameId", sceneNameId);
							bundle.putString("sceneName", sceneName);
							fragmentManager.showFragment("tag.scene.device.select.view",0,false,bundle);
						}else{
							showMessage(getString(R.string.no_operate_text));
						}
					}else{
						showMessage(getString(R.string.no_connection_text));
					}
				}
			});
		}
		bindViews(view);
		return view;
	}

	/**
	 * Each call builds a new dialog and keeps it in the field so the OK listener can dismiss it.
	 */
	private void showMessage(String message) {
		dialog = new MessageDialog(getActivity(),"",message);
		dialog.setPositiveButton("OK", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Set the colour when the Hue button is pressed
	@SuppressWarnings("deprecation")
	private void setColorFromHue(int hue){

		// In HSV mode, brightness comes from the seekbar
		hsvMode = true;
		
		float[] hsv = new float[3];

		Color.colorToHSV(hue, hsv);
		// Assumes the seek bar runs 0–100, so progress maps to an HSV value of 0–1.
		hsv[2] = ((float)seekBar.getProgress())/100f;

		baseColor = color = Color.HSVToColor(hsv);
		// Nothing is sent here; refreshTask sends it within about 200 ms.
		pendingUpdate = true;
	}

	private void bindViews(View view){
		colorWheel = (GColorPickView)view.findViewById(R.id.colorWheel);
		colorWheel.setOnColorChangedListener(new GColorPickView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int newColor, MotionEvent event) {
				// Release only sets flags; pendingRelease later decides the last argument of group
				// colour sends.
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						hsvMode = true;
						pendingRelease = true;
						break;
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_DOWN:
						// Touch and drag rebuild the colour and queue it, clearing pendingRelease
						// so sends during a drag pass false for groups.
						userChanged = true;
						pendingRelease = false;
						// Only the switch state and icon change; no power command is sent.
						setSwitchOn();

						float[] hsv = new float[3];
						Color.colorToHSV(newColor, hsv);
						hsv[2] = ((float)seekBar.getProgress())/100f;
						baseColor = color = Color.HSVToColor(hsv);
						pendingUpdate = true;

						break;
				}
			}
		});

		Button button;
		button = (Button) view.findViewById(R.id.btn_white);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btn_red);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btn_green);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.btn_blue);
		button.setOnClickListener(this);
		button = (Button) view.findViewById(R.id.effect_btn);
		button.setOnClickListener(this);
		switchButton = (Button) view.findViewById(R.id.btn_switch);
		switchButton.setOnClickListener(this);
		// Must follow the switchButton lookup, since updateSwitchImage uses that field.
		updateSwitchImage();
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Linear scan; an empty array returns false.
	 */
	private boolean contains(int[] devices, int deviceId) {
		for(int id:devices){
			if(id == deviceId){
				return true;
			}
		}
		return false;
	}

	public void onClick(View view) {
		int value = -1;		// Default value is for White colour

		userChanged = true;

		switch (view.getId()){
			case R.id.btn_white:
				// setProgress runs onProgressChanged, which in HSV mode queues a colour.
				// sendBrightness then clears pendingUpdate, so only brightness is sent before
				// hsvMode is turned off.
				if (seekBar != null && seekBar.getProgress() == 0) {
					seekBar.setProgress(100);
				}
				sendBrightness();
				hsvMode = false;
				return;

			case R.id.btn_red:
				value = Color.RED;
				break;

			case R.id.btn_blue:
				value = Color.BLUE;
				break;

			case R.id.btn_green:
				value = Color.GREEN;
				break;

			case R.id.effect_btn:
				hsvMode = false;
				commandType = 4;
				if(pickUpColor){
					// Sent at once with the current colour, not through the refresh loop, and
					// pendingUpdate is left as it was.
					LightControl.setLightRgb(deviceId, color, 0x8400,false);
				}else{
					// The last argument is true only for a group on a non-Bluetooth connection
					// after the wheel was released.
					LightControl.setLightRgb(rollBackType==2222? deviceId : groupId,color,0x8400,isGroup && ConnectionManager.getInstance().getConnectionType()!=ConnectionType.BLUETOOTH && pendingRelease);
				}
				return;

			case R.id.btn_switch:
				if (switchOn) {
					// Was on - so switch it off
					if(pickUpColor){
						PowerControl.setPowerState(deviceId, PowerMode.OFF,false);
					}else{
						PowerControl.setPowerState(rollBackType==2222? deviceId : groupId,PowerMode.OFF,isGroup && ConnectionManager.getInstance().getConnectionType()!=ConnectionType.BLUETOOTH);
					}
					switchOn = false;
				} else {
					// Was off - so switch it on
					if(pickUpColor){
						PowerControl.setPowerState(deviceId, PowerMode.ON,false);
					}else{
						PowerControl.setPowerState(rollBackType==2222? deviceId : groupId,PowerMode.ON,isGroup && ConnectionManager.getInstance().getConnectionType()!=ConnectionType.BLUETOOTH);
					}
					switchOn = true;
				}
				// Later packed as the level byte if the scene is saved.
				sentLevel = switchOn? 1:0;
				commandType = 1;
				updateSwitchImage();
				Log.e("apps","switchState = "+ switchOn);
				return;
		}
		setColorFromHue(value);
	}

	private void updateSwitchImage() {
		// The default drawable shows the on state and the pressed drawable the off state.
		switchButton.setBackgroundResource(switchOn? R.drawable.third_icon_switch_default :R.drawable.third_icon_switch_pressed);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any progress change, including one from setProgress, marks the light on in the UI.
		setSwitchOn();

		brightness = progress;
		userChanged = true;

		if (hsvMode) {
			try {
				// Restarting from baseColor means each move sets the value directly, e.g. progress
				// 30 gives value 0.3 whatever the previous position was.
				color = baseColor;

				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);

				hsv[2] = ((float)brightness)/100f;
				color = Color.HSVToColor(hsv);

				pendingUpdate = true;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		} else {
			// Not throttled: each progress step sends a brightness command.
			sendBrightness();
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
		// The refresh loop starts on every call here and reschedules itself until onPause.
		startRefresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the refresh loop; onResume starts it again.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerStatusReceiver in onCreate, so the receiver is registered once per
		// creation.
		getActivity().unregisterReceiver(statusReceiver);
	}

	/**
	 * Start the periodic task that sends out an RGB command whenever the
	 * current colour has changed.  Think of this as a heart-beat!
	 */
	private void startRefresh(){
		// The first run happens 200 ms after resume.
		handler.postDelayed(refreshTask, 200);
	}

	// Send the currently-selected colour out to the mesh
	private void sendColor() {
		commandType = 2;
		// The red channel stands in as the level for the save packet.
		sentLevel = Color.red(color);
		Log.e("apps", "setRGBColors   deviceID = " + deviceId);
		if(pickUpColor){
			LightControl.setLightRgb(deviceId, color, 0, false);
		}else{
			LightControl.setLightRgb(rollBackType==2222? deviceId : groupId,color,0,isGroup && ConnectionManager.getInstance().getConnectionType()!=ConnectionType.BLUETOOTH && pendingRelease);
		}
		pendingUpdate = false;
	}

	/**
	 * Send a brightness command derived from the seek bar position.
	 */
	private void sendBrightness(){
		pendingUpdate = false;
		// Truncates progress*255/100, e.g. 50 gives 127. Results below 4 become 0 and results from
		// 4 to 19 become 20, so progress 1 gives 0 and progress 2 (5) gives 20.
		brightnessLevel = (int)(seekBar.getProgress()*255/100f);
		if(brightnessLevel<4){
			brightnessLevel = 0;
		}else if(brightnessLevel>=4 && brightnessLevel<20){
			brightnessLevel = 20;
		}
		Log.e("apps","level = "+brightnessLevel);
		commandType = 3;
		sentLevel = brightnessLevel;
		// Unlike the other senders, the target test includes pickUpColor, and the last argument is
		// always false.
		LightControl.setLightLevel((pickUpColor  || rollBackType==2222)?deviceId:groupId,brightnessLevel,false);
	}

	/**
	 * If the light was switched off, when the user uses any of the controls then
	 * assume that they wish to switch it on again.
	 */
	private void setSwitchOn() {
		// Uses the same drawable that updateSwitchImage shows for on.
		if (!switchOn) {
			switchOn = true;
			switchButton.setBackgroundResource(R.drawable.third_icon_switch_default);
		}
	}

	// Sends the pending colour to the mesh every 200 ms
	private Runnable refreshTask = new Runnable() {
		public void run() {

			// Sends only when a change is queued but always reschedules, so the loop runs until
			// onPause removes it.
			if (pendingUpdate) {
				sendColor();
			}

			// Run again in 200mS
			handler.postDelayed(this, 200);
		}
	};

	public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			Runnable runnable;

			// Errors and timeouts both show the error code and expected message id taken from the
			// extras.
			if(action.equals("ERROR") || action.equals("TIMEOUT")){
				int expectedMessageId = bundle.getInt("EXPECTEDMESSAGE");
				String msg = "Unknown error " + bundle.getInt("ERRORCODE") + " - Expected Operation Message ID: " + expectedMessageId;
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				Log.e("apps",msg);
			}else if(action.equals("CHANNEL_READY")){
				// Hide the disconnected indicator
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH //If connecting to a bluetooth mesh
						&& ConnectionManager.getInstance().isConnected()){
					// If connected to a device
					runnable = new Runnable() {
						@Override
						public void run() {
							connectedStateView.setVisibility(View.GONE);
						}
					};
					// Hands the view change to the activity's UI thread.
					getActivity().runOnUiThread(runnable);
				}
			}else if(action.equals("CHANNEL_NOT_READY")){
				// Show the disconnected indicator
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH){
					runnable = new Runnable() {
						@Override
						public void run() {
							connectedStateView.setVisibility(View.VISIBLE);
						}
					};
					getActivity().runOnUiThread(runnable);
				}
			}
		}
	};

	/**
	 * Runs from onCreate, so the fragment must already be attached to an activity.
	 */
	private void registerStatusReceiver(){
		IntentFilter statusIntentFilter = new IntentFilter();
		statusIntentFilter.addAction("TIMEOUT");
		statusIntentFilter.addAction("ERROR");
		statusIntentFilter.addAction("CHANNEL_READY");
		statusIntentFilter.addAction("CHANNEL_NOT_READY");
		getActivity().registerReceiver(statusReceiver, statusIntentFilter);
	}

	@Override
	protected boolean onBackButtonPressed() {
		if(pickUpColor){
			Bundle bundle = new Bundle();
			bundle.putInt("sceneId",sceneId);
			bundle.putInt("sceneNameId",sceneNameId);
			bundle.putString("sceneName",sceneName);
			// Returning true marks the back press as handled; the destination depends on
			// pickUpColor and rollBackType.
			fragmentManager.showFragment(rollBackType == 2225?"tag.scene.view":"tag.scene.device.select.view",0,false,bundle);
		}else{
			fragmentManager.showFragment(rollBackType == 2222 ?"tag.devices.view":"tag.groups.view", 0, false,null);
		}
		return true;
	}
}
