/*
 * Screen for one device, identified by the mac and pwd extras, that requests its push state, push
 * timer and real-time data and shows the replies in a bar chart, a switch, a timer label and a
 * paged list. Requests are "%"-joined strings sent through Smart2Thread or MinaUtil.sendMsg, all
 * sharing one MinaHandler whose callbacks arrive in receiveMsg or doWhenTimeOut. receiveMsg picks
 * a branch by the reply's suffix, stores fields and posts messages to handler, and handleMessage
 * then updates the list and timer text. The flags isGetPushStateOK and isGetPushTimeOK are cleared
 * in each onResume and block the switch and timer-layout actions until the matching reply arrives.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.adapter.BodyListViewAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.AutoListView;
import com.brilavel.smartknorns.component.SuperBarChatView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class BodyInductionActivity extends SuperBaseActivity implements View.OnClickListener,AutoListView.OnRefreshListener,AutoListView.OnLoadListener ,MinaListener,MinaResponseTimeOutListener, Handler.Callback{
	/**
	 * 时间轴图控件
	 * **/
	private SuperBarChatView body_bar;
	/**
	 * Shown in onResume and on each switch change; receiveMsg dismisses it only once both flags
	 * are true, and doWhenTimeOut dismisses it on a timeout.
	 */
	private SuperProgressDialog myDialog;
	private String mac;
	/**
	 * Fourth "%"-separated field of the last push_ack reply, compared against "open" both for the
	 * switch state and for the toggle request.
	 */
	private String pushState;
	private String pwd;
	private MinaHandler minaHandler;
	//定时器
	private TextView body_timer;
	private RelativeLayout body_timer_layout;
	/**开关**/
	private SwitchButton body_push_en;
	/**时间轴layout**/
	private LinearLayout bodychat_layout;
	private HorizontalScrollView mainview;
	/**
	 * Dismissed after an rt_ack reply has been handled, whether or not drawing succeeded.
	 */
	private SuperProgressDialog myBarDialog;
	/**
	 * openTime and closeTime are fields 1 and 2 of the "#"-split timer reply; a null or "all"
	 * openTime shows the whole-day label.
	 */
	private String openTime;
	private String closeTime;
	private AutoListView lstv; 
	private BodyListViewAdapter adapter;
	/**
	 * Backing list shared with the adapter; handleMessage clears or appends to it, and onLoad uses
	 * its size as the next page offset.
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * Built with this activity as its callback, so every message posted here is handled in
	 * handleMessage.
	 */
	private Handler handler;
	// 手机安装恒迷头部对象
	private TextView hongmi_header_title;
	private ShortCutModel shortModel;
	private String repeat;
	/**
	 * Both false until the matching reply arrives; onResume clears them again on every visit.
	 */
	private boolean isGetPushStateOK=false;
	private boolean isGetPushTimeOK=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If the intent carries no extras, getExtras returns null and the next line throws; mac
		// and pwd are read before super.onCreate runs.
		Bundle bundle = getIntent().getExtras();
		mac = bundle.getString("mac");
		pwd = bundle.getString("pwd");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.body_response);
		initCommonHeader();
		commonheadertitle.setText(getResources().getString(R.string.scene_control_body));
		commonheaderrightbtn.setBackgroundResource(R.drawable.update_title);
		commonheaderrightbtn.setOnClickListener(this);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(this);
		// The activity is passed twice; it implements MinaListener and
		// MinaResponseTimeOutListener, whose receiveMsg and doWhenTimeOut handle replies and
		// timeouts.
		minaHandler=new MinaHandler(this,this);
		handler = new Handler(this);
		body_timer= (TextView) findViewById(R.id.body_timer);
		body_push_en=(SwitchButton) findViewById(R.id.body_push_en);
		body_timer_layout=(RelativeLayout) findViewById(R.id.body_timer_layout);
		body_timer_layout.setOnClickListener(this);
		
		bodychat_layout=(LinearLayout) findViewById(R.id.bodychat_layout);
		body_bar=(SuperBarChatView) findViewById(R.id.body_bar);
		mainview=(HorizontalScrollView) findViewById(R.id.mainview);
		lstv = (AutoListView) findViewById(R.id.lstv);
		adapter = new BodyListViewAdapter(this,list);
		lstv.setAdapter(adapter);
		lstv.setOnRefreshListener(this);
		lstv.setOnLoadListener(this);
		// Requests the first page of list data (offset 0) before the switch listener is attached.
		initData();
		body_push_en.setOnChangedListener(new SwitchButton.OnChangedListener() {
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				// A toggle made before push_ack arrives only shows a toast and sends nothing.
				if(!isGetPushStateOK)
				{
					Toast.makeText(BodyInductionActivity.this,getResources().getString(R.string.ddinfo_get) , Toast.LENGTH_LONG).show();
				}else {
					// This dialog waits 40500 ms, longer than the 8000 ms dialogs in onResume.
					myDialog=ShowDialogUtil.showSuperProgressDiaglog(BodyInductionActivity.this,
							getResources().getString(R.string.title_alert), "loading", 40500,
							new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog spdiaolog) {
									Toast.makeText(BodyInductionActivity.this,getResources().getString(R.string.timeout) , Toast.LENGTH_LONG).show();
								}
							});
					// The request asks for the opposite of the state last reported by push_ack,
					// not for checkState. The switch only gets here once isGetPushStateOK is set, so
					// pushState has a value.
					String str = "open".equals(pushState)?"close":"open";
					// For example, with mac "M", pwd "P" and pushState "open", this builds
					// "wan_phone%M%P%close%push_request".
					String msg="wan_phone%"+mac+"%"+pwd+"%"+str+"%push_request";
					String userJID=mac+"@updateBaiduPushStatus.kankun-smartplug.com";
					Smart2Thread sta=new Smart2Thread(msg,userJID,BodyInductionActivity.this,"",null,null,"updateBaiduPushStatus",minaHandler);
					sta.start();
				}
				
			}
		});
	}
	
	/**
	 * Sends the offset-0 page request, encoded by EncryptUtil.minaEncode and prefixed with
	 * "queryRtNew:"; its rt_new_ack reply reaches the list through message 1, and a send failure
	 * is only printed.
	 */
	private void initData() {
		String msg = "wan_phone%"+mac+"%"+pwd+"%get_rt_data#0%rt_new_requst";
		try {
			MinaUtil.sendMsg(minaHandler, "queryRtNew:"+EncryptUtil.minaEncode(msg));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public void doReceive(Intent intent) {
		
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hides the chart and its layout and finishes, then still passes the key on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			body_bar.setVisibility(View.GONE);
			bodychat_layout.setVisibility(View.GONE);
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void doWhenTimeOut(IoSession s) {
		if(myDialog!=null)
			myDialog.dismiss();
		Toast.makeText(this,getResources().getString(R.string.timeout) , Toast.LENGTH_LONG).show();
	}

	@Override
	public void receiveMsg(Object backMsg) {
		// String concatenation makes a null reply the text "null", so no branch below throws on
		// null.
		String msgBack=backMsg+"";
		LogUtil.logMsg(this, "======backMsg====="+msgBack);
		// 设置时间轴的值
		if ((backMsg + "").contains("rt_ack")) {
			int i = 0;
			// Tries mDraw at most 5 times, sleeping 1000 ms after each false result, so the
			// calling thread can block for about 5 seconds before giving up.
			do {
				i++;
				boolean isDraw = body_bar.mDraw(backMsg + "",
						"body");
				if (isDraw == true)
					break;
				else
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
			} while (i < 5);
			if (myBarDialog != null)
				myBarDialog.dismiss();
		}
		else if(msgBack.endsWith("push_ack")){
			// Needs at least four "%" fields; for "a%b%c%open%push_ack" pushState becomes "open"
			// and the switch is checked.
			pushState=msgBack.split("%")[3];
			body_push_en.setChecked(pushState.equals("open")?true:false);
			isGetPushStateOK=true;
		}
		else if(msgBack.endsWith("check_push_timer_resp")){
			// Field 3 is split on "#" and needs at least four parts; for "x#b#c#d", openTime is
			// "b", closeTime "c" and repeat "d".
			String[] args=msgBack.split("%")[3].split("#");
			openTime=args[1];
			closeTime=args[2];
			repeat=args[3];
			isGetPushTimeOK=true;
			// Message 23 makes handleMessage rewrite the timer label from openTime and closeTime.
			Message msg=Message.obtain();
			msg.what=23;
			handler.sendMessage(msg);
			}
		//response数据
		else if(msgBack.endsWith("rt_new_ack")){
			// Only this branch decodes the reply with EncryptUtil.decode before splitting; blank
			// "#" entries are dropped, so "#x##y" gives [x, y].
			String decoded=EncryptUtil.decode(backMsg.toString());
			String responseData=decoded.split("%")[3];
			List<String> tempList = new ArrayList<String>();
			List<String> inList = Arrays.asList(responseData.split("#"));
			for (String temp : inList) {
				if (!temp.trim().equals(""))
					tempList.add(temp);
			}
			// Message 1 appends the entries to the list as the next page.
			Message msg = new Message();
			msg.what = 1;
			msg.obj = tempList;
			handler.sendMessage(msg);
		}
		// rt_ack and rt_new_ack replies alone never dismiss myDialog; it closes only after both
		// the push-state and timer replies have arrived.
		if(myDialog!=null&&isGetPushStateOK&&isGetPushTimeOK)
			myDialog.dismiss();
			
		
	}
	
	/**
	 * Clears both flags, reloads the title, then starts three separate requests (push state, push
	 * timer, chart data) whose replies may arrive in any order.
	 */
	protected void onResume() {
		super.onResume();
		isGetPushTimeOK=false;
		isGetPushStateOK=false;
		//此处select sql
		shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this,mac, "rt_module");
		if (shortModel != null)
			commonheadertitle.setText(shortModel.getTitle());
		
		myDialog=ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "loading...", 8000, new SuperProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(SuperProgressDialog spdiaolog) {
				Toast.makeText(BodyInductionActivity.this,getResources().getString(R.string.timeout) , Toast.LENGTH_LONG).show();
			}
		});
		String statusMsg="wan_phone%"+mac+"%"+pwd+"%check%push_request";
		String userJID=mac+"@getBaiduPushStatus.kankun-smartplug.com";
		Smart2Thread st=new Smart2Thread(statusMsg,userJID,this,"",null,null,"getBaiduPushStatus",minaHandler);
		st.start();
		String timerMsg="wan_server%"+mac+"%"+pwd+"%body#check%check_push_timer_req";
		String timerJID=mac+"@getPushTimer.kankun-smartplug.com";
		Smart2Thread timerT=new Smart2Thread(timerMsg,timerJID,this,"",null,null,"getPushTimer",minaHandler);
		timerT.start();
		myBarDialog = ShowDialogUtil.showSuperProgressDiaglog(
				this, getResources().getString(R.string.title_alert), "loading...", 8000,
				new SuperProgressDialog.OnTimeOutListener() {
					@Override
					public void onTimeOut(SuperProgressDialog spdiaolog) {
						Toast.makeText(BodyInductionActivity.this,
								getResources().getString(R.string.timeout),
								Toast.LENGTH_LONG).show();
					}
				});

		// 设置数据请求echo：
		String cmd = "wan_phone%" + mac + "%"
				+ pwd + "%get_rt_data%rt_requst";
			// 发送
			String userJid = mac + "@queryRt.kankun-smartplug.com";
			
			Smart2Thread s2t=new Smart2Thread(cmd, userJid, this, "", null, null, "queryRt", minaHandler);
			s2t.start();
			// Posted so it runs after layout; the large x scrolls the chart to its right end,
			// because HorizontalScrollView clamps the value to its scroll range.
			mainview.post(new Runnable() {

				public void run() {
					mainview.scrollTo(5000, 0);
				}
			});
		try {
			MobclickAgent.onResume(BodyInductionActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The obj cast is unchecked; message 0 comes from loadData with no obj, message 1 carries a
	 * List<String>, and message 23 carries none. Returning false lets the handler also run its own
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		List<String> result = (List<String>) msg.obj;
		switch (msg.what) {
		// Refresh clears the list and then calls initData, so the list is refilled from offset 0
		// when the rt_new_ack reply arrives as message 1.
		case 0:
			lstv.onRefreshComplete();// 必须调用该方法，通知ListView刷新完毕
			list.clear();// 注意清除数据的方式
			if (result != null) {
				list.addAll(result);
			}
			adapter.notifyDataSetChanged();
			initData();// 重新取第一页
			break;
		case 1:
			lstv.onLoadComplete();
			if (result.size() > 0) {
				list.addAll(result);
			}
			break;
			case 23:
				// The label shows whole day when openTime is null or "all"; otherwise each time is
				// formatted by TimerUtil.getTime and joined with "-".
				if((openTime==null)||openTime.equals("all"))
				{
				body_timer.setText("全天");
				}
				else
				{
				body_timer.setText(TimerUtil.getTime(openTime)+"-"+TimerUtil.getTime(closeTime));
				}
				break;
		default:
			break;
		}
		// Messages carrying a list set the footer and refresh the adapter. The timer message (23)
		// and the loadData message have no obj.
		if (result != null) {
			// The footer receives this message's page size, not the total list size.
			lstv.setResultSize(result.size());
			adapter.notifyDataSetChanged();// 通知ListView数据发生变化，状态等也会同时发生变化的
		}
		return false;
	}

	/**
	 * Uses the stored shortcut title when there is one and falls back to the default scene string.
	 */
	@Override
	public void initHongMiHeader() {
		//此处从数据中获取头标
		shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this,mac, "rt_module");
		String title = getResources().getString(R.string.scene_control_body);
		if (shortModel != null && shortModel.getTitle() != null)
			title = shortModel.getTitle();
		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(title);
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// onTouch fires on the first event, including ACTION_DOWN, so a single touch
				// finishes the screen, and returning true consumes it.
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.update_title);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putString("title", mac);
				bundle.putString("type","rt_plugs");
				if(shortModel != null&&shortModel.getTitle()!=null)
					bundle.putString("name", shortModel.getTitle());
				Intent intent=new Intent();
				intent.setClass(BodyInductionActivity.this,  UpdateTitleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case  R.id.body_timer_layout:
			//跳转到联动设置，此mac为body
			//将数据传递到setactivity
			if(isGetPushTimeOK==false)
			{
				Toast.makeText(this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG).show();
				
			}else{
				Intent intent=new Intent();
				Bundle bd=new Bundle();
				bd.putString("mac",mac );
				bd.putString("pwd",pwd );
				bd.putString("type", "body");
				// Passes the label's current text, either the formatted range or the whole-day
				// text.
				bd.putString("bodyTimer",body_timer.getText()+"");
				bd.putString("repeat",repeat);
				intent.setClass(this, SceneLinkageSetActivity.class);
				intent.putExtras(bd);
				startActivity(intent);
			}
			break;
		case R.id.commonheaderrightbtn:
			Bundle bundle=new Bundle();
			// The mac goes in as "title"; "name" is added only when the stored shortcut has a
			// title.
			bundle.putString("title", mac);
			bundle.putString("type","rt_plugs");
			if(shortModel != null&&shortModel.getTitle()!=null)
				bundle.putString("name", shortModel.getTitle());
			Intent intent=new Intent();
			intent.setClass(this,  UpdateTitleActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.commonheaderleftbtn:
			body_bar.setVisibility(View.GONE);
			bodychat_layout.setVisibility(View.GONE);
			finish();
			finish();
			break;
		default:
			break;
		
		}
		
	}

	/**
	 * Waits 700 ms on a new thread and then posts an empty message with the given what; only
	 * onRefresh calls it, with 0.
	 */
	private void loadData(final int what) {
		// 这里模拟从服务器获取数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 更新数据
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}

	@Override
	public void onLoad() {
		// The offset is the current list size; for example, with 20 entries loaded the request
		// carries "get_rt_data#20".
		String	msg = "wan_phone%"+mac+"%"+pwd+"%get_rt_data#"+ list.size() + "%rt_new_requst";
		try {
			MinaUtil.sendMsg(minaHandler, "queryRtNew:"+EncryptUtil.minaEncode(msg));
		} catch (Exception e1) {
			e1.printStackTrace();
			// Ends the footer's loading state when the send fails, since no reply will do it.
			lstv.onLoadComplete();
		}
	}


}
