/*
 * First setup-help screen, set up by the devicetype extra: it picks a title, explanation and
 * device image per type, and a flashLight thread alternates two drawables every second. The thread
 * posts each drawable id to handler, which sets it as lightView's background on the UI thread.
 * Next opens DeviceConfigureNewActivity when Wi-Fi is connected, or ConfigHelp2Activity otherwise,
 * passing devicetype and closing this screen. onDestroy sets isStop, which ends the thread's loop
 * after its current sleep.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class ConfigHelpActivity extends Activity implements View.OnClickListener {
	String deviceType="";
	private TextView mini_title;
	private TextView config_explain;
	private RelativeLayout air_config_explain;
	private TextView mini_config_help;
	private ImageView mini_config_cancel;
	private ImageView mini_config_next;
	private ImageView lightView;
	private Handler handler;
	/**
	 * Shared with the flashLight thread: it is set in onDestroy and checked once per loop pass, so
	 * the thread stops within about one second.
	 */
	private boolean isStop = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the thread starts; arg2 == 1 marks a drawable message and arg1 carries
		// the drawable resource id.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg2==1)
				{
				 lightView.setBackgroundResource(msg.arg1);
				}
			}
			
		};
		setContentView(R.layout.config_firstpage);
		deviceType = getIntent().getStringExtra("devicetype");
		//取控件设置数据
		mini_title = (TextView) findViewById(R.id.mini_config_title);
		mini_config_help = (TextView) findViewById(R.id.mini_config_help);
		mini_config_cancel = (ImageView) findViewById(R.id.mini_config_cancel);
		mini_config_next = (ImageView) findViewById(R.id.mini_config_next);
		config_explain = (TextView) findViewById(R.id.config_explain);
		air_config_explain = (RelativeLayout) findViewById(R.id.air_config_explain);
		// 监听
		mini_config_help.setOnClickListener(this);
		mini_config_cancel.setOnClickListener(this);
		mini_config_next.setOnClickListener(this);
		lightView = (ImageView) findViewById(R.id.mini_config_light);
		// getStringExtra returns null when the extra is absent, and equals would then throw; an
		// unlisted type keeps the layout's defaults.
		if(deviceType.equals("mini")){
			lightView.setBackgroundResource(R.drawable.cofing_povo_light);
		}else if (deviceType.equals("mul_device")) {
			mini_title.setText("确认加湿器已接入电源");
			lightView.setBackgroundResource(R.drawable.config_help_21);
		}else if (deviceType.equals("mic_mul_device")) {
			mini_title.setText("确认加湿器已接入电源");
			lightView.setBackgroundResource(R.drawable.config_help_31);
		}else if (deviceType.equals("mic_mul_new_device")) {
			mini_title.setText("确认加湿器已接入电源");
			lightView.setBackgroundResource(R.drawable.config_help_new1);
		}else if (deviceType.equals("air_device")) {
			config_explain.setVisibility(View.GONE);
			air_config_explain.setVisibility(View.VISIBLE);
			mini_title.setText("确认空气净化器已接入电源");
			lightView.setBackgroundResource(R.drawable.config_help_light_55);
		}
		else if (deviceType.equals("foot_bath")) {
			config_explain.setVisibility(View.VISIBLE);
			config_explain.setText(getResources().getString(R.string.config_explain_foottub));
			air_config_explain.setVisibility(View.GONE);
			mini_title.setText(getResources().getString(R.string.foot_bath_config));
			lightView.setBackgroundResource(R.drawable.config_help_light_55);
		}
		// Started after lightView is assigned, because the handler writes to it on every message.
		new flashLight().start();
	}

	@Override
	protected void onDestroy() {
		// 停止闪烁线程
		isStop = true;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 取消
		case R.id.mini_config_cancel:
			finish();
			break;
		// 下一步
		case R.id.mini_config_next:
			System.out.println("connection==" + NetUtil.isWifiConnected(this));
			// Both branches pass devicetype on and finish, so back does not return to this screen.
			if (NetUtil.isWifiConnected(this)) {
				Bundle bundle = new Bundle();
				bundle.putString("devicetype", deviceType);
				Intent i = new Intent(ConfigHelpActivity.this,
						DeviceConfigureNewActivity.class);
				i.putExtras(bundle);
				startActivity(i);
				finish();
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("devicetype", deviceType);
				Intent i = new Intent(ConfigHelpActivity.this,
						ConfigHelp2Activity.class);
				i.putExtras(bundle);
				startActivity(i);
				finish();
			}
			break;
		}

	}

	
	// 使图片闪烁的线程
	class flashLight extends Thread {
		/**
		 * Holds two drawable ids for the device type; run alternates between index 1 and index 0.
		 */
		private List<Integer> list = new ArrayList<Integer>();
		private boolean flag = true;

		/**
		 * Reads deviceType at construction; an unlisted type leaves the list empty, and run's
		 * list.get(1) would then throw IndexOutOfBoundsException.
		 */
		public flashLight() {
			if (deviceType.equals("mini")) {
				list.add(R.drawable.cofing_povo_light);
				list.add(R.drawable.cofing_povo);
			} else if(deviceType.equals("mul_device")){
				list.add(R.drawable.config_help_21);
				list.add(R.drawable.config_help_22);
			} else if(deviceType.equals("mic_mul_device")){
				list.add(R.drawable.config_help_31);
				list.add(R.drawable.config_help_32);
			} else if(deviceType.equals("mic_mul_new_device")){
				list.add(R.drawable.config_help_new1);
				list.add(R.drawable.config_help_new2);
			} else if(deviceType.equals("air_device")){
				list.add(R.drawable.config_help_light_55);
				list.add(R.drawable.config_help_55);
				
			}
			else if(deviceType.equals("foot_bath")){
				list.add(R.drawable.foottub_on);
				list.add(R.drawable.foottub_off);
				
			}
		}

		@Override
		public void run() {
			// flag starts true, so the first message shows index 1; for "mini", onCreate showed
			// cofing_povo_light (index 0), so the image first changes to cofing_povo and switches
			// back a second later.
			while (!isStop) {
				if (flag) {
					Message message = new Message();
					message.arg1 = list.get(1);
					message.arg2 = 1;
					handler.sendMessage(message);
				} else {
					Message message = new Message();
					message.arg1 = list.get(0);
					message.arg2 = 1;
					handler.sendMessage(message);

				}
				// An interrupted sleep is ignored; only isStop ends the loop.
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				flag = !flag;
			}
		}

	}
}
