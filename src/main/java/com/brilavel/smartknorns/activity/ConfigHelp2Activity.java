/*
 * Second setup-help screen: when the user confirms and Wi-Fi is connected, it forwards the
 * devicetype extra to DeviceConfigureNewActivity and closes; otherwise it shows a toast, and back
 * just closes it.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.NetUtil;

public class ConfigHelp2Activity extends Activity implements
		View.OnClickListener {
	private ImageButton back;
	private ImageButton alreadyConnection;
	private String deviceType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getStringExtra returns null when the extra is missing, which replaces the "" default.
		deviceType = getIntent().getStringExtra("devicetype");
		setContentView(R.layout.config_secondpage);
		back = (ImageButton) findViewById(R.id.back);
		alreadyConnection = (ImageButton) findViewById(R.id.alreadyConenction);
		back.setOnClickListener(this);
		alreadyConnection.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		Intent i;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.alreadyConenction:
			if (NetUtil.isWifiConnected(this)) {
				bundle = new Bundle();
				bundle.putString("devicetype", deviceType);
				i = new Intent(ConfigHelp2Activity.this,
						DeviceConfigureNewActivity.class);
				i.putExtras(bundle);
				startActivity(i);
				// Finishing here keeps this help screen out of the back stack once configuration
				// starts.
				finish();
			} else
				Toast.makeText(this, "没有连接WLAN", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
