/*
 * Lets the user create or edit a mesh group. The user names the group and ticks devices in a list,
 * and on save the group record is stored and each membership change is sent to the devices one at
 * a time. Ticking and unticking rows fills addQueue and removeQueue. processNextDevice takes one
 * id, changes that device in memory and sends a group-id command. The broadcast receiver, on a
 * matching GROUP_MODEL_GROUPID reply, stores the device, updates currentGroup's id list and calls
 * processNextDevice again until both queues are empty. Deleting a group runs the same loop with
 * removals only and drops the row at the end.
 */
package com.pelnovex.smartmesh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.calterex.csrmesh2.GroupCommands;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.GroupDeviceAdapter;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public class GroupEditFragment extends BaseFragment {
    private EditText groupNameEdit;
    private Button deleteButton;
    private ListView deviceListView;
    /**
     * Ids currently ticked. The adapter is handed this same list, and loadSelectedDevices seeds it
     * with the stored members before the list is shown.
     */
    private LinkedList<Integer> selectedIds = new LinkedList<>();
    private GroupDeviceAdapter adapter;
    private ArrayList<BaseFrame> devices;
    private DatabaseManager manager;
    private int groupId;
    private int groupNameId;
    /**
     * fillGroupModel copies this into currentGroup's device ids, and a null value becomes an empty
     * array.
     */
    private int[] selectedDevices; // passed from previous page
    /**
     * Null means a new group is being added; otherwise it holds the edited group's name, ids and
     * switch state. The save handler branches on it.
     */
    private Bundle arguments;
    private ProgressDialog progressDialog;
    private DeviceRecord currentGroup;
    /**
     * -1 means no device type is fixed yet. It is set from checked devices whose type is not in
     * isAppearanceType and recomputed on each uncheck.
     */
    private int appearanceType = -1;
    /**
     * True during a fling or touch scroll; the check listener ignores every event while it is set.
     */
    private boolean scrolling = false;
    /**
     * Id of the device whose command is in flight; the receiver appends this id to the group on an
     * add reply.
     */
    private int currentDeviceId = 0;
    /**
     * Set when the device being added has a type from isAppearanceType; it only chooses which
     * toast a timeout shows and is cleared after each timeout.
     */
    private boolean wakeUpNeeded = false;
    /**
     * Ids still to be sent; processNextDevice always drains removeQueue before addQueue.
     */
    private Queue<Integer> addQueue = new LinkedList<>();
    private Queue<Integer> removeQueue = new LinkedList<>();
    /**
     * Device with the command in flight. Its in-memory changes are stored only when a reply for
     * its id arrives.
     */
    private BaseFrame currentDevice = null;
    /**
     * Set by the delete confirmation so the receiver deletes the group row after the last reply.
     */
    private boolean deleting = false;

    /**
     * Returns the trimmed text and marks the field when it is empty. An empty name comes back as
     * "", not null, so callers must test for both.
     */
    private String readGroupName() {
        if(groupNameEdit.getText() != null) {
            String temp = groupNameEdit.getText().toString().trim();
            if("".equals(temp)) {
                groupNameEdit.setError(getString(R.string.group_name_et_error_text));
            }
            return temp;
        } else {
            groupNameEdit.setError(getString(R.string.group_name_et_error_text));
            return null;
        }

    }

    /**
     * Builds a fresh record from the page's fields rather than loading the stored one. The switch
     * state of 1 is replaced by the save handler when editing.
     */
    private void fillGroupModel(String name) {
        currentGroup = new DeviceRecord();
        currentGroup.setGroupId(groupId);
        currentGroup.setGroupNameId(groupNameId);
        currentGroup.setName(name);
        currentGroup.setSwitchState(1);// on switch
        if(selectedDevices != null) {
            currentGroup.setDeviceIds(selectedDevices);
        } else {
            currentGroup.setDeviceIds(new int[0]);
        }
        currentGroup.setLabel(MeshUtils.getManagerName(getActivity()));
        currentGroup.setAppearanceType(appearanceType);
    }

    private void confirmDeleteGroup() {
        final MessageDialog dialog = new MessageDialog(getActivity(), "", getString(R.string.remove_group_text));
        dialog.setNegativeButton(getString(R.string.cancel_text));
        dialog.setPositiveButton(getString(R.string.yes_text), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                deleting = true;

                // Reloads the stored group so currentGroup holds the saved member list, which the
                // receiver then trims as each removal is confirmed.
                currentGroup = manager.getGroupById(groupId);
                int[] ids = currentGroup.getDeviceIds();
                for(int id: ids) {
                    removeQueue.add(id);
                }
                // The stored devices are cleared only when the first member id still has a stored
                // device. Each member found then gets all four group slots zeroed and its name
                // cleared before any command is sent.
                if(ids.length > 0) {
                    BaseFrame temp = manager.getDeviceById(ids[0]);
                    if(temp != null) {
                        // make sure there are items
                        ids = currentGroup.getDeviceIds();
                        for(int i = 0; i < ids.length; i++) {
                            temp = manager.getDeviceById(ids[i]);
                            if(temp != null) {
                                temp.setGroupIds(new int[]{0, 0, 0, 0});
                                temp.setGroupName(null);
                                manager.saveDevice(temp);
                            }
                        }
                    }
                }

                // Each member is sent group 0 in turn; the receiver deletes the row after the last
                // reply. A group with nothing to send is removed from the database at once.
                if(processNextDevice()) {
                    showProgress(getString(R.string.configuring));
                } else {
                    manager.deleteGroup(groupId);
                    fragmentManager.showFragment("tag.groups.view", 0, false, null);
                }
            }
        });
        dialog.show();
    }

    /**
     * Drops every occurrence of deviceId from another group's stored list and saves it, for
     * example {5, 9, 5} minus 5 gives {9}. A missing group or an empty list leaves the database
     * unchanged.
     */
    private void removeDeviceFromGroup(int deviceId, int groupIdToEdit) {
        DeviceRecord group = manager.getGroupById(groupIdToEdit);
        if(group != null) {
            int[] data = group.getDeviceIds();
            if(data != null && data.length > 0) {
                List<Integer> temp = new ArrayList<>();
                for (int datum : data) {
                    if (datum != deviceId) {
                        // skip matching membership
                        temp.add(datum);
                    }
                }
                int[] newData = new int[temp.size()];
                for(int i = 0; i < temp.size(); i++) {
                    newData[i] = temp.get(i);
                }
                group.setDeviceIds(newData);
                manager.saveGroup(group);
            }
        }
    }

    /**
     * Linear search over the devices loaded into this page; ids not among them give null.
     */
    private BaseFrame findDeviceById(int deviceId) {
        for(BaseFrame device: devices) {
            if(device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    private void setupDeviceList(View v) {
        deviceListView = (ListView) v.findViewById(R.id.devices_select_lv);
        deviceListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only fling, touch scroll and idle are handled. While scrolling is true, check
                // changes never reach the queues.
                switch(scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrolling = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // Must run before the adapter is built, so the list handed to it already holds the stored
        // members.
        loadSelectedDevices();

        adapter = new GroupDeviceAdapter(getActivity(), devices, selectedIds, groupId, new DeviceCheckListener() {
            @Override
            public void onDeviceChecked(BaseFrame device, CompoundButton btn, boolean isChecked) {
                if(scrolling) {
                    return;
                }
                int deviceId = device.getDeviceId();
                // Only an uncheck of an id already in selectedIds takes this branch; every other
                // event runs the check path below.
                if (!isChecked && selectedIds.contains(deviceId)) {
                    // uncheck
                    selectedIds.remove((Integer) deviceId);
                    // An uncheck cancels a pending add for this device; only a device with no pending
                    // add is queued for removal.
                    if(addQueue.contains(deviceId)) {
                        addQueue.remove((Integer) deviceId);
                    } else {
                        removeQueue.add(deviceId);
                    }
                    // The type follows the first remaining selection found among the devices loaded
                    // into this page; with none found, no device is chosen.
                    appearanceType = -1;
                    for(int id: selectedIds) {
                        BaseFrame first = findDeviceById(id);
                        if(first != null) {
                            appearanceType = first.getAppearance();
                            break;
                        }
                    }
                } else {
                    // check appearance
                    int type = device.getAppearance();
                    if(!isAppearanceType(type)) {
                        if (appearanceType != -1 && appearanceType != type &&
                                (!isAppearanceType(appearanceType))) {
                            showErrorDialog(getString(R.string.appearance_different_remind_text));
                            btn.setChecked(false);
                            return;
                        } else {
                            appearanceType = type;
                        }
                    }
                    selectedIds.add(deviceId);
                    // A check cancels a pending removal for this device; only a device with no
                    // pending removal is queued to be added.
                    if(removeQueue.contains(deviceId)) {
                        removeQueue.remove((Integer) deviceId);
                    } else {
                        addQueue.add(deviceId);
                    }
                }
                // Redraws the rows so their check boxes follow selectedIds.
                adapter.notifyDataSetChanged();
            }
        });
        deviceListView.setAdapter(adapter);
    }

    /**
     * A new group has no stored record, so the list stays empty. An existing group is assumed to
     * return a non-null id array.
     */
    private void loadSelectedDevices() {
        DeviceRecord group = manager.getGroupById(groupId);
        if(group != null) {
            int[] ids = group.getDeviceIds();
            for (int i = 0; i < ids.length; i++) {
                selectedIds.add(ids[i]);
            }
        }
    }

    private void initViews(View v) {
        // The title bar text button acts as Save for this page.
        textButton.setText(R.string.save_btn_text);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty name stops here with the field error already shown by
                // readGroupName.
                String name = readGroupName();
                if(name == null || "".equals(name)) {
                    return;
                }
                // The record's member ids come from the arguments, not from the ticked list. The
                // receiver adds or removes each id only when its device confirms.
                fillGroupModel(name);
                if(arguments == null) {
                    // add
                    if(!manager.saveGroup(currentGroup)) {
                        showErrorDialog(getString(R.string.enter_anther_group_name));
                        return;
                    }
                } else {
                    // update
                    int switchState = arguments.getInt("switchState");
                    currentGroup.setSwitchState(switchState);

                    manager.saveGroup(currentGroup);

                    // update associated devices' groupName and groupNameId
                    updateGroupDevices(currentGroup);
                }

                // send group model to devices
                if(processNextDevice()) {
                    showProgress(getString(R.string.configuring));
                } else {
                    onBackButtonPressed();
                }
            }
        });
        groupNameEdit = (EditText) v.findViewById(R.id.et_group_name);
        deleteButton = (Button) v.findViewById(R.id.group_delete_btn);

        // The sort below fixes the row order the adapter shows.
        devices = manager.getAllDevices();

        arguments = getArguments();
        if(arguments != null) {
            // editing
            final String name = arguments.getString("name");
            groupNameEdit.setText(name);
            // Missing extras fall back to group 0, name id -1 and type -1.
            groupId = arguments.getInt("groupId", 0);
            groupNameId = arguments.getInt("groupNameId", -1);
            appearanceType = arguments.getInt("appearanceType", -1);
            selectedDevices = arguments.getIntArray("selectedDevice");

            // Delete is offered only when an existing name was passed in.
            if(name != null && !"".equals(name)) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDeleteGroup();
                    }
                });
            }

            // Members of this group, whose first slot equals groupId, come first. Then come
            // devices with no group name, then those in other groups. Collections.sort is stable,
            // so ties keep database order. Every device must have a non-null group array with at
            // least one slot.
            Collections.sort(devices, new Comparator<BaseFrame>() {
                @Override
                public int compare(BaseFrame device1, BaseFrame device2) {
                    int[] group1 = device1.getGroupIds();
                    int[] group2 = device2.getGroupIds();
                    if(group1[0] == groupId && group2[0] == groupId) {
                        // belong to the same group
                        return 0;
                    }

                    if(group1[0] == groupId && group2[0] != groupId) {
                        return -1;
                    }

                    if(group1[0] != groupId && group2[0] == groupId) {
                        return 1;
                    }

                    // none belong to the given group

                    if(device1.getGroupName() != null && device2.getGroupName() != null) {
                        // both are in group
                        return 0;
                    }

                    if(device1.getGroupName() != null && device2.getGroupName() == null) {
                        return 1;
                    }

                    if(device1.getGroupName() == null && device2.getGroupName() == null) {
                        return 0;
                    }

                    return -1;
                }
            });
        } else {
            // add
            int count = manager.getGroupCount();
            // For example, with 3 stored groups the new group gets name id 4 and a default name of
            // the label text followed by 4.
            groupId = generateGroupId();
            groupNameId = count + 1;
            groupNameEdit.setText(getString(R.string.label_group_text) + groupNameId);

            // Devices without a group name sort before grouped ones, and ties keep database order.
            Collections.sort(devices, new Comparator<BaseFrame>() {
                @Override
                public int compare(BaseFrame device1, BaseFrame device2) {
                    if(device1.getGroupName() != null && device2.getGroupName() != null) {
                        return 0;
                    }

                    if(device1.getGroupName() != null && device2.getGroupName() == null) {
                        return 1;
                    }

                    if(device1.getGroupName() == null && device2.getGroupName() != null) {
                        return -1;
                    }

                    return 0;
                }
            });
        }

        // Runs last because the adapter and loadSelectedDevices need groupId and the sorted
        // devices set above.
        setupDeviceList(v);

    }

    /**
     * Returns true for a fixed set of nine values. Devices with these types skip the same-type
     * rule, set wakeUpNeeded and may be sent a sub type from mapAppearance.
     */
    private boolean isAppearanceType(int type) {
        return type == 4196 ||
                type == 16484 ||
                type == 8292 ||
                type == 15572441 ||
                type == 57444 ||
                type == 12386 ||
                type == 8293 ||
                type == 32873 ||
                type == 32880;
    }

    /**
     * Sends at most one command and returns true if it did; false means both queues are empty.
     * Queued ids with no stored device are dropped, and the next id is tried by recursion.
     */
    private boolean processNextDevice() {
        if(removeQueue.size() > 0) {
            int id = removeQueue.peek();
            currentDevice = manager.getDeviceById(id);
            if (currentDevice != null) {
                int[] values = currentDevice.getGroupIds();
                // Only the first slot is cleared; the other three keep their values.
                values[0] = 0;
                currentDevice.setGroupIds(values);
                currentDevice.setGroupName(null);
                currentDevice.setGroupNameId(0);
                currentDeviceId = currentDevice.getDeviceId();
                removeQueue.remove(); // remove processed item
                // The receiver waits for a GROUP_MODEL_GROUPID broadcast carrying this device id
                // before calling here again.
                GroupCommands.setModelGroupid(currentDevice.getDeviceId(), 0xFF, 0, 0, 0);
                return true;
            } else {
                removeQueue.remove();
                return processNextDevice();
            }
        } else if(addQueue.size() > 0) {
            // there are pending operations
            int id = addQueue.peek();
            currentDevice = manager.getDeviceById(id);
            if(currentDevice != null) {

                if(isAppearanceType(currentDevice.getAppearance())) {
                    wakeUpNeeded = true;
                }

                int[] values = currentDevice.getGroupIds();
                // A device already in another group is first removed from that group's stored list
                // and has its first slot overwritten. For example, {7, 0, 0, 0} leaves group 7 and
                // becomes {groupId, 0, 0, 0}. An ungrouped device gets a new four-slot array.
                if(values != null && values[0] != 0) {
                    // remove old membership
                    removeDeviceFromGroup(id, values[0]);
                    values[0] = groupId; // update membership
                } else {
                    values = new int[] {groupId, 0, 0, 0 };
                }
                currentDevice.setGroupIds(values);
                // The name is read from the edit box when each command is sent.
                currentDevice.setGroupName(groupNameEdit.getText().toString().trim());
                currentDevice.setGroupNameId(groupNameId);
                currentDeviceId = currentDevice.getDeviceId();

                addQueue.remove();

                // The sub type stays 0 unless the device's type is listed and the group type maps
                // to a known value. For example, group type 4192 sends 2. This relies on
                // currentGroup, which the save handler sets before the first call.
                int type = 0;
                if(isAppearanceType(currentDevice.getAppearance()) &&
                        mapAppearance(currentGroup.getAppearanceType()) != 0xFF) {
                    type = mapAppearance(currentGroup.getAppearanceType());
                }
                GroupCommands.setModelGroupid(currentDeviceId, 0xFF, 0, type, groupId);
                return true;
            } else {
                addQueue.remove();
                return processNextDevice();
            }
        }
        return false;
    }

    // maps a group appearance type to the sub type sent to devices, 0xFF if unknown
    int mapAppearance(int groupType) {
        // For example, 8293 maps to 1 and -1, the "no type" value, maps to 0xFF.
        switch (groupType) {
            case 4192:
                return 2;
            case 8289:
            case 8293:
            case 12386:
                return 1;
            case 16483:
                return 3;
            default:
                return 0xFF;
        }
    }

    /**
     * Redraws until the value matches none of the stored group ids. The +1 keeps 0 out of the
     * range, and processNextDevice uses 0 in a device's first slot for "no group".
     */
    public int generateGroupId() {
        // make sure it's a unique id
        boolean dup = true;
        int gid = 0;
        List<Integer> ids = manager.getAllGroupIds();
        while(dup) {
            gid = new Random().nextInt(29999) + 1;// 1 - 29999, group id
            dup = false; // reset it
            for(Integer i: ids) {
                if(gid == i) {
                    dup = true;
                    break;
                }
            }
        }
        return gid;
    }

    @Override
    protected boolean onBackButtonPressed() {
        // getActivity is null once the fragment is detached, and then only the page switch runs.
        if(getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if(view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // Returning true tells the caller the back press was handled here.
        fragmentManager.showFragment("tag.groups.view", 0, false, null);
        return true;
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();

            // Only timeouts for expected message 204 are handled. The timed-out device is neither
            // stored nor recorded in the group, and the chain moves on.
            if (action.equals("TIMEOUT")) {
                int expectedMessage = b.getInt("EXPECTEDMESSAGE");
                if(expectedMessage == 204) {
                    if(wakeUpNeeded) {
                        Toast.makeText(getActivity(), R.string.wake_up_device, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.failed_operation, Toast.LENGTH_SHORT).show();
                    }

                    // With both queues empty the dialog closes and the page leaves, and the
                    // processNextDevice call below then returns false without sending.
                    if (addQueue.size() == 0 && removeQueue.size() == 0) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        onBackButtonPressed();
                    }

                    processNextDevice();
                    wakeUpNeeded = false;
                }
            } else if(action.equals("GROUP_MODEL_GROUPID")) {
                // This local groupId hides the field, which is why the delete call below names
                // GroupEditFragment.this.groupId.
                int groupId = b.getInt("GROUPID");
                int deviceId = b.getInt("DEVICEID");
                // Replies for any device other than the one in flight are ignored.
                if(currentDevice != null && currentDevice.getDeviceId() == deviceId) {
                    // save individual group membership
                    manager.cacheDevice(currentDevice, true);
                    // update group membership both in group and in device
                    if(groupId == 0) {
                        // remove membership
                        int[] temp = currentGroup.getDeviceIds();
                        // For example, {3, 8} minus 8 gives {3}. When the list ends up empty the
                        // group type resets to -1, so a device of any type can join next. An
                        // already empty list is not saved.
                        if(temp.length > 0) {
                            List<Integer> remainingIds = new ArrayList<>();
                            for(int i = 0; i < temp.length; i++) {
                                if(temp[i] != deviceId) {
                                    remainingIds.add(temp[i]);
                                }
                            }
                            int[] newTemp = new int[remainingIds.size()];
                            for(int i = 0; i < remainingIds.size(); i++) {
                                newTemp[i] = remainingIds.get(i);
                            }
                            if(newTemp.length == 0) {
                                // all attached devices are removed
                                currentGroup.setAppearanceType(-1);
                            }
                            currentGroup.setDeviceIds(newTemp);
                            manager.saveGroup(currentGroup);
                        }
                    } else {
                        // add membership
                        int[] temp = currentGroup.getDeviceIds();
                        // The array grows by one slot for the confirmed id, for example {3}
                        // becomes {3, 8}.
                        temp = Arrays.copyOf(temp, temp.length + 1);
                        temp[temp.length - 1] = currentDeviceId;
                        currentGroup.setDeviceIds(temp);
                        manager.saveGroup(currentGroup);
                    }

                    // Continues the chain. Only when nothing more was sent does it close the
                    // dialog, delete the row for a pending delete, and leave.
                    if(!processNextDevice()) {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(getActivity(), R.string.successful_operation, Toast.LENGTH_SHORT).show();
                        if(deleting) {
                            manager.deleteGroup(GroupEditFragment.this.groupId);
                            deleting = false;
                        }
                        onBackButtonPressed();
                    }
                }
            } else if(action.equals("CHANNEL_READY")){
                // hide tips for BLE when connected
                if (ConnectionManager.getInstance().getConnectionType()
                        != ConnectionManager.ConnectionType.BLUETOOTH) {
                    return;
                }
                if (ConnectionManager.getInstance().isConnected()) {
                    // The view change is posted to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.GONE);
                        }
                    });
                }
            } else if(action.equals("CHANNEL_NOT_READY")) {
                // show tips for BLE when disconnected
                if (ConnectionManager.getInstance().getConnectionType()
                        != ConnectionManager.ConnectionType.BLUETOOTH) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectedStateView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    private void registerChannelReceiver() {
        // These four actions match the branches in receiver.onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIMEOUT");
        filter.addAction("GROUP_MODEL_GROUPID");
        filter.addAction("CHANNEL_READY");
        filter.addAction("CHANNEL_NOT_READY");
        // Registered in onCreate and unregistered in onDestroy. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired; registering it again on each
        // resume would deliver every reply once more.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group, container, false);
        // Must be set before initViews, which loads devices and group ids through it.
        manager = DatabaseManager.getInstance(getActivity());
        setupTitleBar(v, R.string.label_group_text,
                true, false, true);
        initViews(v);
        return v;
    }

    /**
     * The adapter is given an instance of this built in setupDeviceList, which applies the
     * selection rules and fills the queues.
     */
    public interface DeviceCheckListener {
        void onDeviceChecked(BaseFrame device, CompoundButton btn, boolean isChecked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(receiver);
    }

    private void showErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sorry");
        builder.setMessage(message);
        // A null listener means the button only closes the dialog.
        builder.setPositiveButton("Sure", null);
        builder.show();
    }

    private void showProgress(String message) {
        // Each call creates a new dialog, and the field keeps the latest one for the receiver to
        // dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Label and target id come from the group's name and address for every id in its data that
     * still has a stored device.
     */
    private void updateGroupDevices(DeviceRecord group) {
        int memberIds[] = group.getDeviceIds();
        if(memberIds != null) {
            for (int deviceId: memberIds) {
                BaseFrame d = manager.getDeviceById(deviceId);
                if(d != null) {
                    d.setGroupName(group.getName());
                    d.setGroupNameId(group.getGroupNameId());
                    // Only name fields change here; the group id slots stay as they are.
                    manager.saveDevice(d);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerChannelReceiver();
    }
}
