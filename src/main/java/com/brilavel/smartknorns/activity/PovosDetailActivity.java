/*
 * Shows and controls one humidifier-type device, chosen by the MAC in the launching intent. It
 * covers power, mist level, water and cleaning alerts, constant-humidity mode, temperature and
 * humidity readings, timers, delays, Wi-Fi bridge mode, night light and charge protection.
 * Commands go out on background Smart1/Smart2 threads. Replies come back through an intent, a
 * connection event or the Mina listener, and all of them pass through doReceviMsg, which filters
 * by MAC and posts Handler messages. handleMessage then updates the views, the DAOs and the shared
 * DeviceDetailActivity timer list on the main thread, while several java.util.Timer instances
 * poll, blink alerts and rotate status text by posting to the same handler.
 */
package com.brilavel.smartknorns.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.AutoTextView;
import com.brilavel.smartknorns.commonutil.CountDownTimerUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1GetInfoThread;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2GetInfoUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.AutoBlackoutDao;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.AutoBlackoutModel;
import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.database.model.TimerModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.service.ProtectService;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * The activity implements the click, long-click, Handler callback and both Mina listener
 * interfaces itself, so this one instance receives view events, handler messages, Mina replies and
 * Mina timeouts. Fields are mostly written on the main thread by handleMessage and lifecycle
 * methods. The TimerTask bodies only post messages or flip the two blink flags.
 */
public class PovosDetailActivity extends SuperBaseActivity implements View.OnClickListener,Handler.Callback,MinaListener,MinaResponseTimeOutListener,View.OnLongClickListener{
	/**
	 * Device row loaded by MAC in initData and reloaded in onResume. Its version number selects
	 * which menu items, sections and commands apply. Its status and light status are written back
	 * through DeviceDao after replies.
	 */
	private DeviceModel model;
	/**
	 * Device password. It stays empty until onResume copies it from the reloaded model, and every
	 * command string embeds it as the third %-separated field.
	 */
	private String pwd = "";
	/**
	 * General progress dialog for mist level, bridge mode, night light and version requests. It is
	 * closed by a matching reply, a 112 reply, a Mina timeout or onStop.
	 */
	private SuperProgressDialog myDialog;
	/**
	 * Progress dialog owned by setOpenDialog for the power toggle. It is kept apart from myDialog
	 * so that closing one leaves the other alone.
	 */
	private SuperProgressDialog openDialog;
	private Handler handler;
	/**
	 * One-shot 12-second guard for the power toggle; it posts what=12 unless a switch reply
	 * cancels and nulls it first. It is re-created lazily because a cancelled Timer cannot
	 * schedule again.
	 */
	private Timer timeroutTimer;
	/**
	 * Readiness flags, cleared in onResume and set by replies. Info is set by 113, bridge by 211
	 * or 113, light by a lack reply or some 113 paths, and version by version_ack or some 113
	 * paths. Controls that need the data show a wait alert until their flag is true.
	 */
	private boolean isGetInfoOk;
	private boolean isGetBrOk;
	private boolean isGetLightOk;
	private boolean isGetVersionOk;
	private String isDirectBr;
	private String delayState;
	private String username;
	private String userpwd;
	/**
	 * True when DataUtil reports a direct connection for this MAC. Direct devices get Smart1
	 * commands sent to model.getIp() and are refused the bridge-mode toggle.
	 */
	private boolean isDirect=false;
	/**
	 * Power state drawn on device_btn. It starts from the intent and is then changed by switch
	 * replies, humidifier status replies and a finishing delay countdown.
	 */
	private boolean isOpen=false;
	private boolean isBrOpen=false;
	private String deviceTime = "";
	private String hardV = "";
	private String softV = "";
	private AutoTextView state_info;
	/**
	 * Flipped on each 5-second rotation tick when both a timer and a delay are active, so
	 * state_info alternates between the two texts.
	 */
	private boolean isTimerShow=true;
	private String delayText="";
	private String usbState;
	private String delayTime = "";
	private String dataTime = "";
	/**
	 * Milliseconds left on the running delay. Each DelayCount tick refreshes it, and it is passed
	 * to the general delay screen.
	 */
	private long delayLongTime = 0;
	/**
	 * Drives the 5-second status-text rotation through infoThread. doTimerAndDelayAnimations
	 * replaces it after each info reply.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
    /**
     * Set to ok by getFastTimeInfo once the device time parses. It is forwarded to the timer,
     * delay and night-light screens.
     */
    private String fastInfo = "";
    /**
     * Marks that the user tapped the bridge button, so the next 211 reply shows the long follow-up
     * notice once and then clears the mark.
     */
    private boolean isBrClick=false;
    private TextView scene_control_menu_edit, scene_control_menu_info, ddinfo_restart, device_qrcode,device_share,device_btn,timelistBtn,delayBtn,device_wifi,device_slight, device_auto;
    private ImageButton scene_control_menu;
    private View restart_line;

    private PopupWindow pop;
    private boolean isOpenfireOk;
    private SoundPool sp;
    private int music;
    private boolean hasMusic = true;
    private String mac="";
    /**
     * Polls the humidifier every 3 seconds by posting what=323, which handleMessage turns into a
     * check%humi request. Only onDestroy cancels it.
     */
    private Timer checkStatusTimer = new Timer();
	private TimerTask checkStatusTask;
    private String state = "";
    /**
     * True between onStart and onStop. While false, doReceviMsg drops replies and handleMessage
     * returns early.
     */
    private boolean isActivityOpen;
    private SeekBar seekbar;
    /**
     * Static and public, so it holds the view from the most recently created instance of this
     * activity.
     */
    public static TextView device_protect;
    public TextView seekbar_txt;
    private MinaHandler minaHandler;
    private String phoneMac;
    private TextView device_yk;
    private boolean light_state_isOpen;
    private String lightTimerInfo;
    /**
     * Blinks the water icon while the device reports lack. It is created only when null, so
     * repeated lack reports keep a single timer. It is cancelled and nulled on open, close or
     * clean, and when handleMessage runs after onStop.
     */
    private Timer lackWaterTimer = null;
    private TextView povos_water;
    
    /**
     * Blinks the water icon while cleaning is needed. isCleanFirst stops repeated clean reports
     * from starting a second timer until an open, close or lack report resets it.
     */
    private Timer cleanWaterTimer = new Timer();
    private TextView povos_constant_humidity;
    /**
     * Blink phases, flipped on the timer threads right after each posted message. The 1423 and
     * 1424 handlers read them to pick one of two icons.
     */
    private boolean lackFlag = false; 
    private boolean cleanFlag = false; 
    /**
     * Constant-humidity state and its last set value, taken from fields 2 and 3 of a wan_server
     * humiack reply. constant_humidity_ready_Flag keeps the settings screen closed until such a
     * reply arrives after each onResume.
     */
    private boolean constant_humidity_Flag = false;
    private int last_constant_humidity_value = 10;
    private boolean constant_humidity_ready_Flag = false;
    private boolean isLack = false;
    private boolean isLackFirst = true;
    private boolean isClean = false;
    private boolean isCleanFirst = true;
    private LinearLayout smart_bg;
    /**
     * Mist level picked on the seek bar. sendMistLevel sends it when the user releases the bar.
     */
    private int humIndex;
    private TextView povos_temperature_textview=null;
    private TextView povos_humidity_textview=null;
    private LinearLayout povos_temperature_linearLayout=null;
    private LinearLayout povos_humidity_linearLayout=null;
    private String currentTemperatureText=null;
    private String currentHumidityText=null;
    /**
     * Set once a temperature and humidity reply has been shown. Until then, tapping either panel
     * requests a reading instead of opening history.
     */
    private boolean temp_humi_value_ready=false;
    private RelativeLayout humiture_relative_layout=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOpenfireOk=false;
		handler=new Handler(this);
		minaHandler=new MinaHandler(this,this);
		// initData must run before everything below because it loads model, which initPopViewLine
		// and the version check read. handler and minaHandler are created first because the
		// command threads started later are given them.
		initData();
		phoneMac = NetUtil.getMacAddress(this);
		// Converts the phone MAC into the lower-case, dash-separated form used as the second field
		// of the Smart2 commands, so AA:BB becomes aa-bb.
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
		setContentView(R.layout.povos_detail);
		// 温湿度显示
		humiture_relative_layout=(RelativeLayout)findViewById(R.id.humiture_relative_layout);
		initCommonHeader();
		commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
        commonheaderrightbtn.setOnClickListener(PovosDetailActivity.this);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(PovosDetailActivity.this);
        // 温湿度显示
        povos_temperature_linearLayout=(LinearLayout)findViewById(R.id.povos_temperature_linearLayout);
        povos_temperature_linearLayout.setOnClickListener(this);
        povos_humidity_linearLayout=(LinearLayout)findViewById(R.id.povos_humidity_linearLayout);
        povos_humidity_linearLayout.setOnClickListener(this);
        povos_temperature_textview=(TextView)findViewById(R.id.povos_temperature_textview);
        povos_humidity_textview=(TextView)findViewById(R.id.povos_humidity_textview);
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
        music = sp.load(this, R.raw.switch_sound, 1); // 第2个参数为资源文件，第3个为音乐的优先级
        // initView must come before initPop, because initPop attaches listeners to device_btn,
        // timelistBtn, device_protect and other views that initView finds. initPopViewLine in turn
        // needs the menu views that initPop creates.
        initView();
		initUI();
		scene_control_menu=(ImageButton)findViewById(R.id.scene_control_menu);
		initPop();
		initPopViewLine();
		seekbar_txt=(TextView)findViewById(R.id.seekbar_txt);
		seekbar=(SeekBar)findViewById(R.id.seekbar);
		
		// Sizes the seek bar to the decoded width of the bar artwork, so the track spans the same
		// pixels as its image.
		Bitmap src=BitmapFactory.decodeResource(getResources(), R.drawable.povos_bar);
        int width=src.getWidth();
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) seekbar.getLayoutParams();
        linearParams.width = width;
        seekbar.setLayoutParams(linearParams);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the level and label change while dragging. Nothing is sent until
				// onStopTrackingTouch, so one command goes out per release rather than one per
				// step.
				humIndex=progress;
				seekbar_txt.setText(progress+"%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				sendMistLevel();

			}
			
		});
		// Posts what=323 every 3 seconds, the first time after 3 seconds. The task runs on the
		// timer thread, so it only hands off to the handler, which builds and sends the request on
		// the main thread.
		TimerTask checkTt =new TimerTask() {
			
			@Override
			public void run() {
				Message msg=Message.obtain();
				msg.what=323;
				handler.sendMessage(msg);
			}
		};
		if(checkStatusTimer==null){
			checkStatusTimer = new Timer();
		}
		checkStatusTimer.schedule(checkTt, 3000,3000);
		
    	// 版本50的机型不显示温湿度和恒湿模块
  		if(model.getVersion()==50){
  			humiture_relative_layout.setVisibility(View.GONE);
  			povos_constant_humidity.setVisibility(View.GONE);
  		}    

	}

    /**
     * Sends the seek-bar level as the fourth field of a humi command to the device's JID through
     * Smart2Thread; for example, level 40 gives wan_phone%<phone MAC>%<pwd>%40%humi. The 12-second
     * dialog closes on the next 111 reply that does not start with wan_server; otherwise it ends
     * with a timeout toast.
     */
    private void sendMistLevel() {
        myDialog= ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "loading", 12*1000, new SuperProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(SuperProgressDialog dialog) {
                Toast.makeText(PovosDetailActivity.this, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
            }
        });
		String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%"+humIndex+"%humi";
		String userJID = mac + "@device-hub.example";
		String service = "";
		Smart2Thread sm2 = new Smart2Thread(cmd,userJID,this,phoneMac,handler,model,service,minaHandler);
		sm2.start();

	}
	/**
	 * Chooses menu entries by connection and model version. Direct devices lose restart, share and
	 * auto. Otherwise, version 1 shows none of the three, 2 and 5 show restart and auto, and 50
	 * and 51 show only share. Other versions keep initPop's defaults: share hidden, auto shown.
	 */
	private void initPopViewLine() {
		if(DataUtil.isDirect(this,model.getMac())){
			ddinfo_restart.setVisibility(View.GONE);
			device_share.setVisibility(View.GONE);
			device_auto.setVisibility(View.GONE);// 直连隐藏
		}else{
			if(model.getVersion()==1){
				ddinfo_restart.setVisibility(View.GONE);
				restart_line.setVisibility(View.GONE);
				device_share.setVisibility(View.GONE);
				device_auto.setVisibility(View.GONE);
			}else if(model.getVersion()==2||model.getVersion()==5){
				ddinfo_restart.setVisibility(View.VISIBLE);
				restart_line.setVisibility(View.VISIBLE);
				device_share.setVisibility(View.GONE);
				device_auto.setVisibility(View.VISIBLE);
			}else if(model.getVersion()==50||model.getVersion()==51){
				ddinfo_restart.setVisibility(View.GONE);
				restart_line.setVisibility(View.GONE);
				device_share.setVisibility(View.VISIBLE);
				device_auto.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 初始化弹出菜单
	 */
	private void initPop() {
		// Builds the header popup menu from its own layout and keeps references to its entries. It
		// also registers this activity as click listener for the main device buttons, which is why
		// it must follow initView.
		View view = getLayoutInflater().inflate(R.layout.scene_control_menu, null);
		device_qrcode = (TextView) view.findViewById(R.id.device_qrcode);
		device_qrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(PovosDetailActivity.this,WebActivity.class);   
					// Opens a web page for this device's code, passing the MAC as a query
					// parameter.
					intent.putExtra("url","http://qrcode.example/index.php/Home/QrCode/index?devicemac="+mac);
		        startActivity(intent);  
			}
		});



		scene_control_menu_edit = (TextView) view.findViewById(R.id.scene_control_menu_edit);
		scene_control_menu_edit.setText(getResources().getString(R.string.ddinfo_menu_update));
		scene_control_menu_edit.setClickable(true);
		scene_control_menu_edit.setFocusable(true);
		scene_control_menu_edit.setVisibility(View.VISIBLE);

		scene_control_menu_info = (TextView) view.findViewById(R.id.scene_control_menu_update);
		scene_control_menu_info.setText(getResources().getString(R.string.ddinfo_name_title));
		scene_control_menu_info.setClickable(true);
		scene_control_menu_info.setFocusable(true);

		restart_line = view.findViewById(R.id.restart_line);

		ddinfo_restart = (TextView) view.findViewById(R.id.device_restart);
		ddinfo_restart.setText(getResources().getString(R.string.ddinfo_restart));
		ddinfo_restart.setClickable(true);
		ddinfo_restart.setFocusable(true);

		device_share = (TextView) view.findViewById(R.id.device_share);
		device_share.setClickable(true);
		device_share.setFocusable(true);
		device_share.setVisibility(View.GONE);

		device_auto = (TextView) view.findViewById(R.id.device_auto);
		device_auto.setClickable(true);
		device_auto.setFocusable(true);
		device_auto.setVisibility(View.VISIBLE);
		
		Drawable br_icon = getResources().getDrawable(R.drawable.ddinfo_ico);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		scene_control_menu_info.setCompoundDrawables(br_icon, null, null, null);
		br_icon = getResources().getDrawable(R.drawable.scene_control_menu_update_icon);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		scene_control_menu_edit.setCompoundDrawables(br_icon, null, null, null);

		// The true argument makes the popup focusable. The empty background drawable is what lets
		// an outside touch dismiss it on older platform releases.
		pop = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		scene_control_menu_edit.setOnClickListener(PovosDetailActivity.this);
		scene_control_menu_info.setOnClickListener(PovosDetailActivity.this);
		ddinfo_restart.setOnClickListener(PovosDetailActivity.this);
		
		device_share.setOnClickListener(PovosDetailActivity.this);
		device_auto.setOnClickListener(PovosDetailActivity.this);

		device_btn.setOnClickListener(PovosDetailActivity.this);
		timelistBtn.setOnClickListener(PovosDetailActivity.this);
		delayBtn.setOnClickListener(PovosDetailActivity.this);
		device_wifi.setOnClickListener(PovosDetailActivity.this);
		device_yk.setOnClickListener(PovosDetailActivity.this);
		device_protect.setOnClickListener(PovosDetailActivity.this);

		device_slight.setOnClickListener(PovosDetailActivity.this);
		device_slight.setOnLongClickListener(PovosDetailActivity.this);
		device_electricty.setOnClickListener(PovosDetailActivity.this);
		state_info_one.setText(getResources().getString(R.string.ddinfo_get));
	}

	/**
	 * 根据开关、wifi与保护状态初始化图标
	 */
	private void initUI() {
		// Redraws the power, bridge and protect icons from the current fields. It runs at start
		// and again after a 112 reply, to restore the state that was last confirmed.
		if(isOpen){
			setDeviceBtnBG(R.drawable.device_on_btn);
		}else{
			setDeviceBtnBG(R.drawable.device_off_btn);
		}
		Resources res =getResources();
		if(isBrOpen){
			Drawable br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			device_wifi.setCompoundDrawables(null, br_icon, null, null);
		}else{
			Drawable br_icon = res.getDrawable(R.drawable.device_wifi);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			device_wifi.setCompoundDrawables(null, br_icon, null, null);
		}

		// Protection shows as on only when ProtectService is active for this same MAC, because the
		// service keeps a single dev_mac.
		if(ProtectService.isProtect&&mac.equals(ProtectService.dev_mac)){
			Drawable br_icon = res.getDrawable(R.drawable.device_protect_pressed);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			device_protect.setCompoundDrawables(null, br_icon, null, null);
		}else{
			Drawable br_icon = res.getDrawable(R.drawable.device_protect);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			device_protect.setCompoundDrawables(null, br_icon, null, null);
		}

		// Relay types keep the plain on/off art, while usb1 and usb2 switch to USB art. Any other
		// relay type keeps the icon chosen at the top.
		if("relay1".equals(relayType)||"relay2".equals(relayType)||"relay3".equals(relayType)){
			if(isOpen){
				setDeviceBtnBG(R.drawable.device_on_btn);
			}else{
				setDeviceBtnBG(R.drawable.device_off_btn);
			}
		}else{
			if("usb1".equals(relayType)||"usb2".equals(relayType)){
				if(isOpen){
					setDeviceBtnBG(R.drawable.device_usb_on);
				}else{
					setDeviceBtnBG(R.drawable.device_usb_off);
				}
			}
		}
	}

	/**
	 * Only version 20 devices use the stored auto-blackout row. A row whose flag is y draws the
	 * protect icon pressed, and a missing row counts as n.
	 */
	private void initAutoBlackout(){
		abm=AutoBlackoutDao.getAutoBalckoutByMac(this, mac);
		if(model.getVersion()==20){
			Resources res = getResources();
			if(abm!=null){
				isAutoBlackOut = abm.getIsAuto();
				if(isAutoBlackOut!=null&&isAutoBlackOut.equals("y")){
					Drawable br_icon = res.getDrawable(R.drawable.device_protect_pressed);
					br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
					device_protect.setCompoundDrawables(null, br_icon, null, null);
				}else{
					Drawable br_icon = res.getDrawable(R.drawable.device_protect);
					br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
					device_protect.setCompoundDrawables(null, br_icon, null, null);
				}
			}else{
				isAutoBlackOut = "n";
				Drawable br_icon = res.getDrawable(R.drawable.device_protect);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				device_protect.setCompoundDrawables(null, br_icon, null, null);
			}
		}
	}

	/**
	 * 初始化intent中的数据
	 */
	private String relayType;
	/**
	 * Reads the MAC and relay type from the extras. isOpen comes from the isOpen string when it is
	 * present (true if the string contains open) and from the status boolean otherwise. The extras
	 * and a stored device for the MAC are both dereferenced directly, so both must exist.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		this.mac=bundle.getString("mac");
		this.relayType=bundle.getString("relayType");				
		String openFlag=bundle.getString("isOpen");
		if(openFlag==null||"".equals(openFlag)){
			isOpen=bundle.getBoolean("status");
		}else{
			isOpen=openFlag.contains("open");
		}
		LogUtil.logMsg(this, "===========DeviceDetail ===isOpen==="+isOpen);
		isDirect=DataUtil.isDirect(this, mac);
		model=DeviceDao.getDeviceByMac(this, mac);
		// isDirect ends up true if either the intent MAC or the stored model's MAC is reported as
		// direct.
		if(DataUtil.isDirect(this,model.getMac())){	//直连
			isDirect=true;
		}
		isActivityOpen = true;
	}
	
	/**
	 * 初始化view中的数据
	 */
	private void initView() {
		// Inflates the humidifier controls into the root frame of povos_detail and looks up each
		// control. hasMusic from the user_info preferences decides whether the power button plays
		// its click sound.
		FrameLayout root =(FrameLayout) findViewById(R.id.root);
		getLayoutInflater().inflate(R.layout.device_detail_povos, root,true);
		device_btn=(TextView)root.findViewById(R.id.device_btn);
		povos_water=(TextView)root.findViewById(R.id.povos_water);
		povos_constant_humidity=(TextView)root.findViewById(R.id.povos_constant_humidity);
		povos_constant_humidity.setOnClickListener(this);
		smart_bg=(LinearLayout)root.findViewById(R.id.smart_bg);
		scene_control_menu=(ImageButton)findViewById(R.id.scene_control_menu);
		timelistBtn=(TextView)root.findViewById(R.id.timelistBtn);
		delayBtn=(TextView)root.findViewById(R.id.delayBtn);
		state_info=(AutoTextView)findViewById(R.id.state_info);
		state_info_one=(TextView)findViewById(R.id.state_info_one);
		device_electricty=(TextView)root.findViewById(R.id.device_electricty);
		device_wifi=(TextView)root.findViewById(R.id.device_wifi);
		device_protect=(TextView)root.findViewById(R.id.device_protect);
		device_yk=(TextView)root.findViewById(R.id.device_yk);
		device_slight=(TextView)root.findViewById(R.id.device_slight);
		SharedPreferences mPerferences = getSharedPreferences("user_info", 0);
		hasMusic=mPerferences.getBoolean("hasMusic",true);
	}
	private TextView state_info_one;
	private TextView device_electricty;
	
	@Override
	public void onClick(View v) {
		// The whole dispatch sits in one try block, so an exception in any branch is printed and
		// that click is dropped.
		try{
		Bundle bundle=new Bundle();
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.commonheaderrightbtn:
			if(pop.isShowing()){
				pop.dismiss();
				return;
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The cast binds before the division. With a 1080-pixel screen and a 300-pixel submenu
			// width, the x offset is 1080 - 150 = 930.
			int screenWidth = dm.widthPixels - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
			pop.showAsDropDown(scene_control_menu, screenWidth, (int) getResources().getDimension(R.dimen.scene_control_submenu_y));
			
			break;
			case R.id.commonheaderleftbtn:
				finish();
				break;
			case R.id.scene_control_menu_edit:// 修改标题
				// Renaming needs loaded info. If it is missing, another info request is sent and
				// the user is asked to wait and tap again.
				if (!isGetInfoOk) {
					checkData();
					AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),this);
					return;
				} else {
					if(pop.isShowing()){
						pop.dismiss();
					}
					Bundle bundle1 = new Bundle();
					bundle1.putString("name", this.model.getName());
					bundle1.putString("title", mac);
					bundle1.putString("type", "deviceInfo");
					Intent intent1 = new Intent();
					intent1.setClass(this, UpdateTitleActivity.class);
					intent1.putExtras(bundle1);
					startActivity(intent1);

				}
				break;

			case R.id.scene_control_menu_update:
				if (!isGetInfoOk) {
					AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait), this);
					return;
				} else {
					if(pop.isShowing()){
						pop.dismiss();
					}
					// 获取设备版本信息
					if (!isGetVersionOk) {
						// Version data is requested, and the user must tap again after version_ack
						// has set isGetVersionOk.
						checkDeviceVersion();
						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),
								PovosDetailActivity.this);
						return;
					}
					
					Bundle bundle1 = new Bundle();
					bundle1.putString("hardV", hardV);
					bundle1.putString("softV", softV);
					bundle1.putString("mac", mac);
					bundle1.putString("pwd", pwd);
					bundle1.putString("ddinfo_name", model.getName());
					bundle1.putBoolean("isDirect", isDirect);
					Intent intent1 = new Intent();
					intent1.setClass(this, DeviceDetailInfoActivity.class);
					intent1.putExtras(bundle1);
					startActivity(intent1);
					if (myDialog != null) {
						myDialog.dismiss();
					}
					
				}
				
				break;
		case R.id.device_btn:
		{
			// Power toggle. The button is disabled and the loading dialog shown until a switch
			// reply or the 12-second timeout re-enables it. The command asks for the opposite of
			// isOpen, for example open when isOpen is false, and isOpen itself changes only when
			// the reply arrives.
			isOpenfireOk = false;
        	if(hasMusic){
        		sp.play(music, 1, 1, 0, 0, 1); 
        	}
			setOpenDialog(View.VISIBLE);	
			device_btn.setClickable(false);
			if(isOpen){
				state="close";
			}else{
				state="open";
			}
			String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%"+state+"%humi";
			String userJID = mac+"@device-hub.example";
			Smart2Thread st2 = new Smart2Thread(cmd,userJID,this,phoneMac,handler,model,"",minaHandler);
			st2.start();
			// 12秒内没有返回做超时处理
			TimerTask timerTast=new TimerTask() {
				
				@Override
				public void run() {
					Message msg=handler.obtainMessage();
					msg.what=12;
					handler.sendMessage(msg);
				}
			};
			// A new Timer is made only after a reply or the timeout handler has cancelled and
			// nulled the previous one.
			if(timeroutTimer==null){
				timeroutTimer=new Timer();
			}
			timeroutTimer.schedule(timerTast, 12*1000);
			break;
		}
		case R.id.device_electricty:
			bundle.putString("pwd", pwd);
			bundle.putString("mac", mac);
			bundle.putBoolean("isDirect", isDirect);
			intent.setClass(this,ElectricityChartActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.device_wifi:
			// Bridge mode can be toggled only once its state is known, and never on direct
			// connections. When checkMac returns 1, Smart1Thread sends the command with a confirm
			// prefix and brmode suffix. Otherwise Smart2Thread is used when online, or
			// Smart1Thread to the stored IP.
			if(!isGetBrOk){
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait), this);
				return;
			}
			if(isDirect){
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),getResources().getString(R.string.ddinfo_direct_unuse),this);
				return;
			}
			isBrClick=true;
			String brState="";
			if(isBrOpen){
				brState="close";
			}else{
				brState="open";
			}
			if(DataUtil.checkMac(mac)==1){
				String dialogInfo=getResources().getString(R.string.wifiuping);
				if("close".equals(brState)){
					dialogInfo+=getResources().getString(R.string.timerlist_close_text);
					dialogInfo+="，"+getResources().getString(R.string.wifiwait_close);
					// No reference is kept to these 22- and 25-second dialogs, so nothing in this
					// class closes them early.
					ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.title_alert), dialogInfo, 22*1000,new SuperProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
						}
					});
				}else{
					dialogInfo+=getResources().getString(R.string.timerlist_open_text);
					dialogInfo+="，"+getResources().getString(R.string.wifiwait);
					ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.title_alert), dialogInfo, 25*1000,new SuperProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
						}
					});
				}
				String cmd="wan_phone"+"%"+mac+"%"+pwd+"%"+brState+"%brmode";
				String confirmBeforeCmd="wan_phone"+"%"+mac+"%"+pwd+"%confirm"+"#";
				String confirmAfterCmd="%brmode";
				Smart1Thread st=new Smart1Thread(cmd,confirmBeforeCmd,confirmAfterCmd,handler,45398,isDirect, PovosDetailActivity.this);
				st.start();
			}else{
				myDialog=ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.title_alert), "loading", 12*1000, new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						Toast.makeText(PovosDetailActivity.this, ""+getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
				});
				if(NetUtil.isNetConnect()&&!isDirect){
					String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%"+brState+"%brmode";
					String userJID = mac+"@device-hub.example";
					Smart2Thread st2 = new Smart2Thread(cmd,userJID,this,phoneMac,handler,model,"",minaHandler);
					st2.start();
				}else{
					String cmd="wan_phone"+"%"+mac+"%"+pwd+"%"+brState+"%brmode";
					String confirmBeforeCmd="";
					String confirmAfterCmd="";
					Smart1Thread st2 = new Smart1Thread(cmd,confirmBeforeCmd,confirmAfterCmd,handler,45398,isDirect,this,model.getIp());
					st2.start();
				}
			}
			break;
		case R.id.device_protect:
			// On first use on a version 3 or 4 device, tapping opens the charge-protection guide
			// once and records protectFlag=yes instead of toggling anything.
			String protectFlag=LocalInfoUtil.getValueFromSP(this, "initInfo", "protectFlag");
			if(!protectFlag.equals("yes")&&(model.getVersion()==3||model.getVersion()==4)){
				Intent pIntent=new Intent(this, ProtectChargeGuildActivity.class);
				if(model.getVersion()==4){
					pIntent.putExtra("devicetype","blank");
				}else if(model.getVersion()==3){
					pIntent.putExtra("devicetype","white");
				}else if(model.getVersion()==2){
					pIntent.putExtra("devicetype","k2");
				}else{
					pIntent.putExtra("devicetype","k1");
				}
				startActivity(pIntent);
				LocalInfoUtil.saveValue(PovosDetailActivity.this, "initInfo", "protectFlag", "yes");
				break;
			}
			Resources res = getResources();
			if(ProtectService.isProtect){
				// Protection is already running for a different MAC. After confirmation, the
				// service is stopped and restarted for this device, since ProtectService tracks
				// one MAC.
				if(!mac.equals(ProtectService.dev_mac)){//在本设备开启充电保护
					DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() { 
						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.device_protect);
							ProtectService.isProtect = false;
							stopService(new Intent(PovosDetailActivity.this,ProtectService.class));
							br_icon = res.getDrawable(R.drawable.device_protect);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							device_protect.setCompoundDrawables(null, br_icon, null, null);

							ProtectService.isProtect = true;
							ProtectService.isFirst = true;
							Intent intent_protect = new Intent(PovosDetailActivity.this,ProtectService.class);
							intent_protect.putExtra("mac", mac);
							intent_protect.putExtra("direct", isDirect);
							intent_protect.putExtra("pwd", pwd);
							intent_protect.putExtra("userIp", model.getIp());
							startService(intent_protect);
							
							br_icon = res.getDrawable(R.drawable.device_protect_pressed);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							device_protect.setCompoundDrawables(null, br_icon, null, null);
						} 
					}; 
					AlertUtil.showDialog(this, getResources().getString(R.string.iscontinue), "该手机已在其他设备中开启充电保护，如果在该设备上开启将导致原先的设备充电保护无效，是否继续？", save);
					break;
				}
				// 关闭充电保护，取消保护定时
				if(DataUtil.checkMac(mac)==1){
					// Cancels the protection timer on the device by sending the 1025 alarm entry
					// with the unset flag. Devices where checkMac returns 1 get it with the device
					// MAC and a confirm prefix. Others get it with the phone MAC and an extra
					// relay field through Smart2Thread.
					String cmd="wan_phone%"+mac+"%"+pwd+"%alarm#1025#"+"y"+"#"+1+"#"+"n"+"#"+"2015-1-1-"+"10:10:00"+"#y#"+"0"+"#unset"+"%timer";
					int port=45398;
					String beforeCmd="wan_phone"+"%"+mac+"%"+pwd+"%confirm"+"#";
					String afterCmd="%timer";
					Smart1Thread st=new Smart1Thread(cmd,beforeCmd,afterCmd,handler,port,isDirect, PovosDetailActivity.this);
					st.start();
				}else{
					String userJID = mac+"@device-hub.example";
					String phoneMac=NetUtil.getMacAddress(this);
					phoneMac = phoneMac.replaceAll(":","-").toLowerCase();
					String cmd="wan_phone%"+phoneMac+"%"+pwd+"%alarm#1025#"+"y"+"#"+1+"#"+"n"+"#"+"2015-1-1-"+"10:10:10"+"#y#"+"0"+"#unset#relay"+"%timer";
					Smart2Thread st=new Smart2Thread(cmd,userJID,this,phoneMac,handler,model,"",minaHandler);
					st.start();
				}
				// The service is stopped and the icon reset straight away, without waiting for a
				// device reply.
				res.getDrawable(R.drawable.device_protect);
				ProtectService.isProtect = false;
				stopService(new Intent(this,ProtectService.class));
				Drawable br_icon = res.getDrawable(R.drawable.device_protect);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				device_protect.setCompoundDrawables(null, br_icon, null, null);
			}else{
				// Starting protection sets the static service flags and passes the MAC, direct
				// flag, password and device IP to ProtectService.
				ProtectService.isProtect = true;
				ProtectService.isFirst = true;
				Intent intent_protect = new Intent(this,ProtectService.class);
				intent_protect.putExtra("mac", mac);
				intent_protect.putExtra("direct", isDirect);
				intent_protect.putExtra("pwd", pwd);
				intent_protect.putExtra("userIp", model.getIp());
				startService(intent_protect);
				
				Drawable br_icon = res.getDrawable(R.drawable.device_protect_pressed);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				device_protect.setCompoundDrawables(null, br_icon, null, null);
			}
			break;
		case R.id.timelistBtn:
			// The timer screen receives the shared static timer list as left by the last 113
			// reply, with light (1024) and protection (1025) entries removed. Each entry is stored
			// under its index as the key.
			if(!isGetInfoOk){
				checkData();
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),PovosDetailActivity.this);
				return;
			}
			bundle.putString("fastFlag", fastInfo);
			bundle.putString("type", "timer");
			bundle.putInt("num", DeviceDetailActivity.timeList.length);
			bundle.putString("mac", mac);
			bundle.putString("pwd", pwd);
			bundle.putBoolean("isDirect", isDirect);
			for(int i=0;i<DeviceDetailActivity.timeList.length;i++){
				bundle.putString(Integer.toString(i), DeviceDetailActivity.timeList[i]);
			}
			intent.setClass(PovosDetailActivity.this, TimerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.delayBtn:
			if(!isGetInfoOk){
				checkData();
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),PovosDetailActivity.this);
				return;
				}
				// Versions 3 and 4 use the mini delay screens. With no delay, they open the add
				// screen prefilled with 10 and 30 and both actions on; with a delay, they open its
				// editor. Other versions pass the remaining countdown and power state to the
				// general delay screens.
				if(model.getVersion()==3||model.getVersion()==4){
					bundle.putString("mac", mac);
					bundle.putString("pwd", pwd);
					bundle.putString("miniDelayStr", miniDelayStr);
					if(delay == null || "".equals(delay)){
					bundle.putString("delay_open_time_value", "10");
					bundle.putString("delay_close_time_value", "30");
					bundle.putBoolean("openState", true);
					bundle.putBoolean("closeState", true);
					bundle.putBoolean("isOpenUp", true);
					bundle.putString("delay_repeat_value","永不");
					intent.setClass(PovosDetailActivity.this, AddDelayMiniActivity.class);
					}else{
					intent.setClass(PovosDetailActivity.this, DelayMiniActivity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
				bundle.putString("fastFlag", fastInfo);
				bundle.putLong("delayTime", delayLongTime);
				bundle.putBoolean("isOpen", isOpen);
				bundle.putString("mac", mac);
				bundle.putString("pwd", pwd);
				bundle.putBoolean("isDirect", isDirect);
				if(delay == null || "".equals(delay)){
					intent.setClass(PovosDetailActivity.this, AddDelayTaskActivity.class);	
				}else{
					intent.setClass(PovosDetailActivity.this, DelaySettingActivity.class);	
				}
				intent.putExtras(bundle);
				startActivity(intent);
				}
			break;
		case R.id.device_slight:
			if(pop.isShowing()){
				pop.dismiss();
			}
			// The night-light screen needs the light state first, which comes from a lack reply or
			// some 113 replies.
			if(!isGetLightOk){
				checkData();
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),PovosDetailActivity.this);
				return;
			}
			bundle.putString("pwd", pwd);
			bundle.putString("mac", mac);
			bundle.putString("fastFlag", fastInfo);
			bundle.putString("lightTimerInfo", lightTimerInfo);
			bundle.putBoolean("isDirect", isDirect);
			bundle.putBoolean("light_state_isOpen", light_state_isOpen);
			intent.setClass(PovosDetailActivity.this, NightLightActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.device_yk:
			// Opens the saved IR remote list when this MAC has any ir_module remotes; otherwise
			// goes straight to the IR panel.
			List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(this, mac, "ir_module");
			if(list != null && list.size() != 0){
				intent = new Intent(this,RemoteControlListActivity.class);
				intent.putExtra("pwd", model.getPassword());
				intent.putExtra("isDirect", model.getIsDirect());
				intent.putExtra("mac", model.getMac());
				intent.putExtra("flag", "ir_module");
				startActivity(intent);
			}else{
				Intent intent1 = new Intent(this,RemoteControlPanelIRActivity.class);
				intent1.putExtra("mac", mac);
				startActivity(intent1);
			}
			break;
		case R.id.povos_constant_humidity:
			// Until a wan_server humiack with constant-humidity fields has arrived since the last
			// onResume, a tap shows the wait alert and requests status again on the
			// getDeviceStatus channel.
			if(!constant_humidity_ready_Flag){
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),this);
				String cmd1="wan_phone"+"%"+mac+"%"+pwd+"%check"+"%humi";
				String userJID1=mac+"@getDeviceStatus.device-hub.example";
				Smart2Thread s21t=new Smart2Thread(cmd1,userJID1,this,phoneMac,handler,model,"getDeviceStatus",minaHandler);
				s21t.start();
				return;
			}else{
				bundle.putBoolean("isEnable", constant_humidity_Flag);
				bundle.putInt("lastSetValue", last_constant_humidity_value);
				bundle.putString("deviceMac", mac );
				bundle.putString("devicePwd", pwd );
				bundle.putString("phoneMac", phoneMac);
				intent.putExtras(bundle);
				intent.setClass(PovosDetailActivity.this, ConstantHumiditySettingActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.povos_temperature_linearLayout:
			// Both reading panels follow one rule. Without a reading, they send
			// check#3032#status%uart and return. With one, they open history and pass the
			// displayed text, such as 25.0℃.
			if(!temp_humi_value_ready){
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),this);
				String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%check#3032#status%uart";
				String userJID = mac+"@device-hub.example";
				Smart2Thread s2t = new Smart2Thread(cmd,userJID,this, null,null,null,"",minaHandler);
				s2t.start();
				return;
			}else{
				bundle.putString("deviceMac", mac );
				bundle.putString("devicePwd", pwd );
				bundle.putString("currentTemperatureText", currentTemperatureText );//向下一个页面带温度值
				intent.putExtras(bundle);
				intent.setClass(PovosDetailActivity.this, PovosTemperatureHistory.class);
				startActivity(intent);
			}
			break;
		case R.id.povos_humidity_linearLayout:
			if(!temp_humi_value_ready){
				AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get_wait),this);
				String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%check#3032#status%uart";
				String userJID = mac+"@device-hub.example";
				Smart2Thread s2t = new Smart2Thread(cmd,userJID,this, null,null,null,"",minaHandler);
				s2t.start();
				return;
			}else{
				bundle.putString("deviceMac", mac );
				bundle.putString("devicePwd", pwd );
				bundle.putString("currentHumidityText", currentHumidityText );//向下一个页面带湿度值
				intent.putExtras(bundle);
				intent.setClass(PovosDetailActivity.this, PovosHumidityHistory.class);
				startActivity(intent);
			}
			break;
		case R.id.device_share:
			if(pop.isShowing()){
				pop.dismiss();
			}
			bundle=new Bundle();
			// The version is passed as text, so version 50 arrives as the string 50.
			bundle.putString("devicemac", model.getMac());
			bundle.putString("flag", model.getVersion()+"");
			intent=new Intent();
			intent.setClass(PovosDetailActivity.this, AuthDeviceListActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 检查设备版本
	 */
	private void checkDeviceVersion() {
		
		// Only devices where checkMac is not 1, with a network connection, request version info;
		// the reply ends in version_ack and is parsed in doReceviMsg. Otherwise, the version
		// fields are filled by a 113 reply when the model version is 1 or the phone is offline.
		if(DataUtil.checkMac(mac)!=1&&NetUtil.isNetConnect()){
			String lightCmd = "wan_phone" + "%" + mac + "%" + pwd+ "%check#version%request";
			String userJID = mac + "@getDeviceInfo.device-hub.example";
			Smart2Thread s = new Smart2Thread(lightCmd, userJID, PovosDetailActivity.this, phoneMac, handler, model,
					"getDeviceInfo",minaHandler);
			s.start();
		}else{
			Bundle bundle1 = new Bundle();
			bundle1.putString("hardV", hardV);
			bundle1.putString("softV", softV);
			bundle1.putString("mac", mac);
		}
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		// After onStop, every message is ignored and the lack blink timer stopped, so replies and
		// ticks do not touch hidden views. Local events set what and reply kinds set arg1, and
		// each message is checked against both groups in turn.
		if (!isActivityOpen) {
			if (lackWaterTimer != null) {
				lackWaterTimer.cancel();
				lackWaterTimer = null;
			}
			return false;
		}
		
		// Temperature and humidity reply. Field 3 is a #-list in which each temp or humi token is
		// followed by its value. A whole number gets .0 appended, so temp#25 shows 25.0℃ and
		// humi#48.5 shows 48.5%.
		if(msg.what==3518){
			LogUtil.logMsg(this,"========povosDetail3518=====");
			String data=((String)msg.obj).split("%")[3];
			String[] arr=data.split("#");
			for(int i=0;i<arr.length;i++){
				if("temp".equals(arr[i])){
					String strNum=arr[i+1];
					if(!strNum.contains(".")){
						strNum=strNum+".0";
					}
					currentTemperatureText=strNum+"℃";
					povos_temperature_textview.setText(currentTemperatureText);
				}else if("humi".equals(arr[i])){
					String strNum=arr[i+1];
					if(!strNum.contains(".")){
						strNum=strNum+".0";
					}
					currentHumidityText=strNum+"%";
					povos_humidity_textview.setText(currentHumidityText);
				}
			}
			temp_humi_value_ready=true;
		}
		
		// Blink tick for lack of water. It alternates grey and red art each second by reading
		// lackFlag, which the timer task flips after posting.
		if(msg.what==1423){
			LogUtil.logMsg(this,"========povosDetail1085=====");
			if(lackFlag){
				Resources res = getResources();
				Drawable br_icon = res.getDrawable(R.drawable.povos_woter_grey);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				povos_water.setCompoundDrawables(null, br_icon, null, null);
			}else{
				Resources res = getResources();
				Drawable br_icon = res.getDrawable(R.drawable.povos_woter_red);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				povos_water.setCompoundDrawables(null, br_icon, null, null);
			}
		}
		
		// Blink tick for cleaning. It alternates green and red cleaning art the same way, using
		// cleanFlag.
		if(msg.what==1424){
			LogUtil.logMsg(this,"========povosDetail1085=====");
			if(cleanFlag){
				Resources res = getResources();
				Drawable br_icon = res.getDrawable(R.drawable.povosr_clean_green);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				povos_water.setCompoundDrawables(null, br_icon, null, null);
			}else{
				Resources res = getResources();
				Drawable br_icon = res.getDrawable(R.drawable.povosr_clean_red);
				br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
				povos_water.setCompoundDrawables(null, br_icon, null, null);
			}
		}
		
		
		// obj is turned into text here, so a missing obj becomes the string null and the string
		// tests below never see a null.
		String backMsg=msg.obj+"";
		LogUtil.logMsg(this,"====back====" + msg.what + "/" + msg.arg1);
		String[] msgs=null;
		// Switch reply whose obj is the new state; any value other than close counts as open. The
		// guard timer is cancelled, the button re-enabled, and the shortcut row and device status
		// saved to match.
		if(msg.what==1221){
			if(timeroutTimer!=null){
				timeroutTimer.cancel();
				timeroutTimer=null;
			}
			ShortCutModel shortModel=ShortcutDao.getShortcutByDeviceid(PovosDetailActivity.this, model.getId());
			device_btn.setClickable(true);
			setOpenDialog(View.GONE);
			String backState=msg.obj+"";
			isOpen=!"close".equals(backState);
				if(isOpen){
					shortModel.setIsOn("open");
					ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
					setDeviceBtnBG(R.drawable.device_on_btn);
					model.setStatus(backState);
					DeviceDao.updateDevice(PovosDetailActivity.this, model);
				}else{
					shortModel.setIsOn("closed");
					ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
					setDeviceBtnBG(R.drawable.device_off_btn);
					model.setStatus(backState);
					DeviceDao.updateDevice(PovosDetailActivity.this, model);
				}
			return true;
		}else{
			// Status poll from checkStatusTimer or onResume. It asks for humi status on the
			// getDeviceStatus channel, and the answer returns as a humiack reply.
			if(msg.what==323){
				String  cmd1="wan_phone"+"%"+mac+"%"+pwd+"%check"+"%humi";
				String userJID1=mac+"@getDeviceStatus.device-hub.example";
				Smart2Thread s21t=new Smart2Thread(cmd1,userJID1,this,phoneMac,handler,model,"getDeviceStatus",minaHandler);
				s21t.start();
			}
			// Posted by doReceviMsg when a version_ack contains %#%, meaning no version fields.
			if(msg.what==1){
				if(myDialog!=null){
					myDialog.dismiss();
				}
				Toast.makeText(PovosDetailActivity.this, "暂未发现设备信息", Toast.LENGTH_LONG).show();
				return false;
			}else if(msg.what==12){
				if(timeroutTimer!=null){
					timeroutTimer.cancel();
					timeroutTimer=null;
				}
				Toast.makeText(PovosDetailActivity.this, ""+getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
				device_btn.setClickable(true);
				setOpenDialog(View.GONE);
			}
			switch (msg.arg1) {
			case 100:
				// 轮流显示定时与延时信息
				if(!isGetInfoOk&&!isActivityOpen){
					break;
				}
				String timerStr="";
				// For versions other than 3 and 4, a timer reads as label:week time state. With a
				// timer and no live delay, state_info_one shows the timer. With only a delay, it
				// shows delayText. With both, state_info alternates between them on each 5-second
				// tick.
				if(model.getVersion()!=3&&model.getVersion()!=4){
					if(tm!=null&&tm.getWeek()!=null&&!"".equals(tm.getWeek())){
						timerStr=getResources().getString(R.string.night_timer)+":"+tm.getWeek()+tm.getTime()+tm.getState();
					}
					if(tm!=null&&(delay==null||"".equals(delay)||"allen_close".equals(delay))){
						state_info_one.setVisibility(View.VISIBLE);
						state_info.setVisibility(View.GONE);
						state_info_one.setText(timerStr);
					}
					if((tm==null||tm.getWeek()==null||"".equals(tm.getWeek()))&&delay!=null){
						state_info_one.setVisibility(View.VISIBLE);
						state_info.setVisibility(View.GONE);
						state_info_one.setText(delayText);
					}
					if(tm!=null&&tm.getWeek()!=null&&!"".equals(tm.getWeek())&&delay!=null&&!"".equals(delay)&&!"".equals(delayText)&&!"allen_close".equals(delay)){
						isTimerShow=!isTimerShow;
						state_info_one.setVisibility(View.GONE);
						state_info.setVisibility(View.VISIBLE);
						state_info.setText(isTimerShow?timerStr:delayText);
					}
					break;
				}
				// Versions 3 and 4 show only the next timer, or hide both lines when no timer has
				// a week.
				if(tm!=null&&tm.getWeek()!=null&&!"".equals(tm.getWeek())){
					timerStr=getResources().getString(R.string.night_timer)+":"+tm.getWeek()+tm.getTime()+tm.getState();
					state_info_one.setVisibility(View.VISIBLE);
					state_info.setVisibility(View.GONE);
					state_info_one.setText(timerStr);
					break;
				}
				state_info_one.setVisibility(View.GONE);
				state_info.setVisibility(View.GONE);
				break;
			case 111:
				// Device replies land here: humiack status, lack night-light state and rack switch
				// reports. Messages that start with wan_server leave myDialog open; all others
				// close it.
				if(myDialog!=null&&!backMsg.startsWith("wan_server")){
					myDialog.dismiss();
				}
				// A reply containing retry means the humidifier was reset. A toast is shown and
				// nothing else is processed.
				if(backMsg.contains("retry")){
					Toast.makeText(PovosDetailActivity.this, "加湿器被重置", Toast.LENGTH_LONG).show();
					return false;
				}
				if(backMsg.endsWith("humiack")){// 加湿器状态反馈
					if(myDialog!=null&&!backMsg.startsWith("wan_server")){
						setOpenDialog(View.GONE);
					}
					
					 // Field 3 is the state. A single value is a power reply, handled like 1221.
					 // Otherwise it is a #-list of status (open, close, lack or clean), then mist
					 // level, then, in wan_server messages with more than three fields,
					 // constant-humidity on/off and its value. For example, open#40#open#55 shows
					 // green water art, a 40% bar, and constant humidity on at 55.
					 String backState = backMsg.split("%")[3];
					if(backState.split("#").length==1){//开关状态
						isOpenfireOk=true;
						if(timeroutTimer!=null){
							timeroutTimer.cancel();
							timeroutTimer=null;
						}
						ShortCutModel shortModel=ShortcutDao.getShortcutByDeviceid(PovosDetailActivity.this, model.getId());
						device_btn.setClickable(true);
						setOpenDialog(View.GONE);
						isOpen=!"close".equals(backState);	
						if(isOpen){
							shortModel.setIsOn("open");
							ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
							setDeviceBtnBG(R.drawable.device_on_btn);
							model.setStatus(backState);
							DeviceDao.updateDevice(PovosDetailActivity.this, model);
						}else{
							shortModel.setIsOn("closed");
							ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
							setDeviceBtnBG(R.drawable.device_off_btn);
							model.setStatus(backState);
							DeviceDao.updateDevice(PovosDetailActivity.this, model);
						}
						return false;
					}else{
						// 显示水量信息
						if("open".equals(backState.split("#")[0])){
							// Both open and close reset the lack and clean state and stop both
							// blink timers, and both show the normal green water art.
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.povos_woter_green);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							povos_water.setCompoundDrawables(null, br_icon, null, null);
							povos_water.setText("水量");
							setDeviceBtnBG(R.drawable.device_on_btn);
							isOpen=true;
							isLack=false;isLackFirst=true;
							isClean=false;isCleanFirst=true;
							if(lackWaterTimer!=null){
								lackWaterTimer.cancel();
								lackWaterTimer=null;
							}
							if(cleanWaterTimer!=null){
								cleanWaterTimer.cancel();
							}
						}else if("close".equals(backState.split("#")[0])){
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.povos_woter_green);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							povos_water.setCompoundDrawables(null, br_icon, null, null);
							povos_water.setText("水量");
							isOpen=false;
							setDeviceBtnBG(R.drawable.device_off_btn);
							isLack=false;isLackFirst=true;
							isClean=false;isCleanFirst=true;
							if(lackWaterTimer!=null){
								lackWaterTimer.cancel();
								lackWaterTimer=null;
							}
							if(cleanWaterTimer!=null){
								cleanWaterTimer.cancel();
							}
						}else if("lack".equals(backState.split("#")[0])){
							// Lack shows red art, stops the clean blink, and re-arms isCleanFirst
							// so that a later clean report can start its own blink.
							LogUtil.logMsg(this,"jiashiqi== lack = " + backState.split("#")[0]);
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.povos_woter_red);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							povos_water.setCompoundDrawables(null, br_icon, null, null);
							povos_water.setText("缺水");
							if(cleanWaterTimer!=null){
								cleanWaterTimer.cancel();
							}
							isCleanFirst=true;
							TimerTask tt = new TimerTask() {
								public void run() {
									Message msg=Message.obtain();
									msg.what=1423;
									handler.sendMessage(msg);
									lackFlag=!lackFlag;
								}
							};
							// 缺水时图标闪烁
							if(lackWaterTimer==null){
								lackWaterTimer = new Timer();
								lackWaterTimer.schedule(tt,1000,1000);
							}
						}else if("clean".equals(backState.split("#")[0])){
							// Clean stops the lack blink. isCleanFirst allows only one clean blink
							// timer until an open, close or lack report resets it.
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.povosr_clean_red);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							povos_water.setCompoundDrawables(null, br_icon, null, null);
							povos_water.setText("需要清洁");
							if(lackWaterTimer!=null){
								lackWaterTimer.cancel();
								lackWaterTimer=null;
							}
							TimerTask tt = new TimerTask() {
								public void run() {
									Message msg=Message.obtain();
									msg.what=1424;
									handler.sendMessage(msg);
									cleanFlag=!cleanFlag;
								}
							};
							if(isCleanFirst){
								isCleanFirst=false;
								cleanWaterTimer = new Timer();
								cleanWaterTimer.schedule(tt,1000,1000);
							}
						}
						//设置水量大小滚动bar
						seekbar.setProgress(Integer.parseInt(backState.split("#")[1]));
						seekbar_txt.setText(Integer.parseInt(backState.split("#")[1])+"%");
						//设置恒湿
						if(backMsg.startsWith("wan_server")&& backState.split("#").length>3){
							constant_humidity_Flag=("open".equals(backState.split("#")[2]));
							last_constant_humidity_value=Integer.parseInt(backState.split("#")[3]);
							if(constant_humidity_Flag){
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.povos_constant_humidity_on);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							povos_constant_humidity.setCompoundDrawables(null, br_icon, null, null);
							}else{
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.povos_constant_humidity_off);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							povos_constant_humidity.setCompoundDrawables(null, br_icon, null, null);
							}
							constant_humidity_ready_Flag=true;
						}
						
                      return false;
					}
					
				}
				// A reply that is exactly open or close is a bridge-mode state and only updates
				// the Wi-Fi icon.
				if((""+msg.obj).equals("open")||(""+msg.obj).equals("close")){
					isBrOpen="open".equals(""+msg.obj);
					Resources res = getResources();
					if(isBrOpen){
						Drawable br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
						device_wifi.setCompoundDrawables(null, br_icon, null, null);
					}else{
						Drawable br_icon = res.getDrawable(R.drawable.device_wifi);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
						device_wifi.setCompoundDrawables(null, br_icon, null, null);
					}
				}
				msgs=(""+msg.obj).split("%");
				if(msgs.length>=2&&mac.equals(msgs[1])){
					ShortCutModel shortModel;
					String backState;
					// A rack from wan_device or lan_device answers this phone's switch command, so
					// it also clears the guard and the dialog. For relay types with a comma list
					// of more than two entries, this relay's entry decides: open1,close2,open3
					// with relay2 gives isOpen false.
					if(backMsg.contains("rack")&&(backMsg.startsWith("wan_device")||backMsg.startsWith("lan_device"))){
						isOpenfireOk=true;
						if(timeroutTimer!=null){
							timeroutTimer.cancel();
							timeroutTimer=null;
						}
						shortModel=ShortcutDao.getShortcutByDeviceid(PovosDetailActivity.this, model.getId());
						device_btn.setClickable(true);
						setOpenDialog(View.GONE);
						backState=backMsg.split("%")[3];
						isOpen=!"close".equals(backState);
						if(backState.split(",").length>2&&"relay1".equals(relayType)){
							isOpen=!"close1".equals(backState.split(",")[0]);
						}else if(backState.split(",").length>2&&"relay2".equals(relayType)){
							isOpen=!"close2".equals(backState.split(",")[1]);
						}else if(backState.split(",").length>2&&"relay3".equals(relayType)){
							isOpen=!"close3".equals(backState.split(",")[2]);
						}
						if(isOpen){
							shortModel.setIsOn("open");
							ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
							setDeviceBtnBG(R.drawable.device_on_btn);
							model.setStatus(backState);
							DeviceDao.updateDevice(PovosDetailActivity.this, model);
						}else{
							shortModel.setIsOn("closed");
							ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
							setDeviceBtnBG(R.drawable.device_off_btn);
							model.setStatus(backState);
							DeviceDao.updateDevice(PovosDetailActivity.this, model);
						}
					}
					// A rack from wan_server or lan_device updates state without clearing the
					// guard, and only version 1 re-enables the button here. A lan_device rack
					// matches both blocks and is applied twice with the same result.
					if(backMsg.contains("rack")&&(backMsg.startsWith("wan_server")||backMsg.startsWith("lan_device"))){
						if(model.getVersion()==1){
							device_btn.setClickable(true);
							setOpenDialog(View.GONE);
						}
						shortModel=ShortcutDao.getShortcutByDeviceid(PovosDetailActivity.this, model.getId());
						backState=backMsg.split("%")[3];
						isOpen=!"close".equals(backState);
						if(backState.split(",").length>2&&"relay1".equals(relayType)){
							isOpen=!"close1".equals(backState.split(",")[0]);
						}else if(backState.split(",").length>2&&"relay2".equals(relayType)){
							isOpen=!"close2".equals(backState.split(",")[1]);
						}else if(backState.split(",").length>2&&"relay3".equals(relayType)){
							isOpen=!"close3".equals(backState.split(",")[2]);
						}
						if(isOpen){
							shortModel.setIsOn("open");
							ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
							setDeviceBtnBG(R.drawable.device_on_btn);
							model.setStatus(backState);
							DeviceDao.updateDevice(PovosDetailActivity.this, model);
						}else{
							shortModel.setIsOn("closed");
							ShortcutDao.updateShortcut(PovosDetailActivity.this, shortModel);
							setDeviceBtnBG(R.drawable.device_off_btn);
							model.setStatus(backState);
							DeviceDao.updateDevice(PovosDetailActivity.this, model);
						}
					}
					if(backMsg.endsWith("lack")){// 小夜灯状态
						// A lack suffix reports the night light. Field 3 open means on and
						// anything else means off, and the result is saved as the model's light
						// status.
						isGetLightOk=true;
						light_state_isOpen="open".equals(backMsg.split("%")[3]);
						if(light_state_isOpen){//开
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.device_slight_pressed);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							device_slight.setCompoundDrawables(null, br_icon, null, null);
							model.setLightStatus("open");
							DeviceDao.updateDevice(this, model);
						}else{
							Resources res = getResources();
							Drawable br_icon = res.getDrawable(R.drawable.device_slight);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							device_slight.setCompoundDrawables(null, br_icon, null, null);
							model.setLightStatus("close");
							DeviceDao.updateDevice(this, model);
						}
						
						return false;
					}
				}
				break;
			// Reply kind 112 closes both dialogs. If it concerns this MAC and is not a pack
			// message, a timeout toast shows; for rack, the button is also re-enabled and initUI
			// redraws the last known state.
			case 112:
				if(myDialog!=null){
					myDialog.dismiss();
				}
				setOpenDialog(View.GONE);
				msgs=backMsg.split("%");
				if(msgs.length>=2&&mac.equals(msgs[1])&&!backMsg.contains("pack")){
					if(backMsg.contains("rack")){
						device_btn.setClickable(true);
						setOpenDialog(View.GONE);
						initUI();
					}
					Toast.makeText(PovosDetailActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
				}
				break;
			case 113:
				// Device info from a timer query, carried as a DeviceInfoModel. Devices where
				// checkMac is 1, and offline phones, mark all three flags at once. A null model
				// ends processing after the flags are set.
				isGetInfoOk=true;
				if(DataUtil.checkMac(mac)==1){
					isGetBrOk=true;
				}
				if(DataUtil.checkMac(mac)==1||!NetUtil.isNetConnect()){
					isGetInfoOk=true;
					isGetBrOk=true;
					isGetLightOk=true;
				}
				DeviceInfoModel dif=(DeviceInfoModel)msg.obj;
				if(dif==null){
					return false;
				}
				miniDelayStr=dif.getMiniDelayStr();
				
				DeviceDetailActivity.timeLength=dif.getTimerListLength();
				DeviceDetailActivity.timeList=dif.getTimerList();
				if(DataUtil.checkMac(mac)!=1){
					isBrOpen="open".equals(dif.getBrState());
				}
				// Sorts the device timer list three ways. 1024 entries become lightTimerInfo (the
				// last one wins), 1025 entries drive the protect icon, and all other entries form
				// the new shared timer list.
				List<String> strs=new ArrayList<String>();
				for(int i=0;i<DeviceDetailActivity.timeList.length;i++){
					if(DeviceDetailActivity.timeList[i]!=null&&DeviceDetailActivity.timeList[i].contains("#1024#")){// 光控定时
						lightTimerInfo=DeviceDetailActivity.timeList[i];
					} 
					if(DeviceDetailActivity.timeList[i]!=null&&(!DeviceDetailActivity.timeList[i].contains("#1024#"))&&(!DeviceDetailActivity.timeList[i].contains("#1025#"))){
						strs.add(DeviceDetailActivity.timeList[i]);
					}
					// 检测设备充电保护状态
					if(DeviceDetailActivity.timeList[i]!=null&&DeviceDetailActivity.timeList[i].contains("#1025#")&&!DeviceDetailActivity.timeList[i].contains("#unset#")){
						// An active 1025 entry shows protection on only while ProtectService runs
						// and its end time, field 5, is not yet past. Both times are compared as
						// yyyy-MM-dd-HH:mm:ss strings, which order correctly when both use that
						// zero-padded pattern.
						Resources res = getResources();
						if(DataUtil.isServiceRunning(this, ProtectService.class.getName())){
							String nowTime=DateUtil.getNowDate("yyyy-MM-dd-HH:mm:ss");
							String backTime = DeviceDetailActivity.timeList[i].split("#")[5];
							if(nowTime.compareTo(backTime) > 0) {
								Drawable br_icon = res.getDrawable(R.drawable.device_protect);
								br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
								device_protect.setCompoundDrawables(null, br_icon, null, null);
								ProtectService.isProtect = false;
							}else{
								Drawable br_icon = res.getDrawable(R.drawable.device_protect_pressed);
								br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
								device_protect.setCompoundDrawables(null, br_icon, null, null);
								ProtectService.isProtect = true;
							}
						}else{
							Drawable br_icon = res.getDrawable(R.drawable.device_protect);
							br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
							device_protect.setCompoundDrawables(null, br_icon, null, null);
							ProtectService.isProtect = false;
						}
					}
				}
				// Replaces the static DeviceDetailActivity list with the filtered one. That list
				// is what the timer screen and TimerUtil.getMinTime read.
				DeviceDetailActivity.timeList=strs.toArray(new String[strs.size()]);
				DeviceDetailActivity.timeLength=DeviceDetailActivity.timeList.length;
				delay=dif.getDelayTime();// 延时任务
				// This reply supplies version data only for version 1 or when offline. The
				// software version keeps the text before the first dash, so V2-build gives V2.
				if(model.getVersion()==1||!NetUtil.isNetConnect()){
					deviceTime = dif.getDeviceTime();
					softV = dif.getSoftV().split("-")[0];
					hardV = dif.getHardV();
					isGetVersionOk=true;
				}
				showMiniDelay=dif.getShowMiniDelay();
				// An active delay has the form time----state, with state y or n. Empty or
				// allen_close means there is no delay.
				if(delay!=null&&!"".equals(delay) && !"allen_close".equals(delay)){
					delayTime=delay.split("----")[0];
					delayState = delay.split("----")[1];
				}
				if(DataUtil.checkMac(mac)==1||!NetUtil.isNetConnect()){
					isBrOpen="open".equals(dif.getBrState());		
				}
				// tm is the nearest timer from the filtered list. The rotation text and the timer
				// icon both use it.
				tm=TimerUtil.getMinTime(DeviceDetailActivity.timeList);
				if(tm!=null){
					dataTime = tm.getDataTime();
				}

				if(model.getVersion()!=3 && model.getVersion()!=4 && model.getVersion()!=7){// 版本3、4、7不显示延时倒计时
					// Without an active delay, showTitle still runs, with the raw delay value and
					// the current power state.
					if(delay!=null&&!"".equals(delay) && !"allen_close".equals(delay)){
						showTitle(delayTime,delayState);
					}else{
						showTitle(delay,isOpen?"y":"n");
					}
				}
				// Order matters here. Flags and delay are set before updateUI draws icons, and the
				// rotation restarts last, so its first tick, which fires immediately, sees
				// complete data.
				updateUI();
				getFastTimeInfo();
				isGetInfoOk=true;
				doTimerAndDelayAnimations();
				break;
			// Bridge-mode reply; any 211 marks the bridge state known. For a non-direct device
			// with this MAC, field 3 sets the icon, and after a user tap a 33-second notice shows.
			// When opening a device where checkMac is not 1, the notice adds the MAC without
			// dashes from index 8, so a 12-character MAC shows its last four characters.
			case 211:
				if(myDialog!=null){
					myDialog.dismiss();
				}
				isGetBrOk = true;
				msgs=backMsg.split("%");
				if(msgs.length>=2&&mac.equals(msgs[1])&&!isDirect){
					isBrOpen="open".equals(backMsg.split("%")[3]);
					Resources res = getResources();
					if(isBrOpen){
						Drawable br_icon = res.getDrawable(R.drawable.device_wifi_pressed);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
						device_wifi.setCompoundDrawables(null, br_icon, null, null);
					}else{
						Drawable br_icon = res.getDrawable(R.drawable.device_wifi);
						br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
						device_wifi.setCompoundDrawables(null, br_icon, null, null);
					}
					if(isBrClick){
						String dialogInfo=getResources().getString(R.string.wifiuping);
						if(!isBrOpen){
							dialogInfo+=getResources().getString(R.string.timerlist_close_text);
							dialogInfo+="，"+getResources().getString(R.string.wifiwait_close);
							ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.title_alert), dialogInfo, 33*1000,new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
								}
							});
						}else{
							dialogInfo+=getResources().getString(R.string.timerlist_open_text);
							dialogInfo+="，"+getResources().getString(R.string.wifiwait);
							if(DataUtil.checkMac(mac)!=1){
								String newMac=mac.replace("-", "");
								dialogInfo+="。"+getResources().getString(R.string.wifi_afteropen)+newMac.substring(8)
										+getResources().getString(R.string.wifi_afteropenpwd);
							}
							ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.title_alert), dialogInfo, 33*1000,new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
								}
							});
						}
						isBrClick=false;
					}
				}
				
				break;

			default:
				break;
			}
		
		}
		return false;
	}
	
	/**
	 * 获取设备时钟校验信息
	 */
	private void getFastTimeInfo() {
		// Parses the device clock as yyyy-MM-dd-HH:mm:ss and then marks fastInfo ok. An empty
		// deviceTime falls back to now, and a parse failure leaves fastInfo unchanged.
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			Date now = new Date(System.currentTimeMillis());
			Date date = new Date();
			if(deviceTime!=null&&!"".equals(deviceTime)){
				date=df.parse(deviceTime);
			}
			long l = now.getTime() - date.getTime();
			fastInfo = "ok";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新UI
	 */
	private void updateUI(){
		// Redraws icons from the info reply. The bridge icon follows isBrOpen. The timer icon is
		// pressed when the nearest timer has a week. The delay icon is pressed only when a delay
		// exists and showMiniDelay is y. With no timer and no live delay, the rotating line is
		// cleared.
		if(isBrOpen){
			Drawable br_icon = getResources().getDrawable(R.drawable.device_wifi_pressed);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			device_wifi.setCompoundDrawables(null, br_icon, null, null);
		}else{
			Drawable br_icon = getResources().getDrawable(R.drawable.device_wifi);
			br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			device_wifi.setCompoundDrawables(null, br_icon, null, null);
		}
		
		if(tm!=null&&tm.getWeek()!=null){
			Drawable deviceTimer_ico= getResources().getDrawable(R.drawable.device_timer_pressed);
			deviceTimer_ico.setBounds(0, 0, deviceTimer_ico.getMinimumWidth(), deviceTimer_ico.getMinimumHeight());
			timelistBtn.setCompoundDrawables(null, deviceTimer_ico, null, null);
		}else{
			Drawable deviceTimer_ico= getResources().getDrawable(R.drawable.device_timer);;
			deviceTimer_ico.setBounds(0, 0, deviceTimer_ico.getMinimumWidth(), deviceTimer_ico.getMinimumHeight());
			timelistBtn.setCompoundDrawables(null, deviceTimer_ico, null, null);
		}
		
		
		if((delay!=null&&!"".equals(delay) && "y".equals(showMiniDelay))){
			Drawable delay_icon= getResources().getDrawable(R.drawable.device_delay_pressed);
			delay_icon.setBounds(0, 0, delay_icon.getMinimumWidth(), delay_icon.getMinimumHeight());
			delayBtn.setCompoundDrawables(null, delay_icon, null, null);
		}else{
			Drawable delay_icon= getResources().getDrawable(R.drawable.device_delay);
			delay_icon.setBounds(0, 0, delay_icon.getMinimumWidth(), delay_icon.getMinimumHeight());
			delayBtn.setCompoundDrawables(null, delay_icon, null, null);
		}
		if(tm==null&&(delay==null||"".equals(delay) || "allen_close".equals(delay))){
			state_info.setText("");
		}
	}
	
	/**
	 * 时间与延时动画处理
	 */
	private void doTimerAndDelayAnimations() {
		// Cancels any earlier rotation and schedules a fresh task at once and every 5 seconds. A
		// new Timer and task are needed because cancelled ones cannot be scheduled again.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mTimer == null) {
			mTimer = new Timer();
		}
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				public void run() {
					infoThread();
				}
			};
		}
		if (mTimer != null && mTimerTask != null) {
			mTimer.schedule(mTimerTask, 0, 5000);
		}
	}
	
	/**
	 * 显示title
	 */
	private void showTitle(String delayTime,String delayState) {
			// Starts a DelayCount for the time left until delayTime; for a delay 90 seconds ahead,
			// t is 90000 ms, ticking each second. An empty delayTime leaves dt equal to now, which
			// gives a zero-length count. A past time starts nothing, and any earlier count is
			// cancelled first.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			Date dt = new Date(System.currentTimeMillis());
			Date cur = dt;
			try {	
				long curTime = cur.getTime();
				if (!delayTime.equals(""))
					dt = fmt.parse(delayTime);
				long dtTime = dt.getTime();
				if (curTime < dtTime || curTime == dtTime) {
					long t = dtTime - curTime;
					if (dc != null) {
						dc.cancel();
						dc = null;
					}
					dc = new DelayCount(t, 1000,delayState);
					dc.start();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Nearest timer from the last info reply, or null when none applies.
	 */
	private TimerModel tm;
	private AutoBlackoutModel abm;
	private String isAutoBlackOut;
	// 延时定时
	private String delay;
	// 迷你延时
	private String showMiniDelay;
	// 迷你延时info
	private String miniDelayStr;
	/**
	 * Countdown for the current delay. Each showTitle replaces it, and onDestroy cancels it.
	 */
	private DelayCount dc;

	@Override
	public void doReceive(Intent intent) {
		// Broadcast path: the text comes from the msgBody extra and joins the shared routing.
		String bsgMsg =intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		// Connection-event path into the same routing as the broadcast and Mina paths.
		String msg = event.msg;
		doReceviMsg(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume refetches everything. Readiness flags are cleared, the device is reloaded
		// for name and password, and status lines show the loading text. Then status,
		// auto-blackout, info, temperature and version requests go out; pwd must be reloaded
		// before those commands are built.
		constant_humidity_ready_Flag=false;
		DeviceModel device =DeviceDao.getDeviceByMac(this, mac);
		commonheadertitle.setText(device.getName());
		model=DeviceDao.getDeviceByMac(this, mac);
		pwd=model.getPassword();
		isGetInfoOk=false;
		isGetBrOk=false;
		isGetLightOk=false;
		isGetVersionOk=false;
		if(state_info_one!=null){
			state_info_one.setText(getResources().getString(R.string.ddinfo_get));
		}
		if(state_info!=null){
			state_info.setText(getResources().getString(R.string.ddinfo_get));
		}
		
		// One immediate status poll, so the screen does not wait 3 seconds for the repeating task.
		Message msg=Message.obtain();
		msg.what=323;
		handler.sendMessage(msg);
		
		initAutoBlackout();
		checkData();
		getHumTemp();// 获取温湿度，结果通过消息返回
		checkDeviceVersion();
		// Session tracking for the analytics library; a failure there is only printed.
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void getHumTemp() {
		// Sends the temperature and humidity query only while info is not loaded. From onResume
		// that always holds, because the flag was just cleared and replies are handled later on
		// this same thread. A matching reply ends in uack and returns as what=3518.
		if(!isGetInfoOk){
			String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%check#3032#status%uart";
			String userJID = mac+"@device-hub.example";
			Smart2Thread s2t = new Smart2Thread(cmd,userJID,this, null, null, null, "",minaHandler);
			s2t.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void infoThread() {
		// Runs on the rotation Timer thread and only posts arg1=100, leaving the view work to
		// handleMessage.
		Message msg = Message.obtain();
		msg.arg1 = 100;
		handler.sendMessage(msg);
	}
	/**
	 * Countdown for an active delay. A delayState of y means the device ends up open, and anything
	 * else means closed.
	 */
	private class DelayCount extends CountDownTimerUtil {
		private String delayState;
		public DelayCount(long millisInFuture, long countDownInterval,String delayState) {
			super(millisInFuture, countDownInterval);
			this.delayState=delayState;
		}

		@Override
		public void onFinish() {
			// When the delay ends, it is cleared and the power state set to its target without
			// asking the device, then saved to the model. Versions 3 and 4 also clear isGetInfoOk,
			// so the next timer or delay tap refetches info.
			delay=null;delayText=null;
			Drawable delay_icon= getResources().getDrawable(R.drawable.device_delay);
			delay_icon.setBounds(0, 0, delay_icon.getMinimumWidth(), delay_icon.getMinimumHeight());
			delayBtn.setCompoundDrawables(null, delay_icon, null, null);
			if("y".equals(delayState)){
				setDeviceBtnBG(R.drawable.device_on_btn);
				model.setStatus("open");
				DeviceDao.updateDevice(PovosDetailActivity.this, model);
				isOpen=true;
			}else{
				setDeviceBtnBG(R.drawable.device_off_btn);
				model.setStatus("close");
				DeviceDao.updateDevice(PovosDetailActivity.this, model);
				isOpen=false;
			}
			if(model.getVersion()==3 || model.getVersion()==4){
				isGetInfoOk=false;
				state_info_one.setVisibility(View.GONE);
			}else{
				state_info_one.setVisibility(View.GONE);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Builds delayText for the rotation line. From one minute up it shows total whole
			// minutes, so 3,700,000 ms gives 61; below a minute it shows seconds, so 45,000 ms
			// gives 45. A state of n picks the close wording, and anything else the open wording.
			delayLongTime = millisUntilFinished;
			int ss = 1000;
			int mi = ss * 60;
			int hh = mi * 60;
			int dd = hh * 24;
			long day = millisUntilFinished / dd;
			long hour = (millisUntilFinished - day * dd) / hh;
			long minute = (millisUntilFinished - day * dd - hour * hh) / mi;
			long second = (millisUntilFinished - day * dd - hour * hh - minute
					* mi) / ss;
			if (millisUntilFinished / (60 * 1000) > 0) {
				delayText =getResources().getString(R.string.dd_delay)+":"+ millisUntilFinished / 1000
						/ 60 + " 分钟后"+("n".equals(delayState)?"关闭":"打开");
			} else {
				delayText =getResources().getString(R.string.dd_delay)+"："+ second + " 秒后"+
						("n".equals(delayState)?"关闭":"打开");
			}
		}
	}
	@Override
	protected void onStart() {
		// Re-enables the reply handling that onStop turned off.
		isActivityOpen = true;
		super.onStart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops every timer and the countdown so no task posts to the handler after destruction,
		// then frees the sound pool.
		if (checkStatusTimer != null) {
			checkStatusTimer.cancel();
		}
		for (Timer t : new Timer[] { mTimer, lackWaterTimer, cleanWaterTimer, timeroutTimer }) {
			if (t != null) {
				t.cancel();
			}
		}
		if (dc != null) {
			dc.cancel();
		}
		sp.release();
	}
	@Override
	protected void onStop() {
		// Stops reply handling, clears the delay text and status lines, and closes myDialog. The
		// repeating timers keep running, but handleMessage drops their messages until onStart.
		isActivityOpen = false;
		delayText="";
		if (myDialog != null)
			myDialog.dismiss();
		if (state_info_one != null)
			state_info_one.setText("");
		if (state_info != null)
			state_info.setText("");
		super.onStop();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void checkData() {
		// Requests timer, delay and bridge info along one of three paths. Devices where checkMac
		// returns 1 use Smart1GetInfoThread. Online, non-direct devices use Smart2Thread on the
		// timetask channel. All others use Smart1GetInfoThread to the stored IP. Each path runs
		// only while isGetInfoOk is false.
		if (DataUtil.checkMac(mac)==1) {
			if (!isGetInfoOk) {
				String cmd="wan_phone"+"%"+mac+"%"+pwd+"%check#total%timer";
				String brCmd="wan_phone"+"%"+mac+"%"+pwd+"%check%brmode";
				String allCmd="wan_phone"+"%"+mac+"%"+pwd+"%";
				Smart1GetInfoThread sgt=new Smart1GetInfoThread(cmd, handler, 45398, allCmd, brCmd, isDirect, PovosDetailActivity.this,model);
				sgt.start();
			}
		} else if(NetUtil.isNetConnect()&&!isDirect){ //openfire
			if (!isGetInfoOk) {
				String cmd="wan_phone"+"%"+mac+"%"+pwd+"%check#relay%timer";
				String userJID=mac+"@timetask.device-hub.example";
				Smart2Thread s2t=new Smart2Thread(cmd,userJID,this,phoneMac,handler,model,"timetask",minaHandler);
				s2t.start();
			}
		} else { // 直连
			if (!isGetInfoOk) {
				String cmd="wan_phone"+"%"+mac+"%"+pwd+"%check#total%timer";
				String brCmd="wan_phone"+"%"+mac+"%"+pwd+"%check%brmode";
				String allCmd="wan_phone"+"%"+mac+"%"+pwd+"%";
				new Smart1GetInfoThread(cmd, handler, 45398, allCmd, brCmd, isDirect, this, model.getIp(), model).start();
			}
		}
	}
	
	@Override
	public void doWhenTimeOut(IoSession session) {
		// Mina session timeout: closes myDialog and shows the timeout toast. openDialog and the
		// power button are left to their own 12-second guard.
		if(myDialog!=null){
			myDialog.dismiss();
		}
		Toast.makeText(this, getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
	}
	@Override
	public void receiveMsg(Object backMsg) {
		// Mina path: the object's text is routed like the broadcast and event paths.
		String bsgMsg =backMsg+"";
		doReceviMsg(bsgMsg);
	}
	/**
	 * Routes reply text from any source, but only while the activity is open and only when the
	 * second %-field equals this MAC. The tests run in order and the first match wins: humiack,
	 * lack and rack become arg1=111; tack with check# becomes a parsed 113; back becomes 211.
	 * After those, version_ack sets version fields or posts what=1, and uack with five fields plus
	 * temp and humi tokens becomes what=3518.
	 */
	private void doReceviMsg(String bsgMsg) {
		LogUtil.logMsg(this,"=====doReceviMsg=back=====");
		if(bsgMsg!=null){
			String[] msgs=null;
			Message message=Message.obtain();
			msgs=bsgMsg.split("%");
			if(isActivityOpen&&msgs.length>=2&&mac.equals(msgs[1])){
				if(bsgMsg.endsWith("humiack")){
					message.arg1 = 111;
					message.obj = bsgMsg;
					handler.sendMessage(message);
				}else if(bsgMsg.endsWith("lack")){
					message.arg1 = 111;
					message.obj = bsgMsg;
					handler.sendMessage(message);
				}else if(bsgMsg.contains("rack")){
					message.arg1 = 111;
					message.obj = bsgMsg;
					handler.sendMessage(message);
				}else if(bsgMsg.contains("tack")){
					// 定时任务信息
					if(bsgMsg.contains("check#")){
						String allCmd = "wan_phone" + "%" + phoneMac + "%" + pwd + "%";
						// Parsing happens on the calling thread; only the resulting
						// DeviceInfoModel is posted.
						DeviceInfoModel dif=Smart2GetInfoUtil.getSmart2Info(this, bsgMsg, mac, pwd,allCmd, isDirect,model);
						message.arg1=113;
						message.obj=dif;
						handler.sendMessage(message);
					}
				}else if(bsgMsg.contains("back")){
					message.arg1 = 211;
					message.obj = bsgMsg;
					handler.sendMessage(message);
				}else if(bsgMsg.endsWith("version_ack")){// 版本信息处理
					if(bsgMsg.contains("%#%")){
						Message msg=Message.obtain();
						msg.what=1;
						handler.sendMessage(msg);	
					}else{
						// Field 3 of version_ack is software#hardware, and the software part keeps
						// the text before its first dash, so V2-build#H1 gives V2 and H1. These
						// fields are set here directly, without a handler message.
						softV =bsgMsg.split("%")[3].split("#")[0].split("-")[0];
						hardV = bsgMsg.split("%")[3].split("#")[1];
						isGetVersionOk = true;
					}
				}else if(bsgMsg.endsWith("uack")){
					String []arr=bsgMsg.split("%");
					if(arr.length==5 && arr[3].contains("#temp") && arr[3].contains("#humi")){
						message.what = 3518;
						message.obj = bsgMsg;
						handler.sendMessage(message);
					}
				}
			}
		}
	}
	/**
	 * 初始化HongMiHeader
	 */
	private TextView hongmi_header_title;
	@Override
	public void initHongMiHeader() {
		// Alternative header setup. Tapping the title finishes the activity, and so does the back
		// button on any touch event rather than a click. The right button toggles the same popup
		// as the common header.
		DeviceModel device = DeviceDao.getDeviceByMac(this, mac);
		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(device.getName());
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);

			hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(pop.isShowing()){
						pop.dismiss();
					}else {
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int screenWidth = dm.widthPixels - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
						pop.showAsDropDown(scene_control_menu, screenWidth, (int) getResources().getDimension(R.dimen.scene_control_submenu_y));
					}
				}
			});

	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the night light toggles it directly, requesting the opposite of
		// light_state_isOpen, and the reply comes back as a lack message. Returning true consumes
		// the press, so the short-click handler does not also open the night-light screen.
		switch(v.getId()){
		case R.id.device_slight:
			myDialog = ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.waiting),
					"loading", 11500, new SuperProgressDialog.OnTimeOutListener() {
						@Override
						public void onTimeOut(SuperProgressDialog dialog) {
							Toast.makeText(PovosDetailActivity.this, "" + getResources().getString(R.string.timeout),
									Toast.LENGTH_LONG).show();
						}
					});
			String state="";
			if(light_state_isOpen){
				state="close";
			}else{
				state="open";
			}
			if(NetUtil.isNetConnect()&&!isDirect){
				String cmd="wan_phone"+"%"+phoneMac+"%"+pwd+"%"+state+"%light";
				String userJID = mac+"@device-hub.example";
				Smart2Thread st2 = new Smart2Thread(cmd,userJID, PovosDetailActivity.this,phoneMac,handler,model,"",minaHandler);
				st2.start();
			}else{
				String cmd="wan_phone"+"%"+mac+"%"+pwd+"%"+state+"%light";
				String confirmBeforeCmd="";
				String confirmAfterCmd="";
				Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, handler, 45398, isDirect, PovosDetailActivity.this,model.getIp());
				st.start();
			}
			break;
		}
		return true;
	}
	private void setDeviceBtnBG(int drawableID){
		// Sets the art above the power button's text, sized to the drawable's own minimum size.
		Drawable br_icon = getResources().getDrawable(drawableID);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		device_btn.setCompoundDrawables(null, br_icon, null, null);
	}
	/** 0显示，8隐藏*/
	private void setOpenDialog(int flag) {
		// View.GONE dismisses and View.VISIBLE shows a new 12-second dialog; any other value does
		// nothing.
		if(flag==View.GONE){
			if (openDialog != null) {
				openDialog.dismiss();
			}
		}else if(flag==View.VISIBLE){
			openDialog= ShowDialogUtil.showSuperProgressDiaglog(PovosDetailActivity.this, getResources().getString(R.string.title_alert), "loading", 12*1000, new SuperProgressDialog.OnTimeOutListener() {
				@Override
				public void onTimeOut(SuperProgressDialog dialog) {
					Toast.makeText(PovosDetailActivity.this, ""+getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
				}
			});
		
		}
	}


}
