/*
 * Shows the home grid of shortcut tiles kept by ShortcutDao and sends a tap on each tile to the
 * screen for its shortcut type. loadData rebuilds dataSourceList from the database; initGridInfo
 * pushes that list into the adapter that onCreateView installed. Device tiles first ask for the
 * device state: over XMPPUtil when the network is up, otherwise with a UDP thread. Replies come
 * back through receiveMsg, XmppConnectionEvent or a thread, are posted to `handler`, and
 * handleMessage opens the detail screen or an offline or permission dialog. Fields such as dm,
 * deviceMac, tileView, isLongclick, longClickIndex and pDialog carry one tap across these
 * asynchronous replies. onCreateView must run before onStart and onResume, because it creates
 * handler, sfa, addDeviceWin and indexGridView.
 */
package com.brilavel.smartknorns.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.AddNewDeviceActivity;
import com.brilavel.smartknorns.activity.AddShortcutActivity;
import com.brilavel.smartknorns.activity.AirCleaner.AirCleanerActivity;
import com.brilavel.smartknorns.activity.AirControlActivity;
import com.brilavel.smartknorns.activity.AppleTvControlActivity;
import com.brilavel.smartknorns.activity.BodyInductionActivity;
import com.brilavel.smartknorns.activity.ConfigHelpActivity;
import com.brilavel.smartknorns.activity.CurtainControlActivity;
import com.brilavel.smartknorns.activity.DeviceConfigureNewActivity;
import com.brilavel.smartknorns.activity.DeviceDetailMulActivity;
import com.brilavel.smartknorns.activity.GarageControlActivity;
import com.brilavel.smartknorns.activity.GhControlActivity;
import com.brilavel.smartknorns.activity.HumitureActivity;
import com.brilavel.smartknorns.activity.IkairActivity;
import com.brilavel.smartknorns.activity.MagicControlActivity;
import com.brilavel.smartknorns.activity.McHistoryActivity;
import com.brilavel.smartknorns.activity.MiControlActivity;
import com.brilavel.smartknorns.activity.PlcMainActivity;
import com.brilavel.smartknorns.activity.PovosDetailActivity;
import com.brilavel.smartknorns.activity.RadioControlActivity;
import com.brilavel.smartknorns.activity.RemoteControlListActivity;
import com.brilavel.smartknorns.activity.RemoteControlPanelIRActivity;
import com.brilavel.smartknorns.activity.RemoteControlPanelRFActivity;
import com.brilavel.smartknorns.activity.SelectPlugActivity;
import com.brilavel.smartknorns.activity.ShowMasterRCActivity;
import com.brilavel.smartknorns.activity.TvControlActivity;
import com.brilavel.smartknorns.activity.VideoActivity;
import com.brilavel.smartknorns.activity.WebActivity;
import com.brilavel.smartknorns.activity.YgHistoryActivity;
import com.brilavel.smartknorns.activity.footTub.FootTubAcitivity;
import com.brilavel.smartknorns.adapter.IndexGridAdapter;
import com.brilavel.smartknorns.base.SuperBaseFragment;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DialogUtil;
import com.brilavel.smartknorns.commonutil.IkairUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.WifiAdmin;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.component.IndexGridView;
import com.brilavel.smartknorns.component.MipcaActivityCapture;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SuperProgressDialog.OnTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.DevicePluginDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SendDataUtil;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

import smartplug.JniC;

/**
 * The fragment is the Handler.Callback behind `handler` and both listeners passed to minaHandler,
 * so replies from the network helpers and UI events from this fragment all meet in handleMessage.
 */
public class HomeDeviceFragment extends SuperBaseFragment implements OnGestureListener,Callback, OnRefreshListener,MinaSSLReceiveListener,MinaListener,MinaResponseTimeOutListener{

	/**
	 * Header menu popup built by initPopWin; the header right button shows and hides it, and its
	 * two entries switch the grid into move or delete mode.
	 */
	private PopupWindow pop;
	/**
	 * Set when a status frame goes to a version 56 device; the trans_rsp branch of handleMessage
	 * opens that screen only while this is true and clears it, so one reply opens one screen.
	 */
	private boolean isClickZYQ = false;
	/**
	 * Same role as isClickZYQ for version 55 devices, matched against a "B001" marker in the reply
	 * instead of "B002".
	 */
	private boolean isClickJHQ = false;
	private TextView moveTv,delTv;
	/**
	 * Static reference to the most recently created fragment, set in onCreateView, so the static
	 * handlers ikairHandler and refreshHandler can reach its fields.
	 */
	private static HomeDeviceFragment indexfragment;
	private IndexGridAdapter mDragAdapter;
	private IndexGridView indexGridView;
	private boolean refreshAble = true;
	private RelativeLayout addDeviceWinBg;
	/**
	 * MAC of the device whose auth state was last requested; receiveMsg looks the device up by
	 * this field rather than by the reply, so sendMsg and the long-click listener set it before
	 * sending.
	 */
	private String deviceMac;
	/**
	 * Grid cell tied to the pending auth request; receiveMsg passes it as msg.obj for message
	 * codes 5 and 55 so handleMessage can change that cell's overlay.
	 */
	private View tileView;
	/**
	 * Progress dialog for long-click toggles and the PLC Wi-Fi prompt; handleMessage closes it
	 * when a "rack" reply or code 12232 arrives.
	 */
	private SuperProgressDialog myDialog;
	/**
	 * Progress dialog for ordinary taps; most reply paths check that it is still showing before
	 * dismissing, and the timeout callbacks act only if no reply closed it first.
	 */
	private ProgressDialog pDialog;
	private ImageButton tempcreditbar;
	private DatagramSocket cmdSocket;
	/**
	 * Decides what an auth reply means: true makes receiveMsg toggle the device through
	 * doLongClick, false makes it open the detail screen. onResume sets it to true, and a tap on a
	 * device tile sets it back to false.
	 */
	private boolean isLongclick;
	/**
	 * ISLOGIN flag read from KSmartLoginInfo in onCreateView; loadData clears it in memory and in
	 * preferences on its first run.
	 */
	private boolean isLogin;
	private PopupWindow dialogPop;
	private SharedPreferences sharep,sp;
	/**
	 * Last password typed into a password prompt; OperationThread falls back to it when the stored
	 * device password is empty.
	 */
	private String pwdStr= "nopassword";
	/**
	 * Handler rebuilt on every tap of a device whose version has no other branch; Smart1Thread
	 * reports to it, and it checks arg1 == 111 for the reply text.
	 */
	private Handler mHandler;
	/**
	 * Fragment-wide handler with this fragment as its Callback; the XMPP, Mina and UDP helpers
	 * post every reply here, so all of them end in handleMessage.
	 */
	private Handler handler;
	private PopupWindow plcPopupWindow;
	private MinaHandler minaHandler;
	private LinearLayout shadeLL;
	private PopupWindow shadeWindow;
	/**
	 * Device of the last relay auth request sent from a tap; showSwitch copies the fresh status
	 * onto it before posting code 2.
	 */
	private DeviceModel currentOperatingDevice;
	private RelativeLayout parentRL;
	/**
	 * False while the grid is in drag or delete mode; the long-click listener and onFling consume
	 * events without acting while it is false.
	 */
	private boolean canLongClick;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * One map per visible tile, in the order of ShortcutDao.getAllShortcut; the click and
	 * long-click listeners and updateData index it by adapter position, so it must stay in step
	 * with the adapter.
	 */
	private List<Map<String, Object>> dataSourceList = new ArrayList<Map<String, Object>>();
	private TextView add_erwm;
	/**
	 * True between onStart and onStop; handleMessage drops every message while it is false, and
	 * the reply handlers open screens only while it is true.
	 */
	private boolean isActivityOpen;
	/**
	 * Position of the last long-pressed tile; the "rack" branch of handleMessage updates that tile
	 * and then resets this to 0, and the generic switch in handleMessage runs only while it is 0.
	 */
	private int longClickIndex;
	/**
	 * Second BaseReceiver, registered in onStart and unregistered in onStop, listening only for
	 * the base broadcast action.
	 */
	private BaseReceiver br;
	private String phoneMac;
	/**
	 * Version (55 or 56) of the appliance currently being polled; the cancel task reads it later
	 * to stop airTimer through cancelTimer.
	 */
	private int Version = 0;
	private MainActivity sfa;
	private WifiAdmin wifiAdmin;
	/**
	 * Static handler for results from the worker threads of the "ikair" shortcuts. Code 1 carries
	 * the device list fetched from the add menu: a shortcut is added for each entry and the grid
	 * gets a new adapter. Code 2 carries the instant data for one device, whose id arrives in
	 * arg1.
	 */
	public static Handler ikairHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 1){
				List<Map<String, Object>> ikairList = (List<Map<String, Object>>)msg.obj;
				for(Map<String, Object> ikair : ikairList){
					ShortcutDao.addIkairShortcut(indexfragment.sfa, ""+ikair.get("device_id"), ""+ikair.get("title"));
				}

				// The list is reloaded and a new adapter installed, rather than calling
				// refreshData, so the new shortcuts appear at once.
				indexfragment.loadData();
				indexfragment.mDragAdapter = new IndexGridAdapter(indexfragment.sfa, indexfragment.dataSourceList);
				indexfragment.indexGridView.setAdapter(indexfragment.mDragAdapter);
			}else if(msg.what==2){
				List<Map<String, Object>> ikairList = (List<Map<String, Object>>)msg.obj;
				// Only the "s" field of the first entry is checked; an equal value opens the
				// device screen with the id from arg1, and any other value shows an alert.
				if(ikairList.get(0).get("s").equals("在线")){
					Intent intent = new Intent(indexfragment.sfa,IkairActivity.class);
					intent.putExtra("ikairid",""+msg.arg1);
					indexfragment.sfa.startActivity(intent);
				}else{
					AlertUtil.nomalAlert("提示", "Ikair已经离线", indexfragment.sfa);
				}
			}
		};
	};
	/**
	 * Completes a pull-to-refresh 2000 ms after onRefresh. It stops the spinner and tile
	 * animations, leaves drag mode, leaves delete mode as a cancel, reloads the tiles and closes
	 * the add-device window.
	 */
	private static Handler refreshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_COMPLETE:
				indexfragment.mSwipeLayout.setRefreshing(false);
				// getCount counts every item but getChildAt returns only attached views, so
				// positions that are scrolled off return null and are skipped.
				int vCount = indexfragment.indexGridView.getCount();
				for (int i = 0; i < vCount; i++) {
					View v = indexfragment.indexGridView.getChildAt(i);
					if (v != null) {
						v.clearAnimation();
					}
				}
				if (null != indexfragment.indexGridView) {
					indexfragment.indexGridView.stopShake();
				}
				if(indexfragment.indexGridView!=null&&indexfragment.indexGridView.isDragable){
					// changeGridDragMode toggles, so it is called only while dragging is on, to
					// switch it off.
					indexfragment.changeGridDragMode();
				}
				if(indexfragment.indexGridView!=null&&indexfragment.indexGridView.isDeleteable()){
					// Passing true leaves delete mode without deleting the tiles that were
					// selected.
					indexfragment.changeGridDeleteable(true);
				}
				indexfragment.initGridInfo();
				if(indexfragment.addDeviceWin.isShowing())indexfragment.addDeviceWin.dismiss();
				break;
			default:
				break;
			}
		};
	};
	private DeviceModel dm;
	private FinalDb db;
	private PopupWindow addDeviceWin;
	private SendDataUtil mSendDataUtil;
	/**
	 * Timer that resends the status frame every second to a version 55 or 56 device; cancelTimer
	 * stops it and sets it to null before a new one is made.
	 */
	private Timer airTimer;

	/**
	 * Message code that refreshHandler matches for a finished pull-to-refresh.
	 */
	private static final int REFRESH_COMPLETE = 0X110;  
	/**
	 * Handles a tap on a tile. The "shortcutType" entry of the tapped tile's map picks the branch;
	 * most branches only build an intent, which the shared tail at the end starts with the
	 * "controlId" extra.
	 */
	private  OnItemClickListener gridClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			TextView view = (TextView)v.findViewById(R.id.shortcutType);
			Intent intent = null;
			Map<String, Object> map = dataSourceList.get(position);
			String shortType = map.get("shortcutType").toString();

			// Device tiles are not opened at once: apart from version 6 and direct connections,
			// the device state is fetched first and the reply handler opens the screen.
			if(shortType.equals("device")){
				// Marks this as a tap, so an auth reply opens the detail screen instead of
				// toggling the device.
				isLongclick = false;
				int deviceid = Integer.parseInt(""+map.get("relatedid"));
				// The device flag is set to "old" on every tap, before the device is read back.
				DeviceDao.updateDeviceFlagByDeviceId(sfa, deviceid,"old");
				dm = DeviceDao.getDeviceById(sfa, deviceid);
				String pwd = dm.getPassword();
				String deviceMac = dm.getMac();
				final ImageView offlineoverlay = (ImageView)v.findViewById(R.id.offlineoverlay);

				// Version 6 devices open their own screen directly, with no status round trip.
				if(dm.getVersion() == 6){
					deviceMac = map.get("deviceMac").toString();
					intent = new Intent(getActivity(),PlcMainActivity.class);
					intent.putExtra("mac",dm.getMac());
					sfa.startActivity(intent);
					return;
				}else if (dm.getVersion() == 2||dm.getVersion() == 50||dm.getVersion() == 51||dm.getVersion()==4||dm.getVersion()==5||dm.getVersion()==55||dm.getVersion()==56) {

					// Direct connection: the shortcut is marked online and the screen opens at
					// once, with no status request.
					if(DataUtil.isDirect(sfa, dm.getMac())){
						ShortCutModel sModel = ShortcutDao.getDeviceShortcut(getActivity(), dm.getMac());
						if(sModel!= null){
							sModel.setIsOnline(1);
							ShortcutDao.updateShortcut(getActivity(), sModel);
							initGridInfo();
						}
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}

						if(dm.getVersion()==6){
							intent = new Intent(sfa,PlcMainActivity.class);
						}else if(dm.getVersion()==7){
							intent = new Intent(sfa,DeviceDetailMulActivity.class);
						}else if(dm.getVersion() == 55){
							intent = new Intent(sfa, AirCleanerActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						} else if (dm.getVersion() == 56) {
							intent = new Intent(sfa, FootTubAcitivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						}else{
							intent = new Intent(sfa,PovosDetailActivity.class);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("mac",dm.getMac());
						intent.putExtra("isOpen", dm.getStatus());
						intent.putExtra("isDirect",dm.getIsDirect()==0 ? false : true);
						intent.putExtra("pwd", dm.getPassword());
						sfa.startActivity(intent);
						return;
					}else{
						// User id from the "userinfo" preferences; it goes into the relay_auth_req
						// command in place of a password.
						String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
						boolean isDirect = DataUtil.isDirect(sfa, dm.getMac());
						if(isDirect){
							dm.setIsDirect(1);
							if (pDialog != null && pDialog.isShowing()) {
								pDialog.dismiss();
							}

							if(dm.getVersion()==6){
								intent = new Intent(sfa,PlcMainActivity.class);
							}else if(dm.getVersion()==7){
								intent = new Intent(sfa,DeviceDetailMulActivity.class);
							}else if(dm.getVersion() == 55){
								intent = new Intent(sfa, AirCleanerActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							} else if (dm.getVersion() == 56) {
								intent = new Intent(sfa, FootTubAcitivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							}else{
								intent = new Intent(sfa,PovosDetailActivity.class);
							}
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("mac",dm.getMac());
							intent.putExtra("isOpen", dm.getStatus());
							intent.putExtra("isDirect",1);
							intent.putExtra("pwd", dm.getPassword());
							sfa.startActivity(intent);
							return;

						}else{
							// Both branches show an 11.5 s progress dialog and send the same
							// request; only the visibility of the tile's offline overlay differs.
							if(offlineoverlay.getVisibility()!=View.VISIBLE){

								// If no reply dismisses the dialog within 11500 ms, the callback
								// marks the device's shortcut offline, reloads the grid and shows
								// a timeout toast.
								pDialog = ShowDialogUtil.showSuperProgressDiaglog(sfa, 
										getResources().getString(R.string.waiting), getResources().getString(R.string.loading),11500,new OnTimeOutListener() {

											@Override
											public void onTimeOut(SuperProgressDialog dialog) {
												if (pDialog != null
														&& pDialog.isShowing()) {
													pDialog.dismiss();
													ShortCutModel sModel = ShortcutDao.getDeviceShortcut(getActivity(), dm.getMac());
													if(sModel!= null){
														sModel.setIsOnline(0);
														ShortcutDao.updateShortcut(getActivity(), sModel);
														initGridInfo();
													}
													Toast.makeText(sfa, getResources().getString(R.string.timeout), Toast.LENGTH_SHORT).show();
												}

											}
										});

								// With network, a relay auth request is sent. sendMsg stores
								// deviceMac and the tile first, so receiveMsg can match the reply;
								// currentOperatingDevice is set after sending, so showSwitch can
								// use it later.
								if (NetUtil.isNetConnect()) {
									String cmd = "wan_phone%" + deviceMac + "%"+ userid + "%relay_auth_req";
									sendMsg(deviceMac, cmd,v);
									currentOperatingDevice = dm;
								}else{
									// Without network, a status check goes through XMPPUtil with
									// the "getDeviceStatus" tag, and its reply is posted to
									// `handler`.
									String address = "xx@getDeviceStatus.plughub.example";
									String message = "wan_phone%" + deviceMac + "%"+pwd+"%check%relay";
									// Version 55 and 56 devices get a pass-through frame instead:
									// the fixed order string, the value returned by HexAddition
									// for it, then "FA", sent with the trans_req suffix. The
									// matching flag is set so the trans_rsp reply opens the
									// screen.
									if(dm.getVersion() == 55 || dm.getVersion() == 56){
										String order = "";
										if (dm.getVersion() == 55) {
											order = "F1B001E200000000000000";
											isClickJHQ = true;
										}else if(dm.getVersion() == 56){
											order = "F1B002E200000000000000";
											isClickZYQ = true;
										}
										String hex = mSendDataUtil.HexAddition(order);
										String send = order + hex +"FA";
										message = "wan_phone%" + deviceMac + "%"+pwd+"%"+send+"%trans_req";
									}
									LogUtil.logMsg(sfa, deviceMac+"======722");
									DeviceModel model = DeviceDao.getDeviceByMac(sfa, deviceMac);
									XMPPUtil.getInstance(sfa).sendEncodeMessage(address, message,sfa,handler,"",model,"getDeviceStatus",minaHandler);
								}
							}else{
								pDialog = ShowDialogUtil.showSuperProgressDiaglog(sfa, 
										getResources().getString(R.string.waiting), getResources().getString(R.string.loading),11500,new OnTimeOutListener() {

											@Override
											public void onTimeOut(SuperProgressDialog dialog) {
												if (pDialog != null
														&& pDialog.isShowing()) {
													pDialog.dismiss();
													ShortCutModel sModel = ShortcutDao.getDeviceShortcut(getActivity(), dm.getMac());
													if(sModel!= null){
														sModel.setIsOnline(0);
														ShortcutDao.updateShortcut(getActivity(), sModel);
														initGridInfo();
													}
													Toast.makeText(sfa, getResources().getString(R.string.timeout), Toast.LENGTH_SHORT).show();
												}

											}
										});
								
								if (NetUtil.isNetConnect()) {
									String cmd = "wan_phone%" + deviceMac + "%"+ userid + "%relay_auth_req";
									sendMsg(deviceMac, cmd,v);
									currentOperatingDevice = dm;
								}else{
									String address = "xx@getDeviceStatus.plughub.example";
									String message = "wan_phone%" + deviceMac + "%"+pwd+"%check%relay";
									if(dm.getVersion() == 55 || dm.getVersion() == 56){
										String order = "";
										if (dm.getVersion() == 55) {
											order = "F1B001E200000000000000";
											isClickJHQ = true;
										}else if(dm.getVersion() == 56){
											order = "F1B002E200000000000000";
											isClickZYQ = true;
										}
										String hex = mSendDataUtil.HexAddition(order);
										String send = order + hex +"FA";
										message = "wan_phone%" + deviceMac + "%"+pwd+"%"+send+"%trans_req";
									}
									LogUtil.logMsg(sfa, deviceMac+"======722");
									DeviceModel model = DeviceDao.getDeviceByMac(sfa, deviceMac);
									XMPPUtil.getInstance(sfa).sendEncodeMessage(address, message,sfa,handler,"",model,"getDeviceStatus",minaHandler);
								}
							}
						}
					}

				}else{
				// Any other version is checked over UDP: Smart1Thread sends "check%request" to
				// port 45398 and reports to the mHandler built below.
				pDialog = ShowDialogUtil.showSuperProgressDiaglog(sfa, 
						getResources().getString(R.string.waiting), getResources().getString(R.string.loading),11500,new OnTimeOutListener() {

							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								if (pDialog != null
										&& pDialog.isShowing()) {
									pDialog.dismiss();
									Toast.makeText(sfa, getResources().getString(R.string.timeout), Toast.LENGTH_SHORT).show();
								}

							}
						});

				String cmd = "wan_phone%"+deviceMac+"%"+pwd+"%check%request";
				// The device is read again by MAC and kept final, so the handler and dialog
				// callbacks below can still use it after this method returns.
				final DeviceModel fModel = DeviceDao.getDeviceByMac(sfa, deviceMac);
				
				
				// A new handler replaces any earlier one on each tap, so only the latest tapped
				// device's replies are acted on by this code.
				mHandler = new Handler(){
					public void handleMessage(android.os.Message msg) {

						if(msg.what==1){
						}
						// Code 400 reloads the grid and closes the progress dialog.
						if(msg.what==400){
							initGridInfo();
							if (pDialog != null && pDialog.isShowing()) {
								pDialog.dismiss();
							}
						}
						// The reply is ignored unless the fragment is started, and only messages
						// with arg1 == 111 carry reply text.
						if (isActivityOpen) {
							if (msg.arg1 == 111) {
								if (pDialog != null && pDialog.isShowing()) {
									pDialog.dismiss();
								}
								String backString = msg.obj.toString();
								// A reply containing "retry" prompts for a password; the entered
								// password is saved to the device row before the check is resent,
								// so later taps use it.
								if(backString.contains("retry")){
									final EditText inputPassword = new EditText(getActivity());									
									AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
									builder.setTitle("请输入密码")
									.setIcon(android.R.drawable.ic_dialog_info).setView(inputPassword)
									.setNegativeButton("取消",null);
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													pwdStr = inputPassword.getText().toString();
													String cmd = "wan_phone%"+fModel.getMac()+"%"+pwdStr+"%check%request";
													DeviceModel model = DeviceDao.getDeviceByMac(sfa, fModel.getMac());
													model.setPassword(pwdStr);
													DeviceDao.updateDevice(sfa, model);
													boolean b = false;
													if(model!= null&&model.getIsDirect()==1){
														b = true;
													}
													// The resend uses the same port, and the direct flag
													// comes from the stored model.
													Smart1Thread st = new Smart1Thread(cmd, "", "",mHandler,45398, b, sfa);
													st.start();
												}
											});
									builder.show();
								}else{
									// The reply is split on '%' and field 3 is the state, so at
									// least four fields are needed; for example
									// "wan_phone%mac%pwd%open%rack" gives "open".
									String[] arr = backString.split("%");
									if (arr.length > 3) {
										LogUtil.logMsg(getActivity(), "status== back = " + backString);
										String status = arr[3];
										// The shortcut and the device row are both marked online
										// and given the new state before any screen opens.
										ShortCutModel scm = ShortcutDao.getShortcutByDeviceid(sfa,fModel.getId());
										scm.setIsOnline(1);
										ShortcutDao.updateShortcut(sfa, scm);
										DeviceModel deviceModel = DeviceDao.getDeviceByMac(sfa, fModel.getMac());
										deviceModel.setIsOnline(1);
										deviceModel.setStatus(status);
										DeviceDao.updateDevice(sfa, deviceModel);

										// The detail screen opens only for a tap (not a long
										// click) while the fragment is still started.
										if (!isLongclick && isActivityOpen) {
											Bundle bundle = new Bundle();
											bundle.putString("mac", deviceModel.getMac());
											if (deviceModel.getIsDirect() == 1) {
												bundle.putBoolean("isDirect", true);
											}else{
												bundle.putBoolean("isDirect", false);
											}
											bundle.putString("pwd", deviceModel.getPassword());
											bundle.putString("port", fModel.getPort());
											bundle.putString("versionK", fModel.getVersion() + "");
											bundle.putString("isOpen", fModel.getStatus() + "");
											// This second "isOpen" entry replaces the stored
											// status put just above, so the screen gets the state
											// from the reply.
											bundle.putString("isOpen", status);
											Intent intent = null;
											if(fModel.getVersion()==6){
												intent = new Intent(sfa,PlcMainActivity.class);
											}else if(fModel.getVersion()==7){
												intent = new Intent(sfa,DeviceDetailMulActivity.class);
											} else if (dm.getVersion() == 55) {
												intent = new Intent(sfa, AirCleanerActivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											}else if (dm.getVersion() == 56) {
												intent = new Intent(sfa, FootTubAcitivity.class);
												intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											}else{
												intent = new Intent(sfa,PovosDetailActivity.class);
											}
											intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											intent.putExtras(bundle);
											startActivity(intent);
										}

									}
								}
								
							}
						}
					}
				};

				// The password and command are rebuilt from the fresh model, so the request uses
				// the stored password.
				pwd = fModel.getPassword();
				cmd = "wan_phone%"+fModel.getMac()+"%"+pwd+"%check%request";
				boolean b = false;
				// The direct flag is worked out again from DataUtil.isDirect for the MAC, not
				// taken from the stored model.
				if (DataUtil.isDirect(getActivity(), fModel.getMac())) {
					b = true;
				}
				Smart1Thread st = new Smart1Thread(cmd, "", "",mHandler,45398, b,sfa);
				st.start();
				}

				
			}else if(shortType.equals("airRemoteControl")){
				// Remote-control shortcut types map one to one onto their screens; the shared tail
				// adds "controlId" and starts the intent.
				intent = new Intent(getActivity(),AirControlActivity.class);
			}else if(shortType.equals("tvRemoteControl")){
				intent = new Intent(getActivity(),TvControlActivity.class);
			}else if(shortType.equals("curtainRemoteControl")){
				intent = new Intent(getActivity(),CurtainControlActivity.class);
			}else if(shortType.equals("mcRemoteControl")){
				intent = new Intent(getActivity(),McHistoryActivity.class);
			}else if(shortType.equals("magicRemoteControl")){
				intent = new Intent(getActivity(),MagicControlActivity.class);
			}else if(shortType.equals("universalRemoteControl")){
				intent = new Intent(getActivity(),ShowMasterRCActivity.class);
			}else if(shortType.equals("appleRemoteControl")){
				intent = new Intent(getActivity(),AppleTvControlActivity.class);
			}else if(shortType.equals("miRemoteControl")){
				intent = new Intent(getActivity(),MiControlActivity.class);
			}else if(shortType.equals("radioRemoteControl")){
				intent = new Intent(getActivity(),RadioControlActivity.class);
			}else if(shortType.equals("garageRemoteControl")){
				intent = new Intent(getActivity(),GarageControlActivity.class);
			}else if(shortType.equals("ghRemoteControl")){
				intent = new Intent(getActivity(),GhControlActivity.class);
			}else if(shortType.equals("tp_module")){
				// Sensor module tiles find their parent device through the tile's "deviceMac" and
				// pass its password, direct flag and MAC on.
				intent = new Intent(getActivity(),HumitureActivity.class);
				String devicemac = map.get("deviceMac").toString();
				final DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
				intent.putExtra("pwd", dm.getPassword());
				intent.putExtra("isDirect", dm.getIsDirect());
				intent.putExtra("mac", dm.getMac());
			}else if(shortType.equals("rt_module")){
				intent = new Intent(getActivity(),BodyInductionActivity.class);
				String devicemac = map.get("deviceMac").toString();
				final DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
				intent.putExtra("pwd", dm.getPassword());
				intent.putExtra("isDirect", dm.getIsDirect());
				intent.putExtra("mac", dm.getMac());
			}else if(shortType.equals("rf_module")){
				String devicemac = map.get("deviceMac").toString();
				final DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
				// If the device has no saved remotes of this kind, the panel opens with only the
				// MAC and the method returns; otherwise the remote list opens, filtered by the
				// module flag.
				List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(getActivity(), dm.getMac(), "rf_module");
				if(list == null||list.size()==0){
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					intent = new Intent(getActivity(),RemoteControlPanelRFActivity.class);
					intent.putExtra("mac", dm.getMac());
					getActivity().startActivity(intent);
					return;
				}
				intent = new Intent(getActivity(),RemoteControlListActivity.class);
				intent.putExtra("pwd", dm.getPassword());
				intent.putExtra("isDirect", dm.getIsDirect());
				intent.putExtra("mac", dm.getMac());
				intent.putExtra("flag","rf_module");
			}else if(shortType.equals("ir_module")){
				String devicemac = map.get("deviceMac").toString();
				final DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
				List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(getActivity(), dm.getMac(), "ir_module");
				if(list == null||list.size()==0){
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					intent = new Intent(getActivity(),RemoteControlPanelIRActivity.class);
					intent.putExtra("mac", dm.getMac());
					getActivity().startActivity(intent);
					return;
				}

				intent = new Intent(getActivity(),RemoteControlListActivity.class);
				intent.putExtra("pwd", dm.getPassword());
				intent.putExtra("isDirect", dm.getIsDirect());
				intent.putExtra("mac", dm.getMac());
				intent.putExtra("flag","ir_module");
			}else if(shortType.equals("vd_module")){
				String devicemac = map.get("deviceMac").toString();
				// The video screen starts here directly, so it never gets the "controlId" extra
				// from the shared tail.
				Intent videoIntent = new Intent(sfa, VideoActivity.class);
				videoIntent.putExtra("devicemac", devicemac);
				videoIntent.putExtra("devicepwd", DeviceDao.getDeviceByMac(sfa, devicemac).getPassword());
				startActivity(videoIntent);
			}else if(shortType.equals("ikair")){
				// The device id is read from the tile's hidden id TextView; the network call runs
				// on a worker thread, and the result goes to ikairHandler as code 2 with the id in
				// arg1.
				final TextView ikairid = (TextView)v.findViewById(R.id.id);
				final SharedPreferences ikairsp = sfa.getSharedPreferences("ikairinfo", Context.MODE_PRIVATE);

				// The token is empty when no sign-in has been saved.
				final String access_token = ikairsp.getString("access_token","");
				ikairsp.getString("refresh_token","");
				Thread t = new Thread(){
					public void run() {
						super.run();
						List<Map<String, Object>> resList = IkairUtil.getIkairInstantList(ikairid.getText()+"", access_token, "YOUR_IKAIR_CLIENT_ID");
						
							Message msg = new Message();
							msg.what = 2;
							msg.obj = resList;
							msg.arg1 = Integer.parseInt(ikairid.getText()+"");

						ikairHandler.sendMessage(msg);
					};
				};
				t.start();

			}else if(shortType.equals("yg_module")){
				String devicemac = map.get("deviceMac").toString();
				final DeviceModel dm = DeviceDao.getDeviceByMac(sfa, devicemac);
				intent = new Intent(getActivity(),YgHistoryActivity.class);
				intent.putExtra("mac", dm.getMac());
			}


			// Shared tail: any intent built above closes the progress dialog, gets the tile's
			// relatedid as "controlId" and is started. Device taps leave intent null or return
			// early, so they never reach this.
			if(intent!=null){
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				intent.putExtra("controlId", map.get("relatedid").toString());
				getActivity().startActivity(intent);
			}


		}
	};

	/**
	 * Unregisters baseReceiver only if onDestroyView has not already done so and set it to null.
	 */
	public void onDestroy() {
		if (baseReceiver!=null) {
			sfa.unregisterReceiver(baseReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Creates the full-screen add-device window. An empty BitmapDrawable background is set so that
	 * outside touches can dismiss the popup on older platform versions.
	 */
	public void initAddDevicePopWin(){
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.adddevice_popwin,null);
		addDeviceWin = new PopupWindow(view,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
		addDeviceWin.setBackgroundDrawable(new BitmapDrawable());
		addDeviceWin.setOutsideTouchable(true);
		addDeviceWin.setFocusable(true);
	}

	/**
	 * Asks for a grid reload 100 ms later by posting code 6. handleMessage acts on it only while
	 * the fragment is started and longClickIndex is 0.
	 */
	public void refreshGrid(){
		handler.postDelayed(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.what=6;
				handler.sendMessage(msg);
			}
		}, 100);
	}

	/**
	 * Reloads dataSourceList and hands it to the adapter already attached to the grid, so it must
	 * not run before onCreateView calls setAdapter.
	 */
	public void initGridInfo(){
		if(refreshAble){
			loadData();
			mDragAdapter = (IndexGridAdapter)indexGridView.getAdapter();
			mDragAdapter.refreshData(dataSourceList);
			indexGridView.invalidateViews();

		}
	}

	/**
	 * Subscriber that EventBus finds by this method name (see initView); it reposts messages to
	 * `handler` by their suffix.
	 */
	public void XmppConnectionEvent(XmppConnectionEvent event){
		if(event.msg!=null){
			String msg = event.msg;
			// "refreshPlug" reloads the grid at once, on the thread that delivers the event.
			if(msg.equals("refreshPlug")){
				initGridInfo();
			}
			// Replies ending in "rack" are marked with arg1 = 111 and leave what at 0;
			// handleMessage still recognises them by the suffix of msg.obj.
			if(msg.endsWith("rack")){
				Message message = Message.obtain();
				message.arg1 = 111;
				message.obj = msg;
				handler.sendMessage(message);
			}

			// "ssidack" (code 12231) opens the PLC Wi-Fi prompt; "skack" (code 12232) closes it.
			if (msg.endsWith("ssidack")) {
				Message message = Message.obtain();
				message.what = 12231;
				message.obj = msg;
				handler.sendMessage(message);
				LogUtil.logMsg(sfa, "---收到config监听ssidack");
			}else if(msg.endsWith("skack")){
				Message message = Message.obtain();
				message.what = 12232;
				message.obj = msg;
				handler.sendMessage(message);
				LogUtil.logMsg(sfa, "---收到config监听12232");
			}
			// Pass-through replies get code 32132; handleMessage also checks the suffix, so either
			// one selects its branch.
			if(msg.endsWith("trans_rsp")){
				Message message = Message.obtain();
				message.obj = msg;
				message.what = 32132;
				handler.sendMessage(message);
			}
		}

	};


	/**
	 * Registers baseReceiver for three actions and subscribes this fragment to EventBus;
	 * onDestroyView undoes both. The miniDirect receiver is registered only when
	 * DataUtil.isMiniDirect is true at this moment.
	 */
	private void initView(){

		initPopWin();

		baseReceiver = new BaseReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ikonke.basebroadcast");
		intentFilter.addAction("plc");
		intentFilter.addAction("add_plc");
		sfa.registerReceiver(baseReceiver, intentFilter);
		
		EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);

		if(DataUtil.isMiniDirect(getActivity())){
			miniDirect = new BaseReceiver();
			IntentFilter miniDirectIntentFilter = new IntentFilter();
			miniDirectIntentFilter.addAction("miniDirect");
			sfa.registerReceiver(miniDirect, miniDirectIntentFilter);
		}

		tempcreditbar = (ImageButton)rootView.findViewById(R.id.tempcreditbar);
		tempcreditbar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
				Intent intent = new Intent(getActivity(),WebActivity.class);
				intent.putExtra("url", "http://credit.plughub.example/KCredit/index.php/Home/Index/index?userid="+userid);
				startActivity(intent);
			}
		});

		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.id_swipe_ly);
		mSwipeLayout.setOnRefreshListener(this);  
		mSwipeLayout.setColorScheme(R.color.gray, R.color.timerlist_dark,  
				R.color.blue, R.color.red);



		indexGridView = (IndexGridView) rootView.findViewById(R.id.indexgridview);
		indexGridView.setIndexFragment(this);

		// A theme_icon value of 2 gives a 4-column grid; any other value gives 3 columns.
		if(LocalInfoUtil.getIntValueFromSP(getActivity(), "setinfo", "theme_icon")==2){
			indexGridView.setNumColumns(4);
		}else{
			indexGridView.setNumColumns(3);
		}

		// Both listeners are set here; drag and delete modes remove or replace them and put them
		// back when they end.
		indexGridView.setOnItemLongClickListener(gridLongClickListener);
		indexGridView.setOnItemClickListener(gridClickListener);
	}

	private void reorderShortcut() {
		int gridItemCount = indexGridView.getChildCount();
		for (int i = 0; i < gridItemCount; i++) {
			View subView = indexGridView.getChildAt(i);
			TextView idTv = (TextView)subView.findViewById(R.id.id);

			String id = ""+idTv.getText();
			ShortCutModel scm = ShortcutDao.getShortcutModelById(sfa, Integer.parseInt(id));
			if (scm != null) {
				int orderNo = ShortcutDao.getShortcutCount(sfa);
				scm.setOrderNo(orderNo);
				ShortcutDao.updateShortcut(sfa, scm);
			}
		}
	}

	/**
	 * Unregisters both receivers and nulls them, so onDestroy does not unregister them a second
	 * time, and unsubscribes from EventBus to match initView.
	 */
	public void onDestroyView(){
		super.onDestroyView();

		if (baseReceiver!=null) {
			sfa.unregisterReceiver(baseReceiver);
			baseReceiver = null;
		}
		if (miniDirect != null) {
			sfa.unregisterReceiver(miniDirect);
			miniDirect = null;
		}
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Rebuilds dataSourceList in place, so the adapter keeps the same list object. Error shortcuts
	 * are deleted from the database first, then a map is made for each stored shortcut.
	 */
	public void loadData(){

		if (dataSourceList!=null) {
			dataSourceList.clear();
				ShortcutDao.deleteErrShortcut(sfa);
		}

		HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
		itemHashMap.put("item_image", R.drawable.index_adddevice_icon);
		itemHashMap.put("item_text", "添加");
		itemHashMap.put("isOnline", 1);
		itemHashMap.put("id", 0);

		List<ShortCutModel> shortcutList = ShortcutDao.getAllShortcut(sfa);


		for (ShortCutModel shortcutModel : shortcutList) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("item_image", shortcutModel.getIcon());
			map.put("item_text", shortcutModel.getTitle());
			map.put("id", shortcutModel.getId());
			map.put("shortcutType", shortcutModel.getShortcutType());
			map.put("relatedid", shortcutModel.getRelatedid());
			map.put("isOn", shortcutModel.getIsOn());
			// These values are concatenated with "", so a null field becomes the text "null"
			// instead of a null entry.
			map.put("deviceMac", "" + shortcutModel.getDeviceMac());
			map.put("pluginMac", "" + shortcutModel.getPluginMac());
			map.put("pluginType", "" + shortcutModel.getPluginType());
			map.put("isOnline", "" + shortcutModel.getIsOnline());
			map.put("deviceTitle", "" + shortcutModel.getDeviceTitle());
			map.put("isselected", "0");

				// Remote-control shortcuts switched "off" are hidden: "tvRemoteControl" with isOn
				// "off" is skipped, while a "device" tile with "off" is still shown.
				boolean isCheckList = true;
				if (shortcutModel.getShortcutType().contains("RemoteControl")
						&& shortcutModel.getIsOn().equals("off")) {
					isCheckList = false;
				}

				if (isCheckList) {
					dataSourceList.add(map);
				}
		}


		// The login flag is cleared once, in memory and in preferences, so later reloads skip this
		// step.
		if (isLogin) {
			isLogin = false;
			sharep.edit().putBoolean("ISLOGIN", false).commit();
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sets up shared state before any view exists: the phone MAC in lowercase with hyphens
		// (for example "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff"), the database, the static
		// instance and the Mina handler that routes back to this fragment.
		mSendDataUtil = new SendDataUtil();
		phoneMac = NetUtil.getMacAddress(getActivity());
		phoneMac = phoneMac.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
		db = FinalDb.create(getActivity());
		indexfragment = this;
		mGestureDetector = new GestureDetector(getActivity(), this);
		minaHandler = new MinaHandler(this, this);
		sharep = getActivity().getSharedPreferences("KSmartLoginInfo",
				Context.MODE_PRIVATE);
		isLogin = sharep.getBoolean("ISLOGIN", false);
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sp.getString("shortcutdevicelist", "none");
		ShortcutDao.getDeviceAll(getActivity());


		canLongClick = true;
		// `handler` must exist before initView registers receivers and before any request is sent,
		// because every reply is posted to it.
		handler = new Handler(this);
		sfa = (MainActivity) getActivity();
		wifiAdmin = new WifiAdmin(sfa);

		if (rootView == null) {
		}
		// The layout is inflated anew on every call and detached from any earlier parent before it
		// is returned.
		rootView = inflater.inflate(R.layout.index_fragment, container, false);

		ViewGroup parent = (ViewGroup) rootView.getParent();

		if (parent != null) {
			parent.removeView(rootView);
		}
		parentRL = (RelativeLayout) rootView.findViewById(R.id.parentRL);

		// Creates addDeviceWin before anything can call isShowing on it; refreshHandler and
		// onResume do so without a null check.
		initAddDevicePopWin();


		initView();
		initCommonHeader();


		commonheaderleftbtn.setBackgroundResource(R.drawable.header_add_icon);
		
		commonheaderrightbtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					// Places the menu under the header button, shifted by the screen width minus
					// half the submenu width; for example 1080 px minus 300 / 2 gives 930 px.
					DisplayMetrics dm = new DisplayMetrics();   
					sfa.getWindowManager().getDefaultDisplay().getMetrics(  
							dm); 
					int screenWidth =  dm.widthPixels - ((int)getResources()
							.getDimension(R.dimen.scene_control_submenu_width))/2;
					pop.showAsDropDown(commonheaderrightbtn,screenWidth, (int)getResources()
							.getDimension(R.dimen.scene_index_submenu_y));
				}
				
			}
			
		});
		
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(sfa, AddNewDeviceActivity.class);
				sfa.startActivity(it);
			}
		});

		
		// The first load fills dataSourceList before the adapter is built around that same list.
		loadData();

		mDragAdapter = new IndexGridAdapter(sfa,dataSourceList);
        indexGridView.setAdapter(mDragAdapter);

	return rootView;
}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Creates the dimming window once and shows it over the whole fragment; 0xb0000000 is black at
	 * alpha 176 of 255. Tapping the dimmed area closes the add-device window.
	 */
	private void shadePopWindow(View anchor) {
		if (shadeWindow == null) {
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.shadewindow, null);

			shadeWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			shadeLL = (LinearLayout)view.findViewById(R.id.pop_layout);

			shadeLL.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					addDeviceWin.dismiss();
				}
			});
		}

		shadeWindow.setFocusable(true);
		shadeWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		shadeWindow.showAtLocation(parentRL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0 );

	}

	/**
	 * Wires each entry of the add-device window and shows it centred. It reuses addDeviceWin when
	 * it exists, so the listeners are set again on the same content view each time.
	 */
	private void showPopWindow(View anchor) {

		View view;
		if (addDeviceWin == null) {
			LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.popwindow, null);
			addDeviceWin = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}else {
			view = addDeviceWin.getContentView();
		}
		addDeviceWinBg = (RelativeLayout)view.findViewById(R.id.pop_layout);

		addDeviceWinBg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				addDeviceWin.dismiss();
			}
		});
		add_erwm = (TextView)view.findViewById(R.id.add_erwm);
		add_erwm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				addDeviceWin.dismiss();
				Intent intent = new Intent();
				intent.setClass(getActivity(), MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 is what onActivityResult matches to show the scan result.
				startActivityForResult(intent, 1);
			}
		});

		TextView add_k2pro = (TextView)view.findViewById(R.id.add_k2pro);
		add_k2pro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}

				Bundle bundle = new Bundle();
				bundle.putString("devicetype", "k2pro");
				Intent i = new Intent(getActivity(), ConfigHelpActivity.class);
				i.putExtras(bundle);
				getActivity().startActivity(i);
				addDeviceWin.dismiss();
			}
		});

		TextView add_mc = (TextView)view.findViewById(R.id.add_mc);
		add_mc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDeviceWin.dismiss();
				// Collects the plugins whose device already has a shortcut and keeps only
				// rf_module entries. No match shows a toast, one match opens its panel directly,
				// and several open SelectPlugActivity with the "mc" flag.
				FinalDb db = FinalDb.create(getActivity());
				List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
				HashMap<String, Object> listItem;
				List<ShortCutModel> shortCutList = ShortcutDao.getDeviceAll(getActivity());
				List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
				for (DevicePluginModel pluginModel : pluginModels) {
					String pluginName;
					String mac;
					DeviceModel deviceModel;
					boolean b = false;
					if (shortCutList != null) {
						for (ShortCutModel cutModel : shortCutList) {
							if (cutModel.getDeviceMac() != null && cutModel.getDeviceMac().equals(pluginModel.getMac())) {
								b = true;
								break;
							}
						}
					}

					if (b) {
						mac = pluginModel.getMac(); 
						pluginName = pluginModel.getPluginName();
						deviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);

						// Plugins whose device row is gone are skipped, because the list item
						// needs the device name.
						if (deviceModel == null) {
							continue;
						}

						if(pluginName.equals("rt_module") || pluginName.equals("tp_module")) continue;
						if(!pluginName.equals("rf_module")){
							continue;
						}
						listItem = new HashMap<String, Object>();
						listItem.put("text", deviceModel.getName());
						listItem.put("mac", mac);
						listItem.put("pluginName", pluginName);
						if(pluginName.equals("ir_module")){
							listItem.put("image", R.drawable.home_remotecontrol_icon);
						}else{
							listItem.put("image", R.drawable.home_rfid_icon);
						}

						list.add(listItem);
					}

				}
				if (list.size() == 0) {
					Toast.makeText(getActivity(), "设备无相应插件或不具备相应功能", Toast.LENGTH_SHORT).show();
				}else if(list.size() == 1){
					Map<String, Object> map = list.get(0);
					String mac = map.get("mac").toString();
					String pluginName = map.get("pluginName").toString();
					Intent intent ;
					if(pluginName.equals("ir_module")){
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						intent = new Intent(getActivity(),RemoteControlPanelIRActivity.class);
						intent.putExtra("mac", mac);
						startActivity(intent);
					}else{
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						intent = new Intent(getActivity(),RemoteControlPanelRFActivity.class);
						intent.putExtra("flag", "mc");
						intent.putExtra("mac", mac);
						startActivity(intent);
					}

				}else{
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					Intent i = new Intent(getActivity(), SelectPlugActivity.class);
					i.putExtra("flag", "mc");
					getActivity().startActivity(i);
				}
			}
		});

		// Same selection as the entry above, but it keeps both ir_module and rf_module plugins and
		// opens the IR or RF panel for a single match.
		TextView add_yk = (TextView)view.findViewById(R.id.add_yk);
		add_yk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDeviceWin.dismiss();
				FinalDb db = FinalDb.create(getActivity());
				List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
				HashMap<String, Object> listItem;
				List<ShortCutModel> shortCutList = ShortcutDao.getDeviceAll(getActivity());
				List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
				for (DevicePluginModel pluginModel : pluginModels) {
					String pluginName;
					String mac;
					DeviceModel deviceModel;
					boolean b = false;
					if (shortCutList != null) {
						for (ShortCutModel cutModel : shortCutList) {
							if (cutModel.getDeviceMac() != null && cutModel.getDeviceMac().equals(pluginModel.getMac())) {
								b = true;
								break;
							}
						}
					}

					if (b) {
						mac = pluginModel.getMac(); 
						pluginName = pluginModel.getPluginName();
						deviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);

						if (deviceModel == null) {
							continue;
						}

						if(pluginName.equals("rt_module") || pluginName.equals("tp_module")) continue;
						if(!pluginName.equals("ir_module")&&!pluginName.equals("rf_module")){
							continue;
						}
						listItem = new HashMap<String, Object>();
						listItem.put("text", deviceModel.getName());
						listItem.put("mac", mac);
						listItem.put("pluginName", pluginName);
						if(pluginName.equals("ir_module")){
							listItem.put("image", R.drawable.home_remotecontrol_icon);
						}else{
							listItem.put("image", R.drawable.home_rfid_icon);
						}

						list.add(listItem);
					}

				}
				if (list.size() == 0) {
					Toast.makeText(getActivity(), "设备无相应插件或不具备相应功能", Toast.LENGTH_SHORT).show();
				}else if(list.size() == 1){
					Map<String, Object> map = list.get(0);
					String mac = map.get("mac").toString();
					String pluginName = map.get("pluginName").toString();
					Intent intent ;
					if(pluginName.equals("ir_module")){
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						intent = new Intent(getActivity(),RemoteControlPanelIRActivity.class);
						intent.putExtra("mac", mac);
						startActivity(intent);
					}else{
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
						intent = new Intent(getActivity(),RemoteControlPanelRFActivity.class);
						intent.putExtra("mac", mac);
						startActivity(intent);
					}

				}else{
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					Intent i = new Intent(getActivity(), SelectPlugActivity.class);
					getActivity().startActivity(i);
				}
			}
		});

		TextView add_search = (TextView)view.findViewById(R.id.add_search);
		add_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDeviceWin.dismiss();
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}


				Intent intent = new Intent(sfa, AddShortcutActivity.class);
				sfa.startActivity(intent);
			}
		});

		TextView add_more = (TextView)view.findViewById(R.id.add_more);
		add_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addDeviceWin.dismiss();
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				final SharedPreferences ikairsp = sfa.getSharedPreferences("ikairinfo", Context.MODE_PRIVATE);
				// With no saved token a sign-in web page opens. Otherwise the device list is
				// fetched on a worker thread and handed to ikairHandler as code 1, which adds a
				// shortcut for each device.
				if(ikairsp.getString("access_token", "").equals("")){
					Intent intent = new Intent(sfa,WebActivity.class);
					intent.putExtra("url", "http://oauth.ikair.com/account/phone?client_id=YOUR_IKAIR_CLIENT_ID&response_type=token&state=abc");
					sfa.startActivity(intent);
				}else{
					final String access_token = ikairsp.getString("access_token","");
					ikairsp.getString("refresh_token","");
					Thread t = new Thread(){
						public void run() {
							List<Map<String, Object>> ikairList = IkairUtil.getIkairList(access_token, "YOUR_IKAIR_CLIENT_ID");
							Message msg = new Message();
							msg.obj = ikairList;
							msg.what = 1;
							ikairHandler.sendMessage(msg);
							super.run();
						};
					};
					t.start();
				}
			}
		});

		TextView add_mini = (TextView)view.findViewById(R.id.add_mini);
		add_mini.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}

				Bundle bundle = new Bundle();
				bundle.putString("devicetype", "mini");
				Intent i = new Intent(getActivity(), ConfigHelpActivity.class);
				i.putExtras(bundle);
				getActivity().startActivity(i);
				addDeviceWin.dismiss();
			}
		});
		TextView add_k2 = (TextView)view.findViewById(R.id.add_k2);
		add_k2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}

				Bundle bundle = new Bundle();
				bundle.putString("devicetype", "k2");
				Intent i = new Intent(getActivity(), ConfigHelpActivity.class);
				i.putExtras(bundle);
				getActivity().startActivity(i);
				addDeviceWin.dismiss();
			}
		});

		TextView add_k1 = (TextView)view.findViewById(R.id.add_k1);
		add_k1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}

				Bundle bundle = new Bundle();
				bundle.putString("devicetype", "k1");
				Intent i = new Intent(getActivity(), DeviceConfigureNewActivity.class);
				i.putExtras(bundle);
				getActivity().startActivity(i);
				addDeviceWin.dismiss();
			}
		});


		addDeviceWin.setFocusable(true);
		// The back key closes the window and is consumed; any other key is passed on.
		view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isFinished = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					addDeviceWin.dismiss();
					isFinished = true;
				}
				return isFinished;
			}
		});
		addDeviceWin.showAtLocation(parentRL, Gravity.CENTER, 0, 0);
		// Closing this window also closes the dimming window, so shadeWindow has to exist by then.
		addDeviceWin.setOnDismissListener(new OnDismissListener() {

			public void onDismiss() {
				shadeWindow.dismiss();
			}
		});
	}




	/**
	 * Toggles drag mode. Entering it disables pull-to-refresh, starts the shake and removes both
	 * item listeners so taps cannot open devices. Leaving it restores the listeners and reloads.
	 * canLongClick becomes true again only when drag mode ends.
	 */
	public void changeGridDragMode() {
		canLongClick = false;

		if(indexGridView.isDragable){
			canLongClick = true;
			indexGridView.setDragable(false);
			mSwipeLayout.setEnabled(true);

			indexGridView.stopShake();
			indexGridView.setOnItemLongClickListener(gridLongClickListener);
			indexGridView.setOnItemClickListener(gridClickListener);
			initGridInfo();
		}else{
			indexGridView.setDragable(true);
			mSwipeLayout.setEnabled(false);
			indexGridView.startShake();
			indexGridView.setOnItemLongClickListener(null);
			indexGridView.setOnItemClickListener(null);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			Bundle bundle;
			if (resultCode == getActivity().RESULT_OK) {
				bundle = data.getExtras();
				Toast.makeText(getActivity(), "" + bundle.getString("result"),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Records the MAC and tile for the reply, because receiveMsg uses these fields, then sends the
	 * command through XMPPUtil with the "getAuthState" tag. Any exception shows a network error
	 * toast instead.
	 */
	public void sendMsg(String deviceMac, final String msg, View v) {
		this.deviceMac = deviceMac;
		this.tileView = v;
		try {
			String address = "xx@getAuthState.plughub.example";
			
			DeviceModel model = DeviceDao.getDeviceByMac(sfa, deviceMac);
			XMPPUtil.getInstance(sfa).sendEncodeMessage(address, msg,getActivity(),handler,"",model,"getAuthState",minaHandler);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(sfa, "网络连接错误", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * An online device gets its status copied onto currentOperatingDevice, which goes to
	 * handleMessage as code 2 to open its screen; an offline device closes the dialog and shows
	 * the offline dialog. currentOperatingDevice must already be set.
	 */
	public void showSwitch(DeviceModel dm){
		if(dm.getIsOnline() == 1){

			currentOperatingDevice.setStatus(dm.getStatus());
			Message msg = new Message();
			msg.what = 2;
			msg.obj = currentOperatingDevice;
			handler.sendMessage(msg);
		}else{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			showOffLineDialog();
		}
	}

	/**
	 * Toggles delete mode. On entry, a tap on a tile flips its "isselected" flag, or only redraws
	 * when isCancel is true. On exit with isCancel false, every selected tile is deleted from the
	 * database; device tiles also lose their plugin shortcuts and hide their remotes.
	 */
	public void changeGridDeleteable(boolean isCancel) {
		canLongClick = false;
		final boolean fIsCancel = isCancel;
		if(indexGridView.isDeleteable()){
			indexGridView.setDeleteable(false);
			mSwipeLayout.setEnabled(true);
			canLongClick = true;
			if(!fIsCancel){
				int itemCount = dataSourceList.size();
				String hideRemoteIdx = "";
				List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
				for(int i=0;i<itemCount;i++){
					Map<String, Object> map = dataSourceList.get(i);
					String s = ""+map.get("deviceMac");
					int id = Integer.parseInt(""+map.get("id"));
					String shortcutType = ""+map.get("shortcutType");
					String isselected = ""+map.get("isselected");
					// For device tiles, the ids of that device's remotes are collected into a
					// comma list such as "12,15,", which hideRemoteControl receives after the
					// loop.
					if(isselected!=null&&isselected.equals("1")){
						ShortCutModel shortCutModel = ShortcutDao.getShortcutModelById(sfa,id);
						if(shortcutType.equals("device")){
							if (shortCutModel != null) {
								ShortcutDao.deleteShortCutPluginAll(sfa, shortCutModel.getDeviceMac());
								for(RemoteControlModel cModel:remoteList){
									if(cModel.getMac().equals(shortCutModel.getDeviceMac())){
										hideRemoteIdx += cModel.getId()+",";
									}
								}
							}
						}
						ShortcutDao.deleteShortcut(sfa, id);
						// Remote-control shortcuts also send a delete command to the device;
						// emitDelete runs before deleteById because it needs the remote's row.
						if(!shortcutType.equals("ikair")&&!shortcutType.equals("device")&&!shortcutType.equals("plc")&&shortCutModel != null){

							RemoteControlModel controlModel = RemoteControlDao.getControlById(sfa, shortCutModel.getRelatedid());
							emitDelete(controlModel);

							RemoteControlDao.deleteById(sfa,shortCutModel.getRelatedid());
						}

					}

				}
				ShortcutDao.hideRemoteControl(getActivity(), hideRemoteIdx);
			}
			initGridInfo();
			
			indexGridView.setOnItemLongClickListener(gridLongClickListener);							
			indexGridView.setOnItemClickListener(gridClickListener);
		}else{
			indexGridView.setDeleteable(true);
			mSwipeLayout.setEnabled(false);
			indexGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					TextView shortcutTypeTv = (TextView)v.findViewById(R.id.shortcutType);
					String shortcutType = ""+shortcutTypeTv.getText();
					// Types containing "_", such as "ir_module", cannot be selected in delete
					// mode.
					if(shortcutType.contains("_")){
						return;
					}
					
					ImageView iv = (ImageView)v.findViewById(R.id.selectimg);
					if(iv.getVisibility()==View.GONE){
						if(fIsCancel){
							IndexGridAdapter sga = (IndexGridAdapter)indexGridView.getAdapter();
							sga.notifyDataSetChanged();
						}else{
							updateData(position,"1");
						}
						
					}else{
						if(fIsCancel){
							IndexGridAdapter sga = (IndexGridAdapter)indexGridView.getAdapter();
							sga.notifyDataSetChanged();
						}else{
							updateData(position,"0");
						}
					}
				}
			});
		}
	}

	/**
	 * Starts the tile shake animation again.
	 */
	public void stopDrag(){
		indexGridView.startShake();
	}

	/**
	 * Replaces the map at the same position (remove, then add at that index), so tile order is
	 * unchanged before the adapter redraws.
	 */
	private void updateData(int position,String isselected){
		Map<String, Object> newMap = dataSourceList.get(position);
		dataSourceList.remove(position);
		newMap.put("isselected",isselected);
		dataSourceList.add(position, newMap);
		IndexGridAdapter sga = (IndexGridAdapter)indexGridView.getAdapter();
		sga.notifyDataSetChanged();
	}
	/**
	 * Shows the Wi-Fi prompt for a new PLC device, unless the shared hasPLC flag is already set.
	 * hasPLC is set after showing, so a second "ssidack" cannot open a second prompt; code 12232
	 * clears it again.
	 */
	private void initPopWindow(String backMsg) {
		if (!BaseUdpBroadcastService.hasPLC) {
			View contentView = LayoutInflater.from(sfa).inflate(
					R.layout.mul_input_dialog, null);
			contentView.setBackgroundColor(getResources().getColor(
					R.color.grid_state_focused));

			plcPopupWindow = new PopupWindow(contentView,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			plcPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			plcPopupWindow.setFocusable(true);

			LogUtil.logMsg(sfa, "---收到config监听" + backMsg);
			// Field 1 of the reply is the device MAC and field 3 holds the SSID before '#'; for
			// example "a%mac%b%Home#x%ssidack" fills in "Home".
			String[] backMsgs = backMsg.split("%");
			final String mac = backMsgs[1];
			BaseUdpBroadcastService.tempPlcMac = mac;
			String ssid = backMsgs[3].split("#")[0];
			
			LayoutInflater from = LayoutInflater.from(sfa);
			final EditText plc_ssid = (EditText)contentView.findViewById(R.id.plc_ssid);
			plc_ssid.setText(ssid);
			final EditText plc_pwd = (EditText)contentView.findViewById(R.id.plc_pwd);

			Button plc_ok_btn = (Button) contentView.findViewById(R.id.plc_ok_btn);
			Button plc_cancel_btn = (Button) contentView.findViewById(R.id.plc_cancel_btn);

			plc_ok_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The password must contain only letters, digits or underscores, and have at
					// least 8 characters.
					if (!("" + plc_pwd.getText()).matches("[A-Za-z0-9_]+")) {
						Toast.makeText(
								sfa,
								"密码只能输入数字字母或者下划线",
								Toast.LENGTH_LONG).show();
						return;
					} else if (("" + plc_pwd.getText()).length() < 8) {
						Toast.makeText(sfa,
								"密码不能少于八位", Toast.LENGTH_LONG)
								.show();
						return;
					}

					
					myDialog = ShowDialogUtil
							.showSuperProgressDiaglog(getActivity(),
									getResources().getString(
											R.string.title_alert),
									"loading", 12000,
									new SuperProgressDialog.OnTimeOutListener() {

										@Override
										public void onTimeOut(
												SuperProgressDialog dialog) {
										}
									});

					String pwd = DataUtil.getDevicePWD(sfa, mac);
					DeviceModel model = DeviceDao.getDeviceByMac(sfa, mac);
					String userJID = mac + "@plughub.example";
					String phoneMac = NetUtil.getMacAddress(sfa);
					phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
					String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%"
							+ plc_ssid.getText() + "#" + plc_pwd.getText() + "%sk";

					// Sends "ssid#password%sk" to the device through Smart2Thread, then posts
					// 12232 at once, which closes the prompt and dialog without waiting for the
					// device's skack.
					Smart2Thread s2t = new Smart2Thread (cmd,userJID, sfa, phoneMac,handler,model,"",minaHandler);
					s2t.start();
					Message message = Message.obtain();
					message.what = 12232;
					handler.sendMessage(message);
				}
			});
			plc_cancel_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String pwd = DataUtil.getDevicePWD(sfa, mac);
					DeviceModel model = DeviceDao.getDeviceByMac(sfa, mac);
					String userJID = mac + "@plughub.example";
					String phoneMac = NetUtil.getMacAddress(sfa);
					phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();

					myDialog = ShowDialogUtil
							.showSuperProgressDiaglog(getActivity(),
									getResources().getString(
											R.string.title_alert),
									"loading", 12000,
									new SuperProgressDialog.OnTimeOutListener() {

										@Override
										public void onTimeOut(
												SuperProgressDialog dialog) {
										}
									});

					// Cancel still sends the SSID, with "none" in place of a password.
					String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%"
							+ plc_ssid.getText() + "#none%sk";
					Smart2Thread s2t = new Smart2Thread (cmd, userJID,sfa,phoneMac, handler,model,"",minaHandler);
					s2t.start();
					Message message = Message.obtain();
					message.what = 12232;
					handler.sendMessage(message);
				}
			});

			plcPopupWindow.showAtLocation(parentRL, Gravity.CENTER, 0, 0);
		}
		BaseUdpBroadcastService.hasPLC = true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (!isActivityOpen) {
			return false;
		}
		
		if (msg == null) {
			return false;
		}
		
		if (msg.what==12232) {
			LogUtil.logMsg(sfa, "---12232");
			if (plcPopupWindow!= null) {
				plcPopupWindow.dismiss();
			}
			if (myDialog!=null) {
				myDialog.dismiss();
			}
			// Clears the PLC state so that a later "ssidack" can open the prompt again.
			BaseUdpBroadcastService.hasPLC = false;
			BaseUdpBroadcastService.tempPlcMac = "";
			return true;
		}else if (msg.what==12231) {
			String backMsg = msg.obj+"";
			initPopWindow(backMsg);
			return true;
		}else if ((msg.obj+"").endsWith("rack")) {
			if (myDialog!=null) {
				myDialog.dismiss();
			}
			// A toggle reply with no long-pressed device is dropped.
			if (dm==null) {
				return false;
			}
			ShortCutModel sm = ShortcutDao.getDeviceShortcut(getActivity(), dm.getMac());
			// Field 3 of the reply is the new state; "open" marks the tile open, and any other
			// value, such as "closed" in "wan_phone%mac%pwd%closed%rack", marks it closed.
			boolean light_state_isOpen = "open".equals((msg.obj+"").split("%")[3]);
			if (light_state_isOpen) {
				Map<String, Object> newMap = dataSourceList.get(longClickIndex);
				dataSourceList.remove(longClickIndex);
				newMap.put("isOn","open");
				dataSourceList.add(longClickIndex, newMap);
				IndexGridAdapter sga = (IndexGridAdapter)indexGridView.getAdapter();
				sga.notifyDataSetChanged();
				sm.setIsOn("open");
			} else {
				Map<String, Object> newMap = dataSourceList.get(longClickIndex);
				dataSourceList.remove(longClickIndex);
				newMap.put("isOn","closed");
				dataSourceList.add(longClickIndex, newMap);
				IndexGridAdapter sga = (IndexGridAdapter)indexGridView.getAdapter();
				sga.notifyDataSetChanged();
				sm.setIsOn("closed");
			}
			ShortcutDao.updateShortcut(getActivity(), sm);
			
			LogUtil.logMsg(getActivity(), "status== dev_state2 = "+(msg.obj+"").split("%")[3]);
			dm.setStatus((msg.obj+"").split("%")[3]);
			DeviceDao.updateDevice(getActivity(), dm);
			// Reset so the generic switch below runs again for later messages.
			longClickIndex = 0;
			if (!isLongclick && isActivityOpen) {
				Intent intent = null;
				if(dm.getVersion()==6){
					intent = new Intent(sfa,PlcMainActivity.class);
				}else if(dm.getVersion()==7){
					intent = new Intent(sfa,DeviceDetailMulActivity.class);
				}else if(dm.getVersion()==55){
					intent = new Intent(sfa,AirCleanerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else if (dm.getVersion() == 56) {
					intent = new Intent(sfa, FootTubAcitivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}else{
					intent = new Intent(sfa,PovosDetailActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mac",dm.getMac());
				intent.putExtra("isOpen", dm.getStatus());
				intent.putExtra("isDirect",dm.getIsDirect()==0 ? false : true);
				intent.putExtra("pwd", dm.getPassword());
				sfa.startActivity(intent);
			}
			return true;
		} else if (msg.what == 32132 || (""+msg.obj).endsWith("trans_rsp")) {
			String backMsg = "" + msg.obj;
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// "retry" in the reply shows a toast and opens nothing.
			if(backMsg.contains("retry")) {
				Toast.makeText(sfa, R.string.retry, Toast.LENGTH_SHORT).show();
			}else{
				Log.e("========", "======透传跳转出===backMsg = "+backMsg);
				Intent intent = null;
				Bundle bundle = new Bundle();
				if(isClickJHQ && backMsg.contains("B001") && dm.getVersion() == 55){
					isClickJHQ = false;
					cancelTimer(55);
					intent = new Intent(sfa, AirCleanerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					bundle.putString("backMsg", backMsg);
					bundle.putString("mac", dm.getMac());
					intent.putExtras(bundle);
				}else if(isClickZYQ && backMsg.contains("B002") && dm.getVersion() == 56){
					isClickZYQ = false;
					cancelTimer(56);
					intent = new Intent(sfa, FootTubAcitivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					bundle.putString("backMsg", backMsg);
					bundle.putString("mac", dm.getMac());
					intent.putExtras(bundle);
				}
				if(intent != null){
					sfa.startActivity(intent);
				}
			}
			return false;
		}

		// While a long-pressed tile is waiting for its toggle reply, the generic codes below are
		// ignored.
		if (longClickIndex != 0) {
			return false;
		}

		switch (msg.what){	
		case 6:
			initGridInfo();
			break;
		// Code 1 comes from OperationThread when the device reports "open"; the screen is picked
		// by the device version.
		case 1:
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (!isLongclick && isActivityOpen) {
				DeviceModel dm1 = (DeviceModel) msg.obj;
				Intent intent = null;
				if(dm1.getVersion()==6){
					intent = new Intent(sfa,PlcMainActivity.class);
				}else if(dm1.getVersion()==7){
					intent = new Intent(sfa,DeviceDetailMulActivity.class);
				}else if(dm1.getVersion()==55){
					intent = new Intent(sfa,AirCleanerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else if (dm1.getVersion() == 56) {
					intent = new Intent(sfa, FootTubAcitivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}else{
					intent = new Intent(sfa,PovosDetailActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mac",dm1.getMac());
				intent.putExtra("isOpen", dm1.getStatus());
				intent.putExtra("isDirect",dm1.getIsDirect()==0 ? false : true);
				intent.putExtra("pwd", dm1.getPassword());
				sfa.startActivity(intent);
			}
			return false;
		// Code 2 comes from showSwitch and DirectConnectThread, and carries the device model to
		// open.
		case 2:
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			if (!isLongclick && isActivityOpen) {
				DeviceModel dm2 = (DeviceModel) msg.obj;
				dm2.getMac();
				Intent intent = null;
				if(dm2.getVersion()==6){
					intent = new Intent(sfa,PlcMainActivity.class);
				}else if(dm2.getVersion()==7){
					intent = new Intent(sfa,DeviceDetailMulActivity.class);
				}else if(dm2.getVersion()==55){
					intent = new Intent(sfa,AirCleanerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else if (dm2.getVersion() == 56) {
					intent = new Intent(sfa, FootTubAcitivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}else{
					intent = new Intent(sfa,PovosDetailActivity.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mac",dm2.getMac());
				intent.putExtra("isOpen", dm2.getStatus());
				intent.putExtra("isDirect",dm2.getIsDirect()==0 ? false : true);
				intent.putExtra("pwd", dm2.getPassword());
				sfa.startActivity(intent);
			}
			return false;
		case 3:
			showOffLineDialog();
			return false;
		// Code 4 means the device asked for a password. On OK the input becomes pwdStr; a direct
		// device then joins the device's access point, and any other device resends
		// "check%request" through OperationThread.
		case 4: {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			final DeviceModel dm = (DeviceModel) msg.obj;
			final String deviceMac = dm.getMac();
			final EditText pwdInput = new EditText(sfa);
			AlertDialog.Builder builder = new AlertDialog.Builder(sfa);
			builder.setTitle("请输入设备密码")
			.setIcon(android.R.drawable.ic_dialog_info).setView(pwdInput)
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				}
			});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					pwdStr = pwdInput.getText().toString();
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
					if (dm.getIsDirect() == 1) {
						// The SSID is the prefix plus the last three MAC octets in upper case;
						// "aa:bb:cc:dd:ee:ff" gives "0K_SP3_DDEEFF". The MAC must have at least
						// six colon-separated parts.
						String[] macStr = deviceMac.split(":");
						String ssidDirect = "0K_SP3_"
								+ macStr[3].toUpperCase(Locale.ENGLISH)
								+ macStr[4].toUpperCase(Locale.ENGLISH)
								+ macStr[5].toUpperCase(Locale.ENGLISH);
						DirectConnectThread dcThread = new DirectConnectThread(
								ssidDirect, deviceMac);
						dcThread.start();
					} else {
						String cmd = "check%request";
						OperationThread operationThread = new OperationThread(
								cmd, deviceMac);
						operationThread.start();
					}
				}
			});
			builder.show();
			return false;
		}
		// Code 5 is an offline reply: the tile from msg.obj shows its offline overlay and hides
		// its badge before the offline dialog appears.
		case 5:
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();

			}
			View v = (View)msg.obj;
			ImageView fOfflineoverlay = (ImageView)v.findViewById(R.id.offlineoverlay);
			ImageView item_badge = (ImageView)v.findViewById(R.id.item_badge);
			fOfflineoverlay.setVisibility(View.VISIBLE);
			item_badge.setVisibility(View.GONE);
			showOffLineDialog();
			return false;

		// Code 55 means the user lost the right to control the device; the dialog offers a help
		// page.
		case 55:
		{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			View obj = (View)msg.obj;
			new AlertDialog.Builder(getActivity())
			.setTitle("控制权限")
			.setMessage("已失去对此设备的控制权限。")
			.setPositiveButton("了解更多", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					DataUtil.openWeb(getActivity(), "https://help.plughub.example/kb/articles/761");
				}
			}).setNegativeButton("好的", null).show();
		}
		return false;
		}
	
		return false;
	}

	/**
	 * Shows the offline dialog with three choices: the first two open help pages and the third
	 * closes it. A new one is built only when none is showing, so repeated offline replies do not
	 * stack dialogs.
	 */
	private void showOffLineDialog() {
		String[] strs = {"重置说明", "离线说明", "知道了"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, R.id.name, strs);
		OnItemClickListener listener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position == 0) {
					DataUtil.openWeb(sfa, "http://chuchang.plughub.example");
				} else if (position == 1) {
					DataUtil.openWeb(sfa, "http://lixian.plughub.example");
				} else {
					if (dialogPop != null) {
						dialogPop.dismiss();
						dialogPop = null;
					}
				}
			}
		};

		if (dialogPop == null || !dialogPop.isShowing()) {
			dialogPop = DialogUtil.initPop(getActivity(), "设备已离线",
					"请检查：1.手机是否稳定在线 2.wifi是否正常 3. 尝试刷新，插拔插座或重置设备",
					listener, adapter);
			dialogPop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void onResume() {
		// Asks for the friend list on every resume; its "friend_ack" reply refreshes online flags
		// and plugins through receiveMsg.
		checkFriendsStatus();

		// Set to true here, so until a device tile is tapped, an auth reply is treated as a long
		// click.
		isLongclick = true;
		int vCount = indexGridView.getCount();
		for (int i = 0; i < vCount; i++) {
			View v = indexGridView.getChildAt(i);
			if (v != null) {
				v.clearAnimation(); 
			}
		}
		if (null != indexGridView) {
			indexGridView.stopShake();  
		}
		// Leaves drag and delete modes (the latter as a cancel), then reloads, so the grid returns
		// to normal mode every time the fragment resumes.
		if(indexGridView!=null&&indexGridView.isDragable){
			changeGridDragMode();
		}
		if(indexGridView!=null&&indexGridView.isDeleteable()){
			changeGridDeleteable(true);
		}
		initGridInfo();
		if(addDeviceWin.isShowing())addDeviceWin.dismiss();
		
		// Cleared so the generic switch in handleMessage is active again.
		longClickIndex = 0;

		super.onResume();
	}

	/**
	 * Sends the friend status request on a new thread with the nopassword marker; the reply comes
	 * to receiveMsg through minaHandler.
	 */
	public void checkFriendsStatus() {
		new Thread() {
			public void run() {
				String phoneMac = NetUtil.getMacAddress(getActivity());
				phoneMac = phoneMac.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
				String address = "xx@getFriendsStatusNew.plughub.example";
				String message = "wan_phone%" + phoneMac + "%nopassword%getfriend%freq";
					XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address, message, getActivity(),null,null,null,"getFriendsStatusNew",minaHandler);
				super.run();
			};
		}.start();
	};

	@Override
	public void onStart() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		// A new receiver is registered on every start and unregistered in onStop; isActivityOpen
		// is set before the superclass call.
		br = new BaseReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ikonke.basebroadcast");
		sfa.registerReceiver(br, intentFilter);
		isActivityOpen = true;
		super.onStart();
	}
	
	@Override
	public void onStop() {
		if (br!= null) {
			getActivity().unregisterReceiver(br);
		}
		isActivityOpen = false;
		super.onStop();
	}

	public IndexGridView getIndexGridView() {
		return indexGridView;
	}

	public void setIndexGridView(IndexGridView indexGridView) {
		this.indexGridView = indexGridView;
	}

	@Override
	public void onRefresh() {
		// Refresh only waits 2000 ms before refreshHandler resets and reloads the grid from the
		// database.
		refreshHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE,2000);
	}

	@Override
	public void doReceive(String msg) {
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String string = jsonObject.get("res")+"";
			if (string!=null&&!"".equals(string)) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A Mina timeout shows its toast only while the tap dialog is still open, meaning no reply has
	 * closed it.
	 */
	@Override
	public void doWhenTimeOut(IoSession session) {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			Toast.makeText(sfa, "响应超时", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void receiveMsg(Object message) {
		
		String msg = message+"";

		if (msg!=null&&msg.endsWith("friend_ack")) {
			try {
				dealFriendsData(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshGrid();
			return;
		}
		

		if (msg!=null&&msg.endsWith("rack")) {
			dealDeviceData(msg);
			refreshGrid();
		}

		if (msg!=null&&msg.endsWith("getUserIp_ack")) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
		System.out.println(msg);

		// For example "wan_phone%mac%open%relay_auth_rsp" gives the state "open" and the kind
		// relay_auth_rsp.
		String deviceState = (msg+"").split("%")[2];
		String isRack = (msg+"").split("%")[3];

		// The device comes from the deviceMac field set when the request was sent, not from the
		// reply itself.
		DeviceModel dm = DeviceDao.getDeviceByMac(sfa, deviceMac);

		if (dm==null||!isRack.equals("relay_auth_rsp")) {
			return;
		}

		// "noauth" closes the device, marks it unauthorised, marks its shortcut offline, drops its
		// plugin shortcuts and posts code 55.
		if (deviceState.equals("noauth")) {
			dm.setStatus("closed");
			dm.setIsAuth("n");
			DeviceDao.updateDevice(sfa, dm);
			ShortcutDao.updateShortcutByDeviceMac(sfa, this.deviceMac, deviceState, 0);
			ShortcutDao.deletePluginByDeviceMac(sfa, deviceMac);
			Message messagge = new Message();
			messagge.what = 55;
			messagge.obj = tileView;
			handler.sendMessage(messagge);
			return;
		}

		// "offline" updates the rows the same way but keeps the auth flag, and posts code 5 so the
		// tile shows its offline overlay.
		if (deviceState.equals("offline")) {

			dm.setIsOnline(0);
			dm.setStatus("closed");
			dm.setIsAuth("y");
			DeviceDao.updateDevice(sfa, dm);
			ShortcutDao.updateShortcutByDeviceMac(sfa, this.deviceMac, deviceState, 0);
			ShortcutDao.deletePluginByDeviceMac(sfa, deviceMac);
			Message messagge = new Message();
			messagge.what = 5;
			messagge.obj = tileView;
			handler.sendMessage(messagge);

		}else if(isLongclick){
			doLongClick();
		}else{

			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			dm.setStatus(deviceState);
			dm.setIsOnline(1);
			dm.setIsAuth("y");
			DeviceDao.updateDevice(sfa, dm);
			ShortcutDao.updateShortcutByDeviceMac(sfa, this.deviceMac, deviceState, 1);
			String order = "";
			
			// Version 55 and 56 devices are not opened here: their status frame is resent by
			// airTimer, and the trans_rsp reply opens the screen.
			if (dm.getVersion() == 55 || dm.getVersion() == 56) {
				if (dm.getVersion() == 55) {
					Version = 55;
					isClickJHQ = true;
					order = "F1B001E200000000000000";
				}else if(dm.getVersion() == 56){
					Version = 56;
					isClickZYQ = true;
					order = "F1B002E200000000000000";
					}
				String hex = mSendDataUtil.HexAddition(order);
				final String send = order + hex +"FA";
				final String cmd = "wan_phone%" + phoneMac + "%"+dm.getPassword()+"%"+send+"%trans_req";
				final String userJID = dm.getMac() +  "@plughub.example";
				
				// poll the appliance status every second, stopped after 2.5 s or on the first reply
				final TimerTask checkStatusTask = new TimerTask() {  
					@Override
					public void run() {
						Smart2Thread st2 = new Smart2Thread(cmd, userJID, sfa, phoneMac, handler, dm, "", minaHandler);
						st2.start();
					}  
				};  
				// Any earlier poll for this version is stopped first, so only one airTimer runs at
				// a time.
				cancelTimer(Version);
				airTimer = new Timer();
				airTimer.schedule(checkStatusTask, 0, 1000); 
				
				TimerTask cancelPollTask = new TimerTask() {
					
					@Override
					public void run() {
						cancelTimer(Version);
					}
				};
				Timer cancelPollTimer = new Timer();
				// With a first send at 0 ms and a period of 1000 ms, the cancel at 2500 ms allows
				// at most three sends, at 0, 1000 and 2000 ms.
				cancelPollTimer.schedule(cancelPollTask, 2500);
			}else{

				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}

				if (!isLongclick && isActivityOpen && dm.getVersion() != 55) {
					Intent switchintent = null;
					if(dm.getVersion()==6){
						switchintent = new Intent(sfa,PlcMainActivity.class);
					}else if(dm.getVersion()==7){
						switchintent = new Intent(sfa,DeviceDetailMulActivity.class);
					}else if(dm.getVersion()==55){
						switchintent = new Intent(sfa,AirCleanerActivity.class);
						switchintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					} else if (dm.getVersion() == 56) {
						switchintent = new Intent(sfa, FootTubAcitivity.class);
						switchintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					}else{
						switchintent = new Intent(sfa,PovosDetailActivity.class);
					}
					switchintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					switchintent.putExtra("mac",dm.getMac());
					switchintent.putExtra("isOpen", dm.getStatus());
					switchintent.putExtra("isDirect",dm.getIsDirect()==0 ? false : true);
					switchintent.putExtra("pwd", dm.getPassword());
					sfa.startActivity(switchintent);
				}
			}
		}
	}

	/**
	 * Applies one "rack" reply: field 1 is the MAC and field 3 the state. "offline" clears the
	 * online flag and keeps the stored status; any other state sets online and stores it. The
	 * device's shortcut copies the online flag.
	 */
	private void dealDeviceData(String msg) {
		String[] sArr = msg.split("%");
		if (sArr.length >= 4) {

			DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), sArr[1]);
			if (model != null) {
				String status = sArr[3];
				if (status.equals("offline")) {
					model.setIsOnline(0);
				}else{
					if (status.equals("open")) {
						model.setIsOnline(1);
						model.setStatus(status);
					}else{
						model.setIsOnline(1);
						model.setStatus(status);
					}
				}
				db.update(model);

				ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(getActivity(),model.getId());
				if (shortCutModel!=null) {
					shortCutModel.setIsOnline(model.getIsOnline());
					db.update(shortCutModel);
				}
			}
		}
	}

	/**
	 * Applies the friend list in field 3, made of '#'-separated entries such as
	 * "aa&open&1&ir_module&rf_module": MAC, state, share flag, then plugins. Each entry needs at
	 * least three '&' parts. All remotes are hidden first, and only the collected ids are shown
	 * again at the end.
	 */
	private void dealFriendsData2(String msg) {
		String[] sArr = msg.split("%");
		if (sArr.length >= 4) {
			String[] cArr = sArr[3].split("#");
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> shareMap = new HashMap<String, Object>();

			ShortcutDao.hideRemoteControlAll(getActivity());
			List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
			String showRemoteIdx = "";
			for (String string : cArr) {
				if (string.trim().equals("")) {
					continue;
				}
				String[] cc = string.split("&");
				map.put(cc[0], cc[1]);
				shareMap.put(cc[0], cc[2]);

				// The device's plugin rows are replaced by the reported list; ir_module remotes
				// are matched on port 3031 and rf_module remotes on port 3035.
				DevicePluginDao.deleteAllByMac(getActivity(), cc[0]);
				if (cc.length > 3) {
					for(int i=3;i<cc.length;i++){
						if(cc[i].equals("")) continue;
						DevicePluginModel devicePluginModel = new DevicePluginModel();
						devicePluginModel.setMac(cc[0]);
						devicePluginModel.setPluginName(cc[i]);
						db.save(devicePluginModel);
						if (cc[i].equals("ir_module")||cc[i].equals("rf_module")) {
							int port = 3031;
							if (cc[i].equals("rf_module")) {
								port = 3035;
							}
							for(RemoteControlModel controlModel:remoteList){
								if(controlModel.getMac().equals(cc[0])&&controlModel.getPort() == port){
									showRemoteIdx += controlModel.getId()+",";
								}
							}
						}
					}
				}
			}

			List<DeviceModel> deviceModels = DeviceDao.getAllDevice(getActivity());
			for (DeviceModel model : deviceModels) {
				int version = model.getVersion();
				// Only these versions take state from the list; each of them is written back even
				// without an entry, and its shortcut copies the online flag.
				if (version==2||version==50||version==51||version==4 || version==5 || version==6||version==55||version==56) {
				    if (map.containsKey(model.getMac())) {
				        String status = map.get(model.getMac()).toString();
				        String shareStatus = shareMap.get(model.getMac()).toString();
					    if (status.equals("offline")) {
						    model.setIsOnline(0);
					    }else{
						    if (status.equals("open")) {
							    model.setIsOnline(1);
							    model.setStatus(status);
						    }else{
							    model.setIsOnline(1);
							    model.setStatus(status);
						    }
					    }
				        model.setShareFlag(shareStatus);
				    }
					db.update(model);

					ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(getActivity(), model.getId());
					if (shortCutModel != null) {
						shortCutModel.setIsOnline(model.getIsOnline());
						db.update(shortCutModel);
					}
				}
			}
			
			List<ShortCutModel> shortCutModels = ShortcutDao
					.getDeviceAll(getActivity());
			List<DeviceModel> miniModels = DeviceDao.getDeviceByVersion(getActivity(), 4);
			// Remotes also stay visible when their MAC has a device shortcut and belongs to a
			// version 4 device.
			for(RemoteControlModel remoteControlModel:remoteList){
				boolean flag1 = false;
				boolean flag2 = false;
				for(ShortCutModel cutModel:shortCutModels){
					if(cutModel.getDeviceMac().equals(remoteControlModel.getMac())){
						flag1 = true;
						break;
					}
				}
				for(DeviceModel dModel:miniModels){
					if(dModel.getMac().equals(remoteControlModel.getMac())){
						flag2 = true;
						break;
					}
				}
				if(flag1&&flag2){
					showRemoteIdx += remoteControlModel.getId()+",";
				}
			}
			

			
			ShortcutDao.showRemoteControl(getActivity(), showRemoteIdx);
		}
	}

	/**
	 * Runs dealFriendsData2 with its exceptions caught, so a bad entry there does not stop the
	 * shortcut updates here. Then, for each device shortcut in the list, plugin shortcuts not
	 * reported are deleted and the online flag is set, and a refreshPlug broadcast is sent.
	 */
	private void dealFriendsData(String msg) {
		try {
			dealFriendsData2(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] sArr = msg.split("%");
		if (sArr.length >= 4) {
			String[] cArr = sArr[3].split("#");
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, List<String>> plugMap = new HashMap<String, List<String>>();
			for (String string : cArr) {
				if (string.trim().equals("")) {
					continue;
				}
				String[] cc = string.split("&");
				map.put(cc[0], cc[1]);
				List<String> plugList = new ArrayList<String>();
				if (cc.length > 3) {
					for(int i=3;i<cc.length;i++){
						if(cc[i].equals("")) continue;
						plugList.add(cc[i]);
					}
				}
				plugMap.put(cc[0], plugList);
			}

			List<ShortCutModel> deviceList = ShortcutDao.getShortDeviceList(getActivity());
			List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
			for (ShortCutModel model : deviceList) {
				if (map.containsKey(model.getDeviceMac())) {
					String status = map.get(model.getDeviceMac()).toString();
					
					// Every MAC in the state map also has a plugin list, so list1 is never null
					// here.
					List<String> list1 = plugMap.get(model.getDeviceMac()); 
					List<String> list2 = getOffList(list1);
					for (String string : list2) {
						ShortcutDao.deleteShortcutByPluginName(getActivity(), model.getDeviceMac(), string);
					}

						if (status.equals("offline")) {
							model.setIsOnline(0);
						}else{
							model.setIsOnline(1);
						}
						db.update(model);



				}
			}


			Intent intent = new Intent();
			intent.putExtra("msgBody", "refreshPlug");
			intent.setAction("ikonke.basebroadcast");
			getActivity().sendBroadcast(intent);

		}
	}

	/**
	 * Returns the six known module names that are not in onList, in the order of allList; for
	 * example ["ir_module"] gives rt, rf, tp, vd and yg.
	 */
	public List<String> getOffList(List<String> onList){
		List<String> allList = new ArrayList<String>();
		allList.add("rt_module");
		allList.add("rf_module");
		allList.add("ir_module");
		allList.add("tp_module");
		allList.add("vd_module");
		allList.add("yg_module");
		
		List<String> resultList = new ArrayList<String>();
		for(String string:allList){
			if(!onList.contains(string)){
				resultList.add(string);
			}
		}
		
		return resultList;
	}

	/**
	 * Reports whether either list has an element missing from the other; duplicates do not count,
	 * so [a, a] against [a] gives false.
	 */
	public boolean isChange(List<String> list1,List<String> list2){
		boolean rst = false;
		for(String s:list1){
			if(!list2.contains(s)){
				rst = true;
				break;
			}
		}
		for(String s:list2){
			if(!list1.contains(s)){
				rst = true;
				break;
			}
		}

		return rst;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// While long click is disabled, flings are consumed so the grid modes are not disturbed.
		if (!canLongClick) {
			return true;
		}
		if (arg0.getX() > arg1.getX() + 150 && Math.abs(arg0.getY() - arg1.getY()) < 150) {
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Sends the opposite of the stored status: "open" becomes "close", and any other status,
	 * including null, becomes "open". The reply returns to `handler` as a "rack" message, which
	 * updates the long-pressed tile.
	 */
	private void doLongClick(){
		String mac = dm.getMac();
		boolean isDirect = DataUtil.isDirect(getActivity(), mac);
		String pwd = dm.getPassword();
		String state;
		if ("open".equals(dm.getStatus())) {
			state = "close";
		} else {
			state = "open";
		}
		// When checkMac returns 1, the UDP command includes confirm text before and after it;
		// otherwise the relay path over Smart2Thread is used when the network is up, and UDP to
		// the device IP when it is not.
		if (DataUtil.checkMac(mac) == 1) {
			String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state + "%request";
			String confirmBeforeCmd = "wan_phone%" + mac + "%" + pwd + "%confirm#";
			String confirmAfterCmd = "%request";
			Smart1Thread st = new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, handler, 45398, isDirect, getActivity());
			st.start();
		} else {
			String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase();
			if (NetUtil.isNetConnect()) {
				String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%" + state + "%relay";
				String userJID = mac + "@plughub.example";
				Smart2Thread st2 = new Smart2Thread(cmd, userJID, getActivity(), phoneMac, handler, dm, "", null);
				st2.start();
			} else {
				String cmd = "wan_phone%" + mac + "%" + pwd + "%" + state + "%relay";
				String confirmBeforeCmd = "";
				String confirmAfterCmd = "";
				new Smart1Thread(cmd, confirmBeforeCmd, confirmAfterCmd, handler, 45398, isDirect, getActivity(), dm.getIp()).start();
			}
		}
	}

	/**
	 * Sends a delete command for one remote to its device; sensor remotes (type 5) send "dsens"
	 * and their history instead of the name. A fresh Handler and MinaHandler are passed, so no
	 * reply reaches this fragment. The device row must exist.
	 */
	public void emitDelete(RemoteControlModel model){
		DeviceModel deviceModel = DeviceDao.getDeviceByMac(getActivity(), model.getMac());
		String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase();
		String address = model.getMac() + "@plughub.example";
		String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#" + model.getPort() + "#delete#" + model.getDname() + "%uart";
		if (model.getType() == 5) {
			message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#" + model.getPort() + "#delete#dsens#" + model.getHistory() + "%uart";
		}
		XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address, message, getActivity(), new Handler(), phoneMac, deviceModel, "", new MinaHandler());
	}

	/**
	 * Builds the header menu. Each entry enters its mode and turns the header button into a finish
	 * button; that button leaves the mode and then turns back into the menu toggle. The delete
	 * entry's finish calls changeGridDeleteable(false), so the selected tiles are deleted.
	 */
	private void initPopWin(){
		View view = sfa.getLayoutInflater().inflate(R.layout.home_righttop_menu, null);
		moveTv = (TextView)view.findViewById(R.id.movetv);
		moveTv.setClickable(true);
		moveTv.setFocusable(true);
		moveTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				changeGridDragMode();
				commonheaderrightbtn.setBackgroundResource(R.drawable.nav_right_finish_white);
				commonheaderrightbtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						changeGridDragMode();
						IndexGridAdapter sga = (IndexGridAdapter)getIndexGridView().getAdapter();
						sga.notifyDataSetChanged();
						commonheaderrightbtn.setBackgroundResource(R.drawable.home_nav_righticon);
						commonheaderrightbtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (pop.isShowing()) {
									pop.dismiss();
								} else {
									DisplayMetrics dm = new DisplayMetrics();
									sfa.getWindowManager().getDefaultDisplay().getMetrics(dm);
									int screenWidth = dm.widthPixels - ((int)getResources()
											.getDimension(R.dimen.scene_control_submenu_width))/2;
									pop.showAsDropDown(commonheaderrightbtn, screenWidth, (int)getResources()
											.getDimension(R.dimen.scene_index_submenu_y));
								}
							}
						});
					}
				});
			}
		});
		delTv = (TextView)view.findViewById(R.id.deltv);
		delTv.setClickable(true);
		delTv.setFocusable(true);
		delTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				}
				changeGridDeleteable(false);
				commonheaderrightbtn.setBackgroundResource(R.drawable.nav_right_finish_white);
				commonheaderrightbtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						changeGridDeleteable(false);
						commonheaderrightbtn.setBackgroundResource(R.drawable.home_nav_righticon);
						commonheaderrightbtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								if (pop.isShowing()) {
									pop.dismiss();
								} else {
									DisplayMetrics dm = new DisplayMetrics();
									sfa.getWindowManager().getDefaultDisplay().getMetrics(dm);
									int screenWidth = dm.widthPixels - ((int)getResources()
											.getDimension(R.dimen.scene_control_submenu_width))/2;
									pop.showAsDropDown(commonheaderrightbtn, screenWidth, (int)getResources()
											.getDimension(R.dimen.scene_index_submenu_y));
								}
							}
						});
					}
				});
			}
		});
		// The popup is focusable and has a background, so a touch outside or the back key closes
		// it.
		pop = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
	}

	/**
	 * Synchronized because both the main thread and the cancel timer's thread call it; it acts
	 * only for versions 55 and 56, and nulls airTimer so a second call does nothing.
	 */
	private synchronized void cancelTimer(int Version){
		if ((Version == 55 || Version == 56) && airTimer != null) {
			airTimer.cancel();
			airTimer = null;
		}
	}

	// Joins the device's own access point and reports the device as online once an IP is assigned.
	private class DirectConnectThread extends Thread {
		/**
		 * backOk and configBack end the waits; number counts the one-second retries for both the
		 * join and the IP wait, with a limit of 20.
		 */
		boolean backOk;
		boolean configBack;
		int number;
		String ssidStr;
		String deviceMac;

		DirectConnectThread(String ssid, String deviceMac) {
			ssidStr = ssid;
			this.deviceMac = deviceMac;
		}

		@Override
		public void run() {
			// Turns Wi-Fi on, waits one second, then adds an open network for the device SSID.
			wifiAdmin.openWifi();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			backOk = false;
			wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssidStr, "", 1, 0));
			ConnectivityManager connManager1 = (ConnectivityManager) sfa.getSystemService(Context.CONNECTIVITY_SERVICE);
			number = 0;
			try {
				Thread.sleep(1000);
				if (configBack) {
					backOk = true;
					return;
				}
				Thread.sleep(1000);
				if (configBack) {
					backOk = true;
					return;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			outer:
			while (true) {
				// Each pass re-adds the network if Wi-Fi reports disconnected, then waits for any
				// SSID for up to about 21 one-second tries before posting "deviceTimeOut".
				NetworkInfo.State state1 = connManager1.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (state1 == null || "disconnected".equals(state1.toString())
						|| "DISCONNECTED".equals(state1.toString())) {
					wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssidStr, "", 1, 1));
				}
				wifiAdmin.updateWifi();
				String netname = wifiAdmin.getSSID();
				int rep = 0;
				while (netname == null || netname.equals("")) {
					wifiAdmin.updateWifi();
					netname = wifiAdmin.getSSID();
					if (configBack) {
						break outer;
					}
					if (rep > 20) {
						handler.sendMessage(handler.obtainMessage(0, "deviceTimeOut"));
						backOk = true;
						break outer;
					}
					try {
						Thread.sleep(1000);
						rep++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (NetworkInfo.State.CONNECTED == state1 && netname.equals(ssidStr)) {
					wifiAdmin.updateWifi();
					String myip = DataUtil.intToIp(wifiAdmin.getIPAddress());
					do {
						if (myip != null && !myip.equals("0.0.0.0")) {
							DeviceModel dm = DeviceDao.getDeviceByMac(sfa, deviceMac);
							dm.setIsOnline(1);
							// The device is reported online and open as code 2, which opens its
							// screen; this row is not saved to the database here.
							dm.setStatus("open");
							dm.setFlag("old");
							Message msg = new Message();
							msg.what = 2;
							msg.obj = dm;
							handler.sendMessage(msg);
							break outer;
						}
						SystemClock.sleep(1000);
						wifiAdmin.updateWifi();
						myip = DataUtil.intToIp(wifiAdmin.getIPAddress());
					} while (!configBack && ++number < 20);
					backOk = true;
					break;
				}
				try {
					Thread.sleep(1000);
					if (configBack) {
						backOk = true;
						break;
					}
					number++;
					// After 20 failed passes "timeout" is posted; every third pass the network is
					// added again.
					if (number == 20) {
						handler.sendMessage(handler.obtainMessage(0, "timeout"));
						backOk = true;
						break;
					}
					if (number % 3 == 0) {
						wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssidStr, "", 1, 0));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Asks for the device state through the relay host first, then falls back to the device's LAN address.
	private class OperationThread extends Thread {
		/**
		 * dev_isInet becomes true only when the LAN attempt also times out; host_ip is the relay
		 * address found by DNS.
		 */
		boolean dev_isInet;
		String host_ip;
		String sendcmd;
		String dev_mac;

		public OperationThread(String cmd, String dev_mac) {
			sendcmd = cmd;
			this.dev_mac = dev_mac;
		}

		@Override
		public void run() {
			try {
				JniC sj = new JniC();
				DeviceModel dm = DeviceDao.getDeviceByMac(sfa, dev_mac);
				if (dm != null) {
					String deviceip = dm.getIp();
					String dev_word = dm.getPassword();
					if (dev_word == null || dev_word.equals("")) {
						dev_word = pwdStr;
						dm.setPassword(pwdStr);
					}
					String dev_state = dm.getStatus();
					String dev_port = dm.getPort();
					int repeat_time = 0;
					// The socket is kept in the shared cmdSocket field and closed in finally; each
					// receive waits 3 s.
					cmdSocket = new DatagramSocket();
					cmdSocket.setSoTimeout(3000);
					try {
						InetAddress x = InetAddress.getByName("wis.plughub.example");
						host_ip = x.getHostAddress();
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}
					boolean getAck = false;
					// Relay phase: up to three receive timeouts are allowed before the loop goes
					// on to the LAN phase. A received packet that is not a "rack" reply loops
					// again without counting.
					while (!getAck) {
						try {
							InetAddress address = InetAddress.getByName(host_ip);
							String udp_cmd = "wan_phone%" + dev_mac + "%" + dev_word + "%" + sendcmd;
							byte[] cmd_buf = sj.PackageSendData(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, 45398);
							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
						}
						byte[] backbuf = new byte[1024];
						DatagramPacket backPacket = new DatagramPacket(backbuf, backbuf.length);
						try {
							cmdSocket.receive(backPacket);
							int len = backPacket.getLength();
							String backMsg = sj.AnalyzeRecvData(backbuf, len);
							String[] back_data = backMsg.split("%");
							// Field 4 must be "rack" and field 3 is the state, as in
							// "wan_phone%mac%pwd%open%rack".
							if (back_data[4].equals("rack")) {
								dev_state = back_data[3];
								getAck = true;
							}
							continue;
						} catch (IOException e) {
							repeat_time++;
							if (repeat_time <= 2) {
								continue;
							}
						}
						break;
					}
					repeat_time = 0;
					dev_isInet = false;
					// LAN phase: runs only if the relay gave no ack, and sends "lan_phone" to the
					// device's stored IP and port with the same retry limit.
					while (!getAck) {
						try {
							InetAddress address = InetAddress.getByName(deviceip);
							String udp_cmd = "lan_phone%" + dev_mac + "%" + dev_word + "%" + sendcmd;
							byte[] cmd_buf = sj.PackageSendData(udp_cmd, udp_cmd.length());
							DatagramPacket datapacket = new DatagramPacket(cmd_buf, cmd_buf.length, address, Integer.valueOf(dev_port).intValue());
							cmdSocket.send(datapacket);
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							byte[] backbuf = new byte[1024];
							DatagramPacket datapacket1 = new DatagramPacket(backbuf, backbuf.length);
							cmdSocket.receive(datapacket1);
							int len = datapacket1.getLength();
							String backMsg = sj.AnalyzeRecvData(backbuf, len);
							String[] back_data = backMsg.split("%");
							if (back_data.length > 4 && back_data[4].equals("rack")) {
								dev_state = back_data[3];
								getAck = true;
							}
							continue;
						} catch (IOException e) {
							repeat_time++;
							if (repeat_time <= 2) {
								continue;
							}
							dev_isInet = true;
						}
						break;
					}
					// A "retry" state asks for a password through code 4 and stores nothing.
					if (dev_state.equals("retry")) {
						Message msg = new Message();
						msg.what = 4;
						msg.obj = dm;
						handler.sendMessage(msg);
						return;
					}
					LogUtil.logMsg(getActivity(), "status== dev_state = " + dev_state);
					dm.setStatus(dev_state);
					// An ack with "open" posts code 1 to open the screen; an ack with any other
					// state marks the device offline; no ack flags it "off". In every case the row
					// is saved.
					if (getAck) {
						if (dev_state.equals("open")) {
							dm.setIsOnline(1);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = dm;
							handler.sendMessage(msg);
						} else {
							dm.setIsOnline(0);
						}
						dm.setStatus(dev_state);
						dm.setFlag("old");
					} else {
						dm.setIsOnline(0);
						dm.setFlag("off");
						dm.setStatus(dev_state);
					}
					DeviceDao.updateDevice(sfa, dm);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cmdSocket != null) {
					cmdSocket.close();
				}
			}
		}
	}


	/**
	 * "miniDirect" and "plc" reload the grid. "add_plc" asks the new device for its SSID with
	 * "check%ssid"; the "ssidack" reply comes back as code 12231, which opens the Wi-Fi prompt.
	 * Other actions do nothing here.
	 */
	private class BaseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("miniDirect")||intent.getAction().equals("plc")) {
				loadData();
				mDragAdapter = (IndexGridAdapter)indexGridView.getAdapter();
				mDragAdapter.refreshData(dataSourceList);
				indexGridView.invalidateViews();
			} else if (intent.getAction().equals("add_plc")) {
				LogUtil.logMsg(sfa, "---收到config监听");
				String mac = intent.getStringExtra("mac");
				String pwd = intent.getStringExtra("pwd");

				String userJID = mac + "@plughub.example";
				String phoneMac = NetUtil.getMacAddress(sfa);
				phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
				String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%check%ssid";
				LogUtil.logMsg(sfa, "---发送check%ssid指令："+mac);
				Smart2Thread s2t = new Smart2Thread (cmd,userJID, sfa, phoneMac,handler,null,"",minaHandler);
				s2t.start();
			}
		}
	}


	/**
	 * Long press toggles a device tile and returns true in every path, so no tap follows. Version
	 * 6 and non-device tiles are consumed without action; the index and tile are saved for the
	 * reply.
	 */
	private OnItemLongClickListener gridLongClickListener = new OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (!canLongClick) {
				return true;
			}
			longClickIndex = position;
			tileView = v;

			Map<String, Object> map = dataSourceList.get(position);
			String shortType = map.get("shortcutType").toString();

			if(shortType.equals("device")){
				int deviceid = Integer.parseInt(""+map.get("relatedid"));
				dm = DeviceDao.getDeviceById(sfa, deviceid);

				if (dm.getVersion()==6) {
					return true;
				}

				isLongclick = true;
				myDialog = ShowDialogUtil
						.showSuperProgressDiaglog(getActivity(),
								getResources().getString(
										R.string.title_alert), "loading", 12000,
										new SuperProgressDialog.OnTimeOutListener() {

							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								Toast.makeText(
										getActivity(),
										""
												+ getResources()
												.getString(
														R.string.timeout),
														Toast.LENGTH_LONG).show();
							}
						});
				String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
				DeviceDao.updateDeviceFlagByDeviceId(sfa, deviceid, "old");
				String mac = dm.getMac();
				deviceMac = mac;
				String address = "xx@getAuthState.plughub.example";
				String cmd = "wan_phone%" + mac + "%" + userid
						+ "%relay_auth_req";
				// The auth state is checked first through XMPPUtil only when the device is not
				// direct, the network is up and its version is not 1; otherwise the toggle is sent
				// at once.
				if(!DataUtil.isDirect(getActivity(), mac) && NetUtil.isNetConnect()&&dm.getVersion()!=1){
					DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), mac);
					XMPPUtil.getInstance(getActivity()).sendEncodeMessage(address, cmd,getActivity(),handler,"",model,"getAuthState",minaHandler);
				}else{
					doLongClick();
				}
			}
			return true;
		}
	};
	/**
	 * Created in onCreateView with this fragment as its listener.
	 */
	private GestureDetector mGestureDetector;
	
	/**
	 * Registered in initView and unregistered in onDestroyView, or in onDestroy when that has not
	 * run.
	 */
	private BaseReceiver baseReceiver;
	/**
	 * Registered only when mini-direct mode is on at initView time, and stays null otherwise.
	 */
	private BaseReceiver miniDirect;


}
