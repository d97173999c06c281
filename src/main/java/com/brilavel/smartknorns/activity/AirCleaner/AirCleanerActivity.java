/*
 * Drives an air purifier control screen: it shows local weather, polls the purifier's state every
 * 3 seconds with a query frame, decodes each reply into icons, air quality, filter time and
 * cleaned volume, and sends set frames built from the last decoded state when the user taps a
 * control. Replies arrive through MINA, a connection event, a broadcast intent or, on the LAN,
 * straight into the handler; the first three pass the doReceviMsg filter, which forwards them as
 * message 111. Message 111 runs getData, then updateStatus, then Off_On_View. isRefresh is the
 * shared flag that pauses polling while a command waits for its reply, and mAirDataModel holds the
 * last decoded state that every set frame copies its unchanged bytes from.
 */
package com.brilavel.smartknorns.activity.AirCleaner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.activity.AuthDeviceListActivity;
import com.brilavel.smartknorns.activity.DeviceDetailInfoActivity;
import com.brilavel.smartknorns.activity.UpdateTitleActivity;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.WebWeatherUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.CircleView;
import com.brilavel.smartknorns.component.RangeSliderView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.AirDataModel;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.GetWeatherData;
import com.brilavel.smartknorns.database.model.SendDataUtil;
import com.brilavel.smartknorns.dingwei.BySoufunWufangjinActivity;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * 空气净化器
 */
public class AirCleanerActivity extends SuperBaseActivity implements OnClickListener, Handler.Callback, MinaListener, MinaResponseTimeOutListener, OnLongClickListener {

	/**
	 * Built with this activity's handler in onCreate; setLocationAndWeatherData reads time,
	 * weekday, city and weather values from it, and handleMessage asks it for weather by
	 * coordinates.
	 */
	private GetWeatherData mGetWeather;

	private CircleView circle_view;													 		// 圆环显示

	private ImageButton scene_control_menu;											 		// 菜单按钮

	private PopupWindow pop;														  		// 智能管家PopupWindow菜单布局
	private TextView scene_control_menu_edit, scene_control_menu_info, device_share;

	private RangeSliderView rsv_small;														// 自定义顺滑开关

	private TextView current_city;													// 当前城市
	private TextView current_city_temperature;								    	// 当前城市温度
	private TextView current_day;													// 当前城市月期
	private TextView current_city_pm25_index;								 		// 当前城市pm25
	private TextView current_city_humidity_index;							    	// 当前城市湿度
	private TextView current_city_wind_rating;									    // 当前城市风级
	private TextView current_week;												  	// 当前城市星期
	private TextView deviceBtn, anionBtn, automateBtn, sleepBtn, timingBtn;		    // 设备开关 \ 定时开关
	private TextView air_quality_index;											  	// 空气质量指数
	private TextView air_quality_rank_txt;											// 空气指数等级文字(html对比度区分)
	private TextView air_quality_rank;										   		// 空气指数等级
	private TextView strainer_running_already_time;								  	// 滤网已经运行时间
	private TextView already_air_cleaner_area_index;							 	// 已经净化的面积
	private TextView title_show_time;											 	// 标题定时显示此时离定时时间还差多长

	private ImageView current_city_weather_state;								 	// 空气净化天气
	private ImageView air_rotate_circle;										 	// 空气净化旋转
	private LinearInterpolator interpolator;									 	// 正常旋转
	private Animation operatingAnim;											 	// 加减速旋转

	private TextView hongmi_header_title;

	/**
	 * isGetInfoOk, isGetVersionOk and isGetAirInfoOk are cleared on every onResume and gate the
	 * menu and control taps in onClick. While isActivityOpen is false (from onStop to onStart),
	 * handleMessage and doReceviMsg drop everything. isDevice holds the power bit from the last
	 * decoded reply.
	 */
	private boolean isOpenfireOk, isGetInfoOk, isGetVersionOk, isGetAirInfoOk, isActivityOpen,
			isDirect, isOpen, isOpenflz, isOpensm, isOpenzd, isDevice, isTiming;	// 是否获取了设备名称\固件信息\升级信息等标志


	/**
	 * mac also filters replies: doReceviMsg keeps a reply only when its second %-field equals it.
	 * pwd is placed in every command sent.
	 */
	private String	mac = "", relayType, backMsg = "", pwd = "", productType;		// mac地址,继电器类型,返回信息,密码,产品类型
	private String	hardV = "", softV = "";											// 硬件版本,软件版本
	/**
	 * Hours until shutdown. It is decoded from each reply and also overwritten by the
	 * AirTimingActivity result; it is shown as the number followed by the hours_after_shutdown
	 * text.
	 */
	private int	timingTime;															// 定时多长时间较关


	/**
	 * Normalised in onCreate to lower case with '-' separators, and used as the sender field of
	 * WAN set commands.
	 */
	private String phoneMac;														// 手机Mac
	private Context mContext;
	private Handler handler;

	private DeviceModel model;

	// ---------------通信协议属性---string----------------------
	private String switchSwitch;													// 开关
	/**
	 * Eight-character binary form of the speed/mode byte: the first four characters are the fan
	 * speed, the last four are the mode (0000 none, 0001 auto, 0010 sleep).
	 */
	private String windSpeedOrPattern;												// 风速模式
	/**
	 * Binary form of the timing byte; only characters 6 and 7 are read, with "01" meaning timing
	 * is on.
	 */
	private String timingSwitch;													// 预约状态
	private String ESPHighByte;													// 系统电压
	private String ESPLowerByte;													// 系统电压
	private String malfunction;														// 故障描述
	/**
	 * Remembered anion bit ("0" or "1"), saved when the purifier is switched off or auto is
	 * switched on, and restored by getAnionState when those are undone.
	 */
	private String stateflz;														// 负离子状态

	// ---------------通信协议属性---int----------------------
	private int AQILowerByte;       // 空气质量指数（低字节）
	private int AQIHighByte;        // 空气质量指数（高字节）
	/**
	 * The cleaned time is three bytes, low byte first, combined in updateStatus.
	 */
	private int UpTimeLowerByte;    // 已经净化的时间（低字节）
	private int UpTimeMiddleByte;   // 已经净化的时间（中字节）
	private int UpTimeHighByte;     // 已经净化的时间（高字节）
	/**
	 * The filter run time is two bytes, low byte first, counted in units of 5 minutes by
	 * updateStatus.
	 */
	private int HEPALowerByte;      // HEPA滤网累计运行时间（低字节）
	private int HEPAHighByte;       // HEPA滤网累计运行时间（高字节）

	// --------- int 型空气质量等级--------------------
	private String qualityLevel = "0001";

	/**
	 * Set by updateStatus to the slider index (0–3) that matches the speed nibble; it stays at its
	 * previous value when no speed matches.
	 */
	private int isType = -1;
	private FrameLayout root;

	private View restart_line;														// 重启线
	private TextView ddinfo_restart;													// 智能管家menu里的 '重启' view

	/**
	 * Last decoded device state, null until the first trans_rsp reply has been parsed. doSwitch,
	 * doAuto and doTiming send nothing while it is null.
	 */
	private AirDataModel mAirDataModel;

	//-------------------声音------------------------
	private SoundPool sp;
	/**
	 * Sound id returned by SoundPool.load; onClick plays it on every tap when hasMusic is true.
	 */
	private int music;
	private boolean hasMusic = true;

	// ---------------定时刷新 / 停止旋转---------------------
	private Timer mTimer1, mTimer2;
	/**
	 * mTimer1 and mTimer1's task post message 323 every 3 s to poll. mTimer2 and its task post a
	 * single 326 that hides the spinner after the power-off slowdown.
	 */
	private TimerTask mTimerTask1, mTimerTask2;

	/**
	 * The loading dialog from the last showLoadingDialog call; it is dismissed when a reply, an
	 * error or a timeout arrives, or when the activity stops.
	 */
	private SuperProgressDialog myDialog;											    	// 加载提示框
	private MinaHandler minaHandler;

	/**
	 * When false, message 323 skips the poll. doSwitch, doAuto, checkDeviceVersion and onPause
	 * clear it. Any received message, a 111, a MINA timeout, doTiming, onStart and onResume (when
	 * it creates the timer) set it.
	 */
	private boolean isRefresh;
	/**
	 * Builds and parses frames: hex/binary conversion, the type bytes for the firmware version,
	 * checksums, and reply decoding.
	 */
	private SendDataUtil mSendDataUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//---------- 整屏 点击 声音 ------------------------
		mContext = this;
		// The handler is created on the UI thread, so timer tasks and worker threads that post to
		// it are handled on the main thread. It must exist before initData, which posts to it.
		handler = new Handler(this);

		isOpenfireOk = false;
		isRefresh = true;
		// This activity is both the listener and the timeout listener, so MINA replies reach
		// receiveMsg and timeouts reach doWhenTimeOut.
		minaHandler = new MinaHandler(this, this);

		// Runs before setContentView because it only reads extras and the database. The message it
		// queues is handled after onCreate returns, when the views already exist.
		initData();

		mGetWeather = new GetWeatherData(mContext, handler);
		mGetWeather.location();

		phoneMac = NetUtil.getMacAddress(mContext);
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();

		setContentView(R.layout.air_purifier_povos);

		//---------------提前加载旋转---------------------------------
		operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.air_switch_ceaselessly_rotate);
		// Kept so that initAnimView can put back the steady linear spin after a power-off has
		// switched the animation to a decelerating one.
		interpolator = new LinearInterpolator();
		operatingAnim.setInterpolator(interpolator);

		// Up to 10 streams on the music stream; load is asynchronous, so a tap made before loading
		// finishes may play nothing.
		sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		music = sp.load(this, R.raw.switch_sound, 1);

		// The default of true in the field declaration is always overwritten here by the stored
		// preference.
		hasMusic = LocalInfoUtil.getBooleanValueFromSP(this, "user_info", "hasMusic");

		initCommonHeader();
			// These header views come from initCommonHeader in the base class; both buttons route
			// to onClick.
			commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
			commonheaderrightbtn.setOnClickListener(this);
			commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
			commonheaderleftbtn.setOnClickListener(this);

		commen_top_bar.setBackgroundResource(R.color.air_colors);

		// initView must run before setLocationAndWeatherData, which writes into the views it looks
		// up.
		initView();
		initPop();

		setLocationAndWeatherData();

	}

	private void initData() {

		mSendDataUtil = new SendDataUtil();
		// 接收参数
		Bundle bundle = getIntent().getExtras();
		mac = bundle.getString("mac");
		relayType = bundle.getString("relayType");

		// The string extra "isOpen" wins when it is present and non-empty, and any value
		// containing "open" counts as on. Otherwise the boolean "status" extra is used.
		String openFlag = bundle.getString("isOpen");
		if (openFlag == null || "".equals(openFlag)) {  //这里是防止ddinfo传过来的数据为null
			isOpen = bundle.getBoolean("status");
		}else {
			isOpen = openFlag.contains("open");
		}
		backMsg = bundle.getString("backMsg");

		// A non-null backMsg handed in through the intent is queued as message 111, so a trans_rsp
		// state received before this screen opened is drawn at once instead of waiting for the
		// first poll.
		if (backMsg!=null || !"".equals("")) {
			Message message = Message.obtain();
			message.arg1 = 111 ;
			message.obj = backMsg;
			handler.sendMessage(message);
		}

		LogUtil.logMsg(this, "air== isOpen = " + isOpen + " mac = " + mac + " relayType = " + relayType + " openFlag = " + openFlag);

		// isDirect is checked again below against the stored model's MAC; that second check can
		// only switch it on, never off.
		isDirect = DataUtil.isDirect(this, mac);
		// 通过mac在数据库中查询设备
		model = DeviceDao.getDeviceByMac(this, mac);
		// 拿到设备密码
		pwd = model.getPassword();

		if (DataUtil.isDirect(this, model.getMac())) {
			// 设备直连状态
			isDirect = true;
		}

		LogUtil.logMsg(this, "air== isDirect = " + isDirect);

		// Set here as well as in onStart, because the message queued above is handled only while
		// this flag is true.
		isActivityOpen = true;

	}

	private void initView() {

		//----------------环绕---------------------------
		circle_view = (CircleView) findViewById(R.id.circle_view);

		//--------------顺滑开关---------------------------------
		rsv_small = (RangeSliderView) findViewById(R.id.rsv_small);

		//----------------天气控件--------------------------------------
		current_city_weather_state = (ImageView) findViewById(R.id.current_city_weather_state); 	// 空气净化天气
		air_rotate_circle = (ImageView) findViewById(R.id.air_rotate_circle);				 		// 空气净化旋转

		//----------------hongmi header-------
		scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);

		//----------------城市控件--------------------------------------
		current_city = (TextView) findViewById(R.id.current_city);					// 当前城市
		current_city_temperature = (TextView) findViewById(R.id.current_city_temperature);  // 当前城市温度
		current_day = (TextView) findViewById(R.id.current_day);						// 当前城市月期
		//-------------------pm25 start------------------
		current_city_pm25_index = (TextView) findViewById(R.id.current_city_pm25_index);  // 当前城市pm25
		current_city_humidity_index = (TextView) findViewById(R.id.current_city_humidity_index); // 当前城市湿度

		current_city_wind_rating = (TextView) findViewById(R.id.current_city_wind_rating); // 当前城市风级
		//-------------------- pm25 end -------------------
		current_week = (TextView) findViewById(R.id.current_week);				  // 当前星期

		//-----------------空气质量指数---------------------------
		air_quality_index = (TextView) findViewById(R.id.air_quality_index);		// 空气质量指数
		air_quality_rank_txt = (TextView) findViewById(R.id.air_quality_rank_txt);		// 空气质量指数等级(html)
		air_quality_rank = (TextView) findViewById(R.id.air_quality_rank);		// 空气质量指数等级
		strainer_running_already_time = (TextView) findViewById(R.id.strainer_running_already_time);	  // 滤网已经运行的时间
		already_air_cleaner_area_index = (TextView) findViewById(R.id.already_air_cleaner_area_index); // 已经净化的面积

		title_show_time = (TextView)findViewById(R.id.title_show_time);				//定时时间
		// Hidden until updateStatus or a timing result shows a shutdown time.
		title_show_time.setVisibility(View.INVISIBLE);

		root = (FrameLayout) findViewById(R.id.root);
		// The control bar is inflated into root, so the five buttons are found through root.
		getLayoutInflater().inflate(R.layout.device_detail_povos_air, root, true);

		deviceBtn = (TextView)root.findViewById(R.id.deviceBtn);
		anionBtn = (TextView)root.findViewById(R.id.anionBtn);
		automateBtn = (TextView)root.findViewById(R.id.automateBtn);
		sleepBtn = (TextView)root.findViewById(R.id.sleepBtn);
		timingBtn = (TextView)root.findViewById(R.id.timingBtn);

		// The last stored city is shown right away, before location finishes;
		// setLocationAndWeatherData later replaces it.
		String weatherLocal = LocalInfoUtil.getValueFromSP(mContext, "air_weather", "weatherLocal");
		if (weatherLocal != null && !"".equals(weatherLocal)) {
			current_city.setText(weatherLocal);
		}
		//----------------设置监听-------------------------------------
		air_rotate_circle.setOnClickListener(this);
		deviceBtn.setOnClickListener(this);
		anionBtn.setOnClickListener(this);
		automateBtn.setOnClickListener(this);
		sleepBtn.setOnClickListener(this);
		timingBtn.setOnClickListener(this);
		current_city.setOnClickListener(this);

		// The slider index goes straight to doAuto: indexes 0–3 send speed nibbles 0001–0100, and
		// updateStatus maps the same nibbles back to these indexes.
		RangeSliderView.OnSlideListener listener = new RangeSliderView.OnSlideListener() {

			@Override
			public void onSlide(int index) {
				doAuto(index);
			}

		};

		rsv_small.setOnSlideListener(listener);

	}

	//--------------------------------------按钮可点击/不可点击-----------------------------------------
	private void setClick(boolean isClick) {

		// deviceBtn is left out, so power can still be switched on while every other control is
		// disabled.
		anionBtn.setClickable(isClick);
		automateBtn.setClickable(isClick);
		sleepBtn.setClickable(isClick);
		timingBtn.setClickable(isClick);
		rsv_small.setClickable(isClick);

		// The slider has its own setIsClick flag besides the standard clickable and enabled
		// states, and all three are set together.
		rsv_small.setIsClick(isClick);

		anionBtn.setEnabled(isClick);
		automateBtn.setEnabled(isClick);
		sleepBtn.setEnabled(isClick);
		timingBtn.setEnabled(isClick);
		rsv_small.setEnabled(isClick);

	}

	//---------------------------------根据开关停止画圆、旋转-------------------------------------
	private void Off_On_View(boolean isOn) {

		// Power on restarts the spin only when the spinner is gone, so the 3-second refreshes
		// while power is on do not restart it.
		if (isOn) {

			if (air_rotate_circle.getVisibility() == View.GONE) {
				initAnimView();
			}

		}else {

			// Power off acts only while the spinner is visible: the circle drawing stops, the spin
			// slows over 3000 ms, and message 326 hides the spinner about 10 ms after the slowdown
			// ends.
			if (air_rotate_circle.getVisibility() == View.VISIBLE) {
				circle_view.stopDraw(false);
				operatingAnim.setInterpolator(new DecelerateInterpolator(0.6f));
				operatingAnim.setDuration(3000);//设置持续时间
				operatingAnim.start();
				air_rotate_circle.startAnimation(operatingAnim);

				mTimerTask2 = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.arg1 = 326;
						handler.sendMessage(message);
					}
				};
				// If mTimer2 still exists from an earlier stop, the new task is not scheduled.
				// Message 326 cancels the timer and sets it to null so the next stop can schedule
				// again.
				if (mTimer2 ==  null) {
					mTimer2 = new Timer();
					mTimer2.schedule(mTimerTask2, 2010);
				}
			}
		}
	}

	//-----------------------------设置定位 and 温湿度数据---------------------------------
	private void setLocationAndWeatherData() {

		//----------------时间控件--------------------
		current_day.setText("" + mGetWeather.getTime());				// 显示时间
		current_week.setText("" + mGetWeather.getWeekday()); 			// 显示星期
		LogUtil.logMsg(mContext, "air== Weekday = " + mGetWeather.getWeekday());

		// Each empty weather value shows a placeholder and calls location() again, so one pass can
		// call it up to five times (city, temperature, PM2.5, humidity, wind direction).
		String mCity_1 = mGetWeather.getCity1();						// 获取城市
		int mWeatherPic = mGetWeather.getWeatherPic();
		String mTemp_1 = mGetWeather.getTemp();						    // 获取温度
		String mPm2_5_1 = mGetWeather.getPm2_5();						// 获取pm2.5

		String mHumidity_1 = mGetWeather.getHumidity();					// 获取湿度
		String mWind_direction_1 = mGetWeather.getWind_direction();	    // 获取风向
		String mWind_power_1 = mGetWeather.getWind_power();			    // 获取风级

		LogUtil.logMsg(mContext, "air== city = "+ mCity_1);

		if (mCity_1 == null || "".equals(mCity_1)) {
			current_city.setText(getResources().getString(R.string.located));
			mGetWeather.location();
		}else {
			current_city.setText(mCity_1);									// 显示城市
		}

		// The weather picture is set without a check, whatever resource id getWeatherPic returns.
		current_city_weather_state.setImageResource(mWeatherPic);		// 赋值天气

		if (mTemp_1 == null || "".equals(mTemp_1)) {
			current_city_temperature.setText("— —");				    // 默认显示温度
			mGetWeather.location();
		}else {
			current_city_temperature.setText("" + mTemp_1);			    // 显示温度
		}

		//----------- pm25 湿度 风力 start----------------
		if (mPm2_5_1 == null || "".equals(mPm2_5_1)) {
			current_city_pm25_index.setText("— —");								// pm25 默认显示
			mGetWeather.location();
		}else {
			current_city_pm25_index.setText("" + mPm2_5_1);							// pm25
		}

		if (mHumidity_1 == null || "".equals(mHumidity_1)) {
			current_city_humidity_index.setText("— —");							// 湿度 默认显示
			mGetWeather.location();
		}else {
			current_city_humidity_index.setText("" + mHumidity_1);					// 湿度
		}

		if (mWind_direction_1 == null || "".equals(mWind_direction_1)) {
			current_city_wind_rating.setText(getResources().getString(R.string.loading_data));  // 风力 默认显示
			mGetWeather.location();
		}else {
			// Wind power is only appended here; it is not checked for empty the way wind direction
			// is.
			current_city_wind_rating.setText(mWind_direction_1 + mWind_power_1);  // 风向 + 风级
		}

		//------------- pm25 湿度 风力 end --------
	}

	//--------------------------------右上角菜单-----------------------------------------
	private void initPop() {

		// Menu content for the top-right popup: rename, device info and share are shown, while
		// restart is hidden along with its label.
		View view = getLayoutInflater().inflate(R.layout.scene_control_menu, null);

		scene_control_menu_edit = (TextView) view.findViewById(R.id.scene_control_menu_edit);		// 修改名称
			scene_control_menu_edit.setText(getResources().getString(R.string.ddinfo_menu_update)); // 修改名称

		scene_control_menu_edit.setClickable(true);												// 设置可点
		scene_control_menu_edit.setFocusable(true);

		scene_control_menu_info = (TextView) view.findViewById(R.id.scene_control_menu_update);
		scene_control_menu_info.setText(getResources().getString(R.string.ddinfo_name_title));  // 设置名称

		scene_control_menu_info.setClickable(true);
		scene_control_menu_info.setFocusable(true);

		restart_line = view.findViewById(R.id.restart_line);									// 重启消息线
		ddinfo_restart = (TextView) view.findViewById(R.id.device_restart);
		ddinfo_restart.setText(getResources().getString(R.string.ddinfo_restart));   			 	 // 重启设备
		ddinfo_restart.setClickable(true);
		ddinfo_restart.setFocusable(true);
		ddinfo_restart.setVisibility(View.GONE);

		device_share = (TextView) view.findViewById(R.id.device_share);								 // 设备分享
		device_share.setClickable(true);
		device_share.setFocusable(true);
		device_share.setVisibility(View.VISIBLE);													 // 显示分享

		//	------------------ .setCompoundDrawables 属性--------------------------------------------------
		Drawable br_icon = getResources().getDrawable(R.drawable.ddinfo_ico);
		// setCompoundDrawables draws nothing unless bounds are set, so each icon gets bounds equal
		// to its minimum size.
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		scene_control_menu_info.setCompoundDrawables(br_icon, null, null, null);
		br_icon = getResources().getDrawable(R.drawable.scene_control_menu_update_icon);
		br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
		scene_control_menu_edit.setCompoundDrawables(br_icon, null, null, null);

		// Focusable and touchable outside, with a background drawable, so touches outside the
		// popup and the back key close it.
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);

		scene_control_menu_edit.setOnClickListener(this);
		scene_control_menu_info.setOnClickListener(this);
		ddinfo_restart.setOnClickListener(this);
		device_share.setOnClickListener(this);

	}

	//-----------------------------检查设备版本------------------------------------------
	private void checkDeviceVersion() {

		if (NetUtil.isNetConnect()) {
			isRefresh = false;

			// Version check runs only with a network connection; the reply ends with
			// "version_ack". isRefresh is cleared so polling does not run alongside it; the
			// reply, or its timeout in doWhenTimeOut, sets it again.
			String lightCmd = "wan_phone%" + mac + "%" + pwd + "%check#version%request";

			//---------------- smartplug and outdoorplug-----------------------

			LogUtil.logMsg(mContext, lightCmd + "air== lightCmd = " + lightCmd);

			String userJID = mac + "@getDeviceInfo.kankun-smartplug.com";
			String service = "getDeviceInfo";

			// The version request carries the device's mac, not phoneMac, and goes to the
			// getDeviceInfo service; the handler is passed along with it.
			Smart2Thread s = new Smart2Thread(lightCmd, userJID, mContext,phoneMac, handler, model, service,minaHandler);
			s.start();

		}

	}

	//-----------------------------------------获取状态(实时指令)---------------------------------------

	private void getCurrentData() {

		// Query frame: "F1B0", then the type bytes for the stored firmware version, then command
		// E2 with seven zero bytes. The checksum over all of that and the "FA" end byte are
		// appended after it.
		String frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E200000000000000";

		String checksum = mSendDataUtil.HexAddition(frame);
		frame = frame + checksum + "FA";

		// Sent with islist false, so the 3-second polls never show the loading dialog.
		String mainData = "%" + pwd + "%"+ frame + "%trans_req";
		sendSetMsg(mainData, false);

	}

	//---------------------------------------开关机---------------------------------------
	private void doSwitch(int which) {

		// Nothing is sent before the first parsed reply. isRefresh is cleared so that a poll
		// cannot redraw the old state before this command's reply arrives.
		if (mAirDataModel!=null) {

			isRefresh = false;
			String frame = null;
			// The character indexes used below assume HexToBinary returns eight characters, with
			// index 2 as the anion bit and index 7 as the power bit.
			switchSwitch = mSendDataUtil.HexToBinary(mAirDataModel.getSwitchSwitch());
			windSpeedOrPattern = mSendDataUtil.HexToBinary(mAirDataModel.getWindSpeedOrPattern());
			String style = windSpeedOrPattern.substring(0, 4);
			String light_switch = windSpeedOrPattern.substring(4,8);

			// Power frames keep the speed nibble and clear the mode nibble, so switching power on
			// or off also leaves auto and sleep off. cancel_timing is all zero bits, so the timing
			// byte is cleared too.
			String auto_sleep = style + "0000";
			auto_sleep = mSendDataUtil.BinaryToHex(auto_sleep);

			String cancel_timing = mSendDataUtil.BinaryToHex("00000000");

			// Example: switchSwitch "00100001" (on, anion on) turns off as "00"+"0"+"0000"+"0" =
			// "00000000" and remembers "1". Turning on again gives "00"+"1"+"0000"+"1" =
			// "00100001".
			if (which == 1) {

				String xx1 = "" + switchSwitch.charAt(0) + switchSwitch.charAt(1);
				String xx2 = "" + switchSwitch.charAt(3) + switchSwitch.charAt(4)
						+ switchSwitch.charAt(5) + switchSwitch.charAt(6);

				// Switching on restores the anion bit from getAnionState instead of leaving it
				// off.
				if (switchSwitch.charAt(7) == '0') {

					String close_open = xx1 + getAnionState() + xx2 + "1";
					close_open = mSendDataUtil.BinaryToHex(close_open);

					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + close_open + auto_sleep + cancel_timing + mAirDataModel.getTimingTime() + "000000";

				}else{

					// Switching off saves the current anion bit before clearing it, so the next
					// power-on can restore it.
					setAnionState("" + switchSwitch.charAt(2));

					String close_open = xx1 + "0" + xx2 + "0";
					close_open = mSendDataUtil.BinaryToHex(close_open);

					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + close_open + auto_sleep + cancel_timing + mAirDataModel.getTimingTime() + "000000";

				}
			}else if (which == 3) {

				// The anion toggle flips only bit 2; the other seven bits and the device's timing
				// byte are sent unchanged.
				String xx1 = "" + switchSwitch.charAt(0) + switchSwitch.charAt(1);
				String xx2 = "" + switchSwitch.charAt(3) + switchSwitch.charAt(4)
						+ switchSwitch.charAt(5) + switchSwitch.charAt(6) + switchSwitch.charAt(7);

				if (switchSwitch.charAt(2) == '0') {

					String close_open = xx1 + "1" + xx2;
					close_open = mSendDataUtil.BinaryToHex(close_open);

					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + close_open + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";

				}else{

					String close_open = xx1 + "0" + xx2;
					close_open = mSendDataUtil.BinaryToHex(close_open);

					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + close_open + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";

				}
			}

			// The checksum covers the frame without its tail; "FA" is appended after it as the end
			// byte.
			String checksum = mSendDataUtil.HexAddition(frame);
			frame = frame + checksum + "FA";

			String cmd = "%" + pwd + "%"+ frame + "%trans_req";
			sendSetMsg(cmd, true);

		}
	}

	//-------------------------风速、自动、睡眠操作-----------------------------------------
	private void doAuto(int which) {

		// isRefresh is cleared here just as in doSwitch. windSpeedOrPattern is decoded again from
		// the model, but switchSwitch is reused from the last updateStatus or doSwitch.
		if (mAirDataModel!=null) {

			isRefresh = false;
			String frame = null;
			windSpeedOrPattern = mSendDataUtil.HexToBinary(mAirDataModel.getWindSpeedOrPattern());

			String style = windSpeedOrPattern.substring(0, 4);
			String light_switch = windSpeedOrPattern.substring(4,8);

			// Each of the speeds 0–3 sends its speed nibble with the mode nibble 0000, so picking
			// a speed also ends auto or sleep.
			if (which == 0) {// 风速档位 0

				String auto_sleep = mSendDataUtil.BinaryToHex("00010000");

				frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + mAirDataModel.getSwitchSwitch() + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";

			}else if (which == 1) { // 风速档位 1

				String auto_sleep = mSendDataUtil.BinaryToHex("00100000");

				frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + mAirDataModel.getSwitchSwitch() + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";

			}else if (which == 2) { // 风速档位 2

				String auto_sleep = mSendDataUtil.BinaryToHex("00110000");

				frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + mAirDataModel.getSwitchSwitch() + auto_sleep  + mAirDataModel.getTimingSwitch() +mAirDataModel.getTimingTime() + "000000";

			}else if (which == 3) { // 风速档位 3

				String auto_sleep = mSendDataUtil.BinaryToHex("01000000");

				frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" +  mAirDataModel.getSwitchSwitch() + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";

			}else if (which == 4) { // 自动模式

				// Turning auto on saves the current anion bit, sets bit 2, and uses qualityLevel
				// from the last AQI band as the speed. For example, AQI 300 gives "0100", so the
				// byte is "01000001".
				if (!"0001".equals(light_switch)) { // 点亮自动,同时打开负离子

					setAnionState("" + switchSwitch.charAt(2));

					String style_lightSwitch = "" + switchSwitch.charAt(0) + switchSwitch.charAt(1) + "1" + switchSwitch.charAt(3)
							+ switchSwitch.charAt(4) + switchSwitch.charAt(5) + switchSwitch.charAt(6) + switchSwitch.charAt(7);

					style_lightSwitch = mSendDataUtil.BinaryToHex(style_lightSwitch);

					String auto_sleep = mSendDataUtil.BinaryToHex(qualityLevel + "0001");
					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + style_lightSwitch + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() +"000000";

				}else{															  // 熄灭自动 加+0000

					// Turning auto off puts back the saved anion bit and keeps the current speed
					// with the mode nibble cleared.
					LogUtil.logMsg(mContext, "air== stateflz = " + getAnionState());

					String style_lightSwitch = "" + switchSwitch.charAt(0) + switchSwitch.charAt(1) + getAnionState() + switchSwitch.charAt(3)
							+ switchSwitch.charAt(4) + switchSwitch.charAt(5) + switchSwitch.charAt(6) + switchSwitch.charAt(7);

					style_lightSwitch = mSendDataUtil.BinaryToHex(style_lightSwitch);

					String auto_sleep = mSendDataUtil.BinaryToHex(style + "0000");
					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + style_lightSwitch + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() +"000000";

				}
			}else if (which == 5) { // 睡眠模式

				// Sleep keeps the current speed and sets mode 0010. Pressing sleep again while it
				// is on goes through normalModel, which clears the mode.
				if (!"0010".equals(light_switch)) {

					String auto_sleep = mSendDataUtil.BinaryToHex(style + "0010");
					LogUtil.logMsg(mContext, "air== latter = " + light_switch + " hexSwitch = " + auto_sleep);
					frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + mAirDataModel.getSwitchSwitch() + auto_sleep + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";

				}else{

					frame = normalModel(style);

				}

			}else if (which == 6) {

				// When no mode is active, this returns before any frame is built, so nothing is
				// sent.
				if ("0000".equals(light_switch)) {
					return;
				}
				frame = normalModel(style);
			}

			String checksum = mSendDataUtil.HexAddition(frame);
			frame = frame + checksum + "FA";

			String cmd = "%" + pwd + "%"+ frame + "%trans_req";
			sendSetMsg(cmd, true);

		}
	}

	/**
	 * Returns the value from the most recent setAnionState; until one has been saved, it falls
	 * back to bit 2 of the current switchSwitch.
	 */
	private String getAnionState() {
		return stateflz != null ? stateflz : "" + switchSwitch.charAt(2);
	}

	private void setAnionState(String anionState) {
		this.stateflz = anionState;
	}

	//---------------------------定时操作--------------------------------
	private void doTiming() {

		// Unlike the other senders, this sets isRefresh to true. Only the "01" (timing on) case
		// builds a frame; it sends a zero timing byte and copies every other byte from the model.
		if (mAirDataModel!=null) {

			isRefresh = true;
			String frame = null;
			timingSwitch = mSendDataUtil.HexToBinary(mAirDataModel.getTimingSwitch());

			char timing_switch_open = timingSwitch.charAt(6);
			char timing_switch_close = timingSwitch.charAt(7);

			String open_close = String.valueOf(timing_switch_open) + String.valueOf(timing_switch_close);
			if ("01".equals(open_close)) {

				isTiming = false;
				String timingSwitch = mSendDataUtil.BinaryToHex("00000000");

				frame = "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + mAirDataModel.getSwitchSwitch() + mAirDataModel.getWindSpeedOrPattern() + timingSwitch + mAirDataModel.getTimingTime() + "000000";

			}

			String checksum = mSendDataUtil.HexAddition(frame);
			frame = frame + checksum + "FA";

			String cmd = "%" + pwd + "%"+ frame + "%trans_req";
			sendSetMsg(cmd, true);

		}
	}

	/**
	 * Builds a set frame that keeps power, timing and the given speed nibble, with the mode nibble
	 * 0000. For example, speed "0011" gives "00110000".
	 */
	private String normalModel(String type) {

		String light_switch = mSendDataUtil.BinaryToHex(type + "0000");

		return "F1B0" + mSendDataUtil.getType(model.getVersion()) + "E0" + mAirDataModel.getSwitchSwitch() + light_switch + mAirDataModel.getTimingSwitch() + mAirDataModel.getTimingTime() + "000000";
	}

	//---------------------------------------开关动画---------------------------------------
	//------------------------------- 开始 ---------------------------------------
	private void initAnimView() {
		if (operatingAnim != null) {
			// Power-off slows the shared animation down, so power-on loads the steady spin again.
			operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.air_switch_ceaselessly_rotate);
			operatingAnim.setInterpolator(interpolator);
			air_rotate_circle.setVisibility(View.VISIBLE);
			air_rotate_circle.startAnimation(operatingAnim);
			circle_view.stopDraw(true);
		}
	}

	@Override
	public void initHongMiHeader() {

		// The title is read from the database each time this header is set up, so a name changed
		// elsewhere is shown.
		DeviceModel device = DeviceDao.getDeviceByMac(mContext, mac);
		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(device.getName());
		hongmi_header_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// This is a touch listener, not a click listener, so the first touch event of any kind
		// finishes the activity.
		hongmi_header_back.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}

		});

		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
		hongmi_header_rightbtn.setOnClickListener(new OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {

				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// The cast binds before the division. For example, a width of 1080 px and a
					// submenu width of 300 give 1080 − 150 = 930 as the x offset.
					int screenWidth = dm.widthPixels
							- (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
					pop.showAsDropDown(scene_control_menu, screenWidth,
							(int) getResources().getDimension(R.dimen.scene_control_submenu_y));
				}

			}

		});

	}

	@Override
	public void doReceive(Intent intent) {

		// Replies delivered as a broadcast carry the message text in the "msgBody" extra and go
		// through the same filter as the other paths.
		String bsgMsg = intent.getStringExtra("msgBody");
		doReceviMsg(bsgMsg);

	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		// Messages from the connection event follow the same path as MINA and broadcast replies.
		String backMsg= event.msg;
		doReceviMsg(backMsg);
	}

	private void doReceviMsg(String bsgMsg) {

		LogUtil.logMsg(mContext, "air== ===doReceviMsg=back===== " + bsgMsg);
		// Any non-null message sets isRefresh, even one for another device or one that the checks
		// below drop, so polling resumes.
		if (bsgMsg!=null) {

			isRefresh = true;
			Message msg = Message.obtain();
			String [] backMsg = bsgMsg.split("%");

			// The message is kept only while the activity is shown, has at least four %-fields,
			// and its second field is this device's mac; everything else is ignored.
			if (isActivityOpen && backMsg.length >=4 && mac.equals(backMsg[1])) {

				String content = bsgMsg.split("%")[3];
				if (bsgMsg.endsWith("version_ack")) {
					// A version field of "#" alone means the device sent no version; message
					// what=1 then shows a toast.
					if (bsgMsg.contains("%#%")) {

						msg.what = 1;
						handler.sendMessage(msg);

					}else{

						// Example: a fourth field of "1.2-b#3.0" gives softV "1.2" and hardV
						// "3.0". A field with no '#' would throw here.
						softV = bsgMsg.split("%")[3].split("#")[0].split("-")[0];
						hardV = bsgMsg.split("%")[3].split("#")[1];
						isGetVersionOk = true;

					}
				}else if (bsgMsg.contains("trans_rsp")) {

					LogUtil.logMsg(mContext,"air== doReceviMsg  in = " + content);

					// The whole reply string is forwarded, because getData parses it from the
					// handler's message 111.
					msg.arg1 = 111;
					msg.obj = bsgMsg;
					handler.sendMessage(msg);

					isGetAirInfoOk = true;

				}
			}
		}
	}

	//----------------------------更新状态------------------------------
	private void updateStatus() {

		if (mAirDataModel!=null) {

			productType = mAirDataModel.getProductType();
			LogUtil.logMsg(mContext, "air== updateStatus productType = " + productType);

			// Only product type "01" is decoded; replies of other types leave the screen as it
			// was.
			if (productType == "01" || productType.equals("01")) {

				Resources res = getResources();

				// The switch, mode and timing bytes are kept as binary strings for bit checks; the
				// counters are converted to decimal so they can be combined.
				switchSwitch = mSendDataUtil.HexToBinary(mAirDataModel.getSwitchSwitch());
				windSpeedOrPattern = mSendDataUtil.HexToBinary(mAirDataModel.getWindSpeedOrPattern());
				timingSwitch = mSendDataUtil.HexToBinary(mAirDataModel.getTimingSwitch());
				timingTime = mSendDataUtil.HexToDec(mAirDataModel.getTimingTime());

				AQILowerByte = mSendDataUtil.HexToDec(mAirDataModel.getAQILowerByte());
				AQIHighByte = mSendDataUtil.HexToDec(mAirDataModel.getAQIHighByte());
				UpTimeLowerByte = mSendDataUtil.HexToDec(mAirDataModel.getUpTimeLowerByte());
				UpTimeMiddleByte = mSendDataUtil.HexToDec(mAirDataModel.getUpTimeMiddleByte());
				UpTimeHighByte = mSendDataUtil.HexToDec(mAirDataModel.getUpTimeHighByte());
				HEPALowerByte = mSendDataUtil.HexToDec(mAirDataModel.getHEPALowerByte());
				HEPAHighByte = mSendDataUtil.HexToDec(mAirDataModel.getHEPAHighByte());

				malfunction = mSendDataUtil.HexToBinary(mAirDataModel.getMalfunction());

				Drawable drawable;
				LogUtil.logMsg(mContext, "air== updateStatus switchSwitch = " + switchSwitch);

				// isDevice here still holds the previous reply's power bit, because it is updated
				// below. The first reply after power-on therefore draws the anion icon as closed,
				// and the next reply corrects it.
				if (switchSwitch.charAt(2) != '0' && isDevice) {

					isOpenflz = true;
					drawable = res.getDrawable(R.drawable.air_anion_open);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					anionBtn.setCompoundDrawables(null, drawable, null, null);

				}else{

					isOpenflz = false;

					drawable = res.getDrawable(R.drawable.air_anion_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					anionBtn.setCompoundDrawables(null, drawable, null, null);

				}

				// Bit 7 is power: off disables every control except deviceBtn, and on enables them
				// again.
				if (switchSwitch.charAt(7) == '0') {

					isDevice = false;
					setClick(false);

					drawable = res.getDrawable(R.drawable.air_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					deviceBtn.setCompoundDrawables(null, drawable, null, null);

				}else{

					isDevice = true;
					setClick(true);

					drawable = res.getDrawable(R.drawable.air_open);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					deviceBtn.setCompoundDrawables(null, drawable, null, null);

				}

				String style = windSpeedOrPattern.substring(0, 4);
				String auto_sleep = windSpeedOrPattern.substring(4,8);

				LogUtil.logMsg(mContext, "air== windSpeedOrPattern former = " + style + " latter = " + auto_sleep);

				// A speed nibble outside 0001–0100 leaves the slider and isType unchanged.
				if ("0001".equals(style)) {

					isType = 0;
					rsv_small.setInitialIndex(0);

				}else if ("0010".equals(style)) {

					isType = 1;
					rsv_small.setInitialIndex(1);

				}else if ("0011".equals(style)) {

					isType = 2;
					rsv_small.setInitialIndex(2);

				}else if ("0100".equals(style)) {

					isType = 3;
					rsv_small.setInitialIndex(3);

				}

				// The mode nibble sets the sleep and auto icons; a value other than these three
				// leaves both icons as they were.
				if ("0000".equals(auto_sleep)) {

					isOpensm = false;
					isOpenzd = false;

					drawable = res.getDrawable(R.drawable.air_sleep_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					sleepBtn.setCompoundDrawables(null, drawable, null, null);

					drawable = res.getDrawable(R.drawable.air_automate_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					automateBtn.setCompoundDrawables(null, drawable, null, null);

				}else if ("0001".equals(auto_sleep)) {

					isOpenzd = true;
					drawable = res.getDrawable(R.drawable.air_automate_open);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					automateBtn.setCompoundDrawables(null, drawable, null, null);

					drawable = res.getDrawable(R.drawable.air_sleep_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					sleepBtn.setCompoundDrawables(null, drawable, null, null);

				}else if ("0010".equals(auto_sleep)) {

					isOpensm = true;

					drawable = res.getDrawable(R.drawable.air_sleep_open);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					sleepBtn.setCompoundDrawables(null, drawable, null, null);

					drawable = res.getDrawable(R.drawable.air_automate_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					automateBtn.setCompoundDrawables(null, drawable, null, null);

				}

				char timing_switch_open = timingSwitch.charAt(6);
				char timing_switch_close = timingSwitch.charAt(7);
				String open_close = String.valueOf(timing_switch_open) + String.valueOf(timing_switch_close);

				// The off state is also used whenever isTiming is false. isTiming therefore
				// becomes true only through the AirTimingActivity result, never from a device
				// reply alone.
				if ("00".equals(open_close) || !isTiming) {

					isTiming = false;

					drawable = res.getDrawable(R.drawable.air_timing_close);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					timingBtn.setCompoundDrawables(null, drawable, null, null);

					title_show_time.setVisibility(View.INVISIBLE);

				} else if ("01".equals(open_close)) {

					isTiming = true;

					drawable = res.getDrawable(R.drawable.air_timing_open);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					timingBtn.setCompoundDrawables(null, drawable, null, null);

				}

				// The countdown label depends only on timingTime, so it can be visible while the
				// timing icon shows off.
				if (timingTime <=0) {
					title_show_time.setVisibility(View.INVISIBLE);
				}else{
					title_show_time.setVisibility(View.VISIBLE);
					title_show_time.setText(timingTime + getResources().getString(R.string.hours_after_shutdown));
				}

				// AQI is two bytes, low byte first: e.g. low 44 and high 1 give 44 + 1 * 256 =
				// 300, which falls in the last band. The bands are 0–50, 51–129, 130–199 and above
				// 199. Each band also sets qualityLevel, which doAuto(4) sends as the speed nibble
				// when auto mode is switched on.
				int aqi_value = AQILowerByte + AQIHighByte * 256;
				if (aqi_value >= 0){

					air_quality_index.setText(aqi_value + "");

					if (aqi_value <= 50) {

						qualityLevel = "0001";
						air_quality_rank.setTextColor(getResources().getColor(R.color.excellent));
						air_quality_rank_txt.setTextColor(getResources().getColor(R.color.excellent));
						air_quality_index.setTextColor(getResources().getColor(R.color.excellent));
						air_quality_rank.setText("优");

					}else if (aqi_value <= 129 && aqi_value > 50) {

						qualityLevel = "0010";
						air_quality_rank.setTextColor(getResources().getColor(R.color.good));
						air_quality_rank_txt.setTextColor(getResources().getColor(R.color.good));
						air_quality_index.setTextColor(getResources().getColor(R.color.good));
						air_quality_rank.setText("良");

					}else if (aqi_value <= 199 && aqi_value > 129) {

						qualityLevel = "0011";
						air_quality_rank.setTextColor(getResources().getColor(R.color.mild));
						air_quality_rank_txt.setTextColor(getResources().getColor(R.color.mild));
						air_quality_index.setTextColor(getResources().getColor(R.color.mild));
						air_quality_rank.setText("轻度污染");

					}else if (aqi_value > 199) {

						qualityLevel = "0100";
						air_quality_rank.setTextColor(getResources().getColor(R.color.severe));
						air_quality_rank_txt.setTextColor(getResources().getColor(R.color.severe));
						air_quality_index.setTextColor(getResources().getColor(R.color.severe));
						air_quality_rank.setText("重度污染");

					}

				}

				// Example: bytes 30, 0, 0 give 30 × 200 / 60 = 100, which is shown as "100m³". The
				// multiplication is done in long, because UpTime is a long.
				long UpTime = UpTimeLowerByte + UpTimeMiddleByte * 256 + UpTimeHighByte * 256 * 256;

				LogUtil.logMsg(mContext, "air== UpTime = " + UpTime);

				if (UpTime >0) {

					UpTime = UpTime * 200 / 60;
					String time = UpTime + "m³";
					already_air_cleaner_area_index.setText(time);

				}else{

					already_air_cleaner_area_index.setText("0m³");

				}

				// The count is in 5-minute steps. Example: low 26 and high 0 give 130 minutes,
				// shown as "2小时10分钟". 24 gives 120 minutes, which is shown as "2小时" with no
				// minutes part.
				int HEPTime = (HEPALowerByte + HEPAHighByte * 256) * 5;
				if (HEPTime > 0) {

					String Hour,minute;

					int Hour1 = ((HEPTime) / 60);
					int minute1 = ((HEPTime) - Hour1 * 60);
					if (Hour1 == 0) {
						Hour = "";
					}else{
						Hour = Hour1 + "小时";
					}

					if (minute1 == 0) {
						minute = "";
					}else{
						minute = minute1 +"分钟";
					}

					strainer_running_already_time.setText(Hour + minute);
				}else{
					strainer_running_already_time.setText("00小时");
				}
			}
		}
	}

	// 重新实现handleMessage方法..
	@Override
	public boolean handleMessage(Message msg) {
		// Every message is dropped while the activity is stopped. Returning false lets the Handler
		// go on to its own handleMessage, which does nothing by default.
		if (isActivityOpen) {

			// A message with no obj becomes the string "null" here.
			final String backMsg = "" + msg.obj;
			LogUtil.logMsg(mContext, "air== backMsg1 =111 " + backMsg);

			// what 123 and 133 are weather messages on this handler: 123 fetches weather for the
			// current coordinates, and 133 redraws the weather views.
			if (msg!=null && msg.what == 123) {
				String weatherURL = WebWeatherUtil.buildUrlByCoordinate(mGetWeather.getLongitude(), mGetWeather.getLatitude());
				LogUtil.logMsg(mContext, "air== handleMessage weatherURL = " + weatherURL);

				mGetWeather.getWeatherInfo(weatherURL);
			} else if (msg!=null && msg.what == 133) {
				setLocationAndWeatherData();
				LogUtil.logMsg(mContext, "air== handleMessage 定位后获取并赋值温湿度");
			} else if (msg.what == 1) {

				if(myDialog!=null){
					myDialog.dismiss();
				}
				Toast.makeText(mContext, getResources().getString(R.string.no_device_information), Toast.LENGTH_LONG).show();

			} else {

				// Messages built with only arg1 keep what at 0, so they all reach this switch.
				switch (msg.arg1) {

					case 111:

						if (myDialog!=null) {
							myDialog.dismiss();
						}
						isGetInfoOk = true;
						// A LAN reply skips doReceviMsg, so it resumes polling here.
						isRefresh = true;
						LogUtil.logMsg(mContext, "air==111 ======================================================");

						// Only a trans_rsp reply is parsed. A 111 without it, such as an intent
						// backMsg of another kind, still sets the info flags.
						if (backMsg.contains("trans_rsp")) {

							mAirDataModel = mSendDataUtil.getData(mContext, backMsg);        //返回实体

							// updateStatus must run first, because it sets isDevice, which chooses
							// the spin-up or slow-down path.
							updateStatus();
							Off_On_View(isDevice);

						}

						LogUtil.logMsg(mContext, "air==222 ==============================================");
						isGetAirInfoOk = true;

						break;

					case 113:
						isGetInfoOk = true;
						break;

					case 326:

						LogUtil.logMsg(mContext, "air==asas ============================");
						// Ends the power-off slowdown: the animation is removed, the spinner is
						// hidden, and mTimer2 is reset so that the next stop can schedule again.
						air_rotate_circle.clearAnimation();
						air_rotate_circle.setVisibility(View.GONE);
						if (mTimer2!=null) {
							mTimer2.cancel();
							mTimer2 = null;
						}
						break;

					case 327:

						// Posted after AirTimingActivity returns; it shows timingTime only when
						// the result left timing on.
						if (isTiming) {

							title_show_time.setVisibility(View.VISIBLE);
							title_show_time.setText(timingTime + getResources().getString(R.string.hours_after_shutdown));

						}else{

							title_show_time.setVisibility(View.INVISIBLE);

						}
						break;

					case 323:

						LogUtil.logMsg(mContext, "iii333333333333333333333333333333333333333333");
						// A poll tick is skipped while a command waits for its reply.
						if (isRefresh) {
							getCurrentData();
						}
						break;

					case 325:

						// cityName was stored by onActivityResult just before this message was
						// posted.
						LogUtil.logMsg(mContext, "air== onActivityResult cityName2 = " + cityName);
						current_city.setText(cityName);
						mGetWeather.location();
						break;

					case 324:       //onResume后刷新标题并检查版本

						// Name and password are read from the database again on every resume,
						// before the version check uses pwd.
						DeviceModel device = DeviceDao.getDeviceByMac(mContext, mac);
						commonheadertitle.setText(device.getName());

						// 通过mac在数据库中查询设备
						model = DeviceDao.getDeviceByMac(mContext, mac);
						// 拿到设备密码
						pwd = model.getPassword();

						checkDeviceVersion();

						break;

					default:
						break;
				}
			}
		}
		return false;
	}

	@Override
	public void receiveMsg(Object message) {

		// MINA replies are turned into strings and pass through the same filter as the other
		// paths.
		String bsgMsg = "" + message;
		doReceviMsg(bsgMsg);

	}

	@Override
	public void doWhenTimeOut(IoSession session) {

		// A MINA timeout lets polling start again and closes the loading dialog.
		isRefresh = true;
		if (myDialog != null) {
			myDialog.dismiss();
		}
		Toast.makeText(mContext, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();

	}

	@Override
	public void onClick(View arg0) {

		try {

			// The sound plays before the dispatch, even for taps that are then refused with a wait
			// alert.
			if (hasMusic) { sp.play(music, 1, 1, 0, 0, 1); }
			// The timing and city cases fill these shared objects; the other cases make their own.
			Bundle b = new Bundle();
			Intent intent = new Intent();

			switch (arg0.getId()) {

				case R.id.commonheaderleftbtn:

					finish();

					break;

				case R.id.commonheaderrightbtn:

					if (pop.isShowing()) {
						pop.dismiss();
					} else {
						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int screenWidth = dm.widthPixels
								- (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
						pop.showAsDropDown(scene_control_menu, screenWidth, //右上角菜单
								(int) getResources().getDimension(R.dimen.scene_control_submenu_y));
					}

					break;

				case R.id.scene_control_menu_edit: //修改名称

					// Rename and device info wait until a first message 111 or 113 has arrived
					// since the last resume.
					if (!isGetInfoOk) {

						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					if (pop.isShowing()) {
						pop.dismiss();
					}
					b = new Bundle();
					b.putString("name", model.getName());
					b.putString("title", mac);
					b.putString("type", "deviceInfo");
					intent = new Intent();
					intent.setClass(mContext, UpdateTitleActivity.class);
					intent.putExtras(b);
					startActivity(intent);

					break;

				case R.id.scene_control_menu_update: //跳转到device信息

					if (!isGetInfoOk) {
						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					if (pop.isShowing()) {
						pop.dismiss();
					}

					// Without a version, this starts a check and asks the user to wait; after
					// version_ack, the next tap opens the info screen.
					if (!isGetVersionOk) {
						checkDeviceVersion();
						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					Bundle b1 = new Bundle();

					b1.putString("hardV", hardV);
					b1.putString("softV", softV);
					b1.putString("mac", mac);
					b1.putString("pwd", pwd);
					b1.putString("ddinfo_name", model.getName());

					b1.putBoolean("isDirect", isDirect);

					Intent intent1 = new Intent();
					intent1.setClass(mContext, DeviceDetailInfoActivity.class);
					intent1.putExtras(b1);
					startActivity(intent1);

					if (myDialog != null) {
						myDialog.dismiss();
					}

					break;

				case R.id.deviceBtn:  //开关按钮

					// The device controls wait until a state reply has been received since the
					// last resume, so mAirDataModel matches the device.
					if (!isGetAirInfoOk) {

						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					doSwitch(1);

					break;

				case R.id.anionBtn:  //负离子开关

					if (!isGetAirInfoOk) {

						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					doSwitch(3);

					break;

				case R.id.automateBtn:

					if (!isGetAirInfoOk) {

						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					doAuto(4);

					break;

				case R.id.sleepBtn:

					if (!isGetAirInfoOk) {

						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}

					doAuto(5);
					break;

				case R.id.timingBtn:

					if (!isGetAirInfoOk) {

						AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
								getResources().getString(R.string.ddinfo_get_wait), mContext);
						return;
					}


					// The timing screen is opened with requestCode 2, but onActivityResult
					// dispatches on resultCode, and that screen must answer with resultCode 2.
					b.putString("mac", mac);
					b.putString("pwd", pwd);
					b.putBoolean("isTiming", isTiming);
					b.putInt("timingTime", timingTime);
					b.putBoolean("isDirect",isDirect);

					intent.setClass(mContext, AirTimingActivity.class);
					intent.putExtras(b);
					startActivityForResult(intent, 2);

					break;

				case R.id.current_city:

					// The city picker must answer with resultCode 1 and a "cityName" extra for the
					// choice to be shown.
					intent.setClass(mContext, BySoufunWufangjinActivity.class);
					startActivityForResult(intent, 1);

					break;

				case R.id.device_share:

					if (pop.isShowing()) {
						pop.dismiss();
					}

					Bundle b3 = new Bundle();
					b3.putString("devicemac", model.getMac());
					b3.putString("flag", model.getVersion() + "");

					Intent intent3 = new Intent();
					intent3.setClass(mContext, AuthDeviceListActivity.class);
					intent3.putExtras(b3);
					startActivity(intent3);

					break;

			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	//-------------------------fix font--------------------------------------
	@Override
	public Resources getResources() {
		// The configuration is reset to its defaults, including a font scale of 1, on every call,
		// so the text here does not follow the system font-size setting.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	public boolean onLongClick(View v) {

		// Returning false leaves the long press unconsumed, so a normal click can still follow.
		return false;

	}

	/**
	 * Set from the picker's result and read by message 325.
	 */
	private String cityName;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A result that carries no data, such as a cancelled picker, is ignored.
		if (data == null) {
			return;
		}

		Bundle b = data.getExtras();
		Message msg = Message.obtain();
		switch (resultCode) {
			case 1:

				cityName = b.getString("cityName");

				msg.arg1 = 325;
				handler.sendMessage(msg);

				LogUtil.logMsg(mContext, "air== onActivityResult cityName = " + cityName);

				break;

			case 2:

				isTiming = b.getBoolean("isTiming");
				timingTime = b.getInt("timingTime");

				msg.arg1 = 327;
				handler.sendMessage(msg);

				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new task is built on every resume but scheduled only when there is no timer; it first
		// fires after 3 s and then every 3 s, until onPause or onDestroy cancels it.
		mTimerTask1 = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.arg1 = 323;
				handler.sendMessage(message);
				LogUtil.logMsg(mContext, "iii111111111111111111111111111111111");
			}
		};
		if (mTimer1 ==  null) {

			mTimer1 = new Timer();
			mTimer1.schedule(mTimerTask1, 3000, 3000);

			LogUtil.logMsg(mContext, "iii122222222222222222222222222222222222");
			isRefresh = true;
		}

		// These flags are cleared so that the gated taps wait for fresh replies. Message 324 then
		// reloads the device and starts a version check.
		isGetInfoOk = false;
		isGetVersionOk = false;
		isGetAirInfoOk = false;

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
		// Stopping the timer and clearing isRefresh means no polls are sent while the screen is
		// paused.
		if (mTimer1!=null) {

			mTimer1.cancel();
			mTimer1 = null;
			isRefresh = false;
		}
	}

	@Override
	protected void onStart() {
		// Set before super.onStart, so messages queued during the restart are accepted again.
		isActivityOpen = true;
		isRefresh = true;

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// The model is written back to the database before teardown; the sound pool is released,
		// and the timer is stopped in case onPause did not stop it.
		DeviceDao.updateDevice(mContext, model);
		super.onDestroy();
		sp.release();
		if (mTimer1!=null) {

			mTimer1.cancel();
			mTimer1 = null;
			isRefresh = false;
		}
	}

	@Override
	protected void onStop() {
		// Cleared before super.onStop, so replies that arrive after this point are ignored.
		isActivityOpen = false;
		if (myDialog != null) {
			myDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and is also passed on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendSetMsg(String msg, boolean islist) {

		// Only user commands show the 5-second loading dialog; polls pass false.
		if (islist) { showLoadingDialog(); }

		//------------------设备模式联网(smartplug & outdoorplug)----------------------
		if (NetUtil.isNetConnect() && !isDirect) {

			// Example result: "wan_phone%<phoneMac>%<pwd>%<frame>%trans_req", sent to the device's
			// JID with no handler, so its reply returns through the listeners.
			String cmd = "wan_phone%" + phoneMac + msg; //发送指令
			String userJID = mac + "@kankun-smartplug.com";

			LogUtil.logMsg(mContext, cmd + "  air====getCurrentData==1332");

			Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, phoneMac, null, model, "",minaHandler);
			s2t.start();

			//------------------设备模式局域网(smartplug & outdoorplug)--------------------
		} else {

			// The LAN form carries the device mac instead of phoneMac:
			// "lan_phone%<mac>%<pwd>%<frame>%trans_req".
			String cmd = "lan_phone%" + mac + msg;

			String cmdID = "";
			String plugName = "";
			// The LAN thread uses port 45398 and the stored device IP, and it gets the handler, so
			// its reply arrives as a message without passing through doReceviMsg.
			Smart1Thread st = new Smart1Thread(cmd, cmdID, plugName, handler, 45398, isDirect, mContext, model.getIp());
			st.start();

		}
	}

	// 设置圆形等待框..
	private void showLoadingDialog() {

		// The dialog closes itself after 5000 ms; each call replaces the myDialog field.
		myDialog = ShowDialogUtil
				.showSuperProgressDiaglog(this, getResources().getString(R.string.waiting),
						getResources().getString(R.string.loading), 1000 * 5, new OnTimeOutListener() {

							@Override
							public void onTimeOut(final SuperProgressDialog myDialog) {

								// The timeout closes the dialog held in the field rather than the
								// one passed in, and it leaves isRefresh unchanged.
								AirCleanerActivity.this.myDialog.dismiss();
								Toast.makeText(mContext, getResources().getString(R.string.network_timeout),
										Toast.LENGTH_LONG).show();
							}
						});

	}

}
