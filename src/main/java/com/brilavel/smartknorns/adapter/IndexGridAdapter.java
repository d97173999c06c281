/*
 * Binds each shortcut map to a grid cell: image, label, type, id, offline overlay, on badge and
 * selection mark. The adapter keeps the list it is given rather than a copy, so move reorders that
 * same list in place for any other holder of it, while refreshData swaps in a new list reference.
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

/**
 * 首页快捷方式格子. 数据是 HomeDeviceFragment 的 dataSourceList (同一个 List).
 */
public class IndexGridAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> data;

	public IndexGridAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
	}

	public void refreshData(List<Map<String, Object>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	/** 拖动排序: 把 from 位置的格子移到 to */
	public void move(int from, int to) {
		// The remove shifts later indices before the add, so to is an index into the shortened
		// list: on [A,B,C], move(0,2) gives [B,C,A] and move(2,0) gives [C,A,B].
		data.add(to, data.remove(from));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.index_grid_item, parent, false);
		}
		Map<String, Object> map = data.get(position);
		String type = "" + map.get("shortcutType");
		// Any value other than "0", including a missing key, counts as online.
		boolean online = !"0".equals("" + map.get("isOnline"));
		((ImageView) convertView.findViewById(R.id.item_image)).setImageResource((Integer) map.get("item_image"));
		((TextView) convertView.findViewById(R.id.item_text)).setText("" + map.get("item_text"));
		((TextView) convertView.findViewById(R.id.shortcutType)).setText(type);
		// ikair 格子的 id 是 ikair 设备号
		((TextView) convertView.findViewById(R.id.id)).setText(
				"" + map.get("ikair".equals(type) ? "relatedid" : "id"));
		convertView.findViewById(R.id.offlineoverlay).setVisibility(online ? View.GONE : View.VISIBLE);
		// The badge needs the cell to be online and isOn to equal "open"; an offline cell never
		// shows it.
		convertView.findViewById(R.id.item_badge).setVisibility(
				online && "open".equals(map.get("isOn")) ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.selectimg).setVisibility(
				"1".equals(map.get("isselected")) ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
