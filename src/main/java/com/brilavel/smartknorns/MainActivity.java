/*
 * Hosts two tabs in one activity: a click on either tab view calls showTab, which builds each
 * fragment once, swaps it into main_content and marks the matching tab selected. onCreate also
 * starts the LAN listening service after the home tab is shown.
 */
package com.brilavel.smartknorns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.fragment.DeviceFragment;
import com.brilavel.smartknorns.fragment.HomeDeviceFragment;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;

/**
 * 主界面：两个标签页，首页（快捷方式）和设备列表
 */
public class MainActivity extends FragmentActivity implements OnClickListener {

	/**
	 * Index 0 holds the home fragment and index 1 the device fragment; each entry stays null until
	 * its tab is first shown and is reused after that.
	 */
	private Fragment[] tabs = new Fragment[2];
	/**
	 * Starts at -1 so the first showTab(0) call is not skipped by the same-tab check.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabs);
		findViewById(R.id.tab_home).setOnClickListener(this);
		findViewById(R.id.tab_device).setOnClickListener(this);
		showTab(0);
		// 局域网监听，设备发来的报文以广播转给各页面
		startService(new Intent(this, BaseUdpBroadcastService.class));
	}

	@Override
	public void onClick(View v) {
		showTab(v.getId() == R.id.tab_device ? 1 : 0);
	}

	/**
	 * 切换标签页，未建立的页面在第一次显示时建立
	 */
	private void showTab(int index) {
		if (index == current) {
			return;
		}
		if (tabs[index] == null) {
			tabs[index] = index == 0 ? new HomeDeviceFragment() : new DeviceFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.main_content, tabs[index]).commit();
		findViewById(R.id.tab_home).setSelected(index == 0);
		findViewById(R.id.tab_device).setSelected(index == 1);
		current = index;
	}
}
