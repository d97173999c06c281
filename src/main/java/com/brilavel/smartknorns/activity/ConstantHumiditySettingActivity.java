/*
 * Lets the user switch constant-humidity mode on or off for a device and pick a target percentage,
 * then sends that setting as one text command and closes when a reply comes back. onCreate copies
 * the device identity and the last saved state from the launching intent's extras into fields. The
 * switch and seek bar listeners keep constant_humidity_Flag and constant_humidity_value current.
 * The header's right button builds the command from those fields and starts a Smart2Thread.
 * XmppConnectionEvent turns replies into what codes 1 or 2 and posts them to handler, whose
 * handleMessage shows a toast, dismisses the progress dialog and finishes.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import org.apache.mina.core.session.IoSession;

public class ConstantHumiditySettingActivity extends SuperBaseActivity implements
		View.OnClickListener, Handler.Callback, MinaListener,
		MinaResponseTimeOutListener, View.OnLongClickListener,
		SwitchButton.OnChangedListener {

	private String deviceMac;
	private String phoneMac;
	private String devicePwd;

	private SwitchButton open_constant_humidity_switch;

	private TextView humidity_set_value;
	private SeekBar constant_humidity_seekbar;

	private SuperProgressDialog myDialog;

	/**
	 * Target humidity in percent, taken from the seek bar progress or the lastSetValue extra, and
	 * put into the command as is.
	 */
	private int constant_humidity_value;

	private MinaHandler minaHandler;
	/**
	 * Filled with the device MAC and password at the end of onCreate and handed to Smart2Thread.
	 */
	private DeviceModel model = new DeviceModel();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built on the thread running onCreate with this activity as its Callback, so posted
		// messages reach handleMessage on that thread.
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
		setContentView(R.layout.constant_humidity_setting);
		open_constant_humidity_switch = (SwitchButton) this
				.findViewById(R.id.open_constant_humidity_switch);
		humidity_set_value = (TextView) this
				.findViewById(R.id.humidity_set_value);
		constant_humidity_seekbar = (SeekBar) this
				.findViewById(R.id.constant_humidity_seekbar);

		// The bitmap is decoded only to read its width, so that the seek bar is as wide as the
		// povos_red_bar drawable.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.povos_red_bar);
		int width = bmp.getWidth();
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) constant_humidity_seekbar
				.getLayoutParams();
		linearParams.width = width;
		constant_humidity_seekbar.setLayoutParams(linearParams);
		open_constant_humidity_switch.setOnChangedListener(this);
		constant_humidity_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Every progress change overwrites the value to be sent, whether it comes
						// from the user or from setProgress in onCreate.
						constant_humidity_value = progress;
						humidity_set_value.setText(progress + "%");
					}
				});
		initCommonHeader();
		commonheaderrightbtn.setBackgroundColor(getResources().getColor(
				R.color.none_color));
		commonheaderrightbtn.setText(getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(getResources().getColor(
				R.color.white));
		commonheaderrightbtn.setOnClickListener(this);
		commonheadertitle.setText("恒湿");
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// If a key is missing, getBoolean gives false and getInt gives 0. The listeners are
		// already attached, so the setProgress call below runs onProgressChanged with this same
		// value.
		constant_humidity_Flag = bundle.getBoolean("isEnable");
		constant_humidity_value = bundle.getInt("lastSetValue");
		deviceMac = bundle.getString("deviceMac");
		devicePwd = bundle.getString("devicePwd");
		phoneMac = bundle.getString("phoneMac");

		humidity_set_value.setText(constant_humidity_value + "%");
		constant_humidity_seekbar.setProgress(constant_humidity_value);

		if (constant_humidity_Flag == true) {
			open_constant_humidity_switch.setChecked(true);
		} else {
			open_constant_humidity_switch.setChecked(false);
		}
		model.setMac(deviceMac);
		model.setPassword(devicePwd);
	}

	@Override
	public void receiveMsg(Object obj) {

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Both codes dismiss the dialog if one was shown and close the screen. Code 1 reports a
		// reset and code 2 reports success.
		case 1:
			Toast.makeText(this, "加湿器被重置", Toast.LENGTH_LONG).show();
			if (myDialog != null) {
				myDialog.dismiss();
			}
			finish();
			break;
		case 2:
			Toast.makeText(this, "恒湿设置成功", Toast.LENGTH_LONG).show();
			if (myDialog != null) {
				myDialog.dismiss();
			}
			finish();
			break;
		default:
			break;
		}
		// Returning false also runs the Handler's own handleMessage, which does nothing for a
		// plain Handler.
		return false;
	}

	private boolean constant_humidity_Flag = false;
	private Handler handler;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commonheaderrightbtn:
			// The dialog gets 12000 as its timeout. When it times out, only a toast appears: the
			// screen stays open and myDialog keeps its reference.
			myDialog = ShowDialogUtil.showSuperProgressDiaglog(
					ConstantHumiditySettingActivity.this, getResources()
							.getString(R.string.title_alert), "loading", 12000,
					new SuperProgressDialog.OnTimeOutListener() {

						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
							Toast.makeText(
									ConstantHumiditySettingActivity.this,
									""
											+ getResources().getString(
													R.string.timeout),
									Toast.LENGTH_LONG).show();
						}
					});

			// For example, with phoneMac P, devicePwd x, the switch on and value 55, this gives
			// "wan_phone%P%x%open#55%humi".
			String cmd = "wan_phone%" + phoneMac + "%" + devicePwd + "%"
					+ (constant_humidity_Flag == true ? "open" : "close") + '#'
					+ constant_humidity_value + "%humi";

			// The address is the device MAC followed by a fixed domain.
			String userJID = deviceMac + "@kankun-smartplug.com";

			String service = "";

			Smart2Thread sm2 = new Smart2Thread(cmd, userJID, this, phoneMac,
					handler, model, service, minaHandler);
			sm2.start();

			break;

		case R.id.commonheaderleftbtn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void initHongMiHeader() {

	}

	@Override
	public void doReceive(Intent intent) {

	}

	@Override
	public void doWhenTimeOut(IoSession session) {

	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String backMsg = event.msg;
		// "retry" is checked first, so a message that contains retry and also ends with humiack
		// counts as a reset. Any other message is ignored.
		if (backMsg.contains("retry")) {
			Message msg = Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
		} else {
			if (backMsg.endsWith("humiack")) {
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
		switch (wiperSwitch.getId()) {
		case R.id.open_constant_humidity_switch:
			// Only the stored flag changes here. Nothing is sent until the complete button is
			// pressed.
			constant_humidity_Flag = wiperSwitch.getChecked();
			break;
		}
	}

}
