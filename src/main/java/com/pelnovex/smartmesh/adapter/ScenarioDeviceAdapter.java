/*
 * Backs a list of devices in a scene, one row per ControlStatus, showing its name, role, on/off
 * icon and a color swatch. Tapping the icon sends a power or RGB command to the mesh node and
 * flips the row's enabled flag. Tapping delete goes through removeDevice, which confirms with a
 * dialog, deletes the device's rows from the store, removes it from the scene's members and drops
 * the row. The list passed in is kept as is, so removals also change the caller's list.
 * selectedDevice is one stored-device cache shared by every row and reloaded whenever a different
 * row is tapped.
 */
package com.pelnovex.smartmesh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterex.csrmesh2.LightControl;
import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.ControlStatus;
import com.pelnovex.smartmesh.model.GroupInfo;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class ScenarioDeviceAdapter extends BaseAdapter {

    /**
     * The caller's list itself, not a copy; a null argument becomes an empty list, so the count is
     * never taken on null.
     */
    private ArrayList<ControlStatus> devices;
    private DatabaseManager deviceStore;
    private Context context;
    /**
     * Holds the dialog that is open so its button listeners can dismiss it; each call to
     * removeDevice replaces it.
     */
    private MessageDialog dialog;
    /**
     * Stored record of the device tapped last; its appearance, not the row's, decides which
     * command is sent.
     */
    private BaseFrame selectedDevice;

    public ScenarioDeviceAdapter(Context context, ArrayList<ControlStatus> devices) {
        this.context = context;
        this.deviceStore = DatabaseManager.getInstance(context);
        if (devices != null) {
            this.devices = devices;
        } else {
            this.devices = new ArrayList<>();
        }
    }

    /**
     * Asks for confirmation first. On yes, it deletes the device's scenario rows, then drops its
     * node id from the members of the scene whose id equals the device's scene id.
     */
    private void removeDevice(final ControlStatus device) {
        dialog = new MessageDialog(context, "", context.getResources().getString(R.string.remove_device_from_scene_text));
        dialog.setPositiveButton(context.getResources().getString(R.string.yes_text), new View.OnClickListener
                () {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Scene members are edited only when this delete reports success.
                boolean isOk = deviceStore.deleteScenarioByDeviceId(device.getDeviceId());
                if (isOk) {
                    int sceneId = device.getSceneId();
                    GroupInfo info = deviceStore.getSceneById(sceneId);
                    if (info != null) {
                        int[] members = info.getMembers();
                        // An empty member array is neither filtered nor saved again.
                        if (members.length > 0) {
                            // The loop copies every other id in order and the copy is cut to
                            // their count; for example, {3, 7, 9} without 7 becomes {3, 9}.
                            int[] tempMembers = new int[members.length];
                            int index = 0;
                            for (int memberId : members) {
                                if (memberId != device.getDeviceId()) {
                                    tempMembers[index] = memberId;
                                    index++;
                                }
                            }
                            info.setMembers(Arrays.copyOf(tempMembers, index));
                            deviceStore.saveScene(info);
                        }
                    }
                }
                // The row leaves the list whether or not the store delete succeeded.
                devices.remove(device);
                // Qualified with the outer class because "this" here is the click listener.
                ScenarioDeviceAdapter.this.notifyDataSetChanged();
            }
        });
        dialog.setNegativeButton(context.getResources().getString(R.string.cancel_text), new
                View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public ControlStatus getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so after a removal each later row's id shifts down by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DeviceViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_scenrio_adapter_item, null);
            holder = new DeviceViewHolder();
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name_tv);
            holder.roleType = (TextView) convertView.findViewById(R.id.role_type_tv);
            holder.switchState = (ImageView) convertView.findViewById(R.id.scenario_switch_state_iv);
            holder.deleteButton = (Button) convertView.findViewById(R.id.scenario_delete_btn);
            holder.colorSelect = (ImageView) convertView.findViewById(R.id.scenario_color_select_iv);
            // The holder is stored on the view so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        // Captured as final for the listeners below; they are set again on every bind, so a
        // recycled row acts on its current item and not on the one it last showed.
        final ControlStatus device = getItem(position);

        holder.deviceName.setText(device.getDeviceName());
        // Role 1212 shows the administrator label; any other value shows guest.
        holder.roleType.setText(device.getRole() == 1212 ? context.getString(R
                .string.administrator) : context.getString(R.string.guest));

        if (device.isEnabled()) {
            holder.switchState.setBackgroundResource(R.drawable.device_item_light_bright);
        } else {
            holder.switchState.setBackgroundResource(R.drawable.device_item_light_drak);
        }

        // Writes the raw channel values to the log under tag "apps" each time a row is bound.
        Log.e("apps", "getView  red = " + device.getRed() + "  blue = " + device.getBlue() + "  green" +
                " = "
                + device.getGreen());

        // When all three channel fields are zero, no RGB color is stored. A non-zero effect
        // then shows the effects background; otherwise the swatch is black when off and white when
        // on.
        if (device.getRed() == 0 && device.getGreen() == 0 && device.getBlue() == 0) {
            if (device.getEffect() != 0) {
                holder.colorSelect.setBackground(context.getResources().getDrawable(R.drawable
                        .scenario_effects_bg));
            } else {
                if (!device.isEnabled()) {
                    holder.colorSelect.setBackgroundColor(Color.BLACK);
                } else {
                    holder.colorSelect.setBackgroundColor(Color.WHITE);
                }
            }
        } else {
            int color;
            // Appearance 16483 uses fixed swatches. Blue 0 is checked first, then red 0;
            // anything else gets the third color.
            if (device.getAppearance() == 16483) {
                // For example, red 10 with blue 0 gives (239, 239, 244), and red 0 with blue 5
                // gives (255, 130, 54).
                int red = (int) device.getRed();
                if ((int) device.getBlue() == 0) {
                    color = Color.rgb(239, 239, 244);
                } else if (red == 0) {
                    color = Color.rgb(255, 130, 54);
                } else {
                    color = Color.rgb(255, 249, 83);
                }
                holder.colorSelect.setBackgroundColor(color);
            } else if (device.getAppearance() == 8289) {
                holder.colorSelect.setBackgroundColor(Color.WHITE);
            } else {
                // In other appearances, red, green and blue are each in 0-255.
                // For example, 255, 128, 0 gives 0xFFFF8000.
                color = Color.rgb((int) device.getRed(), (int) device.getGreen(), (int) device.getBlue());
                holder.colorSelect.setBackgroundColor(color);
            }
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeDevice(device);
            }
        });

        holder.switchState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current state is read from the row's model, so each tap turns it to the
                // other state.
                boolean isOn = device.isEnabled();
                // The stored device is cached and fetched again only when its device id no longer
                // matches this row's device id.
                if (selectedDevice == null || selectedDevice.getDeviceId() != device.getDeviceId()) {
                    selectedDevice = deviceStore.getDeviceById(device.getDeviceId());
                }
                if (isOn) {//turn off
                    // Only the icon is updated here and notifyDataSetChanged is not called, so the
                    // rest of the row keeps what it showed.
                    holder.switchState.setBackgroundResource(R.drawable.device_item_light_drak);
                    PowerMode powerMode = PowerMode.OFF;
                    // Devices with appearance 16483 are switched off with a color command instead of
                    // a power command.
                    if (selectedDevice.getAppearance() == 16483) {
                        // Cold goes into the red channel and warm into blue; Color.rgb shifts the
                        // values without masking them, so each must stay in 0-255 to stay in its
                        // own channel.
                        int color = Color.rgb(selectedDevice.getColdValue(), 0, selectedDevice.getWarmValue());
                        LightControl.setLightRgb(selectedDevice.getDeviceId(), color, 0, false);
                    } else {
                        PowerControl.setPowerState(selectedDevice.getDeviceId(), powerMode, false);
                    }
                    // Off sets the stored switch state to 1 and on sets it to 0; only the
                    // in-memory record changes here.
                    selectedDevice.setSwitchState(1);
                    device.setEnabled(false);
                } else {// turn on
                    holder.switchState.setBackgroundResource(R.drawable.device_item_light_bright);
                    // Devices with appearance 8289 are switched on with a pure blue color command;
                    // all others get a power command.
                    if (selectedDevice.getAppearance() == 8289) {
                        int color;
                        color = Color.rgb(0, 0, 255);
                        // Sends pure blue, 0x0000FF with full alpha, as the on command.
                        LightControl.setLightRgb(selectedDevice.getDeviceId(), color, 1, false);
                    } else {
                        PowerMode powerMode = PowerMode.ON;
                        PowerControl.setPowerState(selectedDevice.getDeviceId(), powerMode, false);
                    }
                    selectedDevice.setSwitchState(0);
                    device.setEnabled(true);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the views of one row; one instance is attached to each inflated row view as its tag.
     */
    public static class DeviceViewHolder {
        public TextView deviceName;
        public TextView roleType;
        public ImageView switchState;
        public Button deleteButton;
        public ImageView colorSelect;
    }

}
