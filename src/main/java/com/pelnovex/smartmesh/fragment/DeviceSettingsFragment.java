/*
 * Edits or deletes one stored mesh device. onCreateView reads the device id, name and hash from
 * the fragment arguments and loads the device record. It then wires a Save button that renames the
 * record and a delete button that asks for confirmation first. On confirmation the device gets a
 * mesh reset when its role type is 1212. It is then taken out of its first group and out of the
 * scene its scenario points to, its rows are deleted, and the device list is shown. A receiver
 * registered in onCreate and unregistered in onDestroy reports timeouts and toggles the connection
 * error view.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelnovex.smartmesh.R;
import com.calterex.csrmesh2.ConfigCommands;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.util.MeshConstants;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.LinkedList;

/**
 * Setting the device info.
 */
public class DeviceSettingsFragment extends BaseFragment {
    private ListView deviceListView;

    private ProgressBar progressBar;
    private DatabaseManager database;

    /**
     * Name, hash and id come from the fragment arguments in bindViews; without arguments they keep
     * their defaults (null and 0).
     */
    private String deviceName;
    private int deviceHash;
    private int deviceId;
    private Bundle arguments;

    private Button deleteButton;


    /**
     * Loaded in bindViews from deviceId; the delete confirmation reads its role type and group
     * ids.
     */
    private BaseFrame device;

    /**
     * Set to deviceHash when a delete is confirmed.
     */
    private int selectedGroupId = MeshConstants.NONE;
    
    

    private Handler handler = new Handler();
    private LinkedList<Integer> pendingIds = new LinkedList<Integer>();

    /**
     * Receiver of mesh stack notification messages: time out error signal and
     * connection state change signal. Shows an error message on timeout and
     * shows or hides the connection error view when the connection state changes.
     */
    public BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("TIMEOUT")) {
                Bundle bundle = intent.getExtras();
                // Code 209 timeouts only toast when they concern this deviceId and modelType is
                // one of the two model info types; code 203 timeouts toast for any device.
                if (bundle.getInt("EXPECTEDMESSAGE") == 209) {
                    int tempDeviceId = bundle.getInt("DEVICEID");
                    if (tempDeviceId == deviceId
                            && (modelType == ConfigCommands.DeviceInfoType.MODEL_HIGH || modelType == ConfigCommands.DeviceInfoType.MODEL_LOW)) {
                        Toast.makeText(
                                getActivity(),
                                "There was an error trying to get the information required. Tap for retrying",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (bundle.getInt("EXPECTEDMESSAGE") == 203) {
                    Toast.makeText(getActivity(), "There was an error trying to get the information required. Tap for retrying", Toast.LENGTH_LONG).show();
                }
            } else if (intent.getAction().equals("GROUP_MODEL_GROUPID")) {
                // group updates need no handling here
            } else if (intent.getAction().equals("CHANNEL_READY")) {
                // Hides the error view only for a Bluetooth link that also reports connected;
                // other connection types leave the view unchanged.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
                    if (ConnectionManager.getInstance().isConnected()) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                connectedStateView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            } else if (intent.getAction().equals("CHANNEL_NOT_READY")) {
                // Unlike the ready case, this does not check isConnected before showing the error
                // view.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionType.BLUETOOTH) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            connectedStateView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    /**
     * Compared in the TIMEOUT branch of channelReceiver to decide whether a code 209 timeout is
     * reported.
     */
    private ConfigCommands.DeviceInfoType modelType = null;

    /**
     * Removes the stored device data and returns to the device list.
     */
    private void removeDeviceRecords() {
        // Scenario rows are removed before the device row, and onBackButtonPressed then shows the
        // device list.
        database.deleteScenarioByDeviceId(deviceId);
        database.deleteDevice(deviceId);

        onBackButtonPressed();
    }

    private void bindViews(View v) {
        deviceListView = (ListView) v.findViewById(R.id.device_group_lv);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        // Without arguments, deviceId stays 0, deviceName stays null and device is not loaded, so
        // the delete button only shows a toast.
        if (arguments != null) {
            deviceName = arguments.getString("name");
            deviceHash = arguments.getInt("deviceHash");
            deviceId = arguments.getInt("deviceId");
            // Requires database to be set already; onCreateView assigns it before calling bindViews.
            device = database.getDeviceById(deviceId);
        }

        final EditText nameEdit = (EditText) v.findViewById(R.id.et_device_name);
        // The field is only prefilled for a non-empty name; otherwise it keeps its layout default.
        if(deviceName!=null && !"".equals(deviceName)){
            nameEdit.setText(deviceName);
        }
        // Turns the title bar text button into the Save action for the edited name.
        textButton.setText(R.string.save_btn_text);
        textButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
             try{
                 String modifiedName = nameEdit.getText().toString();
                 // An empty name is ignored and the screen stays open. An exception from the
                 // update marks the field with an error instead of navigating back.
                 if(!"".equals(modifiedName)){
                     database.updateDeviceName(deviceId, modifiedName);
                     onBackButtonPressed();
                 }
             }catch(Exception exception){
            nameEdit.setError(getString(R.string.failed_operation));
            }
        }
            });


        deleteButton = (Button) v.findViewById(R.id.device_delete_btn);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // deviceName is only set when the arguments carried one, so a confirmation is only
                // offered for a device opened with its name.
                if(deviceName != null){
                    showDeleteConfirm();
                }else{
                    Toast.makeText(getActivity(), "Device is not exist",Toast.LENGTH_LONG).show();
                }

            }
        });


    }

    /**
     * Linear scan that stops at the first match; an empty array gives false. For ids {4,7,9} and
     * id 7 it returns true.
     */
    private boolean containsId(int[] ids, int id){
        boolean containFlag = false;
        for(int tmpId : ids) {
            if(tmpId == id){
                containFlag = true;
                break;
            }
        }
        return containFlag;
    }
    /**
     * Register notification message receiver.
     * 
     * @see #channelReceiver
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIMEOUT");
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(channelReceiver, filter);
    }

    private void showDeleteConfirm() {
        // Shows nothing when getActivity() returns null.
        if(getActivity()!= null){
            final MessageDialog dialog = new MessageDialog(getActivity(),
                    "", getString(R.string.delete_device_remind_text)
                    + " " + deviceName + "?");
            dialog.setNegativeButton(getString(R.string.cancel_text));
            dialog.setPositiveButton(getString(R.string.yes_text),
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Runs only after the user confirms; the dialog is dismissed before
                            // any database work.
                            selectedGroupId = deviceHash;

                            // Only devices whose role type is 1212 get a mesh reset command;
                            // others are removed from local storage only.
                            if (device.getRoleType() == 1212) {
                                ConfigCommands.resetDevice(deviceId);
                            }

                                // Only the first group id is checked, and 0 means the device is in
                                // no group.
                                int groupId = device.getGroupIds()[0];

                                if (groupId != 0) {
                                    DeviceRecord group = database
                                            .getGroupById(groupId);

                                    int[] ids = group.getDeviceIds();
                                    if (containsId(ids, deviceId)) {
                                            // The copy is one element shorter and keeps the order
                                            // of the other ids. For ids {4,7,9} and deviceId 7 it
                                            // becomes {4,9}.
                                            int[] newIds = new int[ids.length - 1];
                                            int index = 0;

                                            for (int i = 0; i < ids.length; i++) {
                                                if (ids[i] != deviceId) {
                                                    newIds[index] = ids[i];
                                                    index++;
                                                }
                                            }
                                        // The shortened member list must be saved back, or the
                                        // group record would still list the deleted device.
                                        group.setDeviceIds(newIds);
                                        database.saveGroup(group);
                                    }
                            }

                            ControlStatus scenario = database
                                    .getScenarioByDeviceId(deviceId);
                            // Scene membership is only changed when the device has a scenario
                            // whose scene id is neither 0 nor -1.
                            if (scenario != null) {
                                int sceneId = scenario.getSceneId();

                                if (sceneId != 0 && sceneId != -1) {
                                    // Check the scene list
                                    GroupInfo scene = database.getSceneById(sceneId);

                                    int[] members = scene.getMembers();

                                    if (containsId(members, deviceId)) {
                                        {
                                            // Same removal as for groups: members {2,5} without
                                            // device 5 become {2}.
                                            int[] newList = new int[members.length - 1];
                                            int index = 0;

                                            for (int i = 0; i < members.length; i++) {
                                                if (members[i] != deviceId) {
                                                    newList[index] = members[i];
                                                    index++;
                                                }
                                            }

                                            scene.setMembers(newList);
                                        }
                                        database.saveScene(scene);
                                    }

                                }

                            }

                            database.deleteDevice(deviceId);
                            removeDeviceRecords();
                        }
                    });
            dialog.show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered on the activity before any view exists and unregistered in onDestroy, so
        // broadcasts arrive for the whole fragment lifetime.
        registerChannelReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Arguments and the database are fetched each time the view is created, before bindViews
        // reads from both.
        arguments = getArguments();

        database = DatabaseManager.getInstance(getActivity());

        View v = inflater.inflate(R.layout.fragment_device, container, false);

        setupTitleBar(v, R.string.label_device_text, true, false, true);

        bindViews(v);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(channelReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        if(getActivity()!= null){
            View view = getActivity().getCurrentFocus();

            // The keyboard is only hidden when some view holds focus, such as the name field after
            // editing.
            if ( view != null) {

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
        // Always returns to the device list, and returning true reports the back press as handled.
        fragmentManager.showFragment("tag.devices.view", 0, false, null);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
