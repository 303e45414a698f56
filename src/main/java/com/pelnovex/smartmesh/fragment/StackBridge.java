/*
 * Edits one scene: its name sits in a text box and its stored devices fill a list. From here the
 * user can open a device's control view, go to device selection, delete the scene, or leave with
 * the name saved. initViews runs from onCreateView and decides between editing and creating. With
 * arguments it takes the scene id, name id and name from them; without arguments it draws an
 * unused random id and the next name id. Those three identifiers are static fields, so every
 * StackBridge instance shares them and each navigation passes them on in a Bundle. A receiver
 * registered on resume reacts to timeout and channel broadcasts.
 */
package com.pelnovex.smartmesh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.ScenarioDeviceAdapter;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StackBridge extends BaseFragment {
    private ListView devicesListView;
    private EditText sceneNameEdit;
    private Button deleteButton;
    /**
     * Static, so a value set by one instance is seen by the next. Every store lookup and every
     * outgoing Bundle here uses it.
     */
    public static int sceneId;
    private DatabaseManager sceneStore;
    public static String sceneName;

    /**
     * Read once in initViews; list positions index into it directly, so it must stay the same list
     * the adapter shows.
     */
    private ArrayList<ControlStatus> sceneDevices;
    private ScenarioDeviceAdapter deviceAdapter;

    public static int sceneNameId;

    /**
     * Built from the arguments in initViews and replaced by a fresh store read when the scene is
     * deleted.
     */
    private GroupInfo scene;

    private Button addDevicesButton;

    private void initViews(View view) {
        devicesListView = (ListView)view.findViewById(R.id.devices_select_lv);
        sceneNameEdit = (EditText)view.findViewById(R.id.et_scene_name);
        deleteButton = (Button)view.findViewById(R.id.scene_delete_btn);

        addDevicesButton = (Button)view.findViewById(R.id.add_scene_btn);
        addDevicesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored scene is checked, not the field, so a scene that has not been saved
                // yet goes straight to device selection.
                GroupInfo savedScene = sceneStore.getSceneById(sceneId);

                // When every stored member is zero, a no-permission message is shown and no
                // navigation happens.
                if (savedScene != null && isSceneEmpty(savedScene)) {
                    final MessageDialog dialog = new MessageDialog(getActivity(), "", getString(R.string.no_permission_remind_text));
                    dialog.setPositiveButton(getString(R.string.yes_text), new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // The typed name is read before leaving, so the selection view receives the
                    // name as typed rather than the stored one.
                    sceneName = readSceneName();
                    Bundle args = new Bundle();
                    args.putInt("sceneId", sceneId);
                    args.putInt("sceneNameId", sceneNameId);
                    args.putString("sceneName", sceneName);
                    fragmentManager.showFragment("tag.scene.device.select.view", 0, false, args);
                }
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as 0.
            sceneId = args.getInt("sceneId", 0); // delete or modify
            sceneNameId = args.getInt("sceneNameId", 0);
            sceneName = args.getString("sceneName");

            // Built only from the arguments; no members are set on it here.
            scene = new GroupInfo();
            scene.setSceneId(sceneId);
            scene.setSceneNameId(sceneNameId);
            scene.setSceneName(sceneName);

            // The delete button is wired and shown only for a non-empty name; otherwise it keeps
            // its visibility from the layout.
            if (sceneName != null && !"".equals(sceneName)) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteScene();
                    }
                });
            }
            sceneNameEdit.setText(sceneName);
        } else { // creating
            // Creating a scene: a random unused id, plus a name id one above the largest stored
            // one, which also forms the default name.
            sceneId = generateSceneId();
            sceneNameId = nextSceneNameId();
            sceneName = "Scene " + sceneNameId;
            sceneNameEdit.setText(sceneName);
        }

        // Only the rows stored under this scene id are listed.
        sceneDevices = sceneStore.getScenariosBySceneId(sceneId);
        deviceAdapter = new ScenarioDeviceAdapter(getActivity(), sceneDevices);
        devicesListView.setAdapter(deviceAdapter);
        devicesListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions index sceneDevices, the same list handed to the adapter.
                ControlStatus dev = sceneDevices.get(position);

                // Holds the device's appearance value, which picks the view opened below.
                int address = dev.getAppearance();
                // Unlike the device-selection list, this Bundle carries no brightness or switch
                // state.
                Bundle args = new Bundle();
                args.putInt("deviceId", dev.getDeviceId());
                args.putString("deviceName", dev.getDeviceName());
                args.putInt("role", dev.getRole());
                args.putBoolean("isGroup", false);
                args.putBoolean("pickUpColor", true);
                args.putInt("sceneId", sceneId);
                args.putInt("sceneNameId", sceneNameId);
                args.putString("sceneName", sceneName);

                // the device type decides which control view is opened
                if (address == 16483) {
                    // 16483 sends rollBackType 5555 to the panel light view. The controlling box,
                    // radar and glh views all get 52555, and any other appearance gets 2225 with
                    // the light control view. These values differ from the 3333, 32333 and 2222
                    // that the selection list sends for the same views.
                    args.putInt("rollBackType", 5555);
                    fragmentManager.showFragment("tag.panel.light.control.view", 0, false, args);
                } else if (address == 4196) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                } else if (address == 16484) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                } else if (address == 8292) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                } else if (address == 15572441) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                } else if (address == 8289) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                } else if (address == 12386) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.controlling.box.view", 0, false, args);
                } else if (address == 8293) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.radar.controlling.box.view", 0, false, args);
                } else if (address == 24679) {
                    args.putInt("rollBackType", 52555);
                    fragmentManager.showFragment("tag.glh.box.view", 0, false, args);
                } else {
                    args.putInt("rollBackType", 2225);
                    fragmentManager.showFragment("tag.light.control.view", 0, false, args);
                }
            }
        });
    }

    // true when the scene has members and all of them are zero
    private boolean isSceneEmpty(GroupInfo scene) {
        int[] members = scene.getMembers();
        int zeroCount = 0;
        for(int tmp : members) {
            if(tmp == 0) zeroCount ++;
        }
        // Example: members {0, 0} give true and {0, 3} give false. An empty array gives false
        // because the length check rejects it.
        if(zeroCount == members.length && members.length > 0) return true;

        return false;
    }

    /**
     * This is called from onResume and paired with the unregister in onDestroy. Registering twice without an
     * unregister in between would leave an extra registration.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // Of these actions, the receiver has a branch for TIMEOUT and for the two channel actions.
        intentFilter.addAction("TIMEOUT");
        intentFilter.addAction("GROUP_MODEL_GROUPID");
        intentFilter.addAction("CHANNEL_READY");
        intentFilter.addAction("CHANNEL_NOT_READY");
        getActivity().registerReceiver(deviceStateReceiver, intentFilter);
    }

    private void saveScene() {
        String sceneName = readSceneName();
        // readSceneName has already set the box error for a null or empty name; the stored name
        // is kept then.
        if (sceneName == null || "".equals(sceneName)) return;
        // Writes the trimmed name under the current sceneId.
        sceneStore.updateSceneName(sceneId, sceneName);
    }

    /**
     * Returns the trimmed text, or null when the box has no text. A blank entry returns "" and
     * sets the error on the box. Example: "  Evening " returns "Evening"; "   " returns "" with
     * the error set.
     */
    private String readSceneName() {
        String sceneName = null;
        if (sceneNameEdit.getText() != null) {
            sceneName = sceneNameEdit.getText().toString().trim();
            if ("".equals(sceneName)) {
                sceneNameEdit.setError(getString(R.string.scene_name_et_error_text));
            }
        } else {
            sceneNameEdit.setError(getString(R.string.scene_name_et_error_text));
        }

        return sceneName;
    }

    private void confirmDeleteScene() {
        // The prompt names the scene as it is typed in the box, which may differ from the stored
        // name.
        final MessageDialog dialog = new MessageDialog(getActivity(),
                "",
                getString(R.string.remove_scene_remind_text)+" "+sceneNameEdit.getText().toString()+" ?");
        dialog.setNegativeButton(getString(R.string.cancel_text));
        dialog.setPositiveButton(getString(R.string.yes_text), new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The scene is re-read rather than taken from the field. Each member device's
                // scenario row is deleted before the scene row when it belongs to this scene; a
                // device keeps one row, that of the scene it was last saved into.
                scene = sceneStore.getSceneById(sceneId);
                if (scene != null) {
                    for (int deviceId : scene.getMembers()) {
                        ControlStatus scenario = sceneStore.getScenarioByDeviceId(deviceId);
                        if (scenario != null && scenario.getSceneId() == sceneId) {
                            sceneStore.deleteScenarioByDeviceId(deviceId);
                        }
                    }

                    sceneStore.deleteScene(sceneId);
                }
                // Returns to the scene list whether or not a stored scene was found to delete.
                fragmentManager.showFragment("tag.scenes.view", 0, false, null);
            }
        });
        dialog.show();
    }

    /**
     * Example: with a stored maximum of 4 this returns 5, and initViews then names a new scene
     * "Scene 5".
     */
    private int nextSceneNameId() {
        return sceneStore.getMaxSceneNameId()+1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene, container, false);
        // The store must be set before initViews, which reads from it at once.
        sceneStore = DatabaseManager.getInstance(getActivity());
        setupTitleBar(view, R.string.label_scene_text, true, false, false);

        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(deviceStateReceiver);
    }

    @Override
    protected boolean onBackButtonPressed() {
        // The keyboard is hidden only while the fragment is attached and some view has focus;
        // otherwise the save and navigation still happen.
        if (getActivity() != null) {
            View focus = getActivity().getCurrentFocus();
            if (focus != null) {
                InputMethodManager inputManager = (InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Every back press saves the current name unless it is empty, including when leaving
        // through the timeout branch below.
        saveScene();
        // Goes to the scene list with no arguments.
        fragmentManager.showFragment("tag.scenes.view", 0, false, null);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    public BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Extras are read for every action but used only by the TIMEOUT branch.
            Bundle args = intent.getExtras();
            if (action.equals("TIMEOUT")) {
                // Only a timeout whose EXPECTEDMESSAGE extra is 204 shows the toast and leaves
                // through onBackButtonPressed; any other expected value is ignored.
                if (args.getInt("EXPECTEDMESSAGE") == 204) {
                    Toast.makeText(getActivity(), "TIMEOUT!", Toast.LENGTH_SHORT).show();
                    onBackButtonPressed();
                }
            } else if (action.equals("CHANNEL_READY")) {
                // The channel branches work as in the device-selection list: the view is hidden
                // when Bluetooth is connected and shown when the channel is not ready.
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

    // picks a random id that no stored scene uses yet
    public int generateSceneId() {
        // Read once, so each redraw is checked against the same snapshot of stored ids.
        List<Integer> takenIds = sceneStore.getAllSceneIds();
        boolean taken = true;
        int id = 0;

        while(taken) {
            // nextInt(29999) + 1 gives 1 to 29999, so 0 is never chosen. A draw that matches a
            // taken id repeats the loop. Example: with taken ids {7, 12}, a draw of 7 sets taken
            // and draws again, and a draw of 8 ends the loop.
            id = new Random().nextInt(29999) + 1;
            taken = false;
            for(int tmp : takenIds) {
                if (id == tmp) {
                    taken = true;
                    break;
                }
            }
        }
        return id;
    }
}
