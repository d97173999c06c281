/*
 * Lets the user rename a device, scene, remote-control entry or plug-in module shortcut, picked by
 * the "type" extra, and saves the new name to the local database. onCreate reads the intent extras
 * and prefills the edit box, and initTitle then adjusts that text for shortcut-backed types.
 * onClick checks the text on confirm and updates the records for the type, finishing at once for
 * every type except scenes. For a scene whose linkage has push enabled, it sends a Base64 command
 * over MINA and waits for the reply listener to post to the Handler, whose handleMessage closes
 * the screen or shows a timeout toast. The fields mac, type, id, linkageModel, myDialog and
 * handler are shared between the click path and those later callbacks.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.RootActivity;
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
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * Acts as its own click listener, Handler callback and MINA listener, so clicks, posted messages
 * and socket replies all land in methods of this one instance.
 */
public class UpdateTitleActivity extends RootActivity implements View.OnClickListener, Handler.Callback, MinaListener,
        MinaResponseTimeOutListener {
    private ImageButton update_title_close;
    private ImageButton update_title_ok;
    private EditText update_title_edit;
    
    private SuperProgressDialog myDialog;
    /**
     * Filled from the "title" extra, not a "mac" key, and used as the lookup key for device and
     * shortcut queries.
     */
    private String mac;
    /**
     * The values checked are deviceInfo, plc, sceneInfo, remoteControl, tp_plugs, rt_plugs,
     * ir_module, rf_module and yg_module; any other value saves nothing, and confirm just closes
     * the screen.
     */
    private String type; // 表明你是什么界面的修改标题。
    // 通过type判定 器件， scenedetail 整个scene。
    private String name;
    /**
     * Primary key used with db.findById for a scene or remote control, and the control id used to
     * find a remote's shortcut.
     */
    private int id;
    private FinalDb db;
    private MinaHandler minaHandler;
    /**
     * Held in a field so the anonymous timeout and reply listeners can still read and update it
     * after onClick has returned.
     */
    private LinkageModel linkageModel;
    /**
     * Built with this activity as callback on the thread running onCreate, so every posted message
     * is handled by handleMessage below.
     */
    private Handler handler;
    private TextView updatetitle;
    /**
     * 是否为 配网时创建的 设备名称
     */
    private boolean isConfig;
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Analytics failures are caught and logged so they cannot stop the screen from
            // resuming.
            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void initHongMiHeader() { }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_title);
        // Passes this activity in both roles, matching the MinaListener and
        // MinaResponseTimeOutListener interfaces it implements.
        minaHandler = new MinaHandler(this, this);
        handler = new Handler(this);
        // Opens the afinal database used below for direct findById and update calls on scenes,
        // remote controls and shortcuts.
        db = FinalDb.create(this);
        
        update_title_edit = (EditText) findViewById(R.id.update_title_edit);
        update_title_close = (ImageButton) findViewById(R.id.update_title_close);
        update_title_ok = (ImageButton) findViewById(R.id.update_title_ok);
        // The starting intent must carry extras, because the bundle is read without a null check.
        Bundle bundle = getIntent().getExtras();
        name = bundle.getString("name");
        mac = bundle.getString("title");
        type = bundle.getString("type");
        id = bundle.getInt("id");
        isConfig = bundle.getBoolean("isConfig");
        update_title_close.setOnClickListener(this);
        update_title_ok.setOnClickListener(this);
        update_title_edit.setText(name);
        updatetitle = (TextView) findViewById(R.id.updatetitle);
        // The presence of an "updatetitle" extra switches to device-name mode, with the heading
        // text and the prefill both taken from the device record.
        if (bundle.getString("updatetitle") != null) { //修改标题 文字
            updatetitle.setText(getResources().getString(R.string.humi_device_name));
            DeviceModel deviceByMac = DeviceDao.getDeviceByMac(this, mac);
            if (null != deviceByMac) {
                // With isConfig set, versions 50 and 51 prefill humi_device_name, 55 prefills
                // air_device_name and 56 prefills footbath_device_name; for example, version 55
                // shows air_device_name. Any other version keeps the name from the extras.
                if (isConfig) {
                    if (deviceByMac.getVersion() == 50) {
                        update_title_edit.setText(getResources().getString(R.string.humi_device_name));
                    } else if (deviceByMac.getVersion() == 51) {
                        update_title_edit.setText(getResources().getString(R.string.humi_device_name));
                    } else if (deviceByMac.getVersion() == 55) {
                        update_title_edit.setText(getResources().getString(R.string.air_device_name));
                    } else if (deviceByMac.getVersion() == 56) {
                        update_title_edit.setText(getResources().getString(R.string.footbath_device_name));
                    }
                } else {
                    update_title_edit.setText(deviceByMac.getName());
                }
                
            }
            updatetitle.setText(bundle.getString("updatetitle"));
        }
        // Puts the caret after the prefilled text so that typing appends to it.
        update_title_edit.setSelection(update_title_edit.getText().length());
        
        // Runs last, so for shortcut-backed types it can overwrite the prefill chosen above.
        initTitle(type);
    }
    
    
    /**
     * For each shortcut-backed type, looks up the matching shortcut by control id or by mac plus
     * plugin type. When none exists, the box is cleared or given a fixed default, and an existing
     * shortcut leaves the prefill alone. tp_plugs maps to plugin type tp_module and rt_plugs to
     * rt_module. Unknown types change nothing.
     */
    private void initTitle(String type) {
        if ("remoteControl".equals(type)) {
            ShortCutModel shortCutModelByControlId = ShortcutDao.getShortCutModelByControlId(this, id);
            if (null == shortCutModelByControlId) {
                update_title_edit.setText("");
            }
            return;
        }
        if ("tp_plugs".equals(type)) {
            ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "tp_module");
            if (null == shortModel) {
                update_title_edit.setText("\u73af\u5883\u76d1\u6d4b");
            }
            return;
        }
        if ("rt_plugs".equals(type)) {
            ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "rt_module");
            if (null == shortModel) {
                update_title_edit.setText("\u4eba\u4f53\u611f\u5e94");
            }
            return;
        }
        if ("ir_module".equals(type)) {
            ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "ir_module");
            if (null == shortModel) {
                update_title_edit.setText("");
            }
            return;
        }
        if ("rf_module".equals(type)) {
            ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "rf_module");
            if (null == shortModel) {
                update_title_edit.setText("");
            }
            return;
        }
        if ("yg_module".equals(type)) {
            ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "yg_module");
            if (null == shortModel) {
                update_title_edit.setText("");
            }
            return;
        }
    }
    
    @Override
    public void onClick(View v) {
        // Appending "" turns the Editable into a String, so note is never null here.
        String note = update_title_edit.getText() + "";
        // The emoji check applies only to the confirm path, so the close button always closes.
        if (v.getId() != R.id.update_title_close && DataUtil.containsEmoji(note)) {
            Toast.makeText(this, "\u540d\u5b57\u4e2d\u4e0d\u80fd\u5305\u542b\u8868\u60c5", Toast.LENGTH_LONG).show();
            return;
        }
        if (v.getId() != R.id.update_title_close) {
            // Checks run in order: emoji, then length, then empty. Length counts UTF-16 units, so
            // six Chinese characters pass and seven are rejected.
            if (note.length() > 6) {
                Toast.makeText(this, "\u8bf7\u8f93\u5165\u5c0f\u4e8e\u516d\u4e2a\u5b57", Toast.LENGTH_LONG).show();
                return;
            }
            if (note == null || "".equals(note)) {
                Toast.makeText(this, "\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG).show();
                return;
            }
        }
        switch (v.getId()) {
            case R.id.update_title_close:
                finish();
                break;
            case R.id.update_title_ok:
                // Renames the device and its own shortcut, refreshes scene details for the mac,
                // then sets deviceTitle on every device-title and remote shortcut under that mac.
                if ("deviceInfo".equals(type)) {
                    String title = note;
                    
                    if (title == null || "".equals(title)) {
                        title = getResources().getString(R.string.humi_device_name);
                    }
                    // The device record and its shortcut are used without null checks, so both
                    // must exist for this mac.
                    DeviceModel device = DeviceDao.getDeviceByMac(UpdateTitleActivity.this, mac);
                    device.setName(title);
                    DeviceDao.updateDevice(UpdateTitleActivity.this, device);
                    ShortCutModel shortModel = ShortcutDao.getShortcutByDeviceid(UpdateTitleActivity.this, device.getId());
                    shortModel.setTitle(title);
                    shortModel.setDeviceTitle(title);
                    ShortcutDao.updateShortcut(UpdateTitleActivity.this, shortModel);
                    SceneDao.updateSceneDetail(UpdateTitleActivity.this, mac);
                    // 列表信息。
                    List<ShortCutModel> devices = ShortcutDao.getDevicetitleByDevicemac(UpdateTitleActivity.this, mac);
                    List<ShortCutModel> remotes = ShortcutDao.getRemoteListByDevicemac(UpdateTitleActivity.this, mac);
                    // addAll appends the remote shortcuts to the list returned for device titles,
                    // so one loop updates both groups.
                    devices.addAll(remotes);
                    for (ShortCutModel shortCutModel : devices) {
                        shortCutModel.setDeviceTitle(title);
                        ShortcutDao.updateShortcut(UpdateTitleActivity.this, shortCutModel);
                    }
                } else if ("plc".equals(type)) {
                    String title = note;
                    
                    if (title == null || "".equals(title)) {
                        title = "\u7535\u529b\u732b";
                    }
                    DeviceModel device = DeviceDao.getDeviceByMac(UpdateTitleActivity.this, mac);
                    device.setName(title);
                    DeviceDao.updateDevice(UpdateTitleActivity.this, device);
                    ShortCutModel shortModel = ShortcutDao.getShortcutByDeviceid(UpdateTitleActivity.this, device.getId());
                    shortModel.setTitle(title);
                    shortModel.setDeviceTitle(title);
                    ShortcutDao.updateShortcut(UpdateTitleActivity.this, shortModel);
                } else if ("sceneInfo".equals(type)) { // 修改scene
                    // The scene name is saved locally before any network step, so it persists even
                    // if the push later fails or times out.
                    SceneModel sceneModel = db.findById(id, SceneModel.class);
                    sceneModel.setSceneName(update_title_edit.getText() + "");
                    db.update(sceneModel);
                    linkageModel = LinkageDao.getLinkageBySearch(UpdateTitleActivity.this, "sceneId='" + id + "'");
                    // Only a linkage whose needPush is "y" is synced to the server; any other
                    // scene rename closes the screen straight away.
                    if (null != linkageModel && null != linkageModel.getNeedPush() && "y".equals(linkageModel.getNeedPush())) {
                        // The 12000 ms dialog, on timeout, posts 2122 with the current needPush,
                        // which closes the screen, and shows the timeout toast.
                        myDialog = ShowDialogUtil.showSuperProgressDiaglog(UpdateTitleActivity.this, getResources().getString(R.string.title_alert), "loading",
                                12000, new SuperProgressDialog.OnTimeOutListener() {
                                    @Override
                                    public void onTimeOut(SuperProgressDialog dialog) {
                                        String needPush = linkageModel.getNeedPush();
                                        Message m = new Message();
                                        m.what = 2122;
                                        m.obj = needPush;
                                        handler.sendMessage(m);
                                        Toast.makeText(UpdateTitleActivity.this, getResources().getString(R.string.timeout) + "", Toast.LENGTH_LONG)
                                             .show();
                                    }
                                });
                        // When the linkage has no number, the user is prompted, the dialog is
                        // dismissed and the screen stays open; the local rename is already saved.
                        if (linkageModel == null || linkageModel.getLinkageNum() == null
                                || "".equals(linkageModel.getLinkageNum())) {
                            Toast.makeText(UpdateTitleActivity.this, "\u8bf7\u5148\u9009\u62e9\u8054\u52a8\u6761\u4ef6", Toast.LENGTH_LONG)
                                 .show();
                            if (myDialog != null) {
                                myDialog.dismiss();
                            }
                            return;
                        }
                        
                        // wan%linkagenum%needpush%name%phonemac%linkage_needPush
                        String linkageNum = linkageModel.getLinkageNum();
                        String needPush = linkageModel.getNeedPush();
                        String phoneMac = NetUtil.getMacAddress(UpdateTitleActivity.this);
                        // Converts a phone MAC such as "AA:BB:CC" to "aa-bb-cc" before it goes
                        // into the command.
                        phoneMac = phoneMac.replaceAll(":", "-").toLowerCase(); // 手机mac
                        // Fields are joined with %, so linkage number 12, needPush y and scene
                        // Home give "wan%12%y%Home%aa-bb-cc%linkage_needPush".
                        String cmd = "wan%" + linkageNum + "%" + needPush + "%" + sceneModel.getSceneName() + "%"
                                + phoneMac + "%linkage_needPush";
                        try {
                            // The whole command is Base64-encoded and prefixed with
                            // "saveIsLinkageNeedPush:" before sending.
                            cmd = "saveIsLinkageNeedPush:" + Base64Util.encode(cmd);
                            // Uses a new MinaHandler with its own anonymous listeners, so this
                            // reply goes to the handler built here and not to the activity's
                            // receiveMsg.
                            MinaUtil.sendMsg(new MinaHandler(new MinaListener() {
                                @Override
                                public void receiveMsg(Object message) {
                                    String bsgMsg = message + "";
                                    // The reply is Base64-decoded as UTF-8 before the markers are
                                    // checked.
                                    byte[] decode = Base64Util.decode(bsgMsg);
                                    try {
                                        bsgMsg = new String(decode, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    // A "fail" reply posts 1111, which shows the timeout toast and
                                    // keeps the screen open so the user can retry.
                                    if (bsgMsg.equals("fail")) {
                                        // 操作失败
                                        Message m = new Message();
                                        m.what = 1111;
                                        handler.sendMessage(m);
                                    } else if (bsgMsg.contains("linkage_push_ack")) {
                                        if (myDialog != null) {
                                            myDialog.dismiss();
                                        }
                                        // The third %-separated field is the server's needPush;
                                        // for example "a%b%n%linkage_push_ack" stores "n" on the
                                        // linkage before 2122 closes the screen.
                                        linkageModel.setNeedPush(bsgMsg.split("%")[2]);
                                        LinkageDao.updateLinkage(UpdateTitleActivity.this, linkageModel);
                                        String needPush = bsgMsg.split("%")[2];
                                        Message m = new Message();
                                        m.what = 2122;
                                        m.obj = needPush;
                                        handler.sendMessage(m);
                                    }
                                }
                            }, new MinaResponseTimeOutListener() {
                                @Override
                                public void doWhenTimeOut(IoSession session) {
                                    // A socket timeout dismisses the dialog and shows a toast but
                                    // does not finish, leaving the scene screen open.
                                    if (myDialog != null) {
                                        myDialog.dismiss();
                                    }
                                    Toast.makeText(UpdateTitleActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
                                         .show();
                                    
                                }
                            }, false), cmd);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        finish();
                    }
                } else if ("remoteControl".equals(type)) { //修改 虚拟设备
                    // Renames the remote-control record, then gives its shortcut, if one exists,
                    // the same title through FinalDb directly rather than through ShortcutDao.
                    RemoteControlModel remoteControl = db.findById(id, RemoteControlModel.class);
                    remoteControl.setName(update_title_edit.getText() + "");
                    db.update(remoteControl);
                    
                    ShortCutModel shortCutModelByControlId = ShortcutDao.getShortCutModelByControlId(UpdateTitleActivity.this, id);
                    if (null != shortCutModelByControlId) {
                        shortCutModelByControlId.setTitle(update_title_edit.getText() + "");
                        db.update(shortCutModelByControlId);
                    }
                } else if ("tp_plugs".equals(type)) {
                    // Module types save only the shortcut title; when no shortcut matches, the
                    // screen closes with nothing saved.
                    ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "tp_module");
                    if (null == shortModel) {
                        finish();
                        return;
                    }
                    shortModel.setTitle(note);
                    ShortcutDao.updateShortcut(this, shortModel);
                } else if ("rt_plugs".equals(type)) {
                    ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "rt_module");
                    if (null == shortModel) {
                        finish();
                        return;
                    }
                    shortModel.setTitle(note);
                    ShortcutDao.updateShortcut(this, shortModel);
                } else if ("ir_module".equals(type)) {
                    ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "ir_module");
                    if (null == shortModel) {
                        finish();
                        return;
                    }
                    shortModel.setTitle(note);
                    ShortcutDao.updateShortcut(this, shortModel);
                } else if ("rf_module".equals(type)) {
                    ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "rf_module");
                    if (null == shortModel) {
                        finish();
                        return;
                    }
                    shortModel.setTitle(note);
                    ShortcutDao.updateShortcut(this, shortModel);
                } else if ("yg_module".equals(type)) {
                    ShortCutModel shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this, mac, "yg_module");
                    if (null == shortModel) {
                        finish();
                        return;
                    }
                    shortModel.setTitle(note);
                    ShortcutDao.updateShortcut(this, shortModel);
                }
                // The scene path closes the screen itself, either directly or through the 2122
                // message after the server acknowledges, so the shared finish is skipped for it.
                if (!"sceneInfo".equals(type)) {
                    finish();
                }
                
                break;
            default:
                break;
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 拦截返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // Back is always consumed after finishing, while every other key goes to the default
        // handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void doWhenTimeOut(IoSession session) {
        
    }
    
    @Override
    public void receiveMsg(Object message) {
        String bsgMsg = message + "";
        doBack(bsgMsg);
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 2122:
                finish();
                break;
            case 1111: // fail
                Toast.makeText(UpdateTitleActivity.this, getString(R.string.timeout), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return false;
    }
    
    /**
     * After decoding, "fail" posts 1111. A reply holding linkage_ack dismisses the dialog and then
     * posts 2122 only if it also holds linkage_push_ack, otherwise 1111. A reply holding neither
     * marker is ignored.
     */
    private void doBack(String bsgMsg) {
        byte[] decode = Base64Util.decode(bsgMsg);
        try {
            bsgMsg = new String(decode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (bsgMsg.equals("fail")) {
            Message m = new Message();
            m.what = 1111;
            handler.sendMessage(m);
        } else if (bsgMsg.contains("linkage_ack")) {
            if (myDialog != null) {
                myDialog.dismiss();
            }
            if (bsgMsg.contains("linkage_push_ack")) {
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                final Message m = new Message();
                m.what = 2122;
                handler.sendMessage(m);
            } else {
                final Message m = new Message();
                m.what = 1111;
                handler.sendMessage(m);
            }
        }
    }
    
    
    @Override
    public void doReceive(Intent intent) {
        
    }
    
    
    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        
    }
}
