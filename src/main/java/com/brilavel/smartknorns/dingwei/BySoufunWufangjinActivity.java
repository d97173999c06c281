/*
 * City picker built without a layout file: a ListView over a fixed list of ten city names. A tap
 * saves the name as the weather location, returns it to the caller and closes the screen.
 */
package com.brilavel.smartknorns.dingwei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;

/**
 * 选择城市: 保存为天气地区, 以 resultCode 1 和 "cityName" 返回.
 */
public class BySoufunWufangjinActivity extends Activity {

	private static final String[] CITYS = { "北京", "上海", "广州", "深圳", "杭州", "南京", "武汉", "成都", "重庆", "西安" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, CITYS));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes CITYS directly because the adapter shows that same array in
				// order.
				LocalInfoUtil.saveValue(BySoufunWufangjinActivity.this, "air_weather", "weatherLocal", CITYS[position]);
				Intent data = new Intent();
				data.putExtra("cityName", CITYS[position]);
				// Result code 1 marks a choice; leaving with Back gives the default canceled
				// result and no extra.
				setResult(1, data);
				finish();
			}
		});
		setContentView(listView);
	}
}
