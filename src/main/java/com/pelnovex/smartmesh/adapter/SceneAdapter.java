/*
 * Lists scenes, one row per GroupInfo, with the scene's name and its member count. Taps on a row's
 * switch icon are not handled here: the row position is passed to a SceneSwitchListener set
 * through setListener. A null list becomes an empty one, and the given list is otherwise kept as
 * is.
 */
package com.pelnovex.smartmesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.GroupInfo;

import java.util.ArrayList;

public class SceneAdapter extends BaseAdapter {

    private ArrayList<GroupInfo> scenes;
    private Context context;
    /**
     * May stay null; taps are then ignored.
     */
    private SceneSwitchListener listener;
    private DatabaseManager sceneStore;


    public SceneAdapter(Context context, ArrayList<GroupInfo> scenes) {
        this.context = context;
        this.sceneStore = DatabaseManager.getInstance(context);
        if (scenes != null) {
            // Kept by reference, so changes the caller makes show after notifyDataSetChanged.
            this.scenes = scenes;
        } else {
            this.scenes = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    @Override
    public GroupInfo getItem(int position) {
        return scenes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setListener(SceneSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SceneViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_scenes_adapter_item, null);
            holder = new SceneViewHolder();
            holder.sceneName = (TextView) convertView.findViewById(R.id.scene_name_tv);
            holder.scenarioCount = (TextView) convertView.findViewById(R.id.scenarios_count_tv);
            holder.switchState = (ImageView) convertView.findViewById(R.id.switch_state_iv);
            convertView.setTag(holder);
        } else {
            holder = (SceneViewHolder) convertView.getTag();
        }
        final GroupInfo scene = scenes.get(position);
        holder.sceneName.setText(scene.getSceneName());
        // Concatenating with "" makes a String, so setText does not read the count as a string
        // resource id.
        holder.scenarioCount.setText(scene.getMembers().length + "");
        // Set again on every bind so a recycled row reports its current position.
        holder.switchState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so a listener set later also applies to rows
                // already shown.
                if (listener != null) {
                    listener.onSceneSwitch(position);
                }
            }
        });
        return convertView;
    }

    private static class SceneViewHolder {
        public TextView sceneName;
        public TextView scenarioCount;
        public ImageView switchState;
    }

    /**
     * Receives the row index at bind time, which the caller can pass to getItem.
     */
    public interface SceneSwitchListener {
        void onSceneSwitch(int position);
    }
}
