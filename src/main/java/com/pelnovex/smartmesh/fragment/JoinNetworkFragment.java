/*
 * Imports mesh network settings from a series of QR codes read by the camera. onResume and the
 * surface callbacks open the camera through CameraManager and create a CaptureResultHandler, and
 * decoded text comes back through handleDecode. handleDecode checks the frame markers and
 * XOR-decodes the payload with the key carried in the frame. It passes node pages to
 * parseNodeFrame and scene pages to parseSceneFrame, which write devices, groups and scenes
 * through DatabaseManager. receivedPages and expectedCount last across scans so the remind text
 * can show progress, and a broadcast receiver shows or hides the connection-state view as the
 * Bluetooth channel changes.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.pelnovex.libzxing.BeepManager;
import com.pelnovex.libzxing.ScanCallback;
import com.pelnovex.libzxing.camera.CameraManager;
import com.pelnovex.libzxing.decoding.CaptureResultHandler;
import com.pelnovex.libzxing.decoding.InactivityTimer;
import com.pelnovex.libzxing.view.ViewfinderView;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.model.device.FrameFactory;
import com.pelnovex.smartmesh.util.MeshConstants;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.Vector;

public class JoinNetworkFragment extends BaseFragment implements
		SurfaceHolder.Callback, ScanCallback {
	/**
	 * Number of key bytes after the two start marker bytes; payload bytes are XORed with them in
	 * turn.
	 */
	private static final int KEY_LENGTH = 7;
	/**
	 * The two start marker bytes plus the KEY_LENGTH key bytes, so the payload starts at this
	 * index.
	 */
	private static final int HEADER_LENGTH = 9;

	private SurfaceView previewView;// 预览
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once and waiting for surfaceCreated.
	 */
	private boolean cameraReady;// 相机已就绪
	/**
	 * Reset on every decode. It stays false unless the frame passed every check or its page was
	 * already imported, and a false value shows the invalid-code dialog.
	 */
	private boolean validScan;
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private CaptureResultHandler captureHandler;

	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private ViewfinderView viewfinderView;


	private View rootView;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private DatabaseManager database;
	private MessageDialog messageDialog;
	private TextView remindText;
	/**
	 * Page total from the last frame with valid markers. It stays 0 until such a frame arrives,
	 * and while it is 0 the remind text is not updated.
	 */
	private int expectedCount;
	/**
	 * Page indexes already imported, so a rescanned page is not written to the database twice. It
	 * is never cleared while the fragment exists.
	 */
	private ArrayList<Integer> receivedPages = new ArrayList<Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_join_network, container,
				false);
		setupTitleBar(rootView, R.string.label_join_network_text, true, false,
				true);
		initViews(rootView);
		database = DatabaseManager.getInstance(getActivity());
		cameraReady = false;
		inactivityTimer = new InactivityTimer(getActivity());
		CameraManager.init(getActivity().getApplication());
		beepManager = new BeepManager(getActivity());
		database = DatabaseManager.getInstance(getActivity().getApplicationContext());
		registerChannelReceiver();
		return rootView;
	}

	@Override
	protected boolean onBackButtonPressed() {
		fragmentManager.showFragment(
				"tag.setting.view", 0, false, null);
		return true;
	}

	@Override
	public void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
		getActivity().unregisterReceiver(channelReceiver);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This guard stops a repeated surfaceCreated from opening the driver a second time.
		if (!cameraReady) {
			cameraReady = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraReady = false;
		if (camera != null) {
			// Teardown runs only while a preview is active; an idle camera is left alone.
			if (camera != null && CameraManager.get().isPreviewing()) {
				// The preview callback is cleared only when the preview is not in one-shot mode.
				if (!CameraManager.get().isOneShotPreview()) {
					camera.setPreviewCallback(null);
				}
				camera.stopPreview();
				// The preview and autofocus handlers are detached so that no results are posted
				// after the surface is gone.
				CameraManager.get().getPreviewCallback().setHandler(null, 0);
				CameraManager.get().getAutoFocusCallback().setHandler(null, 0);
				CameraManager.get().setPreviewing(false);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		beepManager.updateSettings();
		inactivityTimer.onActivity();
		previewView = (SurfaceView) rootView.findViewById(R.id.capture_preview);
		viewfinderView = (ViewfinderView) rootView
				.findViewById(R.id.viewfinder_view);
		surfaceHolder = previewView.getHolder();
		// If the surface already exists, the camera opens now; otherwise opening waits for
		// surfaceCreated through the callback registered below.
		if (cameraReady) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// These nulls are passed to CaptureResultHandler the next time initCamera creates one.
		decodeFormats = null;
		characterSet = null;

	}

	@Override
	public void onPause() {
		// The handler is quit and dropped before the driver closes, so initCamera builds a new one
		// on resume.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		inactivityTimer.onPause();
		beepManager.close();

		if (!cameraReady) {
			previewView.getHolder().removeCallback(this);
		}
		CameraManager.get().closeDriver();

		super.onPause();
	}

	/**
	 * Opens the camera on the given surface and reports the result through errorListener: the
	 * exception if opening failed, null if it worked. A failure returns before any handler is
	 * created, so no decoding starts. The handler is created only once and reused until onPause
	 * discards it.
	 */
	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
			camera = CameraManager.get().getCamera();
		} catch (Exception e) {
			if (errorListener != null) {
				errorListener.onError(e);
			}
			return;
		}
		if (errorListener != null) {
			errorListener.onError(null);
		}

		if (captureHandler == null) {
			captureHandler = new CaptureResultHandler(this, decodeFormats,
					characterSet, viewfinderView);
		}

	}

	@Override
	public Handler getHandler() {
		return captureHandler;
	}

	@Override
	public void handleDecode(String rawResultText) {
		beepManager.playBeepAndVibrate();
		validScan = false;
		if (rawResultText != null) {
			int[] intValues;
			try {
				// Text that is not valid hex gives null, and the scan is reported as invalid.
				intValues = MeshUtils.hexStringToInts(rawResultText);
			} catch (Exception ex) {
				intValues = null;
			}
			// At least 17 values (9 header, 6 payload header, 2 trailer) make sure payload[0..5]
			// exist before they are read.
			if (intValues != null && intValues.length > 16) {
				if (intValues[0] == 0xff && intValues[1] == 0xfb && intValues[intValues.length - 2] == 0xfb && intValues[intValues.length - 1] == 0xff) {
					int[] keys = new int[KEY_LENGTH];
					// The two trailer bytes are left out of the payload; for example, 29 values
					// give 29 - 9 - 2 = 18 payload bytes.
					int[] payload = new int[intValues.length - HEADER_LENGTH - 2];
					for (int i = 0; i < KEY_LENGTH; i++) {
						keys[i] = intValues[i + 2];
					}

					for (int i = 0; i < intValues.length - HEADER_LENGTH - 2; i++) {
						payload[i] = intValues[i + 2 + KEY_LENGTH];
					}
					// 以帧头后的7字节为密钥循环异或解码数据
					for (int i = 0, k = 0; i < payload.length; i++, k++) {
						// The key index wraps after 7 bytes, so payload[7] is XORed with keys[0]
						// again.
						if (k >= KEY_LENGTH) {
							k = 0;
						}
						payload[i] = payload[i] ^ keys[k];
					}
					int itemCount = payload[0];
					int pageIndex = payload[3];
					// Big-endian value; bytes 0x00 0x03 give a total of 3 pages.
					expectedCount = (payload[4] << 8) | payload[5];
					if (!receivedPages.contains(pageIndex)) {
						if (itemCount > 0) {
							int recordsLength = payload.length - 6;
							// Node records are 12 bytes each. An 18-byte payload leaves 12 bytes,
							// which is exactly one record, so itemCount must be 1. Any mismatch
							// leaves the page unrecorded and validScan false.
							if ((recordsLength % 12 == 0) && ((recordsLength / 12) == itemCount)) {
								validScan = true;
								receivedPages.add(pageIndex);
								parseNodeFrame(payload, itemCount);
							}
						}
					} else {
						// A page already imported counts as valid, so scanning it again raises no
						// error, but it is not parsed again.
						validScan = true;
					}
				} else if (intValues[0] == 0xff && intValues[1] == 0xfc
						&& intValues[intValues.length - 2] == 0xfc
						&& intValues[intValues.length - 1] == 0xff) {
					int[] keys = new int[KEY_LENGTH];
					int[] payload = new int[intValues.length - HEADER_LENGTH - 2];
					for (int i = 0; i < KEY_LENGTH; i++) {
						keys[i] = intValues[i + 2];
					}

					for (int i = 0; i < intValues.length - HEADER_LENGTH - 2; i++) {
						payload[i] = intValues[i + 2 + KEY_LENGTH];
					}
					// 以帧头后的7字节为密钥循环异或解码数据
					for (int i = 0, k = 0; i < payload.length; i++, k++) {
						if (k >= KEY_LENGTH) {
							k = 0;
						}
						payload[i] = payload[i] ^ keys[k];
					}
					int itemCount = payload[0];
					int pageIndex = payload[3];
					expectedCount = (payload[4] << 8) | payload[5];
					if (!receivedPages.contains(pageIndex)) {
						if (itemCount > 0) {
							int recordsLength = payload.length - 6;
							// Scene records are 6 bytes each. An 18-byte payload leaves 12 bytes,
							// which is two scenes, so itemCount must be 2.
							if ((recordsLength % 6 == 0) && ((recordsLength / 6) == itemCount)) {
								validScan = true;
								receivedPages.add(pageIndex);
								parseSceneFrame(payload, itemCount);
							}
						}
					} else {
						validScan = true;
					}
				}
			}
		}
		if (expectedCount > 0) {
			// When the counts match, every page has been read. Otherwise the text shows the total
			// and the count so far; for example, a total of 3 with 2 pages read shows the progress
			// message.
			if (receivedPages.size() == expectedCount) {
				remindText.setText(getString(R.string.join_network_text_4));
			} else {
				remindText
						.setText(String.format(getString(R.string.join_network_text_2),
								expectedCount)
								+ String.format(
										getString(R.string.join_network_text_3),
										receivedPages.size()));
			}
		}
		if (!validScan) {
			showMessage(getString(R.string.invalid_qrcode_remind_text));
		}
		// The preview restarts after 2 seconds whatever the result, so the next code can be
		// scanned.
		scheduleRestartPreview(2000);
	}

	public void scheduleRestartPreview(long delayMS) {
		// Does nothing when there is no handler, such as after onPause.
		if (captureHandler != null) {
			captureHandler.sendEmptyMessageDelayed(R.id.restart_preview,
					delayMS);
		}
	}

	private void initViews(View rootView) {
		textButton.setVisibility(View.GONE);
		remindText = (TextView) rootView
				.findViewById(R.id.join_network_remind_tv);
	}

	/**
	 * 广播接收者
	 */
	public BroadcastReceiver channelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			Log.e("apps", "action = " + action);
			switch (action) {
			case "CHANNEL_READY":
				// The connection-state view is hidden only for a Bluetooth channel that reports
				// itself connected.
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH
						&& ConnectionManager.getInstance().isConnected()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectedStateView.setVisibility(View.GONE);
						}
					});
				}
				break;
			case "CHANNEL_NOT_READY":

				if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectedStateView.setVisibility(View.VISIBLE);
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};

	private void showMessage(String message) {
		messageDialog = new MessageDialog(getActivity(), "", message);
		messageDialog.setButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}

	/**
	 * Each 12-byte record holds big-endian fields: type (2 bytes), id (2), four hash bytes,
	 * groupId (2) and targetId (2). The device frame is saved first, and then the device is added
	 * to its group record if it has a group.
	 */
	private void parseNodeFrame(int[] payload, int nodeCount) {
		int index = 6;
		for (int i = 0; i < nodeCount; i++) {
			String hex = "";
			int deviceType = (payload[index++] << 8) | payload[index++];
			int deviceId = (payload[index++] << 8) | payload[index++];
			// Each byte is padded to two hex digits, so 0x0a becomes "0a". Four bytes give eight
			// digits, and a long holds up to ffffffff without going negative.
			for (int h = 0; h < 4; h++) {
				String hexChar = Integer.toHexString(payload[index++]);
				hex += (hexChar.length() < 2 ? "0" + hexChar : hexChar);
			}
			long timestamp = Long.parseLong(hex, 16);
			int groupId = (payload[index++] << 8) | payload[index++];
			int targetId = (payload[index++] << 8) | payload[index++];
			BaseFrame frame = FrameFactory.createFrame(deviceType);
			frame.setName(MeshUtils.getDeviceName(getActivity().getApplicationContext(),
					String.valueOf(deviceType)) + " " + (deviceId - MeshConstants.ADDRESS_BASE));
			frame.setDeviceHash(timestamp);
			frame.setAuthCode(Long.parseLong("A3CD1F65", 16) << 32
					| Long.parseLong("A4BBE6A3", 16));
			frame.setDeviceId(deviceId);
			frame.setAppearance(deviceType);// 设备类型
			frame.setGroupIds(new int[] { groupId, 0, 0, 0 });
			// A groupId of 0 means no group, so no group name is set and no group record is
			// written.
			if (groupId != 0) {
				frame.setGroupNameId(targetId);
				frame.setGroupName("Group " + targetId);
			}
			frame.setRoleType(1213);

			frame.setSwitchState(0);
			database.saveDevice(frame);
			if (groupId != 0) {
				DeviceRecord group = database.getGroupById(groupId);
				if (group == null) {
					group = new DeviceRecord();
					group.setGroupId(groupId);
					group.setGroupNameId(targetId);
					group.setName("Group " + targetId);
					group.setAppearanceType(frame.getAppearance());
					group.setDeviceIds(new int[] { deviceId });
				} else {
					int[] members = group.getDeviceIds();
					boolean isDuplicate = false;
					for (int member : members) {
						if (member == deviceId) {
							isDuplicate = true;
							break;
						}
					}
					if (!isDuplicate) {
						// Copies the members into an array one longer and adds the new device at
						// the end.
						int[] newMembers = new int[members.length + 1];
						for (int j = 0; j < members.length; j++) {
							newMembers[j] = members[j];
						}
						newMembers[members.length] = deviceId;
						group.setDeviceIds(newMembers);
						if (frame.getAppearance() == 0x4063) {
							group.setAppearanceType(0x4063);
						}
					} else {
						// Skips saveGroup when the device is already a member; the device itself
						// was saved above.
						continue;
					}
				}
				database.saveGroup(group);
			}
		}
	}

	private void registerChannelReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CHANNEL_READY");
		filter.addAction("CHANNEL_NOT_READY");
		// channelReceiver handles only the first two actions; the others fall through to default.
		filter.addAction("TIMEOUT");
		filter.addAction("DATA_RECEIVE_STREAM");
		filter.addAction("DATA_RECEIVE_STREAM_END");
		filter.addAction("DATA_SENT");
		getActivity().registerReceiver(channelReceiver, filter);
	}

	/**
	 * Optional; initCamera checks it for null before each call.
	 */
	ScanErrorListener errorListener;

	interface ScanErrorListener {
		void onError(Exception ex);
	}

	/**
	 * Each 6-byte record holds three big-endian 16-bit fields: id, name number and member array
	 * length. A length of 0xffff skips the record. The scene is saved with a zero-filled members
	 * array of that length.
	 */
	private void parseSceneFrame(int[] payload, int sceneCount) {
		int index = 6;
		for (int i = 0; i < sceneCount; i++) {
			int id = (payload[index++] << 8) | payload[index++];
			int memberCount = (payload[index++] << 8) | payload[index++];
			int membersLength = (payload[index++] << 8) | payload[index++];
			if (membersLength == 0xffff) {
				continue;
			}
			GroupInfo scene = new GroupInfo();
			scene.setSceneId(id);
			scene.setSceneNameId(memberCount);
			scene.setSceneName(getString(R.string.label_scene_text) + " " + memberCount);
			scene.setMembers(new int[membersLength]);
			database.saveScene(scene);
		}
	}
}
