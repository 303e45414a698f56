/*
 * Shows the stored mesh devices in a swipe-menu list and opens a matching screen when a row is
 * tapped. onResume starts LoadDevicesTask, which reads every device from DatabaseManager on a
 * worker thread. Its onPostExecute then stores the list and rebuilds the adapter and listeners, so
 * row clicks index the same list the adapter shows. A tap routes by the device's appearance value
 * to a control screen tag with a Bundle, while the swipe "Edit" item opens the device view. A
 * receiver registered in onCreate and unregistered in onDestroy shows or hides connectedStateView
 * for Bluetooth connections.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnovex.libswipeview.SwipeMenu;
import com.pelnovex.libswipeview.SwipeMenuCreator;
import com.pelnovex.libswipeview.SwipeMenuItem;
import com.pelnovex.libswipeview.SwipeMenuListView;
import com.pelnovex.libzxing.CaptureActivity;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.DeviceAdapter;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;

public class DevicesFragment extends BaseFragment
{
	private ProgressBar progressBar;
	private MessageDialog statusView = null;
	private LoadDevicesTask loadTask;
	private SwipeMenuListView listView;
	
	private DatabaseManager deviceStore;
	private ArrayList<BaseFrame> devices;
	
	private RelativeLayout createJoinRemindLayout;

	private DeviceAdapter adapter;

	/**
	 * Converts density-independent pixels to whole pixels for this display, and the cast truncates
	 * any fraction; for example, at density 1.5, 80 dp gives 120.0 and returns 120.
	 */
	private int dpToPx(int dp) {
		float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());               
		return (int)value;
	}

	/**
	 * Runs after every completed load and builds a fresh adapter over the current devices list
	 * each time. Both click listeners below index devices by position, so they depend on the
	 * adapter showing this same list.
	 */
	private void setupListView() {

		adapter = new DeviceAdapter(getActivity(), devices);

		listView.setAdapter(adapter);

		// Every row gets exactly one swipe item, so the menu index passed to onMenuItemClick is
		// always 0 and is never checked.
		SwipeMenuCreator itemMenuCreator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem editItem = new SwipeMenuItem(getActivity());
				editItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
						0xC9, 0xCE)));
				editItem.setWidth(dpToPx(80));
				editItem.setHeight(dpToPx(80));
				editItem.setTitle("Edit");
				editItem.setTitleSize(16);
				editItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(editItem);
			}
		};

		listView.setMenuCreator(itemMenuCreator);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The position passed by the list view indexes devices directly, because the
				// adapter was built over that list.
				BaseFrame deviceInfo = devices.get(position);
				int deviceType = deviceInfo.getAppearance();
				Bundle deviceBundle = new Bundle();
				deviceBundle.putInt("deviceId", deviceInfo.getDeviceId());
				deviceBundle.putBoolean("isGroup", false);
				// The control screens receive getBrightness under the brightness key and getSwitchState
				// under the switch key.
				deviceBundle.putInt("brightness", deviceInfo.getBrightness());
				deviceBundle.putInt("switch", deviceInfo.getSwitchState());
				// Every branch below either sets this tag or returns early, so it is never null
				// when it reaches the final showFragment call.
				String fragmentTag = null;
				// pick the control screen that matches the device type
				if (deviceType == 0x1064 || deviceType == 0x4064 || deviceType == 0x2064 || deviceType == 0x00ED9DD9) {
					fragmentTag = "tag.switch.box2.view";
				} else if (deviceType == 0x4063) {
					deviceBundle.putInt("rollBackType", 3333);
					fragmentTag = "tag.panel.light.control.view";
				} else if (deviceType == 0x2061){
					deviceBundle.putInt("rollBackType", 32333);
					// This branch and the next open the same tag and return at once, so they skip
					// the shared showFragment call at the end of the method.
					fragmentManager.showFragment("tag.controlling.box.view", 0, false,
							deviceBundle);
					return;
				} else if (deviceType == 0x3062) {
					deviceBundle.putInt("rollBackType", 32333);
					fragmentManager.showFragment("tag.controlling.box.view", 0, false,
							deviceBundle);
					return;
				} else if (deviceType == 0x2065) {
					deviceBundle.putInt("rollBackType", 32333);
					fragmentTag = "tag.radar.controlling.box.view";
				} else if (deviceType == 0x0000E064) {
					fragmentTag = "tag.touch.panel.view";
				} else if (deviceType == 0X00005066) {
					fragmentTag = "tag.flow.view";
				} else if (deviceType == 0X00006067) {
					deviceBundle.putInt("rollBackType", 32333);
					fragmentTag = "tag.glh.box.view";
				} else if (deviceType == 0X00007068) {
					deviceBundle.putInt("rollBackType", 32333);
					fragmentTag = "tag.gll.box.view";
				} else if (deviceType == 0X00008069) {
					deviceBundle.putInt("rollBackType", 32333);
					fragmentTag = "tag.human.sensor.control";
				} else if (deviceType == 0X00008070) {
					deviceBundle.putInt("rollBackType", 32333);
					fragmentTag = "tag.illumination.sensor.control";
				} else {
					deviceBundle.putInt("rollBackType", 2222);
					fragmentTag = "tag.light.control.view";
				}

				fragmentManager.showFragment(fragmentTag, 0, false,
						deviceBundle);


			}
		});

		// The bundle here carries name, id and hash rather than brightness and switch state,
		// because the target is the device view and not a control screen.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// position starts with zero value.
				BaseFrame deviceInfo = devices.get(position);

				Bundle deviceBundle = new Bundle();
				deviceBundle.putString("name", deviceInfo.getName());
				deviceBundle.putInt("deviceId", deviceInfo.getDeviceId());
				deviceBundle.putLong("deviceHash", deviceInfo.getDeviceHash());
				fragmentManager.showFragment("tag.device.view", 0, false,
						deviceBundle);
				
			}
		});

	}

	private void setupCreateButton() {
		// addButton comes from BaseFragment; this is wired in onActivityCreated, after the view
		// exists, and each tap opens CaptureActivity.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent openCameraIntent = new Intent();
				openCameraIntent.setClass(getActivity(), CaptureActivity.class);
				startActivity(openCameraIntent);
				
			}
		});
	}
	
	/**
	 * Registration here must stay paired with the unregisterReceiver call in onDestroy. Unregistering a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	private void registerChannelReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("CHANNEL_READY");
		filter.addAction("CHANNEL_NOT_READY");
		// The receiver is a field, so this exact instance is the one later passed to
		// unregisterReceiver on the same activity.
		getActivity().registerReceiver(channelReceiver, filter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupCreateButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering in onCreate rather than onCreateView keeps the receiver across view
		// recreation and matches the single unregister call in onDestroy.
		registerChannelReceiver();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// LoadDevicesTask reads deviceStore on a worker thread, so it must be set here before onResume
		// starts a load.
		deviceStore = DatabaseManager.getInstance(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
		
		setupTitleBar(rootView, R.string.tab_title_devices, false, true, false);
		
		listView = (SwipeMenuListView) rootView.findViewById(R.id.devices_listview);
		progressBar = (ProgressBar)rootView.findViewById(R.id.progress);
		
		createJoinRemindLayout = (RelativeLayout)rootView.findViewById(R.id.create_join_network_remind_layout);
		// Tapping the reminder hides it and stores the disabled flag, so later onCreateView calls
		// leave it at its layout default.
		createJoinRemindLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createJoinRemindLayout.setVisibility(View.GONE);
				MeshUtils.setCreateJoinRemindEnabled(getActivity(), false);
			}
		});
		
		// Only the enabled case is changed here; otherwise the layout's own visibility stands.
		if(MeshUtils.isCreateJoinRemindEnabled(getActivity())) {
			createJoinRemindLayout.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		getActivity().unregisterReceiver(channelReceiver);
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// A new task is created on every resume because an AsyncTask instance can execute only
		// once, so each resume reloads the devices and rebuilds the list.
		loadTask = new LoadDevicesTask();
		loadTask.execute();
		
		// This only hides the connection banner when connected; showing it when disconnected is
		// left to channelReceiver.
		if(ConnectionManager.getInstance().isConnected()) {
			
			connectedStateView.setVisibility(View.GONE);
			
		}

	}
	
	/**
	 * Loads devices off the main thread. The list is handed over as the result and reaches the
	 * devices field only in onPostExecute, together with the adapter that shows it.
	 */
	class LoadDevicesTask extends AsyncTask
	{
		/**
		 * Runs on the main thread before doInBackground starts.
		 */
		protected void onPreExecute() {
			// progressBar stays null until onCreateView has run.
			if(progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Object doInBackground(Object ...params)
		{
			// This runs on the worker thread, so it must not touch the devices field, which the
			// shown list and its click listeners read.
			return deviceStore.getAllDevices();
		}
		
		protected void onCancelled() {
			
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
		}
	
		/**
		 * The unchecked cast depends on getAllDevices returning an ArrayList of BaseFrame.
		 */
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			devices = (ArrayList<BaseFrame>) result;
			setupListView();
			
		}
	}
	
	/**
	 * Reacts only while the connection type is Bluetooth; for any other type, both actions leave
	 * connectedStateView unchanged.
	 */
	public BroadcastReceiver channelReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if(action.equals("CHANNEL_READY"))
			{
				
				// For CHANNEL_READY, the banner hides only if the manager also reports a
				// connection; a ready channel with no connection leaves the banner as it is.
				if(ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
					
					if(ConnectionManager.getInstance().isConnected()) {
						
						// runOnUiThread moves the visibility change onto the main thread, or runs
						// it at once if the call is already there.
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run()
							{
								
								connectedStateView.setVisibility(View.GONE);
								
							}
						});
						
					} else {
						return;
					}
					
				}
				
			} else if (action.equals("CHANNEL_NOT_READY")) {
				
				// CHANNEL_NOT_READY shows the banner without checking isConnected.
				if(ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
					
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run()
						{
							connectedStateView.setVisibility(View.VISIBLE);
						}
					});
					
				} else {
					return;
				}
				
			}
			
		}
	};

}
