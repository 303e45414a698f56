/*
 * Lists scenes for selection, showing each scene's name, its member count and a mark that is
 * visible only while the scene is flagged as selected. The adapter handles no clicks itself. The
 * mark is read from each GroupInfo on every bind, so a change to the flag shows only after the
 * list is redrawn, such as through notifyDataSetChanged.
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

public class SceneSelectAdapter extends BaseAdapter {

    private ArrayList<GroupInfo> scenes;
    private Context context;
    private DatabaseManager sceneStore;

    public SceneSelectAdapter(Context context, ArrayList<GroupInfo> scenes) {
        this.context = context;
        this.sceneStore = DatabaseManager.getInstance(context);
        if (scenes != null) {
            // Kept by reference; a null argument becomes an empty list.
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SceneSelectViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout
                    .fragment_touch_panel_select_scenes_adapter_item, null);
            holder = new SceneSelectViewHolder();
            holder.sceneName = (TextView) convertView.findViewById(R.id.scene_name_tv);
            holder.scenarioCount = (TextView) convertView.findViewById(R.id.scenarios_count_tv);
            holder.switchState = (ImageView) convertView.findViewById(R.id.switch_state_iv);
            convertView.setTag(holder);
        } else {
            holder = (SceneSelectViewHolder) convertView.getTag();
        }
        GroupInfo scene = scenes.get(position);
        holder.sceneName.setText(scene.getSceneName());
        // Concatenating with "" passes text, not an int that setText would take as a resource id.
        holder.scenarioCount.setText(scene.getMembers().length + "");

        // Both branches set visibility because a recycled row keeps the state of the scene it
        // showed before.
        if (scene.isSelected()) {
            holder.switchState.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the mark takes no space when hidden.
            holder.switchState.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class SceneSelectViewHolder {
        public TextView sceneName;
        public TextView scenarioCount;
        public ImageView switchState;
    }
}
