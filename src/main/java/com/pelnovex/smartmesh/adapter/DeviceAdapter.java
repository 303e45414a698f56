/*
 * Shows a list of mesh devices, one row per BaseFrame. getView inflates a row or reuses a recycled
 * one, and a holder kept in the view's tag caches the row's child views. Each bind fills the name
 * and the role label, picks the icon from the device's appearance and switch state, and shows or
 * hides the group name. Tapping the icon sends a power command through PowerControl and flips the
 * device's stored switch state. notifyDataSetChanged then rebinds the rows, so the icon is drawn
 * again from that new state.
 */
package com.pelnovex.smartmesh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.device.BaseFrame;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter
{
	private Context	context;

	/**
	 * A non-null list is kept by reference, so the caller's list and this adapter share the same
	 * BaseFrame objects, and a tap's setSwitchState changes them for both.
	 */
	private ArrayList<BaseFrame> devices;

	private DatabaseManager manager;

	/**
	 * A null devices list becomes an empty list, so getCount returns 0 and no rows are drawn.
	 */
	public DeviceAdapter(Context context, ArrayList<BaseFrame> devices)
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
	}

	@Override
	public BaseFrame getItem(int position)
	{
		// ArrayList.get throws IndexOutOfBoundsException for a position outside 0 to getCount() -
		// 1.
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
		// The id is the row position, not the device id, so the same device gets a different id if
		// rows before it are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		DeviceViewHolder holder;
		// convertView is null only when there is no recycled row to reuse. In that case the layout
		// is inflated with no parent, and each child view is looked up once.
		if(convertView == null){
			view = LayoutInflater.from(context)
					.inflate(R.layout.fragment_devices_adapter_item, null);
			holder = new DeviceViewHolder();
			holder.stateIcon = (ImageView) view.findViewById(R.id.device_switch_state_iv);
			holder.nameText = (TextView) view.findViewById(R.id.device_name_tv);
			holder.roleText = (TextView) view.findViewById(R.id.role_type_tv);
			holder.groupText = (TextView) view.findViewById(R.id.group_name_tv);
			holder.groupLayout = (LinearLayout) view.findViewById(R.id.group_name_of_device_layout);
			// Storing the holder in the tag lets a reused row skip the findViewById lookups.
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (DeviceViewHolder) view.getTag();
		}

		// Declared final so the click listener below captures this row's device for the current
		// bind.
		final BaseFrame device = devices.get(position);
		holder.nameText.setText(device.getName());
		// 1212 marks the administrator role
		holder.roleText.setText(device.getRoleType() == 1212 ?
				context.getString(R.string.administrator) : context.getString(R.string.guest));
		// switch state 1 shows the normal icon, any other state the pressed one
		if (device.getSwitchState() == 1)
		{
			// The appearance picks the drawable. 4196, 8292, 16484 and 57444 share the switch box
			// drawable. 32873 and 32880 use their _normal drawables in both switch-state branches.
			switch (device.getAppearance())
			{
				// An appearance not listed in this switch sets no background, so a reused row
				// keeps the icon from the device it showed before.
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
			// This switch covers the same appearances with the pressed drawables. For example,
			// appearance 8289 with switch state 0 gets gkl_mesh_box_press.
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
		// Only a null group name hides the group layout. An empty name still shows the layout,
		// with blank text.
		if(device.getGroupName() != null){
			holder.groupText.setText(device.getGroupName());
			holder.groupLayout.setVisibility(View.VISIBLE);
		}else {
			// Hiding the layout here stops a reused row from showing the group of the device it
			// last displayed. groupText keeps its old text, but that text is not visible.
			holder.groupLayout.setVisibility(View.GONE);
		}

		// A new listener replaces the old one on every bind, so a reused icon acts on the current
		// device and not on the device it last showed.
		holder.stateIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap flips the switch state between 0 and 1. State 0 sends PowerMode.OFF and stores 1; any other
				// state sends PowerMode.ON and stores 0. The third setPower argument is always false
				// here.
				if (device.getSwitchState() == 0)
				{
					PowerControl.setPowerState(device.getDeviceId(), PowerMode.OFF, false);
					device.setSwitchState(1);
				}
				else
				{
					PowerControl.setPowerState(device.getDeviceId(), PowerMode.ON, false);
					device.setSwitchState(0);
				}
				// Redraws every row so this icon is chosen again from the new switch state.
				notifyDataSetChanged();
			}
		});
		// Whether the row was newly inflated or reused, the view returned here is fully bound to
		// the device at this position.
		return view;
	}
	/**
	 * Holds direct references to one row's child views. One instance is created per inflated row
	 * and reused each time that row is rebound.
	 */
	private static class DeviceViewHolder{
		public ImageView stateIcon;
		public TextView nameText;
		public TextView roleText;
		public TextView groupText;
		public LinearLayout groupLayout;
	}
}
