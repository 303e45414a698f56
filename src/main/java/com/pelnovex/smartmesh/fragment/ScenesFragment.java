/*
 * Lists the mesh scenes stored in the database and lets the user trigger, edit or add one. Each
 * onResume starts a SceneLoadTask that fills the scenes field off the UI thread. Its onPostExecute
 * then builds a fresh SceneAdapter and swipe menu over that list, so the adapter, the edit menu
 * and onSceneSwitch all index the same list. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, toasts and logs timeout or error reports. The same receiver shows or hides
 * the inherited connection-state view as a Bluetooth channel becomes ready or not. Editing and
 * adding both open the scene view fragment, told apart by the bundle passed.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calterex.csrmesh2.LightControl;
import com.pelnovex.libswipeview.SwipeMenu;
import com.pelnovex.libswipeview.SwipeMenuCreator;
import com.pelnovex.libswipeview.SwipeMenuItem;
import com.pelnovex.libswipeview.SwipeMenuListView;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.adapter.SceneAdapter;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.util.MeshUtils;

import java.util.ArrayList;

public class ScenesFragment extends BaseFragment implements SceneAdapter.SceneSwitchListener {

    private SwipeMenuListView sceneListView;
    private DatabaseManager sceneRepository;
    /**
     * Replaced by each load and read by position from the adapter, the edit menu and
     * onSceneSwitch, so it must be set before setupListView runs.
     */
    private ArrayList<GroupInfo> scenes;
    private SceneLoadTask loadTask;
    private SceneAdapter sceneAdapter;
    private ProgressBar progressBar;
    private RelativeLayout remindLayout;

    /**
     * Called from SceneLoadTask.doInBackground, so the database read stays off the UI thread.
     */
    private ArrayList<GroupInfo> loadScenes(){
        return sceneRepository.getAllScenes();
    }

    /**
     * The reminder is made visible here only while the stored flag is enabled; a tap hides it and
     * clears the flag, so it stays hidden on later visits too.
     */
    private void setupRemindView(View view){
        remindLayout = (RelativeLayout) view.findViewById(R.id.create_scenes_remind_layout);
        remindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindLayout.setVisibility(View.GONE);
                MeshUtils.setSceneRemindEnabled(getActivity(), false);
            }
        });

        if (MeshUtils.isSceneRemindEnabled(getActivity())) remindLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called after every load, it builds a new adapter over the current scenes list rather than
     * refreshing the old one, and reattaches the single-item swipe menu and its handler.
     */
    private void setupListView(){

        sceneAdapter = new SceneAdapter(getActivity(), scenes);
        sceneAdapter.setListener(this);
        sceneListView.setAdapter(sceneAdapter);

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem item = new SwipeMenuItem(getActivity());
                item.setBackground(new ColorDrawable(Color.rgb(0xC9,0xC9,0xCE)));
                item.setWidth(MeshUtils.dipToPx(80, getActivity()));
                item.setHeight(MeshUtils.dipToPx(112, getActivity()));
                item.setTitle("Edit");
                item.setTitleSize(16);
                item.setTitleColor(Color.WHITE);
                menu.addMenuItem(item);

            }
        };
        sceneListView.setMenuCreator(creator);

        sceneListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Only one menu item exists, so index is not checked; position picks the scene
                // from the same list the adapter shows.
                GroupInfo info = scenes.get(position);
                Bundle sceneInfo = new Bundle();
                // toBeEdited plus the scene's ids and name tell the scene view to open this scene
                // for editing; the add button opens the same tag with no bundle.
                sceneInfo.putBoolean("toBeEdited", true);
                sceneInfo.putInt("sceneId", info.getSceneId());
                sceneInfo.putInt("sceneNameId", info.getSceneNameId());
                sceneInfo.putString("sceneName", info.getSceneName());

                fragmentManager.showFragment("tag.scene.view",
                        0, false, sceneInfo);
            }
        });
    }

    private void bindViews(View view){
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        sceneListView = (SwipeMenuListView)view.findViewById(R.id.scenes_listview);

        // addButton is inherited from BaseFragment, as are fragmentManager and connectedStateView
        // used elsewhere in this class.
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                fragmentManager.showFragment("tag.scene.view", 0, false, null);
            }
        });
    }

    public BroadcastReceiver channelStateReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle intentInfo =  intent.getExtras();
            // Missing ERRORCODE or EXPECTEDMESSAGE extras read as 0 through Bundle.getInt.
            if (action.equals("TIMEOUT") || action.equals("ERROR")) {
                int expectedMessageType = intentInfo.getInt("EXPECTEDMESSAGE");
                int errorCode = intentInfo.getInt("ERRORCODE");
                String message = "Unknown error " + errorCode + " - Expected Operation Message ID: " + expectedMessageType ;

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                Log.e("apps", message);

            } else if (action.equals("CHANNEL_READY")) {
                // The view is hidden only when the link is Bluetooth and actually connected;
                // CHANNEL_NOT_READY shows it for Bluetooth whatever the connection state, and
                // other connection types leave it untouched.
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH &&
                        ConnectionManager.getInstance().isConnected())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.GONE);
                        }
                    });
            } else if (action.equals("CHANNEL_NOT_READY")) {
                if (ConnectionManager.getInstance().getConnectionType() == ConnectionManager.ConnectionType.BLUETOOTH)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            connectedStateView.setVisibility(View.VISIBLE);
                        }
                    });
            }

        }
    };

    /**
     * Subscribes to the four actions handled by channelStateReceiver on the activity, so onDestroy
     * must unregister from that same activity.
     */
    private void registerChannelReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("TIMEOUT");
        intentFilter.addAction("ERROR");
        intentFilter.addAction("CHANNEL_READY");
        intentFilter.addAction("CHANNEL_NOT_READY");

        getActivity().registerReceiver(channelStateReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate rather than onCreateView keeps the receiver live across view
        // re-creation, paired with the unregister in onDestroy.
        registerChannelReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scenes, container, false);
        // The repository must be set before any load runs; onResume, which starts the load, comes
        // after onCreateView in the fragment lifecycle.
        sceneRepository =  DatabaseManager.getInstance(getActivity());

        setupTitleBar(view, R.string.tab_title_scenes, false, true, false);
        setupRemindView(view);
        bindViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(channelStateReceiver);
    }

    @Override
    public void onSceneSwitch(int index) {
        GroupInfo info = scenes.get(index);
        int sceneNum = info.getSceneId();
        // The command goes to device 0. With sceneId 0x0102, red is 1 and green is 2, and any bits
        // above the low 16 are dropped.
        int deviceId = 0;
        // scene id is carried in the red and green channels
        int red = (sceneNum >> 8) & 0xFF;
        int green = (sceneNum) & 0xFF;
        int blue = 1;
        LightControl.setLightRgb(deviceId, Color.rgb(red, green, blue), 0x8A00, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        //load scenes in db
        loadTask = new SceneLoadTask();
        loadTask.execute();

    }

    class SceneLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {
            if(progressBar != null) progressBar.setVisibility(View.GONE);
            // Runs on the UI thread after doInBackground has replaced scenes, so the adapter is
            // built on the new list.
            setupListView();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task only hides the progress bar and leaves the existing list as it was.
            if(progressBar != null) progressBar.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object... params) {
            scenes = loadScenes();
            return null;
        }
    }
}
