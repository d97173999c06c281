/*
 * Draws one row per device map, in list order, with a group heading, an icon dimmed when the
 * device is offline, the title, the names of attached plugins and a status text. A row's group
 * comes from DataUtil.checkMac applied to its mac, and a heading appears only where the group
 * differs from the previous row. setPlugModels must be called before the list is drawn, because
 * getView scans plugModels for every row.
 */
package com.brilavel.smartknorns.adapter;

import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.database.model.DevicePluginModel;

/**
 * 设备列表: 每个设备一行 (与 list 同序). 分组 groupList[0] 为二代设备, groupList[1] 为一代设备,
 * 分组标题画在组内第一行上.
 */
public class DeviceListExpandableAdapter extends BaseAdapter {

	private Context context;
	private List<String> groupList;
	private List<Map<String, Object>> list;
	/**
	 * Plugin records for all devices; getView keeps only those whose mac equals the row's mac.
	 */
	private List<DevicePluginModel> plugModels;

	public DeviceListExpandableAdapter(Context context, List<String> groupList,
			List<Map<String, Object>> list) {
		this.context = context;
		this.groupList = groupList;
		this.list = list;
	}

	public void setPlugModels(List<DevicePluginModel> plugModels) {
		this.plugModels = plugModels;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private int groupOf(int position) {
		// A missing mac becomes the text "null" through string concatenation; a checkMac result of
		// 1 maps to group 1 and every other result maps to group 0.
		return DataUtil.checkMac("" + list.get(position).get("mac")) == 1 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.devicelistadapter_item, parent, false);
		}
		Map<String, Object> map = list.get(position);
		String mac = "" + map.get("mac");
		int group = groupOf(position);
		TextView groupTv = (TextView) convertView.findViewById(R.id.devicelist_group);
		groupTv.setText(groupList.get(group));
		// Example: rows in groups 0, 0, 1 show headings on rows 0 and 2 only; if groups
		// interleave, each new run of a group gets its own heading.
		groupTv.setVisibility(position == 0 || groupOf(position - 1) != group ? View.VISIBLE : View.GONE);
		boolean online = "online".equals(map.get("status"));
		ImageView icon = (ImageView) convertView.findViewById(R.id.devicelist_icon);
		icon.setImageResource(DataUtil.getIcon((Integer) map.get("versionK")));
		icon.setAlpha(online ? 1f : 0.4f);
		String title = "" + map.get("title");
		if ("true".equals(map.get("isNew"))) {
			title += " (新)";
		}
		((TextView) convertView.findViewById(R.id.devicelist_title)).setText(title);
		String plugins = "";
		// Names are joined with spaces and trimmed, so a device with no plugins shows empty text.
		for (DevicePluginModel pm : plugModels) {
			if (mac.equals(pm.getMac())) {
				plugins += pm.getPluginName() + " ";
			}
		}
		((TextView) convertView.findViewById(R.id.devicelist_plugins)).setText(plugins.trim());
		((TextView) convertView.findViewById(R.id.devicelist_status)).setText(online ? "在线" : "离线");
		convertView.setContentDescription(mac);
		return convertView;
	}
}
