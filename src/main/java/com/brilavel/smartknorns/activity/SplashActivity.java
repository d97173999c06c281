package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.benteng.smartplugcronus.R;
import com.google.gson.Gson;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.HttpInvoker;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.UpdateAppDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.UpdateAppModel;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 加载页面
 * 
 */
public class SplashActivity extends Activity implements Callback {
	/**
	 * isTimeOver is set by the delayed check and by handleMessage on the main thread, and isNetOk
	 * only by GetAdvertionThread. Both threads and the delayed check read these flags to decide who
	 * opens the next screen.
	 */
	private volatile boolean isTimeOver;  //广告是否超过设置的时间保存标识
	private volatile boolean isNetOk;  //网络是否有效标识
	private Timer timeroutTimer;  //计时器
	private Handler handler;  //接收处理消息
	private final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟2秒
	private volatile String verjson = "";  

	@Override
	public void onResume() {
		super.onResume();
		try {
			MobclickAgent.onResume(SplashActivity.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(SplashActivity.this);
		// Leaving this screen finishes it 3 seconds later, off the main thread.
		FinishThread ft = new FinishThread();
		ft.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isTimeOver=false;  //初始值为false
		isNetOk=false;   //网络请求初始值为false
		setContentView(R.layout.splash);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				  WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		LinearLayout ll = (LinearLayout) findViewById(R.id.layout);
		ll.setBackgroundResource(R.drawable.loadingbg);
		MobclickAgent.updateOnlineConfig(this);
		handler = new Handler(this);   //初始化handler，默认回调是callback方法
		GetAdvertionThread gat = new GetAdvertionThread();
		gat.start();
		//判断是否需要同步好友
		String phoneMac = NetUtil.getMacAddress(SplashActivity.this)
				.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
		List<DeviceModel> list = DeviceDao.getAllDevice(SplashActivity.this);
		String msg = "";
		// Devices for which checkMac does not return 1 are joined with commas, and the leading
		// comma is stripped. The result has the form "phoneMac_mac1,mac2"; with no such devices it
		// is "phoneMac_".
		for (DeviceModel deviceModel : list) {
			int flag = DataUtil.checkMac(deviceModel.getMac());
			if (flag != 1) {
				msg = msg + "," + deviceModel.getMac();
			}
		}
		if (!msg.equals("")) {
			msg = msg.substring(1);
		}
		msg = phoneMac + "_" + msg;
		LogUtil.logMsg(this, "syncfriends== msg = " + msg);
		try {
			MinaUtil.sendMsgWithNoResponse(new MinaHandler(),
					"synchroFriends:" + EncryptUtil.minaEncode(msg));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After 2000 ms, unless the timeout has already fired, a background thread picks the next
		// screen and then sets isTimeOver. If today's show count has reached maxcount, it opens
		// login; otherwise, if the ad reply contains "success", it opens LoadingActivity. Either way
		// it cancels the timer; if it opens neither, the timer opens LoadingActivity. A non-numeric
		// maxcount throws, and the catch opens login only when the ad request succeeded and
		// verjson is not "error".
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (!isTimeOver) {
								UpdateAppModel uam = UpdateAppDao.getUpdateAppModel(SplashActivity.this);
								if(uam!=null){
									String maxCount = uam.getMaxcount();
									String nowdate = DateUtil.getNowDate("yyyy-MM-dd");
									int showCount = LocalInfoUtil.getIntValueFromSP(
											SplashActivity.this, "advertiseCount",
											nowdate);
									if (showCount >= Integer.parseInt(maxCount)) {
										timeroutTimer.cancel();
										Intent mainIntent = new Intent(SplashActivity.this,
												LoginOrRegistActivity.class);
										SplashActivity.this.startActivity(mainIntent);
									} else if(verjson!=null&&verjson.contains("success")){
										LogUtil.logMsg(SplashActivity.this,
												"======Splsh=verjson204====" + verjson);
										LogUtil.logMsg(SplashActivity.this,
												"======Splsh=showCount205====" + showCount);
										timeroutTimer.cancel();
										Intent it = new Intent(SplashActivity.this, LoadingActivity.class);
										SplashActivity.this.startActivity(it);
									}
								}
								isTimeOver = true;
							}
						} catch (Exception e) {
							if (isNetOk) {
								if ("error".equals(verjson)) {
									return;
								}
								timeroutTimer.cancel();
								Intent mainIntent = new Intent(SplashActivity.this,
										LoginOrRegistActivity.class);
								SplashActivity.this.startActivity(mainIntent);
								e.printStackTrace();
							}
							if (isTimeOver) {
							}

						}
					}

				}).start();
			}
		}, SPLASH_DISPLAY_LENGHT);

	}

	class GetAdvertionThread extends Thread {
		public void run() {

			try {
				// 定时器监听 如果广告请求超过设置时间 isTimeOver=true
				timeroutTimer = new Timer();
				TimerTask timerTast = new TimerTask() {
					@Override
					public void run() {
						if (!isNetOk || isTimeOver) {
							Message msg = handler.obtainMessage();
							msg.what = 12;
							handler.sendMessage(msg);
						}
					}
				};
				// Fires 100 ms after the 2000 ms delayed check. If no successful ad reply has
				// arrived, or the check has run and opened no screen, it posts message 12 so the
				// main thread handles the timeout.
				timeroutTimer.schedule(timerTast, 2100L);

				String url = "http://ads.vendor.example:8081/AdvertiseServer/ad/xx.do";   //广告请求
				DeviceDao.getAllDevice(SplashActivity.this);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(0, "benteng");
				JSONObject jObject = new JSONObject();
				jObject.put("macs", jsonArray);
				jObject.put("nowtime", DateUtil.getNowDate("yyyy-MM-dd-HH:mm:ss"));
				String sendJson = "data=" + jObject.toString();
				LogUtil.logMsg(SplashActivity.this, sendJson + "==========");
				verjson = HttpInvoker.httpPost(url, null, sendJson);   //广告post请求
				// Success is judged only by the substring "success" anywhere in the reply.
				if (verjson.contains("success")) {
					LogUtil.logMsg(SplashActivity.this,
							verjson + "====SplashActivity135======");
					isNetOk = true;
					Gson g = new Gson();
					final UpdateAppModel uam = g.fromJson(verjson, UpdateAppModel.class);
					if(uam!=null){
						UpdateAppDao.saveUpdateAppModel(SplashActivity.this, uam);
					}else{
						if (!isTimeOver) {
							Intent mainIntent = new Intent(SplashActivity.this,
									LoginOrRegistActivity.class);
							SplashActivity.this.startActivity(mainIntent);
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				// "net fail" never contains "success", so after a request failure the delayed
				// check starts no activity.
				verjson = "net fail";
			}
		}
	}

	/**
	 * Message 12 is the ad timeout. isTimeOver is set before LoadingActivity opens, so later
	 * checks of that flag skip starting another screen. The timer is cancelled either way.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 12) {
			if (!isNetOk || isTimeOver) {
				isTimeOver = true;
				Intent mainIntent = new Intent(SplashActivity.this,
						LoadingActivity.class);
				SplashActivity.this.startActivity(mainIntent);
			}
			timeroutTimer.cancel();
		}
		return false;
	}

	class FinishThread extends Thread {
		public void run() {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SplashActivity.this.finish();
		}
	}
}
