/*
 * Lists the stored groups in a swipe list and sends taps to other screens. onResume starts
 * LoadGroupsTask, which reads all groups from DatabaseManager on a background thread. Back on the
 * UI thread, it stores them in groups and rebuilds the adapter and listeners through
 * setupGroupList. A swipe Edit action opens the group editor filled with the group's fields, and a
 * plain tap opens a control screen chosen by the group's appearance type. channelReceiver is
 * registered in onCreate and unregistered in onDestroy; it reports channel errors and shows or
 * hides the connection banner.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelnovex.libswipeview.SwipeMenu;
import com.pelnovex.libswipeview.SwipeMenuCreator;
import com.pelnovex.libswipeview.SwipeMenuItem;
import com.pelnovex.libswipeview.SwipeMenuListView;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.GroupAdapter;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.model.DeviceRecord;
import com.pelnovex.smartmesh.util.MeshUtils;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;

public class GroupsFragment extends BaseFragment {
    private SwipeMenuListView groupsListView;
    private DatabaseManager groupRepository;
    /**
     * Replaced as a whole by each load. Both click listeners index it by list position, so it must
     * be the same list the current adapter was built from.
     */
    private ArrayList<DeviceRecord> groups;

    private GroupAdapter groupAdapter;

    private ProgressBar progressBar;
    /**
     * A new task is created on every resume, because an AsyncTask instance can be executed only
     * once.
     */
    private LoadGroupsTask loadGroupsTask;
    private RelativeLayout createGroupRemindLayout;

    private MessageDialog dialog = null;

    /**
     * Runs on LoadGroupsTask's background thread and returns whatever list the database manager
     * produces.
     */
    private ArrayList<DeviceRecord> loadGroups() {
        return groupRepository.getAllGroups();
    }

    /**
     * Called after every load, so each call builds a fresh adapter over the newly loaded list and
     * attaches the menu creator and both listeners again.
     */
    private void setupGroupList() {
        groupAdapter = new GroupAdapter(getActivity(), groups);
        groupsListView.setAdapter(groupAdapter);

        // Each row's swipe menu holds a single Edit item whose width and height are given in dp
        // and converted to pixels for the current screen.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "Edit" item
                SwipeMenuItem editItem = new SwipeMenuItem(
                        getActivity());
                editItem.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                editItem.setWidth(MeshUtils.dipToPx(80, getActivity()));
                editItem.setHeight(MeshUtils.dipToPx(112, getActivity()));
                editItem.setTitle("Edit");
                editItem.setTitleSize(16);
                editItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(editItem);
            }
        };

        groupsListView.setMenuCreator(creator);

        groupsListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The menu has only one item, so the index is ignored. The editor receives the
                // group's ids, name, member device ids, switch state and appearance type so it
                // opens prefilled.
                DeviceRecord group = groups.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("groupId", group.getGroupId());
                bundle.putInt("groupNameId", group.getGroupNameId());
                bundle.putString("name", group.getName());
                bundle.putIntArray("selectedDevice", group.getDeviceIds());
                bundle.putInt("switchState", group.getSwitchState());
                bundle.putInt("appearanceType", group.getAppearanceType());
                fragmentManager.showFragment("tag.group.view", 0, false, bundle);
            }
        });

        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The position maps straight into groups, which works only while the adapter shows
                // that list in the same order.
                DeviceRecord group = groups.get(pos);
                if (group != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("groupId", group.getGroupId());
                    bundle.putBoolean("isGroup", true);
                    bundle.putString("name", group.getName());
                    bundle.putInt("switch", group.getSwitchState());
                    // Routes on the group's appearance type. Each known code picks a
                    // control-screen tag and a rollBackType value that is passed along; codes 8289
                    // and 12386 share one screen. Any other code only shows a long toast and opens
                    // nothing.
                    int type = group.getAppearanceType();
                    if (type == 16483) {
                        bundle.putInt("rollBackType", 4444);
                        fragmentManager.showFragment("tag.panel.light.control.view", 0, false, bundle);
                    } else if (type == 8289 || type == 12386) {
                        bundle.putInt("rollBackType", 42444);
                        fragmentManager.showFragment("tag.controlling.box.view", 0, false, bundle);
                    } else if (type == 24679) {
                        bundle.putInt("rollBackType", 42444);
                        fragmentManager.showFragment("tag.glh.box.view", 0, false, bundle);
                    } else if (type == 4192) {
                        bundle.putInt("rollBackType", 2224);
                        fragmentManager.showFragment("tag.light.control.view", 0, false, bundle);
                    } else {
                        Toast.makeText(getActivity(), R.string.add_device_in_group, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * The hint is made visible only while the stored flag is enabled. Tapping it hides it and
     * clears the flag, so later calls here leave it as the layout set it.
     */
    private void setupRemindLayout(View view) {
        createGroupRemindLayout = (RelativeLayout) view.findViewById(R.id.create_group_remind_layout);
        createGroupRemindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createGroupRemindLayout.setVisibility(View.GONE);
                MeshUtils.setGroupRemindEnabled(getActivity(), false);
            }
        });
        boolean showRemind = MeshUtils.isGroupRemindEnabled(getActivity());
        if(showRemind){
            createGroupRemindLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds views of this fragment
     *
     * @param rootView - the fragment root view
     */
    private void bindViews(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        groupsListView = (SwipeMenuListView) rootView.findViewById(R.id.groups_listview);
        // addButton is inherited rather than declared here. It opens the same group screen as the
        // Edit action but passes no bundle, so no group fields reach it.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentManager.showFragment("tag.group.view", 0, false, null);
            }
        });
    }

    /**
     * Listens for the four actions that channelReceiver handles. The receiver is registered on the
     * activity, so it keeps receiving while the fragment's view is destroyed, until onDestroy.
     */
    private void registerChannelReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIMEOUT");
        filter.addAction("ERROR");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        // onResume runs after onCreateView, so LoadGroupsTask finds the repository already set
        // when it reads groups.
        groupRepository = DatabaseManager.getInstance(getActivity());
        setupTitleBar(view, R.string.tab_title_groups, false, true, false);
        setupRemindLayout(view);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with registerChannelReceiver in onCreate; a view recreated from the back stack
        // does not run onCreate again.
        getActivity().unregisterReceiver(channelReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadGroupsTask = new LoadGroupsTask();
        loadGroupsTask.execute();
    }

    /**
     * Loads groups in the background into the groups list and sets up
     * the group list accordingly
     */
    class LoadGroupsTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            // The spinner is shown for the duration of the load and hidden again on completion or
            // cancellation.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Handed to onPostExecute, which assigns the field together with the adapter that shows
            // it; the shown list's listeners read the field meanwhile.
            return loadGroups();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object o) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Replacing groups and building the new adapter in the same UI-thread callback keeps
            // listener positions aligned with the rows on screen.
            groups = (ArrayList<DeviceRecord>) o;
            setupGroupList();
        }

        @Override
        protected void onCancelled() {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    public BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Both failure actions carry the expected message id and an error code, which are
            // shown in a long toast and written to the error log.
            if (action.equals("TIMEOUT") ||
                    action.equals("ERROR")) {
                // There was an error
                int messageId = bundle.getInt("EXPECTEDMESSAGE");
                int errorCode = bundle.getInt("ERRORCODE");
                String msg = "Unknown error " + errorCode +
                        " - Expected Operation Message ID: " + messageId;
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                        .show();
                Log.e("apps", msg);
            } else if (action.equals("CHANNEL_READY")) {
                // The banner is hidden only when a Bluetooth connection is actually up. For any
                // other connection type, both channel actions leave it unchanged.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH
                        && ConnectionManager.getInstance().isConnected()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.GONE);
                        }
                    });
                }
            } else if (action.equals("CHANNEL_NOT_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH) {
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
