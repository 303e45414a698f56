/*
 * Lets the user pick one stored scene for a panel button and sends that choice to the device over
 * the mesh. onResume reads the button id, device id and switch-box flag from the arguments and
 * starts LoadScenesTask, which fetches scenes from the database off the UI thread and then binds
 * them to the list. Tapping a row records its scene id. The OK button packs the button id and
 * scene id into an eight-byte command and shows the progress bar. The broadcast receiver ends that
 * wait: a sent confirmation navigates back, while the other data and timeout actions show a
 * wake-up prompt.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import com.calterex.csrmesh2.DataCommands;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.SceneSelectAdapter;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.view.MessageDialog;

public class SceneSelectFragment extends BaseFragment {

	private DatabaseManager manager;
	private ListView listView;
	private ArrayList<GroupInfo> scenes;
	private SceneSelectAdapter adapter;
	private ProgressBar progressBar;
	/**
	 * Button index from the arguments; the touch panel screen passes 0 to 5, and it becomes the
	 * second command byte and part of the checksum.
	 */
	private int buttonId;
	private int deviceId;
	private LoadScenesTask loadTask;
	/**
	 * Scene id of the tapped row. Zero means nothing chosen yet, and OK refuses to send while it
	 * stays zero.
	 */
	private int selectedScene;
	private MessageDialog dialog;
	/**
	 * Read from the arguments in onResume; it decides which screen back navigation returns to.
	 */
	private boolean switchBox2 = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy. Keep the two paired.
		registerStatusReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		manager = DatabaseManager.getInstance(getActivity());
		View view = inflater.inflate(R.layout.fragment_touch_panel_scene_select,
				container, false);
		setupTitleBar(view, R.string.label_select_scene_text, true, false, true);
		listView = (ListView) view.findViewById(R.id.select_scene_lv);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		textButton.setText(getString(R.string.button_ok));
		textButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedScene == 0) {
					showMessage(getString(R.string.touch_panel_select_scene_hint));
					return;
				}
				// Splits the scene id into its high and low bytes. For example, scene 308 (0x0134)
				// gives high 1 and low 52.
				int sceneIdH = (selectedScene >> 8) & 0xff;
				int sceneIdL = selectedScene & 0xff;
				// The checksum is a plain sum, cut to its low eight bits by the byte cast. Button
				// 2 with scene 308 gives 2 + 1 + 52 = 55, and a sum of 300 would wrap to 44.
				int checkSum = buttonId + sceneIdH + sceneIdL;
				// Command 0x0b: button, scene id (high, low), checksum, padding
				byte[] value = { (byte) 0x0b, (byte) buttonId, (byte) sceneIdH,
						(byte) sceneIdL, (byte) checkSum, 0, 0, 0 };
				DataCommands.sendData(deviceId, value, true);
				// The spinner stays up until the receiver gets DATA_SENT or one of the failure
				// actions, each of which hides it.
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		return view;
	}

	/**
	 * Each call replaces the dialog field, so the OK handler dismisses whichever dialog was shown
	 * last.
	 */
	private void showMessage(String msg) {
		dialog = new MessageDialog(getActivity(), "", msg);
		dialog.setButton("OK", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(statusReceiver);
	}

	@Override
	protected boolean onBackButtonPressed() {
		Bundle args = new Bundle();
		args.putInt("deviceId", deviceId);
		fragmentManager
				.showFragment(switchBox2 ? "tag.switch.box2.view"
						: "tag.touch.panel.view",
						0, false, args);
		return true;
	}

	/**
	 * Only onPostExecute calls this, after scenes has been filled. It builds a fresh adapter over
	 * that same list, so flags changed in the click handler appear after notifyDataSetChanged.
	 */
	private void setupSceneList() {
		adapter = new SceneSelectAdapter(getActivity().getApplicationContext(),
				scenes);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupInfo selectedScene = scenes.get(position);
				selectedScene.setSelected(true);
				SceneSelectFragment.this.selectedScene = selectedScene.getSceneId();
				// Clears the flag on every entry with a different scene id. Entries that share the
				// tapped id keep whatever flag they had.
				for (GroupInfo scene : scenes) {
					if (scene.getSceneId() == selectedScene.getSceneId()) {
						
					} else {
						scene.setSelected(false);
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void registerStatusReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("TIMEOUT");
		filter.addAction("DATA_RECEIVE_STREAM_END");
		filter.addAction("DATA_RECEIVE_STREAM");
		filter.addAction("DATA_SENT");
		filter.addAction("CHANNEL_READY");
		filter.addAction("CHANNEL_NOT_READY");
		getActivity().registerReceiver(statusReceiver, filter);
	}

	public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Connection actions change the indicator only when the link type is Bluetooth. The
			// indicator is hidden only if the manager also reports a connection.
			if (action.equals("CHANNEL_READY")) {
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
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
				if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							connectedStateView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (action.equals("DATA_SENT")) {
				progressBar.setVisibility(View.GONE);
				onBackButtonPressed();
			} else {
				progressBar.setVisibility(View.GONE);
				showMessage(getString(R.string.wake_up_device));
			}
		}
	};

	/**
	 * The scenes field is written on a background thread in doInBackground and read on the UI
	 * thread in onPostExecute.
	 */
	class LoadScenesTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected void onPreExecute() {
			// progressBar is assigned only in onCreateView, so it may still be null here.
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			scenes = manager.getAllScenes();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			setupSceneList();
		}

		@Override
		protected void onCancelled() {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Arguments are read again on every resume. If none are set, the previous ids and flag
		// stay.
		Bundle args = getArguments();
		if (args != null) {
			buttonId = args.getInt("buttonId");
			deviceId = args.getInt("deviceId");
			switchBox2 = args.getBoolean("isSwitchBox2", false);
		}
		// The reloaded list shows no scene selected, so the choice starts over.
		selectedScene = 0;
		loadTask = new LoadScenesTask();
		loadTask.execute();
		// This only hides the indicator; showing it is left to CHANNEL_NOT_READY broadcasts.
		if (ConnectionManager.getInstance().isConnected()) {
			connectedStateView.setVisibility(View.GONE);
		}
	}
}
