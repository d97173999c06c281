/*
 * Lets the user start or cancel a countdown shutdown on an air cleaner whose mac arrives in the
 * launching intent. On resume a one-shot timer requests the device's current state. Replies come
 * in through any of three listener callbacks, are filtered by device mac and posted to the
 * handler, which parses them into mAirDataModel and redraws. Only after such a reply is
 * isGetInfoOk set; the start/cancel image then builds a command that copies the device's other
 * fields and flips the timer bits. The header's back button returns the final timing state as
 * result code 2.
 */
package com.brilavel.smartknorns.activity.AirCleaner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.AirDataModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.SendDataUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * Implements Handler.Callback so replies and timer ticks all end up in handleMessage on the main
 * thread, keyed by Message.arg1: 111 for a device reply, 323 to request state, 324 to reload the
 * stored device.
 */
public class AirTimingActivity extends RootActivity implements
		Handler.Callback, View.OnClickListener, NumberPicker.OnValueChangeListener,
		MinaListener, MinaResponseTimeOutListener {
	private Handler handler;
	private SuperProgressDialog myDialog;

	private DeviceModel model;
	private Context mContext;
	/**
	 * Set in onCreate and onStart and cleared in onStop; while false, replies are dropped both in
	 * doReceviMsg and in handleMessage.
	 */
	private boolean isActivityOpen;

	private boolean isDirect;

	private String mac;
	private String pwd;

	private MinaHandler minaHandler;
	/**
	 * Gate for the start/cancel button: reset to false on each onResume and set only when a
	 * matching reply arrives, so a press needs a reply received since the latest resume.
	 */
	private boolean isGetInfoOk;

	private NumberPicker tpPicker;
	private TextView timing_time;
	private ImageView timingImage;

	private String phoneMac;
	private boolean isTiming;
	/**
	 * Hours shown in the countdown text; seeded from the intent, replaced by the device's reported
	 * timing time in updateStatus, and returned to the caller on back.
	 */
	private int timingTime;

	private AirDataModel mAirDataModel;

	private String tSwitch;
	private int Timelong;
	/**
	 * Hours chosen on the picker; starts at 1 to match the picker's initial value, because
	 * onValueChange fires only when the value changes.
	 */
	private int time=1;

	private TimerTask mTimerTask;
	private Timer mTimer;
	private SendDataUtil mSendDataUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		handler = new Handler(this);
		initData();
		handler = new Handler(this);
		minaHandler = new MinaHandler(this, this);
		phoneMac = NetUtil.getMacAddress(mContext);
		// Normalized to lower case with dashes, e.g. AA:BB becomes aa-bb, and used as the sender
		// field in network commands.
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
		isActivityOpen = true;
		setContentView(R.layout.timing_shutdown_layout);
		initCommonHeader(getResources().getString(R.string.timing_shutdown_title));
		initView();

	}

	private void initView() {
		tpPicker = (NumberPicker) findViewById(R.id.tpPicker);
		timing_time = (TextView) findViewById(R.id.timing_time);
		timingImage = (ImageView) findViewById(R.id.timingImage);
		// The picker allows 1 to 12 hours, so zero cannot be chosen as a timing time.
		tpPicker.setMaxValue(12);
		tpPicker.setMinValue(1);
		tpPicker.setValue(1);
		tpPicker.setOnValueChangedListener(this);

		timingImage.setOnClickListener(this);
		setStatus();
	}

	private void getCurrentData() {
		 // Builds a fixed status-query frame whose third field is the device type derived from the
		 // model's version, then appends the HexAddition result over the frame and the trailer FA.
		 String order = "F1" + "B0" + mSendDataUtil.getType(model.getVersion()) + "E2" + "00" + "00" + "0000" + "000000";
		 String hex = mSendDataUtil.HexAddition(order);
		 String send = order + hex + "FA";
		// Sent only when the network is up; otherwise no query goes out, isGetInfoOk stays false
		// and the button keeps showing the wait alert.
		if (NetUtil.isNetConnect()) {
			String cmd = "wan_phone%" + phoneMac + "%"+model.getPassword()+"%"+send+ "%trans_req";
			String userJID = mac
					+ "@kankun-smartplug.com";
			Smart2Thread s2t = new Smart2Thread(cmd, userJID,
					mContext, phoneMac, null, model, "",
					minaHandler);
			s2t.start();
		}
	}

	/**
	 * While a timer runs the picker is hidden and the image becomes the cancel icon; otherwise the
	 * picker returns and the image becomes the start icon.
	 */
	private void setStatus() {
		if (isTiming) {
			tpPicker.setVisibility(View.GONE);
			timing_time.setVisibility(View.VISIBLE);
			timing_time.setText(timingTime+getResources().getString(R.string.hours_after_shutdown));
			timingImage.setImageResource(R.drawable.timing_cancel_time);
		} else {
			timing_time.setVisibility(View.GONE);
			tpPicker.setVisibility(View.VISIBLE);
			timing_time.setText("--");
			timingImage.setImageResource(R.drawable.timing_start_time);
		}
	}

	// 初始化数据
	private void initData() {
		mSendDataUtil = new SendDataUtil();
		// 获取传值
		Bundle mBundle = this.getIntent().getExtras();
		mac = mBundle.getString("mac");
		pwd = mBundle.getString("pwd");
		isDirect = mBundle.getBoolean("isDirect");
		isTiming = mBundle.getBoolean("isTiming");
		timingTime = mBundle.getInt("timingTime");

		model = DeviceDao.getDeviceByMac(mContext, mac);
	}

	private void updateStatus() {
		if (mAirDataModel != null) {
			String productType = mAirDataModel.getProductType();
			// A reply without a product type is ignored and the previous UI state stays.
			if (productType != null && !"".equals(productType)) {
				tSwitch = mSendDataUtil
						.HexToBinary(mAirDataModel.getTimingSwitch());
				Timelong = mSendDataUtil.HexToDec(mAirDataModel
						.getTimingTime());
				timingTime = Timelong;
				// Reads characters 6 and 7 of the binary string, so it must be at least eight
				// characters long; a pair other than 00 or 01 leaves isTiming as it was.
				char tSwitchCh7 = tSwitch.charAt(6);
				char tSwitchCh8 = tSwitch.charAt(7);
				String tSwitchStatus = String.valueOf(tSwitchCh7)
						+ String.valueOf(tSwitchCh8);
				if ("00".equals(tSwitchStatus)) { // 没开定时，反馈的定时开关是0
					isTiming = false;
				} else if ("01".equals(tSwitchStatus)) { // 开了定时，反馈的定时关是1
					isTiming = true;
				}
				setStatus();
			}
		}
	}

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderrightbtn.setVisibility(View.GONE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the final timing state to the caller under result code 2 before
				// finishing.
				Bundle bd = new Bundle();
				bd.putBoolean("isTiming", isTiming);
				bd.putInt("timingTime", timingTime);
				Intent intent = new Intent();
				intent.putExtras(bd);
				setResult(2, intent);
				finish();
			}
		});
	}

	/**
	 * Toggles the device timer based on the latest reply. If the low two switch bits are not 01
	 * they become 01 and the picker hours are sent as the timing time; otherwise they become 00
	 * and the device's current timing time is echoed back. The upper six bits and the brand, type,
	 * switch and wind fields are copied unchanged. Example: switch bits 00000000 with picker 3
	 * give binStr 000000, 00000001 passed to BinaryToHex, and DecimalismToHex of 3 as the time
	 * field.
	 */
	public void doTiming() {
		if (mAirDataModel != null) {
			// The dialog is dismissed by a reply in handleMessage, by the socket timeout, or by
			// its own 5000 ms timeout.
			showLoadingDialog();
			// 发送开关状态
			String order = null;
		String HexTime=mSendDataUtil.DecimalismToHex(Integer.toString(time));//定时时间
		if(HexTime!=null&&!"".equals(HexTime)){
				tSwitch = mSendDataUtil.HexToBinary(mAirDataModel.getTimingSwitch());
				Timelong = mSendDataUtil.HexToDec(mAirDataModel.getTimingTime());
				char tSwitchCh7 = tSwitch.charAt(6);
				char tSwitchCh8 = tSwitch.charAt(7);
				String tSwitchStatus = String.valueOf(tSwitchCh7)
						+ String.valueOf(tSwitchCh8);
				String binStr = "" + tSwitch.charAt(0) + tSwitch.charAt(1)
						+ tSwitch.charAt(2) + tSwitch.charAt(3)
						+ tSwitch.charAt(4) + tSwitch.charAt(5);
				if (!"01".equals(tSwitchStatus)) { // 没开定时，反馈的定时开关不是01
				// Timer not on (00, or any pair other than 01), so it is switched on with the hours
				// picked on the picker.
				String hextimer=mSendDataUtil.BinaryToHex(binStr + "01");
					 order = "F1" + mAirDataModel.getBrand()
							+ mAirDataModel.getProductType() + "E0"
							+ mAirDataModel.getSwitchSwitch()
							+ mAirDataModel.getWindSpeedOrPattern() + hextimer+HexTime + "000000";
					 LogUtil.logMsg(mContext, "air== order1 = "+order+" HexTime = "+HexTime);
				} else if ("01".equals(tSwitchStatus)) { // 开了定时，反馈的定时关是1
					String hextimer=mSendDataUtil.BinaryToHex(binStr + "00");
					 order = "F1" + mAirDataModel.getBrand()
							+ mAirDataModel.getProductType() + "E0"
							+ mAirDataModel.getSwitchSwitch()
							+ mAirDataModel.getWindSpeedOrPattern() + hextimer+mAirDataModel.getTimingTime() + "000000";
					 LogUtil.logMsg(mContext, "air== order2 = "+order+" HexTime = "+HexTime);
				}
				 // Closed the same way as the query frame: HexAddition result over the order, then
				 // FA.
				 String hexTotal = mSendDataUtil.HexAddition(order);
				 String send = order + hexTotal + "FA";
				// Connected: relays through Smart2Thread to the device's JID, using the password
				// stored on the model.
				if (NetUtil.isNetConnect()) {
					String cmd = "wan_phone%" + phoneMac + "%"+model.getPassword()+"%"+send+ "%trans_req";
					String userJID = mac
							+ "@kankun-smartplug.com";
					 LogUtil.logMsg(mContext, send+"  air====getCurrentData==1332");
					Smart2Thread s2t = new Smart2Thread(cmd, userJID,
							mContext, phoneMac, null, model, "",
							minaHandler);
					s2t.start();
				} else {
					// Offline: the local thread gets the device mac and the pwd from the intent
					// (refreshed by message 324), plus isDirect and the model's IP.
					String cmd = "wan_phone%" + mac + "%" + pwd + "%" + send
							+ "%trans_req";
					String confirmBeforeCmd = "";
					String confirmAfterCmd = "";
					 LogUtil.logMsg(mContext, send+"  air====getCurrentData==1442");
					Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd,
							confirmAfterCmd, handler, 45398, isDirect, mContext,
							model.getIp());
					st.start();
				}
		} else {
			Toast.makeText(mContext, getResources().getString(R.string.failed_timing), Toast.LENGTH_SHORT).show();
		}
		}
	}

	@Override
	public void initHongMiHeader() {
		commonheaderrightbtn.setVisibility(View.GONE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String backMsg = event.msg;
		doReceviMsg(backMsg);
	}

	@Override
	public void receiveMsg(Object data) {
		String bsgMsg = "" + data;
		doReceviMsg(bsgMsg);
	}

	/**
	 * Shared by all three receive channels. A message is accepted only if the activity is open,
	 * its second %-field equals this device's mac and it contains trans_rsp. It is then posted as
	 * arg1 111, so parsing happens on the handler's thread.
	 */
	private void doReceviMsg(String bsgMsg) {
		 LogUtil.logMsg(mContext, "air== 定时===doReceviMsg=back===== "+bsgMsg);
		if (bsgMsg != null) {
			Message message = Message.obtain();
			String[] msgs = bsgMsg.split("%");
			if (isActivityOpen) {
				if (msgs.length >= 2) {
					if (mac.equals(msgs[1])) {
						// 判断是否是回馈信息
						 String in = msgs.length > 3 ? msgs[3] : "";
						if ((bsgMsg.contains("trans_rsp"))) {
							 LogUtil.logMsg(mContext, "air== 定时doReceviMsg  in = "+in);
							message.arg1 = 111;
							message.obj = bsgMsg;
							handler.sendMessage(message);
							isGetInfoOk = true;
						} 
					}
				}
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (isActivityOpen) {
			String backMsg = "" + msg.obj;
			 LogUtil.logMsg(mContext, "air== 定时backMsg1 =111 " + backMsg);
			switch (msg.arg1) {
			case 111:
				if (myDialog != null) {
					myDialog.dismiss();
				}
				isGetInfoOk = true;
				LogUtil.logMsg(mContext, "air==333 ======================================================");
				if (backMsg.contains("trans_rsp")) {
					// Fills mAirDataModel, which doTiming later reads for every field it copies
					// into the command.
					mAirDataModel = mSendDataUtil.getData(mContext, backMsg);
					updateStatus();
				}
				LogUtil.logMsg(mContext, "air==444 ==============================================");
				break;
			// Fired once by the timer scheduled in onResume.
			case 323:
				getCurrentData();
				break;
			// Reloads the device from the database so the title shows its current name and offline
			// commands use its current password.
			case 324:
				DeviceModel newModel = DeviceDao
						.getDeviceByMac(mContext, mac);
				commonheadertitle.setText(newModel.getName());
				model = DeviceDao.getDeviceByMac(mContext, mac);
				pwd = model.getPassword();
				break;
			}
		}
		// Returning false lets the Handler's own handleMessage run as well; for a plain Handler
		// that does nothing.
		return false;
	}

	@Override
	public void doWhenTimeOut(IoSession session) {
		if (myDialog != null) {
			myDialog.dismiss();
		}
		Toast.makeText(mContext, getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timingImage:
			// doTiming builds its command from the latest reply, so the button waits until one has
			// arrived since the last resume.
			if (isGetInfoOk) {
				doTiming();
			} else {
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
						getResources().getString(R.string.ddinfo_get_wait), mContext);
			}

			break;
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		time = newVal;
	}

	@Override
	protected void onStart() {
		isActivityOpen = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		isActivityOpen = false;
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posts 323 once, 2010 ms later, to request the current state. The timer is created only
		// if none exists and is cancelled and cleared in onPause, so each resume schedules one
		// query.
		mTimerTask = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.arg1 = 323;
				handler.sendMessage(message);
			}
		};
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 2010);
		}
		// A fresh reply is needed after each resume before timing can change; message 324 reloads
		// the device record first.
		isGetInfoOk = false;
		Message msg = Message.obtain();
		msg.arg1 = 324;
		handler.sendMessage(msg);

		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

	}

	@Override
	protected void onDestroy() {
		// Writes the model back to the database, including any name or password reloaded by
		// message 324.
		DeviceDao.updateDevice(mContext, model);
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * If nothing dismisses the dialog within 5000 ms, it closes itself and shows a network-timeout
	 * toast.
	 */
	private void showLoadingDialog() {

		myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
				getResources().getString(R.string.waiting),
				getResources().getString(R.string.loading),
				5000, new SuperProgressDialog.OnTimeOutListener() {

					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						myDialog.dismiss();
						Toast.makeText(mContext,
								getResources().getString(R.string.network_timeout),
								Toast.LENGTH_LONG).show();
					}
				});
	}
}
