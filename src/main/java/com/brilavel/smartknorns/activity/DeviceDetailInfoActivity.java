/*
 * Shows one device's details (name, icon, hardware and software version, MAC), reads and toggles a
 * USB or blue-light switch depending on the model version, and runs a firmware check and upgrade.
 * Commands are "%"-separated strings sent on worker threads: Smart2Thread through the Mina
 * handler, or Smart1Thread straight to the device IP. Replies arrive through receiveMsg, doReceive
 * or XmppConnectionEvent, and all of them pass through doBack. doBack turns each reply into a
 * Handler message, so handleMessage updates the UI on the main thread. During an upgrade,
 * checkStatusTimer polls progress once a second and a second timer posts the completion message.
 * isOpen, isCheckStop and zeroProgressCount are shared between those timer threads and the
 * handler.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * Handler codes used here: 3212 switch-state reply, 333 progress-poll tick, 444 progress report,
 * 555 upgrade finished, 1 no newer firmware, 2 newer firmware offered.
 */
public class DeviceDetailInfoActivity extends RootActivity implements  Handler.Callback, MinaListener,MinaResponseTimeOutListener {
	/**
	 * Built in onCreate with this activity as its callback, so worker threads and timer tasks
	 * reach handleMessage on the main thread.
	 */
	private Handler handler;
	/**
	 * One-shot timer that posts 555 after the device reports the download as "ok"; cancelled in
	 * case 555 and in onDestroy.
	 */
	private Timer timer;
	/**
	 * True between onStart and onStop; timer tasks skip posting while it is false, so ticks that
	 * fire in the background are dropped rather than queued.
	 */
	private boolean isOpen;
	/**
	 * Set in onCreate for versions 2 and 5 whose softV compares at or above "SW_VER6.0"; makes
	 * doBack treat the device as reporting progress and picks the update_new6 dialog text.
	 */
	private boolean isShowPoint;
	@Override
	protected void onStart() {
		isOpen = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		isOpen = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling both timers and raising isCheckStop stops further ticks and keeps doBack from
		// scheduling new polls on a destroyed activity.
		if (checkStatusTimer != null) {
			checkStatusTimer.cancel();
			isCheckStop = true;
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	@Override
	public void onResume(){
		super.onResume();
		// Analytics errors here are printed and otherwise ignored.
		try {
       	 MobclickAgent.onResume(this);
        } catch(Exception e) {
               e.printStackTrace();
        }
	}
	@Override
    public  void onPause(){
    	super.onPause();
        MobclickAgent.onPause(this);
    }
	
	private ImageButton update_yc;
	private TextView ddinfo_img ;
	private RelativeLayout ddinfo_update_text ;
	private RelativeLayout ddinfo_set_layout;
	private SwitchButton ddinfo_set_btn;
	/**
	 * mac, pwd and softV come from the intent extras; sversion is filled from field 3 of a
	 * firmware_ack reply before the upgrade dialog shows it.
	 */
	private String mac , pwd , softV,sversion;
	private DeviceModel dm;
	private MinaHandler minaHandler;
	
	private SuperProgressDialog dialgo;
	/**
	 * Last switch state reported by the device ("open" or anything else). While it is null or
	 * empty, a toggle only asks for the current state instead of sending a change.
	 */
	private String setState;
	/**
	 * Once true, doBack stops adding progress polls to checkStatusTimer.
	 */
	private boolean isCheckStop;
	private TextView ddinfo_set_text;
	/**
	 * A new Timer is made on each update tap, because a cancelled Timer cannot schedule again.
	 */
	private Timer checkStatusTimer;
	/**
	 * Counts progress reports whose value is "0"; reset on each update tap.
	 */
	private int zeroProgressCount;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate. "softV" must be present, since the split would
		// throw on null; for example "SW_VER6.0-x" becomes "SW_VER6.0".
		Bundle extras = getIntent().getExtras();
		mac = extras.getString("mac");
		pwd = extras.getString("pwd");
		String hardV = extras.getString("hardV");
		boolean isDirect = extras.getBoolean("isDirect");
		softV= extras.getString("softV").split("-")[0];
		String ddinfo_name = extras.getString("ddinfo_name");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_detail_info);
		// Later code calls dm methods without a null check, so a stored device row for this mac is
		// required.
		dm = DeviceDao.getDeviceByMac(this, mac);
		
		initCommonHeader();
		// Only for model version 56 is the top bar recoloured.
		if(dm.getVersion()== 56){
			commen_top_bar.setBackgroundResource(R.color.pop_txt_color);
		}
		commonheadertitle.setText(getResources().getString(R.string.ddinfo_name_title));
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(com.benteng.smartplugcronus.R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		minaHandler = new MinaHandler(this, this);
		handler = new Handler(this);
		ddinfo_update_text = (RelativeLayout) findViewById(R.id.ddinfo_update_text);
		update_yc = (ImageButton) findViewById(R.id.update_yc);
		TextView ddinfo_img = (TextView) findViewById(R.id.ddinfo_img);
		TextView ddinfo_hardV = (TextView) findViewById(R.id.ddinfo_hardV);
		TextView ddinfo_softV = (TextView) findViewById(R.id.ddinfo_softV);
		TextView ddinfo_mac = (TextView) findViewById(R.id.ddinfo_mac);
		ddinfo_set_text = (TextView) findViewById(R.id.ddinfo_set_text);
		ddinfo_set_layout = (RelativeLayout) findViewById(R.id.ddinfo_set_layout);
		ddinfo_set_btn = (SwitchButton) findViewById(R.id.ddinfo_set_btn);
		// This phone's MAC in lowercase, dash form, e.g. "AA:BB:CC:..." becomes "aa-bb-cc-..."; it
		// identifies the sender in cloud commands.
		final String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		ddinfo_set_btn.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, final boolean checkState) {
				// Versions 2 and 5 expose a USB switch.
				if(dm.getVersion()==2||dm.getVersion()==5){
					if (setState != null && !"".equals(setState)) {
						// When compareVersion(softV, "SW_VER5.9.9", 2) returns true, an alert is
						// shown and the toggle is not sent.
						if(DataUtil.compareVersion(softV, "SW_VER5.9.9", 2)){
							AlertUtil.nomalAlert("提示", "请先将K2固件升级到SW_VER5.9.9或以上", DeviceDetailInfoActivity.this);
							return;
						}
						// 12-second progress dialog; handleMessage dismisses it when the state
						// reply arrives, otherwise it times out with a toast.
						dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
								getResources().getString(R.string.title_alert), "loading", 12000, new SuperProgressDialog.OnTimeOutListener() {
							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								Toast.makeText(DeviceDetailInfoActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
							}
						});

						// Flips the requested state before sending; the device's reply later
						// overwrites setState with its actual state.
						if (setState != null && "open".equals(setState)) {
							setState = "close";
						} else {
							setState = "open";
						}

						// Cloud path: phoneMac as sender through Smart2Thread. Otherwise the
						// command carries the device mac and goes to dm.getIp() port 45398.
						// Example: a state of "close" gives "wan_phone%aa-bb-..%pwd%close%usb".
						if (NetUtil.isNetConnect()&&!isDirect) {
							String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%"+setState+"%usb";

							String userJID = mac + "@device-hub.example";

							new Smart2Thread(cmd, userJID, DeviceDetailInfoActivity.this, phoneMac, handler, dm, "", minaHandler).start();

						} else {
							String cmd = "wan_phone%" + mac + "%" + pwd + "%" + setState+"%usb";
							String confirmBeforeCmd = "";
							String confirmAfterCmd = "";
							new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd,
									handler, 45398, isDirect, DeviceDetailInfoActivity.this, dm.getIp()).start();
						}

					} else {
						// State still unknown: requests the current USB state and tells the user
						// to wait, without changing anything.
						String userJID = mac + "@getDeviceStatus.device-hub.example";
						String usbCMD = "wan_phone%"+ mac + "%" + dm.getPassword() +"%check%usb";
						Smart2Thread s1 = new Smart2Thread(usbCMD, userJID, DeviceDetailInfoActivity.this, phoneMac,
								handler, dm, "getDeviceStatus", minaHandler);
						s1.start();
						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait),
								DeviceDetailInfoActivity.this);
					}

				} else if (dm.getVersion() == 3|| dm.getVersion()==4) {
					// the firmware must be new enough before the blue light can be switched
					if(dm.getVersion()==3){
						// On too-old version-3 firmware the blue state is still requested, so the
						// switch shows the real state, before the alert stops the toggle.
						if(DataUtil.compareVersion(softV, "sv1.0.5", 2)){
							String blueCMD = "wan_phone%"+ mac + "%" + dm.getPassword() +"%check%blue";
							String userJID = mac + "@getDeviceStatus.device-hub.example";
							new Smart2Thread(blueCMD, userJID, DeviceDetailInfoActivity.this, phoneMac,
									handler, dm, "getDeviceStatus", minaHandler).start();
							AlertUtil.nomalAlert("提示", "请先将固件升级到sv1.0.5或以上", DeviceDetailInfoActivity.this);
							return;
						}
					}else{
						if(DataUtil.compareVersion(softV, "sv2.0.8", 2)){
							AlertUtil.nomalAlert("提示", "请先将固件升级到sv2.0.8或以上", DeviceDetailInfoActivity.this);
							return;
						}
					}

					// Same state check, flip and cloud-or-direct send as the USB branch, with a
					// "%blue" suffix.
					if (setState != null && !"".equals(setState)) {
						dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
								getResources().getString(R.string.title_alert), "loading", 12000, new SuperProgressDialog.OnTimeOutListener() {
							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								Toast.makeText(DeviceDetailInfoActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
							}
						});
						if (setState != null && "open".equals(setState)) {
							setState = "close";
						} else {
							setState = "open";
						}
						if (NetUtil.isNetConnect() && !isDirect) {
							String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%" + setState + "%blue";

							String userJID = mac + "@device-hub.example";
							new Smart2Thread(cmd, userJID, DeviceDetailInfoActivity.this, phoneMac, handler, dm, "", minaHandler).start();
						} else {
							String cmd = "wan_phone%" + mac + "%" + pwd + "%" + setState + "%blue";
							String confirmBeforeCmd = "";
							String confirmAfterCmd = "";
							new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd,
									handler, 45398, isDirect, DeviceDetailInfoActivity.this, dm.getIp()).start();
						}
					} else {
						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait),
								DeviceDetailInfoActivity.this);
					}

				}
			}
		});

		ddinfo_hardV.setText(hardV);
		ddinfo_softV.setText(softV.split("-")[0]);
		ddinfo_mac.setText(mac);
		ddinfo_img.setText(ddinfo_name);

		// String.compareTo compares character by character, so the result follows the text order
		// of the version strings.
		if((dm.getVersion()==2||dm.getVersion()==5)&&
				softV.compareTo("SW_VER6.0")>=0){
			isShowPoint=true;
		}

		// Initial state query; the reply ends in "uack" or "blueack" and comes back as message
		// 3212, which fills setState.
		String userJID = mac + "@getDeviceStatus.device-hub.example";
		if(dm.getVersion()==2||dm.getVersion()==5){
			ddinfo_set_text.setText("USB开关");
			String usbCMD = "wan_phone%"+ mac + "%" + dm.getPassword() +"%check%usb";
			Smart2Thread s = new Smart2Thread(usbCMD, userJID, DeviceDetailInfoActivity.this, phoneMac, handler, dm, "getDeviceStatus", minaHandler);
			s.start();
		}else if (dm.getVersion()==3|| dm.getVersion()==4) {
			ddinfo_set_text.setText("蓝灯状态");
			String blueCMD = "wan_phone%"+ mac + "%" + dm.getPassword() +"%check%blue";
			Smart2Thread blueThread = new Smart2Thread(blueCMD, userJID, DeviceDetailInfoActivity.this, phoneMac, handler, dm, "getDeviceStatus", minaHandler);
			blueThread.start();
		}else{
			// Other versions have no switch, so the row is hidden.
			ddinfo_set_layout.setVisibility(View.GONE);
		}

		Resources res = getResources();
		Drawable br_icon = res.getDrawable(DataUtil.getIcon(dm.getVersion()));
		// Bounds must be set for setCompoundDrawables to draw the icon.
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(),
				br_icon.getMinimumHeight());
		ddinfo_img.setCompoundDrawables(null, br_icon, null, null);
		// The update row is shown only when checkMac does not return 1 and the network is
		// connected.
		if( !(DataUtil.checkMac(mac) == 1) && NetUtil.isNetConnect()){
			ddinfo_update_text.setVisibility(View.VISIBLE);
		}else{ 
			ddinfo_update_text.setVisibility(View.GONE);
		}

		update_yc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Resets per attempt. The new timer is not scheduled here: doBack schedules it
				// once the version reply arrives, unless isCheckStop is set.
				zeroProgressCount = 0;
				isCheckStop = false;
				checkStatusTimer = new Timer();
				dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
						getResources().getString(R.string.title_alert), getResources().getString(R.string.loading), 12000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(DeviceDetailInfoActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
				});
				// For versions not listed, cmd stays empty.
				String cmd = "";
				if (dm.getVersion() == 2) {
					cmd = "wan_phone%" + mac + "%" + pwd + "%humi%firmware_version_request";
				} else if (dm.getVersion() == 50) {
					cmd = "wan_phone%" + mac + "%" + pwd + "%humi%firmware_version_request";
				} else if (dm.getVersion() == 51) {
					cmd = "wan_phone%" + mac + "%" + pwd + "%humi8002%firmware_version_request";
				} else if (dm.getVersion() == 4) {
					cmd = "wan_phone%" + mac + "%" + pwd + "%humi%firmware_version_request";
				}else if (dm.getVersion() == 5) {
					cmd = "wan_phone%" + mac + "%" + pwd + "%k2pro%firmware_version_request";
				}else if (dm.getVersion() == 6) {
					cmd = "wan_phone%" + mac + "%" + pwd + "%plc%firmware_version_request";
				}
				
				String userJID = mac + "@getDeviceVersion.device-hub.example";
				// No handler or dm is passed; the version reply returns through the listeners to
				// doBack, which sees a "firmware_ack" ending.
				Smart2Thread sm = new Smart2Thread(cmd, userJID,DeviceDetailInfoActivity.this, "", null, null, "getDeviceVersion", minaHandler);
				sm.start();
			}
		});
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	
	
	/**
	 * Mina response timeout: dismisses any progress dialog and stops progress polling before
	 * showing the timeout toast.
	 */
	public void doWhenTimeOut(IoSession session) {
		
		if(dialgo!=null){
			dialgo.dismiss();
		}
		if(checkStatusTimer!=null){
			checkStatusTimer.cancel();
			isCheckStop = true;
		}
		Toast.makeText(DeviceDetailInfoActivity.this, getResources().getString(R.string.timeout),
				Toast.LENGTH_LONG).show();
	
	}

	@Override
	public void receiveMsg(Object message) {
		// Concatenation turns a null message into the text "null" instead of throwing.
		String bsgMsg = message + "";
		doBack(bsgMsg);
	}

	@Override
	public boolean handleMessage(Message message) {

		String backMsg = message.obj + "";
		// A state reply must split into exactly 5 fields with field 1 equal to this mac. For
		// example, "wan_phone%<mac>%pwd%open%uack" sets setState to "open" and checks the switch.
		if (message.what == 3212 || backMsg.endsWith("uack") || backMsg.endsWith("blueack")) {
			if(dialgo!=null){
				dialgo.dismiss();
			}
			String[] usbStates = backMsg.split("%");
			if (usbStates.length == 5 && usbStates[1].equals(mac)) {
				setState = usbStates[3];
				if ("open".equals(setState)) {
					ddinfo_set_btn.setChecked(true);
				} else {
					ddinfo_set_btn.setChecked(false);
				}
			}
		}else{
			// Other codes return false from the handler; state replies return true.
			switch (message.what) {
			case 333:
				// Each poll tick asks the device, through the cloud, for its firmware status.
				String phoneMac = NetUtil.getMacAddress(
						DeviceDetailInfoActivity.this ).replaceAll(":",  "-").toLowerCase();
				String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%check%firmware";
				String userJID = mac + "@device-hub.example";
				Smart2Thread sm = new Smart2Thread(cmd, userJID,
						DeviceDetailInfoActivity.this, "", null, null, "", minaHandler);
				sm.start();
				break;
			case 444:
				// Field 3 looks like "check#37", so num becomes "37"; "check#ok" gives "ok".
				String [] status = ("" + message.obj).split("%");
				String num = status[3].split("#")[1];
				// give up after more than four reports without progress
				if(num.equals("0")){
					zeroProgressCount++;
				}

				// The fifth zero-progress report in one attempt ends polling and shows a timeout
				// toast.
				if(zeroProgressCount>4){
					if(dialgo!=null ){
						dialgo.dismiss();
					}
					isCheckStop = true;
					checkStatusTimer.cancel();
					zeroProgressCount=0;
					Toast.makeText(DeviceDetailInfoActivity.this,
							"请求超时", Toast.LENGTH_LONG).show();
				}else{
					dialgo.setMessage("已完成"+num+"%");
					// "ok" means the download finished. The wait before 555 depends on the
					// version: 50 s for versions 2 and 5, 80 s for version 6, 8 s otherwise.
					if (num.equals("ok") && dialgo != null) {
						isCheckStop = true;
						if (dm.getVersion() == 2
								|| dm.getVersion() == 5) {
							dialgo.setMessage("正在安装升级固件，请耐心等待...");
							checkStatusTimer.cancel();
							timer = new Timer();
							final TimerTask checkStatusTask = new TimerTask() {
								public void run() {
									if (isOpen) {
										Message message = new Message();
										message.what = 555;
										handler.sendMessage(message);
									}
								}
							};
							// Only the one-shot timer remains; checkStatusTimer was cancelled
							// above, so no more 333 polls run.
							timer.schedule(checkStatusTask, 50000);
						} else if (dm.getVersion() == 6) {
							dialgo.setMessage("固件重启约1~2分钟，期间请勿断电");
							dialgo.setCancelable(true);
							checkStatusTimer.cancel();
							timer = new Timer();
							final TimerTask checkStatusTask = new TimerTask() {
								public void run() {
									if (isOpen) {
										Message message = new Message();
										message.what = 555;
										handler.sendMessage(message);
									}
								}
							};
							timer.schedule(checkStatusTask, 80000);
						} else {
							dialgo.setMessage("设备重启中...");
							checkStatusTimer.cancel();
							timer = new Timer();
							final TimerTask checkStatusTask = new TimerTask() {
								public void run() {
									if (isOpen) {
										Message message = new Message();
										message.what = 555;
										handler.sendMessage(message);
									}
								}
							};
							timer.schedule(checkStatusTask, 8000);
						}
					}
				}
				break;
			// Final step: the one-shot timer is cancelled and, if a dialog exists, it is closed
			// with a completion toast.
			case 555:
				if(timer!=null){
					timer.cancel();
				}
				if (dialgo != null) {
					dialgo.dismiss();
					Toast.makeText(DeviceDetailInfoActivity.this,
							"升级完成", Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				Toast.makeText(DeviceDetailInfoActivity.this,
						getResources().getString(R.string.update_nonew_version), Toast.LENGTH_LONG)
						.show();
				break;

			case 2:
				// Runs only when the user confirms the upgrade offer built below.
				DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dm.getVersion() == 2
								&& softV.substring(6).compareTo("5.6") <= 0) {
							dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
									getResources().getString(R.string.title_alert), getResources().getString(R.string.update), 65000, new SuperProgressDialog.OnTimeOutListener() {
										@Override
										public void onTimeOut(SuperProgressDialog dialog) {
										}
									});
						} else if(!(dm.getVersion()==2||dm.getVersion()==5)){
							dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
									getResources().getString(R.string.title_alert), getResources().getString(R.string.waiting), 85000, new SuperProgressDialog.OnTimeOutListener() {
										@Override
										public void onTimeOut(SuperProgressDialog dialog) {
										}
									});
						}else if(isShowPoint){
							dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
									getResources().getString(R.string.title_alert), getResources().getString(R.string.update_new6), 65000, new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
								}
							});
						} else {
							dialgo = ShowDialogUtil.showSuperProgressDiaglog(DeviceDetailInfoActivity.this,
									getResources().getString(R.string.title_alert), getResources().getString(R.string.update_new), 65000, new SuperProgressDialog.OnTimeOutListener() {
										@Override
										public void onTimeOut(SuperProgressDialog dialog) {
										}
									});
						}
						String phoneMac = NetUtil.getMacAddress(DeviceDetailInfoActivity.this).replaceAll(":","-").toLowerCase();
						// Each URL already ends in "%firmware", so the sent command becomes
						// "wan_phone%phoneMac%password%<url>%firmware". Unlisted versions send an
						// empty URL.
						String url = "";
						if (dm.getVersion() == 2) {
							url = "https://firmware-host.example/k2/humidifier/debug/user2.bin%firmware";
						} else if (dm.getVersion() == 50) {
							url = "https://firmware-host.example/k2/humidifier/debug/user2.bin%firmware";
						} else if (dm.getVersion() == 51) {
							url = "https://firmware-host.example/k2/humidifier/humi8002/user1.bin%firmware";
						} else if (dm.getVersion() == 4) {
							url = "https://firmware-host.example/k2/humidifier/debug/user2.bin%firmware";
						} else if (dm.getVersion() == 5) {
							url = "https://firmware-host.example/k2/humidifier/debug/user2.bin%firmware";
						}else if (dm.getVersion() == 6) {
							url = "https://firmware-host.example/k2/humidifier/debug/user2.bin%firmware";
						}
						String cmd = "wan_phone%" + phoneMac + "%" + dm.getPassword()+ "%" + url ;
						String userJID = mac + "@device-hub.example"+ "";
						Smart2Thread sm = new Smart2Thread(cmd, userJID, DeviceDetailInfoActivity.this, "", null, null, "", minaHandler);
						sm.start();
					}
				};
				// The confirmation text embeds sversion, taken from the firmware_ack reply.
				AlertUtil.showDialog (this,getResources().getString(R.string.title_alert),getResources().getString(R.string.update_ts) + sversion + getResources().getString(R.string.update_ts_isok), save);
				break;
			default:
				break;
			}
			return false;
		}
		return true;

	}

	@Override
	public void doReceive(Intent intent) {
		// Broadcast replies carry the body in "msgBody"; a missing body is ignored.
		String bsgMsg = intent.getStringExtra("msgBody");
		if (bsgMsg != null) {
			doBack(bsgMsg);
		}
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body = event.msg;
		doBack(body);
	}

	/**
	 * Common router for replies from the Mina, broadcast and XMPP channels; it never touches views
	 * directly and hands UI work to the handler.
	 */
	private void doBack(String backStr) {
		LogUtil.logMsg(DeviceDetailInfoActivity.this, "======deviceInfo====="
				+ backStr);
		
		// Switch-state replies go to the main thread as 3212.
		if (backStr.endsWith("uack") || backStr.endsWith("blueack")) {
			Message message = Message.obtain();
			message.what = 3212;
			message.obj = backStr;
			handler.sendMessage(message);
		} else if (backStr.endsWith("firmware_ack")) {
			
			if(dialgo!=null){
				dialgo.dismiss();
			}
			// Field 3 holds the server's firmware version; hasNewVersion compares it with softV to
			// choose between offering an upgrade (2) and reporting none (1).
			sversion = backStr.split("%")[3];
			boolean newVersion = DataUtil
					.hasNewVersion(softV, sversion, false);
			if (newVersion) {
				Message msg = Message.obtain();
				msg.what = 2;
				handler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		} else if (dm.getVersion() == 50
				|| dm.getVersion() == 51
				|| dm.getVersion() == 4
				|| isShowPoint
				|| dm.getVersion() == 5
				|| dm.getVersion() == 6){
			// A "%check#" reply is a progress report and is handled as 444.
			if (backStr.contains("%check#")){
				Message message = new Message();
				message.what = 444;
				message.obj = backStr;
				handler.sendMessage(message);
			}else {
				// poll the upgrade progress once a second
				final TimerTask checkStatusTask = new TimerTask() {
					public void run() {
						if (isOpen) {
							Message message = new Message();
							message.what = 333;
							handler.sendMessage(message);
						}
					}
				};
				// Polling starts after 1000 ms and repeats every 1000 ms, only when a timer exists
				// for this attempt and polling has not been stopped.
				if(checkStatusTimer!=null&&!isCheckStop){
					checkStatusTimer.schedule(checkStatusTask, 1000,1000);
				}
				
			}
		}
	}

	
	@Override
	public void initHongMiHeader()
	{
		// Sets the same title as the common header in the alternative title bar.
		HMTitleUtil.setTitle(getResources().getString(R.string.ddinfo_name_title), null, null, this);
	}
}
