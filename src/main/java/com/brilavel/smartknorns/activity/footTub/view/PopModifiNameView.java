/*
 * Shows a dimmed, focusable popup with a name field and save and cancel buttons, and on save
 * writes the new name into the local records picked by the type given to setResource. The
 * constructor builds and sizes the window, and setResource must run before save is pressed, since
 * onClick reads mac, type, id and device from it. For a scene whose linkage has push turned on,
 * the new name is also sent over a Mina connection. In that case the popup stays open until a
 * reply, a network timeout or the progress dialog's own timeout posts to handler. Replies are
 * Base64 text decoded as UTF-8 before they are matched.
 */
package com.brilavel.smartknorns.activity.footTub.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.LinkageDao;
import com.brilavel.smartknorns.database.dao.SceneDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.LinkageModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import java.io.UnsupportedEncodingException;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * Rename popup whose save action depends on type: device, plc, scene, remote control or one
 * plug-in module shortcut. Both setResource forms create the handler; only the two-argument one
 * fills the hint.
 */
public class PopModifiNameView extends PopupWindow implements OnClickListener,Callback,MinaListener,MinaResponseTimeOutListener {

	private View view;
	private Context mContext;
	private LayoutInflater inflate;
	private EditText modifiName;
	private Button save, cancel;
	/**
	 * Device MAC used to look up the device and its shortcuts; it stays empty until setResource
	 * sets it.
	 */
	private String mac="";
	private String type="";
	/**
	 * Row id of the scene or remote control for those two types; the other types ignore it.
	 */
	private int id=0;
	private Activity activity;
	private DeviceModel device;
	private FinalDb db;
	private int width;
	private int height;
	private OnClickListener listener;
	/**
	 * Set during a scene save and read later by the timeout and reply callbacks, so it must stay
	 * assigned while a request is pending.
	 */
	private LinkageModel linkageModel;
	private SuperProgressDialog myDialog;
	/**
	 * Created by either setResource form; callbacks post to it so that dismissal and failure
	 * toasts go through handleMessage.
	 */
	private Handler handler;
	/**
	 * Created in initResource with this popup as both reply listener and timeout listener.
	 */
	private MinaHandler minaHandler;
	
	public PopModifiNameView(Activity activity,int width,int height) {
		super(activity);
		this.mContext = activity;
		this.activity=activity;
		this.db=FinalDb.create(mContext);
		this.width = width;
		this.height = height;
		// width and height are assigned first because init applies them to the window.
		init();
	}

	private void init() {
		initView();
		setContentView(view);
		setWidth(width);
		setHeight(height);
		setAnimationStyle(R.style.AnimTools);
		// A non-null background is what lets outside touches dismiss a PopupWindow on older
		// platform versions.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 设置弹出窗体可点击
		setOutsideTouchable(true);
		// Focus is needed for the EditText inside the popup to receive keyboard input.
		setFocusable(true);
		// Dims the whole host activity window to half opacity while the popup is built.
		backgroundAlpha(0.5f);
	}

	private void initView() {
		inflate = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		view = (ViewGroup) inflate.inflate(R.layout.edit_name, null,true);
		modifiName = (EditText) view.findViewById(R.id.name_edit);
		cancel = (Button) view.findViewById(R.id.cancel);
		save = (Button) view.findViewById(R.id.save);
		modifiName.setOnClickListener(this);
		cancel.setOnClickListener(this);
		save.setOnClickListener(this);

	}

	/**
	 * Unlike the two-argument overload, this does not call initResource, so minaHandler is not
	 * created and the hint is not set here.
	 */
	public void setResource(String mac,String type, int id) {
		this.handler=new Handler(this);
		this.mac=mac;
		this.type=type;
		this.id=id;
		this.device=DeviceDao.getDeviceByMac(activity, mac);;
	}
	
	/**
	 * A device must exist for mac, because initResource reads its name for the hint.
	 */
	public void setResource(String mac,String type) {
		this.mac=mac;
		this.type=type;
		this.device=DeviceDao.getDeviceByMac(activity, mac);
		initResource();
	}
	
	
	
	
	private void initResource() {
		minaHandler=new MinaHandler(this, this);
		handler=new Handler(this);
		this.db=FinalDb.create(activity);
		// The old name is shown as a hint, not as text, so the field starts empty and the cursor
		// goes to position 0.
		this.modifiName.setHint(device.getName());
		this.modifiName.setSelection(modifiName.getText().length());
		
	}

	public void onClick(View v) {
		String title = modifiName.getText()+"";

		switch (v.getId()) {
		case R.id.cancel:
			dismiss();
			break;
		case R.id.save:
			// Emoji are checked before length, so a name with emoji gets the emoji toast even if
			// it is also too long.
			if (DataUtil.containsEmoji(title)) {
				Toast.makeText(activity, "名字中不能包含表情", Toast.LENGTH_LONG).show();
			} else {
				if (v.getId() != cancel.getId()) {
					// Length counts UTF-16 units, so a seven-character name is rejected and a
					// six-character one passes; an empty name falls through to the empty-name
					// toast.
					if (title.length() > 6) {
						Toast.makeText(activity, "请输入小于六个字", Toast.LENGTH_LONG).show();
						break;
					}else if(title==null||"".equals(title)){
						Toast.makeText(activity, "名称不能为空", Toast.LENGTH_LONG).show();
						break;
					}
				}
				// Each branch updates only the records for its type; a type matching no branch
				// changes nothing and the popup is still dismissed below.
				if("deviceInfo".equals(type)){						
					//当修改设备的名字时，设备中的名字和快捷键视图中对应的名字都要修改
					//设备名字修改
					device.setName(title);
					DeviceDao.updateDevice(activity,device);
					
					//当前设备的快捷键视图的名字 
					ShortCutModel shortModel=ShortcutDao.getShortcutByDeviceid(activity,device.getId());
					// The device's own shortcut takes the new name as both its title and its
					// device title.
					shortModel.setTitle(title);
					shortModel.setDeviceTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
					
					//修改联动的快捷键名字
					SceneDao.updateSceneDetail(activity, mac);
					
					//修改遥控器对应的名字
					List<ShortCutModel>list1=ShortcutDao.getDevicetitleByDevicemac(activity, mac);
					List<ShortCutModel>list2=ShortcutDao.getRemoteListByDevicemac(activity, mac);
					//把两个列表合成一个列表
					list1.addAll(list2);
					for (ShortCutModel shortCutModel : list1) {
						shortCutModel.setDeviceTitle(title);
						ShortcutDao.updateShortcut(activity, shortCutModel);
					}
					
				}else if("plc".equals(type)){
					if(title==null||"".equals(title)){
						title="电力猫";
					}
					// Reads the device again by MAC into a local variable instead of using the
					// field.
					DeviceModel device=DeviceDao.getDeviceByMac(activity, mac);
					device.setName(title);
					DeviceDao.updateDevice(activity, device);
					
					//当前设备的快捷键视图的名字 
					ShortCutModel shortModel=ShortcutDao.getShortcutByDeviceid(activity,device.getId());
					shortModel.setTitle(title);
					shortModel.setDeviceTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
				}else if("sceneInfo".equals(type)){
					SceneModel sceneModel=db.findById(id, SceneModel.class);
					sceneModel.setSceneName(modifiName.getText()+"");
					db.update(sceneModel);
					// The where clause is built from id, so id 5 gives "sceneId='5'".
					this.linkageModel=LinkageDao.getLinkageBySearch(activity, "sceneId='"+id+"'");
					// Only a linkage whose needPush is exactly "y" goes on to the network step;
					// otherwise the popup closes with just the local rename saved.
					if(this.linkageModel==null||linkageModel.getNeedPush()==null||!"y".equals(linkageModel.getNeedPush())){
						dismiss();
						break;
					}
				
					//生成一个进度圈
					myDialog = ShowDialogUtil.showSuperProgressDiaglog(activity,
							activity.getResources().getString(R.string.title_alert), "loading",
							12 * 1000, new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog dialog) {
									//获得是否需要推送
									String needPush=linkageModel.getNeedPush();
									//通知关闭窗口
									Message m1 = new Message();
									m1.what = 2122;
									m1.obj=needPush;
									handler.sendMessage(m1);
									
									Toast.makeText(activity,activity.getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();						
								}
							});
					
					// Without a linkage number the progress dialog is closed again and the popup
					// stays open.
					if(this.linkageModel==null||linkageModel.getLinkageNum()==null||linkageModel.getLinkageNum().equals("")){
						Toast.makeText(activity, "请先选择联动条件", Toast.LENGTH_LONG).show();
						if(myDialog!=null){
							myDialog.dismiss();
						}
						
						break;	
					}
					
					final String linkageNum=linkageModel.getLinkageNum();
					final String needPush=linkageModel.getNeedPush();
					String phoneMac = NetUtil.getMacAddress(activity);
					// A phone MAC of "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff".
					phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
					
					String sceneName=sceneModel.getSceneName();
					
					// With linkage number 3, needPush y and scene name Home this builds
					// "wan%3%y%Home%aa-bb-cc-dd-ee-ff%linkage_needPush".
					String message ="wan%"+linkageNum+"%"+needPush+"%"+sceneName+"%"+phoneMac+"%"+"linkage_needPush";
					try {
						// Only the payload is Base64-encoded; the command prefix is sent as plain
						// text.
						message = "saveIsLinkageNeedPush:" + Base64Util.encode(message);
						// A separate MinaHandler with its own anonymous listeners handles this
						// request, not the popup's own handler.
						MinaUtil.sendMsg(new MinaHandler(new MinaListener() {
							@Override
							public void receiveMsg(Object message) {
								String bsgMsg = message + "";	
								byte [] decoded=Base64Util.decode(bsgMsg);
								try {
									bsgMsg=new String(decoded, "UTF-8");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}
								
								if(bsgMsg.equals("fail")){
									Message m = new Message();
									m.what = 1111;
									handler.sendMessage(m);
								}else if(bsgMsg.contains("linkage_push_ack")){
									if (myDialog != null) {
										myDialog.dismiss();
									}
									//保存设备返回的推送状态
									linkageModel.setNeedPush(bsgMsg.split("%")[2]);
									LinkageDao.updateLinkage(activity, linkageModel);
									String pushStatus=bsgMsg.split("%")[2];
									Message m = new Message();
									m.what = 2122;
									m.obj=pushStatus;
									handler.sendMessage(m);
								}
							}
						}, new MinaResponseTimeOutListener() {
							@Override
							public void doWhenTimeOut(IoSession session) {
								if (myDialog != null) {
									myDialog.dismiss();
								}
								// A network timeout closes the progress dialog and shows a toast,
								// but it leaves the popup open.
								Toast.makeText(activity, activity.getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
							}
						}, false), message);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if("remoteControl".equals(type)){
					// Remote controls are loaded and saved through db by id, and their shortcut is
					// also written through db rather than ShortcutDao.
					RemoteControlModel controlModel=db.findById(id, RemoteControlModel.class);
					controlModel.setName(modifiName.getText()+"");
					db.update(controlModel);
					
					ShortCutModel shortCutModel= ShortcutDao.getShortCutModelByControlId(activity, id);
					if(shortCutModel!=null){
						shortCutModel.setTitle(modifiName.getText()+"");
						db.update(shortCutModel);
					}
					
				}else if("tp_plugs".equals(type)){
					// The plug-in branches differ only in the plugin type they look up, so
					// tp_plugs matches "tp_module" and rt_plugs matches "rt_module"; with no
					// matching shortcut the popup closes with nothing changed.
					ShortCutModel shortModel=ShortcutDao.getShortcutModelByMacAndPluginType(activity, mac,"tp_module");
					if(shortModel==null){
						dismiss();
						break;
					}
					shortModel.setTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
				}else if("rt_plugs".equals(type)){
					ShortCutModel shortModel=ShortcutDao.getShortcutModelByMacAndPluginType(activity, mac,"rt_module");
					if(shortModel==null){
						dismiss();
						break;
					}
					shortModel.setTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
				} else if ("ir_module".equals(type)) {
					ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(activity, mac, "ir_module");
					if(shortModel==null){
						dismiss();
						break;
					}
					shortModel.setTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
				} else if("rf_module".equals(type)){
					ShortCutModel shortModel=ShortcutDao.getShortcutModelByMacAndPluginType(activity, mac,"rf_module");
					if(shortModel==null){
						dismiss();
						break;
					}
					shortModel.setTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
				}else if("yg_module".equals(type)){
					ShortCutModel shortModel=ShortcutDao.getShortcutModelByMacAndPluginType(activity, mac,"yg_module");
					if(shortModel==null){
						dismiss();
						break;
					}
					shortModel.setTitle(title);
					ShortcutDao.updateShortcut(activity, shortModel);
				}
				
				// The scene branch closes the popup on its own paths, either at once when there is
				// no push or later through handler messages.
				if(!"sceneInfo".equals(type)){
					dismiss();
				}
				
			} // if contains emoji
		}

	}

	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		activity.getWindow().setAttributes(lp);

	}

	@Override
	public void doWhenTimeOut(IoSession session) {

	}

	@Override
	public void receiveMsg(Object message) {
		// Hands the raw reply to doBack, which does the decoding and matching.
		String bsgMsg = message + "";
		doBack(bsgMsg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1111 shows a short timeout toast and 2122 closes the popup; returning false marks
		// the message as not fully handled.
		switch (msg.what) {
		case 1111://超时或操作失败
			Toast.makeText(activity,activity.getString(R.string.timeout), Toast.LENGTH_SHORT).show();
			break;
		case 2122://设置是否推送成功
			dismiss();
			break;
		default:
			break;
		}
		return false;
	}
	
	private void doBack(String bsgMsg){
		// Decodes the reply as Base64 and then as UTF-8 text before comparing it.
		byte [] decoded=Base64Util.decode(bsgMsg);
		try {
			bsgMsg=new String(decoded, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		if(bsgMsg.equals("fail")){
			Message m = new Message();
			m.what = 1111;
			handler.sendMessage(m);
		}else{
			// linkage_push_ack does not contain linkage_ack, so the inner branch runs only when a
			// reply holds both markers. A reply with only linkage_ack posts 1111, and a reply with
			// neither marker does nothing.
			if (bsgMsg.contains("linkage_ack")) {
				if (myDialog != null) {
					myDialog.dismiss();
				}
				
				if(bsgMsg.contains("linkage_push_ack")){
					if (myDialog != null) {
						myDialog.dismiss();
					}
										
					//提示是否推送成功
					Message m = new Message();
					m.what = 2122;
					handler.sendMessage(m);
				
				} else {
					//提示操作失败
					Message m1 = new Message();
					m1.what = 1111;
					handler.sendMessage(m1);										
				}
			}
		}
	}

}
