package com.pelnovex.smartmesh.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.fragment.GroupEditFragment;
import com.pelnovex.smartmesh.model.device.BaseFrame;
import com.pelnovex.smartmesh.view.MessageDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Adapter for editing the group groupId. Each row shows a device with a power icon and a check box,
 * and check changes are passed to listener.
 */
public class GroupDeviceAdapter extends BaseAdapter
{
	private Context context;

	private ArrayList<BaseFrame> devices;

	private DatabaseManager manager;

	private MessageDialog dialog;
	private Queue<Integer> selectedIds;

	private int groupId;

	private GroupEditFragment.DeviceCheckListener listener;

	/**
	 * Null devices or selectedIds become empty collections. Non-null ones are kept by reference,
	 * so isSelected() reads the caller's queue of selected device ids.
	 */
	public GroupDeviceAdapter(Context context, ArrayList<BaseFrame> devices, Queue<Integer> selectedIds, int groupId,
							  GroupEditFragment.DeviceCheckListener listener)
	{
		this.context = context;
		manager = DatabaseManager.getInstance(context);
		if (devices != null)
		{
			this.devices = devices;
		}
		else
		{
			this.devices = new ArrayList<BaseFrame>();
		}
		if (selectedIds != null)
		{
			this.selectedIds = selectedIds;
		}
		else
		{
			this.selectedIds = new LinkedList<>();
		}
		this.groupId = groupId;
		this.listener = listener;
	}

	/**
	 * Keeps at most one dialog: an open one is dismissed before the field is replaced. The yes
	 * button only closes it, and cancelListener becomes the negative button's action.
	 */
	private void showDialog(String message, View.OnClickListener cancelListener)
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
		dialog = new MessageDialog(context, "", message);
		dialog.setPositiveButton(context.getString(R.string.yes_text), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(context.getString(R.string.cancel_text), cancelListener);
		dialog.show();
	}

	/**
	 * Linear scan of selectedIds by device id. The comparison unboxes each Integer, so a
	 * null entry throws NullPointerException.
	 */
	private boolean isSelected(int id)
	{
		for (Integer i : selectedIds)
		{
			if (id == i)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public BaseFrame getItem(int position)
	{
		return devices.get(position);
	}

	@Override
	public int getCount()
	{
		return devices.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		final GroupDeviceViewHolder holder;
		if(convertView == null){
			view = LayoutInflater.from(context).inflate(R.layout.fragment_group_devices_adapter_item, null);
			holder = new GroupDeviceViewHolder();
			holder.nameText = (TextView) view.findViewById(R.id.device_name_tv);
			holder.roleText = (TextView) view.findViewById(R.id.role_type_tv);
			holder.groupText = (TextView) view.findViewById(R.id.group_name_tv);
			holder.stateIcon = (ImageView) view.findViewById(R.id.device_switch_state_iv);
			holder.selectBox = (CheckBox) view.findViewById(R.id.group_device_select_cb);
			holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_name_of_device_layout);
			holder.itemLayout = (RelativeLayout) view.findViewById(R.id.group_devices_adapter_item_layout);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (GroupDeviceViewHolder) view.getTag();
		}

		final BaseFrame device = devices.get(position);
		holder.nameText.setText(device.getName());

		if(device.getGroupName() != null){
			holder.groupText.setText(device.getGroupName());
			holder.groupLayout.setVisibility(View.VISIBLE);
		}else {
			holder.groupLayout.setVisibility(View.GONE);
		}
		// 1212 marks the administrator role
		holder.roleText.setText(device.getRoleType() == 1212 ?
				context.getString(R.string.administrator) : context.getString(R.string.guest));
		// Switch state 1 sends PowerMode.ON and stores 0; any other state sends PowerMode.OFF and stores 1. The third
		// setPower argument is true whenever the connection type is not BLUETOOTH.
		holder.stateIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (device.getSwitchState() == 1)
				{
					device.setSwitchState(0);
					PowerControl.setPowerState(device.getDeviceId(), PowerMode.ON, ConnectionManager.getInstance().getConnectionType() != ConnectionType.BLUETOOTH);
				}
				else
				{
					device.setSwitchState(1);
					PowerControl.setPowerState(device.getDeviceId(), PowerMode.OFF, ConnectionManager.getInstance().getConnectionType() != ConnectionType.BLUETOOTH);
				}
				notifyDataSetChanged();
			}
		});
		// switch state 1 shows the normal icon, any other state the pressed one
		if (device.getSwitchState() == 1)
		{
			// Drawables are keyed by appearance. 32873 and 32880 keep their _normal drawables in both
			// switch-state branches.
			switch (device.getAppearance())
			{
				case 4192:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.dp04));
					break;
				case 4196:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box));
					break;
				case 8289:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gkl_mesh_box));
					break;
				case 8292:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box));
					break;
				case 8293:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gkl_vcc_radar_mesh_box));
					break;
				case 12386:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gkl_vcc_mesh_box));
					break;
				case 16483:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.panel_light));
					break;
				case 16484:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box));
					break;
				case 20582:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.flow_ligth));
					break;
				case 24679:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.glh));
					break;
				case 28776:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gll_box_normal));
					break;
				case 32873:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.human_sensor_normal));
					break;
				case 32880:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.icon_ir_sensor_normal));
					break;
				case 57444:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box));
					break;
			}
		}else {
			switch (device.getAppearance())
			{
				case 4192:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.dp04_press));
					break;
				case 4196:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box_press));
					break;
				case 8289:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gkl_mesh_box_press));
					break;
				case 8292:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box_press));
					break;
				case 8293:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gkl_vcc_radar_mesh_box_press));
					break;
				case 12386:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gkl_vcc_mesh_box_press));
					break;
				case 16483:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.panel_light_press));
					break;
				case 16484:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box_press));
					break;
				case 20582:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.flow_ligth_press));
					break;
				case 24679:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.glh_press));
					break;
				case 28776:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.gll_box_press));
					break;
				case 32873:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.human_sensor_normal));
					break;
				case 32880:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.icon_ir_sensor_normal));
					break;
				case 57444:
					holder.stateIcon.setBackground(context.getResources().getDrawable(
							R.drawable.switch_mesh_box_press));
					break;
			}
		}
		// A recycled row still holds the previous device's listener, so it is cleared before the
		// restored state is set; restoring it then reports no device to onDeviceChecked.
		holder.selectBox.setOnCheckedChangeListener(null);
		holder.selectBox.setChecked(isSelected(device.getDeviceId()));
		holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only role type 1212 devices may change selection, and other devices are flipped
				// back without telling the listener. CompoundButton does not notify again for a
				// setChecked made inside its own callback, so the flip back does not loop.
				if (device.getRoleType() != 1212)
				{
					buttonView.setChecked(!isChecked);
					return;
				}
				if (listener != null)
				{
					listener.onDeviceChecked(device, buttonView, isChecked);
				}
			}
		});
		// CompoundButton toggles before it runs the click listener. isChecked() below therefore
		// already holds the new state, including the flip back for other protocols.
		holder.selectBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String content;
				View.OnClickListener cancelListener = null;
				if (device.getRoleType() != 1212)
				{
					content = context.getResources().getString(R.string.no_permission_remind_text);
				}
				else
				{
					int[] values = device.getGroupIds();
					// No reminder is shown if values[0] is 0 or this groupId, or if the box was
					// just unchecked. getGroupIds() must have at least one element.
					if (values[0] == groupId || values[0] == 0 || !holder.selectBox.isChecked())
					{
						return;
					}
					content = context.getResources().getString(R.string.device_has_in_group_remind_text);
					// Cancel undoes the selection. The uncheck passes through onCheckedChanged, so
					// the listener also sees the deselection.
					cancelListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							holder.selectBox.setChecked(false);
							dialog.dismiss();
						}
					};
				}
				showDialog(content, cancelListener);
			}
		});

		// This is the same groupIds[0] test as the reminder: rows whose first value is neither 0 nor
		// groupId get the highlight color. The color is set on every bind so recycled rows are
		// reset.
		final int[] groupIds = device.getGroupIds();
		holder.itemLayout.setBackgroundColor(groupIds[0] == groupId || groupIds[0] == 0
				? Color.TRANSPARENT : context.getResources().getColor(R.color.fragment_connection_state_bg_color));
		return view;
	}
	/**
	 * Caches one row's child views so findViewById runs only when a row is inflated.
	 */
	public static class GroupDeviceViewHolder{
		public LinearLayout groupLayout;
		public TextView nameText;
		public TextView roleText;
		public TextView groupText;
		public ImageView stateIcon;
		public CheckBox selectBox;
		public RelativeLayout itemLayout;
	}
}
