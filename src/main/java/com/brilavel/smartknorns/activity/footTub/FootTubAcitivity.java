/*
 * Drives the control screen for one foot-bath device, identified by the "mac" extra, and keeps its
 * controls in step with the status strings the device sends back. Replies arrive through
 * doReceive, XmppConnectionEvent or receiveMsg and pass through doReceviMsg. Matching replies are
 * posted to handleMessage as arg1 111, parsed into footData and applied by updateStatus and
 * showBubble. Button taps build command bytes from the last parsed function bits (the binary
 * field) and hand them to FootTubOperationModel. While the screen is resumed, pollHandler asks the
 * model for fresh status every three seconds, and a background thread redraws the bubble view
 * until onDestroy interrupts it.
 */
package com.brilavel.smartknorns.activity.footTub;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.activity.AuthDeviceListActivity;
import com.brilavel.smartknorns.activity.DeviceDetailInfoActivity;
import com.brilavel.smartknorns.activity.footTub.view.BubbleView;
import com.brilavel.smartknorns.activity.footTub.view.FootTubOperationModel;
import com.brilavel.smartknorns.activity.footTub.view.PopModifiNameView;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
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
 * 智能泡脚桶
 */
public class FootTubAcitivity extends RootActivity implements View.OnClickListener,Handler.Callback,MinaListener, MinaResponseTimeOutListener,NumberPicker.OnValueChangeListener {

    private Context mContext;

    private SendDataUtil sendCMD;
    /**
     * Last parsed device status; it stays null until the first 111 message, and commands pass it
     * back to the operation model so they can echo unchanged fields.
     */
    private AirDataModel footData;

    // more menu
    private ImageButton scene_control_menu;// 更多按钮
        private TextView device_name;// 修改
        private TextView device_share;// 分享
        private TextView device_info;// 信息
    private PopupWindow pop;

    private DeviceModel model;
    private FootTubOperationModel operationModel;

    private MinaHandler minaHandler;
    private Handler handler;

    private String mac;
    private String phoneMac;
    private boolean isDirect;
    private boolean isOpenfireOk;

    private boolean isActivityOpen;
    private int val = 0;
    private boolean isRefresh = true;
    /**
     * Set only when a version_ack reply carrying versions arrives; showDeviceInfo opens the detail
     * screen only after that.
     */
    private boolean isGetVersionOk = false;

    private String productType;

    private String powerS;
    private String setTimeH;
    private String setTimeM;
    /**
     * Timer length in minutes, stored per device under mac + key; updateStatus shows a reported
     * timer only when it equals this value or 90.
     */
    private int setTime;
    private int sumTime;
    private String backMsg;

    private String function;
    private String measureTemp;
    private String settingTemp;
    private String timingH;
    private String timingM;
    private String sanitation;
    private String hydropenia; // 缺少水

    private PopModifiNameView modifyNameView;

    private String sVersion;
    private String hVersion;

    /**
     * Eight-position bit string from the function byte: position 4 is surfing, 5 is bubble, 6 is
     * ozone and 7 is massage, as updateStatus reads them.
     */
    private String binary;// 二进制值

    /**
     * Mirrors of the last reported states; onClick flips these to decide which bit pattern to
     * send.
     */
    private boolean isOpen=false;
    private boolean isSurfing=false;// 冲浪
    private boolean isMassage=false;// 按摩
    private boolean isBubble=false;// 气泡
    private boolean isOzone=false;// 消毒

    private Drawable br_icon;
    /**
     * Non-null only while the power-off slowdown is pending; showBubble checks it so that only one
     * timer is scheduled at a time.
     */
    private Timer mTimer2;
    private TimerTask mTimerTask2;

    private FrameLayout bottom_layout;

    private BubbleView bubble_view;
    private NumberPicker time_tpPicker,temp_tpPicker;// 温度，时间
    private TextView time_remaining_view;// 剩余时间
    private ImageView outer_ring_view; // 外环
    private RelativeLayout normal_layout;
    private TextView current_temp; // 正常状态

    private LinearLayout hydropenia_layout; // 缺水
    private TextView device_close;

    private LinearLayout setting_temp_layout;
    private TextView setting_temp; // 设置温度
    private LinearLayout setting_time_layout;
    private TextView setting_time; // 设置时间

    private Animation operatingAnim;
    private LinearInterpolator interpolator;

    // button
    private TextView deviceBtn; // 开关
    private TextView surfingBtn; // 冲浪
    private TextView massageBtn; // 按摩
    private TextView ozoneBtn; // 消毒

    private boolean isGetInfoOk;
    private boolean isGetDeviceInfoOk = false;
    private String pwd;

    private TextView default_time; // 默认时间
    private TextView default_temp; // 默认温度

    private Intent intent;
    private Bundle bundle;
    private int value;// 接收NumberPicker的值
    /**
     * True when the reported timing minute byte is "FF", meaning no timer is running.
     */
    private boolean istimer=false; // 自动检测关闭

    private SoundPool   sp;//声明一个SoundPool
    private int music;//定义一个整型用load（）；来设置suondID
    private boolean hasMusic;

    /**
     * Posts mCheckStatus on the main looper; onResume starts the cycle and onPause removes the
     * pending run.
     */
    private Handler pollHandler;
    private Thread redrawThread; // 刷新气泡视图的线程, onDestroy 中断

    /**
     * Suffix appended to the device MAC to form the per-device preference key for the chosen timer
     * length.
     */
    private static final String key = "timer_time";
    private static final String SPKey = "Benteng_zyq";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foottub_layout);

        mContext = this;

        // The status handler must exist before initData, because initData may post the launch
        // status to it.
        pollHandler = new Handler();

        handler = new Handler(this);
        minaHandler = new MinaHandler(this,this);

        isOpenfireOk = false;
        isRefresh = true;
        isActivityOpen = true;

        initData();
        initView();

        // Built after initData because it needs mac, phoneMac, model and isDirect filled in.
        operationModel = new FootTubOperationModel(this,mac,phoneMac,model,minaHandler,handler,isDirect);

        sp= new SoundPool(10, AudioManager.STREAM_MUSIC,5);
        music=sp.load(this, R.raw.switch_sound, 1); //把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级
        // Sound preference read from the "user_info" preferences under "hasMusic".
        hasMusic= LocalInfoUtil.getBooleanValueFromSP(this, "user_info", "hasMusic");
    }

    private void initData() {
        phoneMac = NetUtil.getMacAddress(mContext);
        // Normalises the phone MAC, so "AA:BB:CC" becomes "aa-bb-cc".
        phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();

        sendCMD = new SendDataUtil();

        Bundle bundle = this.getIntent().getExtras();
        mac = bundle.getString("mac");
        backMsg = bundle.getString("backMsg");
        setTime= LocalInfoUtil.getIntValueFromSP(mContext,SPKey,mac+key);

        // A status string handed over by the launching screen goes through the handler as a 111
        // message. It is processed only after onCreate returns, so operationModel already exists
        // when handleMessage uses it.
        if (backMsg != null || !"".equals("")) {
            Message msg = Message.obtain();
            msg.arg1 = 111;
            msg.obj = backMsg;
            handler.sendMessage(msg);
        }

        isDirect = DataUtil.isDirect(this, mac);

        // The device must already be stored, because its password is read at once and later
        // handlers read the model without a null check.
        model = DeviceDao.getDeviceByMac(this, mac);
        pwd = model.getPassword();

        // Only upgrades isDirect to true when the stored record's MAC reports direct; it never
        // clears the value from the first check.
        if (DataUtil.isDirect(this, model.getMac())) {
            isDirect = true;
        }

        isActivityOpen = true;
    }

    private void initView() {
        // 初始化角标popwindow
        initPop();
        // 初始化时间日期调试器popwindow
        settingPop();
        // 初始化标题栏
        initCommonHeader();

        // 标题栏更多 ，返回按钮
        commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
        commonheaderrightbtn.setOnClickListener(this);

        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);

        commen_top_bar.setBackgroundResource(R.color.air_colors);

        bubble_view = (BubbleView) findViewById(R.id.bubble_view);

        outer_ring_view = (ImageView) findViewById(R.id.outer_ring_view);

        normal_layout = (RelativeLayout) findViewById(R.id.normal_layout);
        current_temp = (TextView) findViewById(R.id.current_temp);

        hydropenia_layout = (LinearLayout) findViewById(R.id.hydropenia_layout);
        device_close = (TextView) findViewById(R.id.device_close);

        setting_temp_layout = (LinearLayout) findViewById(R.id.setting_temp_layout);
        setting_temp = (TextView) findViewById(R.id.setting_temp);
        setting_time_layout = (LinearLayout) findViewById(R.id.setting_time_layout);
        setting_time = (TextView) findViewById(R.id.setting_time);

        bottom_layout = (FrameLayout) findViewById(R.id.bottom_layout);
        time_remaining_view = (TextView) findViewById(R.id.time_remaining_view);

        default_temp = (TextView) findViewById(R.id.default_temp);
        default_time = (TextView) findViewById(R.id.default_time);

        operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.air_switch_ceaselessly_rotate);
        interpolator = new LinearInterpolator();
        operatingAnim.setInterpolator(interpolator);

        // 持续刷新气泡视图, 直到 onDestroy 中断它
        redrawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    bubble_view.postInvalidate();
                }
            }
        });
        redrawThread.start();

        // The button row is inflated into bottom_layout, so the four buttons are looked up from
        // that container.
        getLayoutInflater().inflate(R.layout.footbath_operate_button_layout, bottom_layout, true);
        deviceBtn = (TextView) bottom_layout.findViewById(R.id.deviceBtn);
        surfingBtn = (TextView) bottom_layout.findViewById(R.id.surfingBtn);
        massageBtn = (TextView) bottom_layout.findViewById(R.id.massageBtn);
        ozoneBtn = (TextView) bottom_layout.findViewById(R.id.ozoneBtn);

        setting_temp_layout.setOnClickListener(this);
        setting_time_layout.setOnClickListener(this);

        deviceBtn.setOnClickListener(this);
        surfingBtn.setOnClickListener(this);
        massageBtn.setOnClickListener(this);
        ozoneBtn.setOnClickListener(this);

    }

    // 初始化角标popwindow
    private void initPop() {
        // 角标菜单按钮
        scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);

        Resources res = getResources();
        // menu
        View view = getLayoutInflater().inflate(R.layout.scene_control_menu, null);
        // Update
        device_name =(TextView) view.findViewById(R.id.scene_control_menu_update);
        device_name.setText(getResources().getString(R.string.ddinfo_menu_update));
        device_name.setClickable(true);
        device_name.setFocusable(true);
        device_name.setVisibility(view.VISIBLE);
        // br_icon is reused for each entry; every drawable gets explicit bounds because
        // setCompoundDrawables does not size it.
        br_icon = res.getDrawable(R.drawable.scene_control_menu_update_icon);
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
        device_name.setCompoundDrawables(br_icon, null, null, null);
        device_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPopWindow();
                modifyName(view);
            }
        });
        // Share
        device_share = (TextView) view.findViewById(R.id.device_share);
        device_share.setText(getResources().getString(R.string.device_share));
        br_icon = res.getDrawable(R.drawable.ddinfo_share);
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
        device_share.setCompoundDrawables(br_icon, null, null, null);
        device_share.setClickable(true);
        device_share.setFocusable(true);
        device_share.setVisibility(view.VISIBLE);
        device_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPopWindow();
                bundle = new Bundle ();
                // The sharing screen receives the device MAC and its version number as a string
                // under "flag".
                bundle.putString("devicemac", model.getMac());
                bundle.putString("flag",model.getVersion()+"");
                intent = new Intent();
                intent.setClass(mContext, AuthDeviceListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Infos
        device_info = (TextView) view.findViewById(R.id.device_auto);
        device_info.setVisibility(view.VISIBLE);
        device_info.setText(getResources().getString(R.string.ddinfo_name_title));
        device_info.setClickable(true);
        device_info.setFocusable(true);
        br_icon = res.getDrawable(R.drawable.ddinfo_ico);
        br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
        device_info.setCompoundDrawables(br_icon, null, null, null);
        device_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelPopWindow();
                showDeviceInfo();
            }
        });

        // Focusable with a background drawable set, so a tap outside or the back key dismisses the
        // menu.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
    }

    // 温度
    private TextView set_cancel, set_ok, unit; // 取消，确定
    private PopupWindow settingPop; // 温度、时间
    private TextView set_title;
    private RelativeLayout main_title;

    private String setTemp="";
    private String currentTemp="";
    // 当前温度

    // 初始化时间日期调试器popwindow
    private void settingPop() {
        // One popup serves both temperature and time; SettingTemp and SettingTime choose which
        // picker is visible, and isShowTemp and isShowTime tell set_ok what to send.
        View view = getLayoutInflater().inflate(R.layout.pop_setting, null);

        set_cancel = (TextView) view.findViewById(R.id.set_cancel);
        set_ok = (TextView) view.findViewById(R.id.set_ok);
        set_title = (TextView) view.findViewById(R.id.set_title);
        main_title = (RelativeLayout) view.findViewById(R.id.main_title);
        temp_tpPicker = (NumberPicker) view.findViewById(R.id.temp_tpPicker);
        time_tpPicker = (NumberPicker) view.findViewById(R.id.time_tpPicker);
        unit = (TextView) view.findViewById(R.id.unit);

        // Temperature choices run from 35 to 48 degrees, starting at 35, which updateStatus treats
        // as the default.
        temp_tpPicker.setMinValue(35);
        temp_tpPicker.setMaxValue(48);
        temp_tpPicker.setValue(35);

        // The time picker stores indexes 0 to 6 and only displays these labels; timerTime turns an
        // index back into minutes, and the start index 4 shows "50".
        String[] time = { "30", "35", "40", "45", "50", "55", "60" };
        time_tpPicker.setMinValue(0);
        time_tpPicker.setMaxValue(time.length -1);
        time_tpPicker.setDisplayedValues(time);
        time_tpPicker.setValue(4);

        temp_tpPicker.setOnValueChangedListener(this);
        temp_tpPicker.setFocusableInTouchMode(true);

        time_tpPicker.setOnValueChangedListener(this);
        time_tpPicker.setFocusableInTouchMode(true);

        set_cancel.setOnClickListener(this);
        set_ok.setOnClickListener(this);

        settingPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        settingPop.setBackgroundDrawable(new BitmapDrawable());
        // Not dismissed by outside taps, so the popup closes through the cancel or OK buttons.
        settingPop.setOutsideTouchable(false);
        settingPop.setFocusable(true);
        settingPop.setAnimationStyle(R.style.settingAnimTools);

    }

    /**
     * 使控件全部不可用
     *
     * @param vg 父控件
     */
    public static void disableSubControls(ViewGroup vg) {
        // Disables every direct child and recurses into nested groups. A Spinner is also made
        // non-clickable and is not descended into.
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            v.setEnabled(false);
            if (v instanceof ViewGroup) {
                if (v instanceof Spinner) {
                    ((Spinner) v).setClickable(false);
                    ((Spinner) v).setEnabled(false);
                } else {
                    disableSubControls((ViewGroup) v);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setEnabled(false);
            } else if (v instanceof NumberPicker) {
                ((NumberPicker) v).setEnabled(false);
                ((NumberPicker) v).setClickable(false);
                ((NumberPicker) v).setFocusable(false);
                ((NumberPicker) v).setFocusableInTouchMode(false);
            } else if (v instanceof Button) {
                ((Button) v).setEnabled(false);
                ((Button) v).setClickable(false);
                ((Button) v).setFocusable(false);
                ((Button) v).setFocusableInTouchMode(false);
            }
        }
    }

    /**
     * 外环转动动画
     */
    private void initAnimView() {
        if (operatingAnim != null) {
            // Power-off slows the shared animation down, so power-on loads the steady spin again.
            operatingAnim = AnimationUtils.loadAnimation(mContext,R.anim.air_switch_ceaselessly_rotate);
            operatingAnim.setInterpolator(interpolator);
            outer_ring_view.setVisibility(View.VISIBLE);
            outer_ring_view.startAnimation(operatingAnim);
        }
    }

    private void showBubble(boolean isOpen) {
        // Starts the spin and bubbles only when the ring is hidden, so repeated "on" reports do
        // not restart the animation.
        if (isOpen) { //开启
            if (outer_ring_view.getVisibility() == View.GONE) {
                initAnimView();
                bubble_view.setStart(true);
                bubble_view.DrawBubble().start();
            }
        } else {
            // Stopping runs only when the ring is visible. The bubbles stop, the ring slows over
            // 4000 ms, and after 2010 ms a timer posts arg1 326 so the main thread can hide the
            // ring.
            if (outer_ring_view.getVisibility() == View.VISIBLE) {
                bubble_view.setStart(false);
                bubble_view.DrawBubble().interrupt();
                operatingAnim.setInterpolator(new DecelerateInterpolator(0.6f));
                operatingAnim.setDuration(4000);
                operatingAnim.start();
                outer_ring_view.startAnimation(operatingAnim);
                mTimerTask2 = new TimerTask(){
                    public void run() {
                        Message message = new Message();
                        message.arg1 = 326;
                        handler.sendMessage(message);
                    }
                };
                if(mTimer2 == null){
                    mTimer2 = new Timer();
                    mTimer2.schedule(mTimerTask2,2010);

                }
            }
        }
    }

    private boolean isShowTemp = false;
    private boolean isShowTime = false;

    /**
     * Shows the shared popup with only the temperature picker and the temperature unit label,
     * anchored to the bottom of the window.
     */
    private void SettingTemp(View view) {
        temp_tpPicker.setVisibility(View.VISIBLE);
        time_tpPicker.setVisibility(View.GONE);
        unit.setText(getResources().getString(R.string.temp_unit));
        settingPop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void SettingTime(View view) {
        temp_tpPicker.setVisibility(View.GONE);
        time_tpPicker.setVisibility(View.VISIBLE);
        unit.setText(getResources().getString(R.string.minute));
        settingPop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void setWrapSelectorWheel() {
    }

    /**
     * Maps picker index to minutes in steps of five: index 0 gives 30 and index 6 gives 60. Any
     * other index gives 90.
     */
    private int timerTime(int value) {
        switch (value) {
            case 0:
                return 30;
            case 1:
                return 35;
            case 2:
                return 40;
            case 3:
                return 45;
            case 4:
                return 50;
            case 5:
                return 55;
            case 6:
                return 60;
            default:
                // 超过60分钟
                return 90;
        }
    }

    /**
     * Applies footData to the screen. Only product type "02" is handled, and any other type leaves
     * the views unchanged.
     */
    private void updateStatus() {
        if (footData == null) {
            return;
        }
        Resources res = getResources();
        productType = footData.getProductType();
        if (productType.equals("02")) {
            // 电源
            powerS = footData.getSwitchSwitch();
            function = footData.getWindSpeedOrPattern();
            measureTemp = footData.getTimingSwitch();
            settingTemp = footData.getTimingTime();
            timingH = footData.getAQILowerByte();
            timingM = footData.getAQIHighByte();
            sanitation = footData.getUpTimeLowerByte();
            hydropenia = footData.getUpTimeMiddleByte();

            binary = sendCMD.HexToBinary(function);

            currentTemp = sendCMD.HexToDecS(measureTemp);
            setTemp = sendCMD.HexToDecS(settingTemp);

            // Power off: every icon switches to its off image, and the setting rows and function
            // buttons stop taking taps until power is on again. The temperature and timer display
            // further down still updates.
            if ("00".equals(powerS)) {
                isOpen = false;
                // 关闭
                Drawable icon = res.getDrawable(R.drawable.switch_off);
                icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                deviceBtn.setCompoundDrawables(null, icon, null, null);

                icon = res.getDrawable(R.drawable.surfing_off);
                icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                surfingBtn.setCompoundDrawables(null, icon, null, null);

                icon = res.getDrawable(R.drawable.infrared_massage_off);
                icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                massageBtn.setCompoundDrawables(null, icon, null, null);

                icon = res.getDrawable(R.drawable.ozone_off);
                icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                ozoneBtn.setCompoundDrawables(null, icon, null, null);

                setting_temp_layout.setClickable(false);
                setting_time_layout.setClickable(false);
                surfingBtn.setClickable(false);
                massageBtn.setClickable(false);
                ozoneBtn.setClickable(false);

                device_close.setVisibility(View.VISIBLE);

                hydropenia_layout.setVisibility(View.GONE);
                normal_layout.setVisibility(View.GONE);

            } else if("01".equals(powerS)) {
                isOpen = true;
                // 开启
                Drawable icon = res.getDrawable(R.drawable.switch_on);
                icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                deviceBtn.setCompoundDrawables(null, icon, null, null);

                device_close.setVisibility(View.GONE);

                setting_temp_layout.setClickable(true);
                setting_time_layout.setClickable(true);
                surfingBtn.setClickable(true);
                massageBtn.setClickable(true);
                ozoneBtn.setClickable(true);

                // 缺水
                if ("00".equals(hydropenia)) {
                    hydropenia_layout.setVisibility(View.GONE);
                    normal_layout.setVisibility(View.VISIBLE);

                    if (sendCMD.isNumeric(currentTemp)) {
                        current_temp.setText(currentTemp + "℃");
                    }
                } else if ("01".equals(hydropenia)) {
                    hydropenia_layout.setVisibility(View.VISIBLE);
                    normal_layout.setVisibility(View.GONE);
                }

                // 冲浪
                String bit4 = binary.charAt(4) + "";
                String bit5 = binary.charAt(5) + "";
                String bit6 = binary.charAt(6) + "";
                String bit7 = binary.charAt(7) + "";

                String surfingLabel = "";
                if("0".equals(bit4)) {
                    isSurfing = false;

                    icon = res.getDrawable(R.drawable.surfing_off);
                    icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                    surfingBtn.setCompoundDrawables(null, icon, null, null);

                    surfingLabel = getResources().getString(R.string.surfing_btn)+getResources().getString(R.string.warm_btn);
                } else if("1".equals(bit4)) {
                    isSurfing = true;

                    icon = res.getDrawable(R.drawable.surfing_on);
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    surfingBtn.setCompoundDrawables(null, icon, null, null);

                    // While surfing, the warm_btn text is added as long as the measured and set
                    // temperatures differ; for example, 40 measured and 42 set shows both strings.
                    if (setTemp.equals(currentTemp)) {
                        surfingLabel = getResources().getString(R.string.surfing_btn);
                    } else {
                        surfingLabel = getResources().getString(R.string.surfing_btn)+getResources().getString(R.string.warm_btn);
                    }

                }
                surfingBtn.setText(surfingLabel);

                // 按摩
                if("0".equals(bit7)) {
                    isMassage = false;

                    icon = res.getDrawable(R.drawable.infrared_massage_off);
                    icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                    massageBtn.setCompoundDrawables(null, icon, null, null);
                } else if("1".equals(bit7)) {
                    isMassage = true;

                    icon = res.getDrawable(R.drawable.infrared_massage_on);
                    icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                    massageBtn.setCompoundDrawables(null, icon, null, null);
                }

                // 气泡 / 消毒
                String ozoneLabel = "";
                // Bubble and ozone share one button. Its label is the two names joined by "/" when
                // both are off, one name when one is on, and "bubble+ozone" when both are on.
                if("0".equals(bit5) && "0".equals(bit6)) {
                    isBubble = false;
                    isOzone = false;

                    icon = res.getDrawable(R.drawable.ozone_off);
                    icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                    ozoneBtn.setCompoundDrawables(null, icon, null, null);

                    ozoneLabel = getResources().getString(R.string.wave_btn)+"/"+getResources().getString(R.string.ozone_btn);

                    getResources().getString(R.string.ozone_btn);
                } else {
                    icon = res.getDrawable(R.drawable.ozone_on);
                    icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
                    ozoneBtn.setCompoundDrawables(null, icon, null, null);

                    String bubble = "";// 气泡
                    String ozone = "";

                    if("1".equals(bit5)) {
                        isBubble = true;
                        bubble = getResources().getString(R.string.wave_btn);
                    } else if("0".equals(bit5)) {
                        isBubble = false;
                        bubble = "";
                    }
                    if("1".equals(bit6)) {
                        isOzone = true;
                        ozone = getResources().getString(R.string.ozone_btn);
                    } else if("0".equals(bit6)) {
                        isOzone = false;
                        ozone = "";
                    }
                    if(bubble == ""){
                        ozoneLabel = ozone;
                    } else if(ozone == "") {
                        ozoneLabel = bubble;
                    } else {
                        ozoneLabel = bubble +"+"+ozone;
                    }
                }
                ozoneBtn.setText(ozoneLabel);
            }

            // 当前设置温度
            if (sendCMD.isNumeric(setTemp)) {
                setting_temp.setText(setTemp + "℃");
                int setTempInt = Integer.parseInt(setTemp);
                if(setTempInt == 35){
                    default_temp.setVisibility(View.VISIBLE);
                } else {
                    default_temp.setVisibility(View.GONE);
                }
            }

            // A minute byte of "FF" means no timer. Otherwise the hour and minute values combine
            // into minutes; if they convert to 1 and 30, sumTime is 90.
            if(!"FF".equals(timingM)) {
                istimer = false;
                setTimeH = sendCMD.HexToDecS(timingH);
                setTimeM = sendCMD.HexToDecS(timingM);

                int past_h = Integer.parseInt(setTimeH);
                int past_m = Integer.parseInt(setTimeM);

                sumTime = past_h * 60 + past_m;

                // The set-time label changes only when the reported total equals the stored choice
                // or 90, so other reported totals leave the last label in place.
                if(sumTime == setTime || sumTime == 90){ // 90 超过60分钟
                    setting_time.setText(sumTime + getResources().getString(R.string.minute));
                }

                if(getResources().getString(R.string.default_time).equals(setting_time.getText().toString())) {
                    default_time.setVisibility(View.VISIBLE);
                } else {
                    default_time.setVisibility(View.GONE);
                }

                // The countdown is hidden when both bytes are "00" or when the set time equals the
                // default text. Otherwise zero parts are left out, so 0 hours and 25 minutes shows
                // only the minutes.
                if ("00".equals(timingH) && "00".equals(timingM)) {
                    // 计时结束或手动计时,不显示
                    time_remaining_view.setVisibility(View.GONE);
                } else if(default_time.getVisibility() == View.VISIBLE){
                    //设置时间为默认时间
                    time_remaining_view.setVisibility(View.GONE);
                }
                else { // 设置定时
                    String time = getResources().getString(R.string.delay_lasttime)
                            + (past_h == 0 ? "" : (setTimeH + getResources().getString(R.string.hour))) // 时间
                            + (past_m == 0 ? "" : (setTimeM + getResources().getString(R.string.minute)));

                    time_remaining_view.setVisibility(View.VISIBLE);
                    time_remaining_view.setText(time);
                }
            }else{
                istimer=true;
                time_remaining_view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initHongMiHeader() {

    }

    @Override
    public void doReceive(Intent intent) {
        // Broadcast, XMPP and Mina deliveries all feed the same parser with the raw message body.
        String msgBody = intent.getStringExtra("msgBody");
        doReceviMsg(msgBody);
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        String msgBody = event.msg;
        doReceviMsg(msgBody);
    }

    @Override
    public void receiveMsg(Object msg) {
        String msgBody = msg.toString();
        doReceviMsg(msgBody);
    }

    /**
     * Splits the body on "%". Field 1 must equal this device's MAC and field 3 holds the payload,
     * and messages are ignored while the screen is stopped.
     */
    public void doReceviMsg(String msgBody) {
        LogUtil.logMsg(mContext, "foottub== ===doReceviMsg=back===== " + msgBody);
        if (msgBody != null) {
            isRefresh = true;
            Message m = Message.obtain();
            String[] msgs = msgBody.split("%");
            if (isActivityOpen && msgs.length >= 4 && mac.equals(msgs[1])) {
                String info = msgBody.split("%")[3];
                if (msgBody.endsWith("version_ack")) {
                    if (msgBody.contains("%#%")) {
                        m.what = 1;
                        handler.sendMessage(m);
                    } else {
                        // The payload is "software-suffix#hardware": the software version is the
                        // text before the first "-" in the part before "#", and the hardware
                        // version is the part after "#".
                        sVersion = msgBody.split("%")[3]
                                .split("#")[0].split("-")[0];
                        hVersion = msgBody.split("%")[3]
                                .split("#")[1];

                        isGetVersionOk = true;
                    }
                } else if (msgBody.contains("trans_rsp")) {
                    operationModel.Dialog().closeSuperProgressDialog();
                    LogUtil.logMsg(mContext, "air== doReceviMsg  in = " + info);

                    isGetDeviceInfoOk = true;

                    if (!"failed".contains(info) && !"nack".contains(info)) {
                        m.arg1 = 111;
                        m.obj = msgBody;
                        handler.sendMessage(m);
                    } else {
                        Toast.makeText(this,getResources().getString(R.string.seting_fail),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages without obj turn into the string "null"; only case 111 parses the text.
        String msgBody = msg.obj + "";
        switch (msg.arg1) {
            // Parses the reply into footData, redraws the controls and then starts or stops the
            // animation from the freshly set isOpen.
            case 111:
                operationModel.Dialog().closeSuperProgressDialog();
                footData = sendCMD.getData(mContext, msgBody);
                updateStatus();
                showBubble(isOpen);
                break;
            case 323:
                LogUtil.logMsg(mContext, "iii333333333333333333333333333333333333333333");
                if (isRefresh) {

                }
                break;
            // Reloads the stored record so the title and password pick up changes made on other
            // screens.
            case 324:
                model = DeviceDao.getDeviceByMac(mContext, mac);
                commonheadertitle.setText(model.getName());
                LogUtil.logMsg(mContext, "foottub== name2 = " + model.getName());
                pwd = model.getPassword();
                break;
            // Runs on the main thread after the power-off slowdown; it hides the ring and releases
            // the timer so the next power-off can schedule a new one.
            case 326:
                outer_ring_view.clearAnimation();
                outer_ring_view.setVisibility(View.GONE);
                if(mTimer2 != null){
                    mTimer2.cancel();
                    mTimer2 = null;
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        operationModel.Dialog().closeSuperProgressDialog();
        Toast.makeText(FootTubAcitivity.this, getResources().getString(R.string.timeout),
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        String massage_h = "";
        String tempHex = "";
        String hex = "";
        String data_20 = "";// 二进制值

        // Commands echo the last status, so until the first one has been parsed the power,
        // function and setting buttons only ask the user to wait.
        if (binary == null && (v == deviceBtn || v == surfingBtn || v == massageBtn || v == ozoneBtn
                || v == setting_temp_layout || v == setting_time_layout)) {
            AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
                    getResources().getString(R.string.ddinfo_get_wait), this);
            return;
        }

        switch (v.getId()) {
            case R.id.commonheaderrightbtn:
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The anchor is the header button, offset by the pop_x and pop_y dimensions.
                    int deviceWidth = dm.widthPixels
                            - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;

                    pop.showAsDropDown(v, (int) getResources().getDimension(R.dimen.pop_x),
                            (int) getResources().getDimension(R.dimen.pop_y));
                }
                break;
            case R.id.commonheaderleftbtn:
                finish();
                break;
            case R.id.deviceBtn: // 电源
                if (isOpen) {
                    operationModel.closeDevice(footData);
                } else {
                    // Power on keeps the bubble, ozone and massage bits and sets the surfing bit.
                    // For example, binary "00000101" sends "00001101".
                    massage_h = binary.charAt(5) + "" + binary.charAt(6) + ""
                            + binary.charAt(7);
                    data_20 = "00001" + massage_h;
                    hex = sendCMD.BinaryToHex(data_20);

                    operationModel.openDevice(hex,footData);
                }
                // Every power toggle stores 90 as the timer choice, so a later 90-minute report
                // still updates the set-time label.
                LocalInfoUtil.saveValue(mContext, SPKey, mac+key, 90);
                break;
            case R.id.surfingBtn: //冲浪
                massage_h = binary.charAt(5) + "" + binary.charAt(6) + ""
                        + binary.charAt(7);
                // Flips only the surfing bit while copying bits 5 to 7, so "00001010" becomes
                // "00000010".
                if (isSurfing) {
                    data_20 = "00000" + massage_h;
                } else {
                    data_20 = "00001" + massage_h;
                }
                hex = sendCMD.BinaryToHex(data_20);
                operationModel.functionDevice(hex,footData);
                break;
            case R.id.massageBtn: //按摩
                // Copies bits 4 to 6 and flips the last bit; massage on with "00001001" sends
                // "00001000".
                data_20 = "" + binary.charAt(4) + binary.charAt(5)
                        + binary.charAt(6);
                if (isMassage) {
                    hex = sendCMD.BinaryToHex("0000" + data_20 + "0");
                } else {
                    hex = sendCMD.BinaryToHex("0000" + data_20 + "1");
                }
                operationModel.functionDevice(hex,footData);
                break;
            case R.id.ozoneBtn: // 消毒，气泡
                // Cycles the shared button: off goes to bubble only ("10"), bubble only to both
                // ("11"), and both to off ("00"). Ozone only goes to bubble only; the surfing and
                // massage bits are kept.
                if (isBubble) { // true
                    if (isOzone) { // true
                        data_20 = "0000" + binary.charAt(4) + "00" + binary.charAt(7);
                    } else {
                        data_20 = "0000" + binary.charAt(4) + "11" + binary.charAt(7);
                    }
                } else {
                    data_20 = "0000" + binary.charAt(4) + "10" + binary.charAt(7);
                }
                hex = sendCMD.BinaryToHex(data_20);
                operationModel.functionDevice(hex,footData);
                break;
            case R.id.setting_temp_layout:
                SettingTemp(v);
                isShowTemp = true;
                break;
            case R.id.setting_time_layout:
                SettingTime(v);
                isShowTime = true;
                break;
            // Cancel clears both flags so the next OK press sends nothing left over from this
            // popup.
            case R.id.set_cancel:
                if(settingPop.isShowing()){
                    settingPop.dismiss();
                    isShowTemp = false;
                    isShowTime = false;
                }
                break;
            case R.id.set_ok:
                if(settingPop.isShowing()){
                    settingPop.dismiss();
                }
                // The time is sent as separate hour and minute values; index 6 gives 60 minutes,
                // which is hour 1 and minute 0. The choice is also stored so updateStatus can
                // recognise the reported timer.
                if(isShowTime){
                    value = time_tpPicker.getValue();
                    setTime = timerTime(value);
                    int timerH = setTime / 60;
                    int timerM = setTime % 60;

                    String timeHexH = sendCMD.DecToHex(timerH+"");
                    String timeHexM = sendCMD.DecToHex(timerM+"");
                    operationModel.setTime(timeHexH,timeHexM,footData);
                    isShowTime = false;

                    LocalInfoUtil.saveValue(mContext,SPKey,mac+key, setTime);
                }
                if(isShowTemp){
                    // The picker value is the temperature in degrees, converted to hex before
                    // sending.
                    value = temp_tpPicker.getValue();
                    tempHex = sendCMD.DecToHex(value+"");
                    operationModel.setTemp(tempHex,footData);
                    isShowTemp = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the three-second status polling and queues a 324 message to refresh the title and
        // password.
        checkDeviceStatus();
        isGetInfoOk = false;
        isGetDeviceInfoOk = false;
        Message message = Message.obtain();
        message.arg1 = 324;
        handler.sendMessage(message);

        try {
            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending run stops polling while the screen is not in front; onResume
        // restarts it.
        pollHandler.removeCallbacks(mCheckStatus);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        // isActivityOpen gates doReceviMsg, so replies arriving between onStart and onStop are the
        // only ones applied.
        isActivityOpen = true;
        isRefresh = true;
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The model is written back first, so the title and password reloaded on resume are stored
        // again.
        DeviceDao.updateDevice(mContext, model);
        super.onDestroy();
        // Interrupting ends the redraw loop, and releasing the SoundPool frees the loaded switch
        // sound.
        redrawThread.interrupt();
        sp.release();

        if (mCheckStatus != null) {
            mCheckStatus = null;

        }
    }

    @Override
    protected void onStop() {
        isActivityOpen = false;
        super.onStop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监控/拦截/屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    // 取消popwindow
    private void cancelPopWindow() {
        // Safe to call from the menu entries whether or not the menu is still showing.
        if (pop != null) {
            if (pop.isShowing()) {
                pop.dismiss();
            }
        }
    }

    private void modifyName(View parent) {
        // After a rename closes, the screen dims back to normal and the title is reloaded from the
        // database, where the rename view is expected to have saved it.
        modifyNameView = new PopModifiNameView(this, ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

        modifyNameView.setResource(mac, "deviceInfo");
        modifyNameView.showAtLocation(parent, Gravity.CENTER, 0, 0);
        modifyNameView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                modifyNameView.backgroundAlpha(1f);
                model = DeviceDao.getDeviceByMac(FootTubAcitivity.this, mac);
                // 设置设备名称
                commonheadertitle.setText(model.getName());
                LogUtil.logMsg(mContext, "foottub== name = " + model.getName());
            }
        });
    }

    /**
     * The first tap asks the device for its version and shows a wait alert. A later version_ack
     * sets isGetVersionOk, and the next tap opens the detail screen with versions, MAC, password,
     * name and isDirect.
     */
    private void showDeviceInfo() {
        if (!isGetVersionOk) {
            operationModel.checkDeviceVersion();
            AlertUtil.nomalAlert(getResources().getString(R.string.title_alert),
                    getResources().getString(R.string.ddinfo_get_wait), this);
        } else {
            Intent intent = new Intent(this, DeviceDetailInfoActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("hardV", hVersion);
            bundle.putString("softV", sVersion);
            bundle.putString("mac", mac);
            bundle.putString("pwd", pwd);
            bundle.putString("ddinfo_name", model.getName());
            bundle.putBoolean("isDirect", isDirect);
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * 定时获取设备状态
     */
    private void checkDeviceStatus() {
        // The first status request goes out 3000 ms after resume.
        pollHandler.postDelayed(mCheckStatus, 3000);
    }

    /**
     * Each run asks the operation model for status, passing isRefresh, and reposts itself every
     * 3000 ms until onPause removes it.
     */
    private Runnable mCheckStatus = new Runnable() {
        @Override
        public void run() {
            operationModel.refreshData(isRefresh);
            pollHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Picker values are read only when OK is pressed, so value changes need no handling here.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    }

}
