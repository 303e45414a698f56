/*
 * Lists the stored devices that can still be added to one scene, and opens a control view for the
 * device the user taps. On each onResume the fragment reads the scene id, name id and name from
 * its arguments and loads that scene from the store. If none is stored, it builds a GroupInfo from
 * those values. It then starts a LoadDevicesTask, which filters every stored device into the
 * devices field, and onPostExecute calls showDevices to bind the result to the list. A tap passes
 * the device values and the three scene identifiers on in a Bundle, and back returns to the scene
 * view with the same identifiers. A receiver registered in onCreate hides or shows the
 * connection-state view as the Bluetooth channel becomes ready or not ready.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.DeviceAdapter;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;

public class SceneDevicesFragment extends BaseFragment {

    /**
     * Rebuilt by every showDevices call, and the click listener reads items through it, so a
     * tapped position always maps to the list that is currently shown.
     */
    private DeviceAdapter deviceAdapter;
    private ListView devicesListView;
    /**
     * Replaced with a new list at the start of each background run and then handed to a new
     * adapter. It holds only devices that are not scene members and whose appearance is not one of
     * the excluded values.
     */
    private ArrayList<BaseFrame> devices;

    /**
     * The most recently started load; onPause cancels only this one, so each resume must assign it
     * before the matching pause.
     */
    private LoadDevicesTask loadTask;

    private ProgressBar progressBar;

    /**
     * Set in onCreateView, which runs before onResume reads the scene from it and before the
     * background task reads the devices from it.
     */
    private DatabaseManager sceneStore;
    private MessageDialog dialog;

    /**
     * sceneNameId, sceneName and sceneId are taken from the arguments on resume and passed on
     * unchanged in every Bundle built here, so the next view receives the same scene.
     */
    private int sceneNameId;
    private String sceneName;

    /**
     * Its member ids decide which devices are left out of the list.
     */
    private GroupInfo scene;
    private int sceneId;

    /**
     * Each call replaces the dialog field, so the OK listener dismisses the dialog shown most
     * recently.
     */
    private void showMessage(String message) {
        dialog = new MessageDialog(getActivity(), "", message);
        dialog.setPositiveButton("OK", new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Results are passed back through the devices field rather than the return value. onPostExecute
     * runs on the UI thread after doInBackground has finished writing that field.
     */
    class LoadDevicesTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Linear scan over the scene's member ids. A null member array counts as no members, so
         * every device passes this check. Example: with members {5, 9} and deviceId 9 it returns
         * true after two comparisons.
         */
        private boolean isDeviceInScene(int deviceId) {
            boolean isDeviceInScene = false;
            int[] members = scene.getMembers();
            if (members != null) {
                for (int memberId : members) {
                    if (memberId == deviceId) {
                        isDeviceInScene = true;
                        break;
                    }
                }
            }

            return isDeviceInScene;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Runs on the worker thread, so reading every device from the store keeps the UI
            // thread free.
            ArrayList<BaseFrame> allDevices = sceneStore.getAllDevices();

            // Each run starts from an empty list, so devices found by an earlier run do not carry
            // over.
            devices = new ArrayList<BaseFrame>();
            for (BaseFrame device : allDevices) {

                // Membership is checked before appearance, so a device already in the scene is
                // left out whatever its type.
                if (isDeviceInScene(device.getDeviceId()))
                    continue;

                // device types that cannot be added to a scene
                if(device.getAppearance() == 0x1064 ||
                        device.getAppearance() == 0xe064 ||
                        device.getAppearance() == 0x4064 ||
                        device.getAppearance() == 0xed9dd9 ||
                        device.getAppearance() == 0x2064 ||
                        device.getAppearance() == 0x5066)  continue;
                else devices.add(device);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Hides the spinner but does not call showDevices, so a load cancelled by onPause
            // leaves the list as it was.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Binding happens here on the UI thread, and only after the background read has filled
            // devices.
            showDevices();
        }
    }

    /**
     * Builds a new adapter over the current devices list and attaches a fresh click listener each
     * time a load finishes.
     */
    private void showDevices() {
        deviceAdapter = new DeviceAdapter(getActivity(), devices);
        devicesListView.setAdapter(deviceAdapter);
        devicesListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Read through the shown adapter: a load started on resume replaces devices meanwhile.
                final BaseFrame dev = deviceAdapter.getItem(position);
                int deviceCategory = dev.getAppearance();
                // Only a device whose role type equals 1212 can be opened. Any other role shows
                // the no-permission message, and nothing is navigated.
                if (dev.getRoleType() != 1212)
                {
                    showMessage(getActivity().getApplicationContext().getResources()
                            .getString(R.string.no_permission_remind_text));
                } else {
                    // The device id, name, role, brightness and switch state go to the target view
                    // along with the three scene identifiers. isGroup false and pickUpColor true
                    // are fixed for every tap from this list.
                    Bundle args = new Bundle();
                    args.putInt("deviceId", dev.getDeviceId());
                    args.putString("deviceName", dev.getName());
                    args.putInt("role", dev.getRoleType());
                    args.putBoolean("isGroup", false);
                    args.putInt("brightness", dev.getBrightness());
                    args.putInt("switch", dev.getSwitchState());
                    args.putBoolean("pickUpColor", true);
                    args.putInt("sceneId", sceneId);
                    args.putInt("sceneNameId", sceneNameId);
                    args.putString("sceneName", sceneName);
                    // The appearance value picks the target. 16483 opens the panel light view with
                    // rollBackType 3333. 8293 opens the radar box view and 24679 the glh view. The
                    // other listed values open the controlling box view, and all of these send
                    // 32333. Anything unlisted opens the light control view with 2222. Example:
                    // appearance 8293 with role 1212 stores rollBackType 32333 and shows
                    // "tag.radar.controlling.box.view".
                    if (deviceCategory == 16483) {
                        args.putInt("rollBackType", 3333);
                        fragmentManager.showFragment("tag.panel.light.control.view", 0, false, args);
                    } else if(deviceCategory == 4196){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 16484){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 8292){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 15572441){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 8289){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 12386){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 8293){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.radar.controlling.box.view", 0, false, args);
                    } else if(deviceCategory == 24679){
                        args.putInt("rollBackType", 32333);
                        fragmentManager.showFragment("tag.glh.box.view", 0, false, args);
                    } else {
                        args.putInt("rollBackType", 2222);
                        fragmentManager.showFragment("tag.light.control.view", 0, false, args);
                    }
                }
            }
        });
    }

    /**
     * Subscribes to the two channel actions; the receiver acts on them only while the connection
     * type is Bluetooth.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANNEL_READY");
        intentFilter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(deviceStateReceiver, intentFilter);
    }

    /**
     * The receiver is registered here and unregistered in onDestroy, so the two must stay paired across
     * the fragment's lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The store is fetched here rather than in onResume because onCreateView always runs
        // first, and the load task needs it.
        sceneStore = DatabaseManager.getInstance(getActivity());

        View view = inflater.inflate(R.layout.fragment_scene_select_devices, container, false);

        setupTitleBar(view, R.string.tab_title_devices, true, false, false);
        devicesListView = (ListView) view.findViewById(R.id.scene_devices_lv);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver stays registered while the view is
        // destroyed and rebuilt.
        getActivity().unregisterReceiver(deviceStateReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        // Only the scene identifiers go back, so the scene view reopens the same scene.
        Bundle args = new Bundle();
        args.putInt("sceneId", sceneId);
        args.putInt("sceneNameId", sceneNameId);
        args.putString("sceneName", sceneName);
        fragmentManager.showFragment("tag.scene.view", 0, false, args);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // Without arguments, the three fields keep their previous values; on a first resume those
        // are 0 and null.
        if (args != null) {
            sceneId = args.getInt("sceneId");
            sceneNameId = args.getInt("sceneNameId");
            sceneName = args.getString("sceneName");
        }

        scene = sceneStore.getSceneById(sceneId);
        // When nothing is stored for sceneId, a GroupInfo is built from the argument values, so
        // the task always has a non-null scene to read members from.
        if (scene == null) {
            scene = new GroupInfo();
            scene.setSceneId(sceneId);
            scene.setSceneNameId(sceneNameId);
            scene.setSceneName(sceneName);
        }

        // A new task is started on every onResume call and fills devices in the background; onPause
        // cancels it.
        loadTask = new LoadDevicesTask();
        loadTask.execute();

        // Only hides the view when already connected; otherwise the receiver changes it later.
        if (ConnectionManager.getInstance().isConnected()) {
            connectedStateView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(false) lets a running doInBackground finish, and onCancelled then runs instead of
        // onPostExecute, so the list is not rebound after the pause.
        loadTask.cancel(false);
    }

    /**
     * Public, so it is reachable from outside; both branches post to the UI thread through
     * runOnUiThread before touching connectedStateView.
     */
    public BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // CHANNEL_READY hides the view only if the Bluetooth connection also reports
            // connected, whereas CHANNEL_NOT_READY shows it without that check.
            if (action.equals("CHANNEL_READY")) {
                if (ConnectionManager.getInstance().getConnectionType()
                        == ConnectionManager.ConnectionType.BLUETOOTH) {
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
                if (ConnectionManager.getInstance().getConnectionType()
                        == ConnectionManager.ConnectionType.BLUETOOTH) {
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
}
