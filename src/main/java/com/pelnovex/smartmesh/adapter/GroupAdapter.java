package com.pelnovex.smartmesh.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterex.csrmesh2.PowerControl;
import com.calterex.csrmesh2.PowerMode;
import com.pelnovex.smartmesh.R;
import com.pelnovex.smartmesh.connection.ConnectionManager;
import com.pelnovex.smartmesh.connection.ConnectionManager.ConnectionType;
import com.pelnovex.smartmesh.database.DatabaseManager;
import com.pelnovex.smartmesh.model.DeviceRecord;

import java.util.ArrayList;

/**
 * Adapter for the group list. Each row shows a DeviceRecord's name, the length of getDeviceIds() as its
 * count, and a power icon. getDeviceIds() must not be null.
 */
public class GroupAdapter extends BaseAdapter
{
	private Context	context;

	private ArrayList<DeviceRecord> groups;

	private DatabaseManager manager;

	public GroupAdapter(Context context, ArrayList<DeviceRecord> groups)
	{
		this.context = context;
		manager = DatabaseManager.getInstance(context);
		if (groups != null)
		{
			this.groups = groups;
		}
		else
		{
			this.groups = new ArrayList<DeviceRecord>();
		}
	}

	/**
	 * Sends the mode to the group's id. The third argument is true whenever the connection
	 * type is not BLUETOOTH.
	 */
	private void setState(DeviceRecord group, PowerMode mode)
	{
		Log.e("apps", "PowerModel.setState  groupId = " + group.getGroupId());
		PowerControl.setPowerState(group.getGroupId(), mode, ConnectionManager.getInstance().getConnectionType() != ConnectionType.BLUETOOTH);
	}

	@Override
	public DeviceRecord getItem(int position)
	{
		return groups.get(position);
	}

	@Override
	public int getCount()
	{
		return groups.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GroupViewHolder holder;
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.fragment_groups_adapter_item, null);
			holder = new GroupViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.group_name_tv);
			holder.countText = (TextView) convertView.findViewById(R.id.devices_count_tv);
			holder.stateIcon = (ImageView) convertView.findViewById(R.id.switch_state_iv);
			convertView.setTag(holder);
		}
		else
		{
			holder = (GroupViewHolder) convertView.getTag();
		}

		final DeviceRecord group = groups.get(position);

		holder.nameText.setText(group.getName());
		holder.countText.setText(group.getDeviceIds().length + "");
		// Switch state 0 shows open, any other value shows close.
		holder.stateIcon.setBackgroundResource(group.getSwitchState() == 0 ? R.drawable.open
				: R.drawable.close);
		holder.stateIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The icon is changed directly rather than through notifyDataSetChanged. State 0
				// sends PowerMode.OFF and stores 1; any other state sends PowerMode.ON and stores 0. The new state
				// is then saved with updateGroupSwitch.
				if (group.getSwitchState() == 0)
				{
					holder.stateIcon.setBackgroundResource(R.drawable.close);
					group.setSwitchState(1);
					setState(group, PowerMode.OFF);
				}
				else
				{
					holder.stateIcon.setBackgroundResource(R.drawable.open);
					group.setSwitchState(0);
					setState(group, PowerMode.ON);
				}
				manager.updateGroupSwitch(group);
			}
		});
		return convertView;
	}
	private static class GroupViewHolder{
		public TextView nameText;
		public TextView countText;
		public ImageView stateIcon;
	}
}
