/*
 * Shows the stored devices in a list, asks the device or the relay for its state when a row is
 * tapped, and opens the matching control screen when the answer arrives. loadListData turns
 * DeviceModel rows into the map list that the adapter reads, and every redraw is a what 1 message
 * to the Handler built in initHandler. A tap stores the chosen device in mac, pwd, port, versionK
 * and currentDeviceModel. Replies then reach receiveMsg or doReceive and pass through doBack,
 * which updates the database and posts codes 111, 400 or 401; the Handler acts on those codes
 * using the stored fields. isActivityOpen is set in onStart and cleared in onStop, and screens
 * open only while it is set.
 */
package com.brilavel.smartknorns.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.activity.AirCleaner.AirCleanerActivity;
import com.brilavel.smartknorns.activity.DeviceDetailMulActivity;
import com.brilavel.smartknorns.activity.PlcMainActivity;
import com.brilavel.smartknorns.activity.PovosDetailActivity;
import com.brilavel.smartknorns.activity.footTub.FootTubAcitivity;
import com.brilavel.smartknorns.adapter.DeviceListExpandableAdapter;
import com.brilavel.smartknorns.base.BaseFragment;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.DialogUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;

/**
 * The fragment passes itself to MinaHandler for the Mina listener roles, so those callbacks run
 * this class's parsing and UI updates.
 */
public class DeviceFragment extends BaseFragment implements MinaListener,
        MinaResponseTimeOutListener, MinaSSLReceiveListener {
    /**
     * The adapter holds this same list object, so loadListData refills it in place with clear and
     * addAll instead of assigning a new list, and a what 1 message then redraws it. Each map
     * carries the keys isNew, status, pwd, shareFlag, port, mac, title and versionK.
     */
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Holds the two group titles added in onCreate, which are handed to the expandable adapter
     * together with list.
     */
    List<String> groupList = new ArrayList<String>();

    private DeviceListExpandableAdapter deviceAdapter = null;
    private FragmentActivity context = null;
    /**
     * It is created in initHandler during onCreate, before onCreateView posts to it, and carries
     * redraw codes and reply results back to the UI thread.
     */
    private Handler handler = null;
    private FinalDb db = null;

    private int the_group_expand_position = -1;
    private int count_expand = 0;
    private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
    private ListView devicelist;

    private LinearLayout view_flotage = null;
    private TextView topGroupText = null;
    /**
     * mac, pwd, port and versionK describe the last tapped device. The Handler and doBack read
     * them when a reply arrives, so a second tap before the reply comes changes which device the
     * reply is applied to.
     */
    String mac = "";
    String pwd = "";
    String port = "";
    String versionK = "";

    private int indicatorGroupHeight;
    private SuperProgressDialog progressDialog;
    private UpdateUiThread updateUiThread = null;
    /**
     * It is true between onStart and onStop. The Handler's arg1 111 and 112 branches and
     * showSwitch act only while it is set.
     */
    private boolean isActivityOpen;
    /**
     * The offline help popup is kept so that showOffLineDialog does not open a second one while
     * this one is still showing.
     */
    private PopupWindow dialogPop;
    private MinaHandler minaHandler;
    /**
     * This is the device of the last tap, reloaded in doBack on relay_auth_rsp. It is read by the
     * 32132 branch, the 112 branch and doWhenTimeOut.
     */
    private DeviceModel currentDeviceModel;
    private SendDataUtil mSendDataUtil;
    /**
     * This is the phone's MAC in lower case with dashes, used as the sender field of trans_req
     * commands.
     */
    private String phoneMac;
    private MinaUtil mu;
    private SharedPreferences sp;

    /**
     * onCreate runs before onCreateView. It must create handler and db here, because onCreateView
     * posts to the handler and queries db straight away.
     */
    public void onCreate(Bundle savedInstanceState) {
        mSendDataUtil = new SendDataUtil();
        sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        context = getActivity();
        // Colons become dashes and the text is then lower-cased, so AA:BB:CC becomes aa-bb-cc.
        phoneMac = NetUtil.getMacAddress(context).replaceAll(":", "-")
                .toLowerCase();
        minaHandler = new MinaHandler(this, this);
        groupList.clear();
        groupList.add(getResources().getString(R.string.smartplugE2));
        groupList.add(getResources().getString(R.string.smartplugE));

        // The same FinalDb instance serves every read and write in this class.
        db = FinalDb.create(context);
        initHandler();
        initSocketThread();
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The rows are loaded before the adapter exists, so the adapter starts with the current
        // rows.
        loadListData();
        View parent = inflater.inflate(R.layout.device_list, container, false);
        devicelist = (ListView) parent.findViewById(R.id.devicelist);
        deviceAdapter = new DeviceListExpandableAdapter(context, groupList,
                list);
        // Plugin rows are given to the adapter here, and again after each friend_ack reply in
        // doBack.
        List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
        deviceAdapter.setPlugModels(pluginModels);
        // The message is queued, not run now. By the time the Handler processes it, this method
        // has returned and the adapter is already set on the list view.
        handler.sendEmptyMessage(1);

        new View(context);

        devicelist.setAdapter(deviceAdapter);

        devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The tapped row's values are copied into the shared fields. position indexes list
                // directly, so the order of list must match the rows on screen.
                mac = list.get(position).get("mac").toString();
                pwd = (String) list.get(position).get("pwd");
                port = (String) list.get(position).get("port");
                versionK = list.get(position).get("versionK").toString();

                //设置设备为已读
                currentDeviceModel = DeviceDao.getDeviceByMac(context, mac);
                // Setting the flag from new to old marks the device as read, and loadListData then
                // shows it with isNew false.
                currentDeviceModel.setFlag("old");
                db.update(currentDeviceModel);
                // A home shortcut is created only when the device has none. orderNo is the current
                // shortcut count, so with three existing shortcuts the new one gets order 3 and
                // goes after them.
                int count = ShortcutDao.getShortcutCountByDeviceid(context, currentDeviceModel.getId());
                if (count == 0) {
                    ShortCutModel cutModel = new ShortCutModel();
                    cutModel.setIcon(DataUtil.getIcon(currentDeviceModel.getVersion()));
                    cutModel.setIsOn("open");
                    cutModel.setIsOnline(1);
                    int orderNo = ShortcutDao.getShortcutCount(context);
                    cutModel.setOrderNo(orderNo);
                    cutModel.setRelatedid(currentDeviceModel.getId());
                    cutModel.setShortcutType("device");
                    cutModel.setDeviceMac(mac);
                    cutModel.setTitle(currentDeviceModel.getName());
                    db.save(cutModel);
                }
                // The dialog times out after 5000 ms. If no reply has closed it by then, the
                // device and its shortcut are stored as offline, the list is reloaded and a
                // timeout toast appears.
                progressDialog = ShowDialogUtil.showSuperProgressDiaglog(getActivity(), getResources().getString(R.string.title_alert), getResources().getString(R.string.loading), 5000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        currentDeviceModel.setIsOnline(0);
                        db.update(currentDeviceModel);
                        ShortCutModel cModel = ShortcutDao.getDeviceShortcut(getActivity(), mac);
                        if (cModel != null) {
                            cModel.setIsOnline(0);
                            db.update(cModel);
                        }
                        loadListData();
                        handler.sendEmptyMessage(1);
                        Toast.makeText(getActivity(), getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });

                // The device is fetched again to choose the request path. A checkMac result of 1
                // sends a check request through Smart1Thread. Any other result either opens
                // version 6 at once or runs the relay auth flow.
                final DeviceModel model1 = DeviceDao.getDeviceByMac(context, mac);
                if (DataUtil.checkMac(mac) == 1) {
                    boolean b = false;
                    pwd = model1.getPassword();
                    // An empty or missing password is sent as the word nopassword, giving
                    // wan_phone%<mac>%nopassword%check%request.
                    if (pwd == null || pwd.equals("")) {
                        pwd = "nopassword";
                    }
                    String cmd = "wan_phone%" + mac + "%" + pwd + "%check%request";
                    // b tells Smart1Thread whether the device counts as direct. On a retry answer,
                    // the Handler's arg1 111 branch rebuilds this same command with a password the
                    // user types.
                    if (DataUtil.isDirect(getActivity(), model1.getMac())) {
                        b = true;
                    }
                    Smart1Thread st = new Smart1Thread(cmd, "", "",
                            handler, 45398, b, context);
                    st.start();
                } else {
                    // Version 6 opens its page straight away without a request. The progress
                    // dialog is dismissed before the page opens.
                    if (model1.getVersion() == 6) {
                        progressDialog.dismiss();
                        Intent intent = new Intent(getActivity(), PlcMainActivity.class);
                        // Only mac is passed as an extra here. The arg1 111 branch, by contrast,
                        // also adds the password, status and direct extras.
                        intent.putExtra("mac", model1.getMac());
                        getActivity().startActivity(intent);
                    } else {

                        // By default the relay is asked for the auth state, using the stored user
                        // id. Its relay_auth_rsp answer is handled in doBack.
                        String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
                        String address = "xx@getAuthState.devicehub.example";
                        String message = "wan_phone%" + mac + "%" + userid + "%relay_auth_req";
                        // When the device is direct or the phone has no network, the message
                        // becomes a check relay request using the pwd read from the tapped row.
                        if (DataUtil.isDirect(getActivity(), mac)||!NetUtil.isNetConnect()) {
                            message = "wan_phone%" + mac + "%" + pwd + "%check%relay";
                            // Versions 55 and 56 also get a trans_req. The order text has the
                            // HexAddition result and FA appended, and is then wrapped with
                            // phoneMac and the device password.
                            if (model1.getVersion() == 55 || model1.getVersion() == 56) {
                                String order = "";
                                if (model1.getVersion() == 55) {
                                    order = "F1B001E200000000000000";
                                } else if (model1.getVersion() == 56) {
                                    order = "F1B002E200000000000000";
                                }
                                String hex = mSendDataUtil.HexAddition(order);
                                String send = order + hex + "FA";
                                String cmd = "wan_phone%" + phoneMac + "%" + model1.getPassword() + "%" + send + "%trans_req";
                                String userJID = model1.getMac() + "@devicehub.example";
                                // run is called directly instead of start, so Smart2Thread's work
                                // runs on this UI thread before the message below is sent.
                                new Smart2Thread(cmd, userJID, context, phoneMac, handler, model1, "", minaHandler).run();
                            }

                        }
                        // This message goes out for every device that is not version 6, after the
                        // branches above. handler and minaHandler are passed along so the answer
                        // can come back to this fragment.
                        XMPPUtil.getInstance(context).sendEncodeMessage(address, message, getActivity(), handler, "", model1, "getAuthState", minaHandler);
                    }

                }

            }

        });
        // A long press deletes a device. The row view's content description is read as its MAC.
        // Rows without one are ignored, but the press is still consumed because the method returns
        // true.
        devicelist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getContentDescription() != null) {
                    final String mac = view.getContentDescription().toString();
                    new AlertDialog.Builder(context)
                            .setTitle("确认")
                            .setMessage("删除选中设备？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With network, the server is told to drop the link using the
                                    // encoded pair phoneMac_mac, such as aa-bb_cc-dd; a failed
                                    // send is only printed. Without network, needUpdateFriends is
                                    // saved as yes so the link can be synced later.
                                    if (NetUtil.isNetConnect()) {
                                        String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
                                        String msg = phoneMac + "_" + mac;
                                        try {
                                            MinaUtil.sendMsgWithNoResponse(new MinaHandler(), "deleteFriends:" + EncryptUtil.minaEncode(msg));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        LocalInfoUtil.saveValue(getActivity(), "initInfo", "needUpdateFriends", "yes");
                                    }
                                    // Local rows are removed in this order: device shortcuts,
                                    // plugin shortcuts, the device, its plugins and its remote
                                    // controls. The list is then reloaded and redrawn.
                                    ShortcutDao.deleteShortcutByDevicemac(context, mac);
                                    ShortcutDao.deletePluginByDeviceMac(context, mac);
                                    DeviceDao.deleteDeviceByMac(context, mac);
                                    DevicePluginDao.deleteAllByMac(getActivity(), mac);
                                    RemoteControlDao.deleteByMac(context, mac);
                                    loadListData();
                                    handler.sendEmptyMessage(1);

                                }
                            }).setNegativeButton("取消",null).show();
                }
                return true;
            }
        });
        return parent;
    }

    public void onResume() {
        // A progress dialog still showing from an earlier tap is closed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // With network, the list is refreshed by asking the server for friend status, and doBack
        // reloads it when the friend_ack reply arrives. Without network, only the local rows are
        // reloaded.
        if (NetUtil.isNetConnect()) {
            checkFriendsStatus();
        } else {
            loadListData();
            handler.sendEmptyMessage(1);
        }
        super.onResume();
    }

    /**
     * The given list is sorted in place with ComparatorUser and a copy is returned, so the
     * caller's list is also reordered.
     */
    private List<DeviceModel> sort(List<DeviceModel> devicelist) {
        List<DeviceModel> resList = new ArrayList<DeviceModel>();
        ComparatorUser comparator = new ComparatorUser();
        Collections.sort(devicelist, comparator);
        for (int i = 0; i < devicelist.size(); i++) {
            resList.add(devicelist.get(i));
        }
        return resList;
    }

    /**
     * Rows are built in a temporary list and copied into list only at the end, so list stays
     * unchanged until every row has been made.
     */
    private void loadListData() {
        List<Map<String, Object>> templist = new ArrayList<Map<String, Object>>();
        long second = new Date().getTime();
        List<DeviceModel> devicelist = DeviceDao.getDeviceList(getActivity());
        for (DeviceModel model : devicelist) {
            long se = model.getTime();
            if (second - se > 10000) {
                if ("new".equals(model.getFlag())) {
                }
            }
        }
        String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
        // Rows follow ComparatorUser's order: by version compared as text, then by name.
        List<DeviceModel> newList = sort(devicelist);
        for (DeviceModel model : newList) {
            LogUtil.logMsg(context, "设备编号 = " + model.getVersion());
            LogUtil.logMsg(context, "mac = " + model.getMac());
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Only a flag equal to new shows the row as new. A null flag or any other value shows
            // it as read.
            if ("new".equals(model.getFlag())) {
                map.put("isNew", "true");
            } else {
                map.put("isNew", "false");
            }
            // An isOnline of 0 means offline, and any other value counts as online.
            if (model.getIsOnline() == 0) {
                map.put("status", "offline");
            } else {
                map.put("status", "online");
            }
            map.put("pwd", model.getPassword());
            map.put("shareFlag", model.getShareFlag());
            map.put("port", model.getPort());
            map.put("mac", model.getMac());
            map.put("title", model.getName());
            map.put("versionK", model.getVersion());
            templist.add(map);
        }
        list.clear();
        list.addAll(templist);
    }

    private void initSocketThread() {
    }

    private void initHandler() {
        // This bundle is created once and shared by every arg1 111 reply. Each key it uses is set
        // again before each launch, so values from an earlier device are overwritten.
        final Bundle bundle = new Bundle();
        handler = new Handler() {
            // The codes are: what 1 redraws the list; what 32132, or any text ending in trans_rsp,
            // opens the version 55 or 56 screen; what 400 and 401 come from doBack; arg1 111
            // carries a device reply and arg1 112 a timeout.
            public void handleMessage(Message msg) {

                if (msg.what == 1) {

                    deviceAdapter.notifyDataSetChanged();

                }
                // 透传回复：打开对应的设备页面
                if (msg.what == 32132 || ("" + msg.obj).endsWith("trans_rsp")) {
                    // String concatenation turns a null obj into the text null, so a missing obj
                    // does not throw here.
                    String backMsg = "" + msg.obj;
                    // A retry reply only shows a toast, and no screen opens.
                    if (backMsg.contains("retry")) {
                        Toast.makeText(context, R.string.retry, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = null;
                        Bundle bundle1 = new Bundle();
                        // The reply marker must match the tapped device's version: B001 with
                        // version 55 opens AirCleanerActivity, and B002 with version 56 opens
                        // FootTubAcitivity. Any other pairing leaves intent null and nothing
                        // opens.
                        if (backMsg.contains("B001") && currentDeviceModel.getVersion() == 55) {
                            intent = new Intent(context, AirCleanerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            bundle1.putString("backMsg", backMsg);
                            bundle1.putString("mac", currentDeviceModel.getMac());
                        } else if (backMsg.contains("B002") && currentDeviceModel.getVersion() == 56) {
                            intent = new Intent(context, FootTubAcitivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            bundle1.putString("backMsg", backMsg);
                            bundle1.putString("mac", currentDeviceModel.getMac());
                        }
                        if (intent != null) {
                            intent.putExtras(bundle1);
                            // REORDER_TO_FRONT together with SINGLE_TOP brings a screen that is
                            // already in the task forward instead of starting a new copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(intent);
                        }
                    }

                } else {
                    // 400 means the relay reported the device offline. The help popup appears, the
                    // reload picks up the offline state that dealDeviceData stored, and the
                    // progress dialog closes.
                    if (msg.what == 400) {
                        showOffLineDialog();
                        loadListData();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        deviceAdapter.notifyDataSetChanged();
                    }
                    // 401 means the relay answered noauth. After the reload, a dialog tells the
                    // user that control of the device has been lost, and it offers a button that
                    // opens a help page.
                    if (msg.what == 401) {
                        loadListData();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        deviceAdapter.notifyDataSetChanged();
                        new AlertDialog.Builder(getActivity())
                                .setTitle("控制权限")
                                .setMessage("已失去对此设备的控制权限。")
                                .setPositiveButton("了解更多", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DataUtil.openWeb(getActivity(), "https://support.example/kb/articles/761");
                                    }
                                }).setNegativeButton("好的", null).show();
                    }
                    // Only arg1 111 replies continue, and only while the fragment is started. The
                    // progress dialog is closed first, whatever the reply says.
                    if (isActivityOpen && msg.arg1 == 111) {
                        String backString;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        backString = msg.obj.toString();

                        LogUtil.logMsg(context, "===============DeviceFragmentBack======" + backString);
                        // A retry answer for a device whose checkMac result is 1 asks the user for
                        // a password. The password is saved on the device row and the check
                        // request is sent again, and its reply comes back to this branch.
                        if (backString.contains("retry") && DataUtil.checkMac(mac) == 1) {
                            final EditText inputPassword = new EditText(getActivity());
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("请输入密码").setIcon(
                                    android.R.drawable.ic_dialog_info).setView(
                                    inputPassword).setNegativeButton("取消", null);
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String password = inputPassword.getText().toString();
                                    pwd = password;
                                    String cmd = "wan_phone%" + mac + "%" + password + "%check%request";
                                    DeviceModel model = DeviceDao.getDeviceByMac(context, mac);
                                    model.setPassword(password);
                                    db.update(model);
                                    // Here direct mode comes from the stored isDirect field,
                                    // whereas the tap path uses DataUtil.isDirect.
                                    boolean b = false;
                                    if (model != null && model.getIsDirect() == 1) {
                                        b = true;
                                    }
                                    Smart1Thread st = new Smart1Thread(cmd, "", "",
                                            handler, 45398, b, context);
                                    st.start();
                                }
                            });
                            builder.show();
                            return;
                        }
                        // The reply is split on %, and the third field is the state, so
                        // wan_phone%m%open%x gives open. For a direct device, the part of the
                        // fourth field before the first # is used instead, so a fourth field of
                        // on#1 gives on.
                        String[] arr = backString.split("%");
                        String status = arr[2];
                        if (DataUtil.isDirect(getActivity(), mac)) {
                            status = arr[3].split("#")[0];
                        }
                        // A reply counts as proof the device is online. The row takes isOnline 1
                        // and the new status, and its shortcut is marked online too.
                        DeviceModel deviceModel = DeviceDao.getDeviceByMac(context, mac);
                        deviceModel.setIsOnline(1);
                        deviceModel.setStatus(status);
                        db.update(deviceModel);
                        ShortCutModel dModel = ShortcutDao.getDeviceShortcut(getActivity(), mac);
                        if (dModel != null) {
                            dModel.setIsOnline(1);
                            db.update(dModel);
                        }
                        // Versions 55 and 56 send the same trans_req as the tap path. Its
                        // trans_rsp answer is handled by the 32132 branch above.
                        if (deviceModel.getVersion() == 55 || deviceModel.getVersion() == 56) {
                            String order = "";
                            if (deviceModel.getVersion() == 55) {
                                order = "F1B001E200000000000000";
                            } else if (deviceModel.getVersion() == 56) {
                                order = "F1B002E200000000000000";
                            }
                            String hex = mSendDataUtil.HexAddition(order);
                            String send = order + hex + "FA";
                            String cmd = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%" + send + "%trans_req";
                            String userJID = deviceModel.getMac() + "@devicehub.example";
                            new Smart2Thread(cmd, userJID, context, phoneMac, handler, deviceModel, "", minaHandler).run();
                        }

                        // These are the extras for the detail screen, and isOpen carries the
                        // status parsed above.
                        bundle.putString("mac", mac);
                        if (deviceModel.getIsDirect() == 1) {
                            bundle.putBoolean("isDirect", true);
                        } else {
                            bundle.putBoolean("isDirect", false);
                        }
                        bundle.putString("pwd", pwd);
                        bundle.putString("port", port);
                        bundle.putString("versionK", versionK);
                        bundle.putString("isOpen", status);


                        Intent intent;
                        // The version picks the screen: 6 opens PlcMainActivity, 7 opens
                        // DeviceDetailMulActivity, 55 opens AirCleanerActivity, 56 opens
                        // FootTubAcitivity, and any other version opens PovosDetailActivity.
                        if (deviceModel.getVersion() == 6) {
                            intent = new Intent(context, PlcMainActivity.class);
                        } else if (deviceModel.getVersion() == 7) {
                            intent = new Intent(context, DeviceDetailMulActivity.class);
                        } else if (deviceModel.getVersion() == 55) {
                            intent = new Intent(context, AirCleanerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        } else if (deviceModel.getVersion() == 56) {
                            intent = new Intent(context, FootTubAcitivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        } else {
                            intent = new Intent(context, PovosDetailActivity.class);

                        }
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    // arg1 112 is handled as a timeout. The toast shows only if the dialog was
                    // still open. The last tapped device and its shortcut are stored offline, and
                    // its plugins and plugin shortcuts are removed.
                    if (isActivityOpen && (msg.arg1 == 112)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            Toast.makeText(context, "请求超时", Toast.LENGTH_SHORT).show();
                        }
                        if (currentDeviceModel != null) {
                            currentDeviceModel.setIsOnline(0);
                            ShortCutModel shortCutModel = ShortcutDao.getDeviceShortcut(getActivity(), currentDeviceModel.getMac());
                            shortCutModel.setIsOnline(0);
                            db.update(shortCutModel);
                            ShortcutDao.deletePluginByDeviceMac(getActivity(), currentDeviceModel.getMac());
                            DevicePluginDao.deleteAllByMac(getActivity(), currentDeviceModel.getMac());
                            db.update(currentDeviceModel);
                            loadListData();
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            ;
        };
    }

    public void onDestroy() {
        super.onDestroy();
    }

    class getStatusThread extends Thread {
        String mac = "";

        public getStatusThread(String mac) {
            this.mac = mac;
        }

        public void run() {

        }
    }

    /**
     * Refills list straight from the database every 3000 ms and posts a redraw until stopThread is
     * called. Unlike loadListData, it does not sort the rows or set shareFlag, and it writes to
     * list from its own thread.
     */
    class UpdateUiThread extends Thread {
        private boolean stop = false;

        public void stopThread() {
            this.stop = true;
        }

        public void run() {

            while (!stop) {
                list.clear();
                List<DeviceModel> devicelist = db.findAll(DeviceModel.class);
                for (DeviceModel model : devicelist) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // equals is called on the flag itself, so every device row needs a non-null
                    // flag here.
                    if (model.getFlag().equals("new")) {
                        map.put("isNew", "true");
                    } else {
                        map.put("isNew", "false");
                    }
                    if (model.getIsOnline() == 0) {
                        map.put("status", "offline");
                    } else {
                        map.put("status", "online");
                    }
                    map.put("pwd", model.getPassword());
                    map.put("port", model.getPort());
                    map.put("mac", model.getMac());
                    map.put("title", model.getName());
                    map.put("versionK", model.getVersion());
                    list.add(map);
                }
                handler.sendEmptyMessage(1);
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the server for the status of each device linked to this phone. The friend_ack answer is
     * parsed in doBack through dealFriendsData. Only minaHandler is passed, with no handler or
     * device.
     */
    public void checkFriendsStatus() {
        String phoneMac = NetUtil.getMacAddress(context).replaceAll(":", "-")
                .toLowerCase();
        String address = "xx@getFriendsStatusNew.devicehub.example";
        String message = "wan_phone%" + phoneMac + "%nopassword%getfriend%freq";
        XMPPUtil.getInstance(context).sendEncodeMessage(address, message, context,
                null, null, null, "getFriendsStatusNew", minaHandler);
    }

    @Override
    public void doReceive(Intent intent) {
        // The reply text is taken from the msgBody extra and handed to doBack, the same path that
        // receiveMsg uses.
        String body = intent.getStringExtra("msgBody");
        doBack(body);
    }

    @Override
    public void showSwitch(DeviceModel dm) {
        // progressDialog is dismissed without a null check, so this relies on a tap having created
        // it.
        progressDialog.dismiss();
        // A screen opens only while the fragment is started and the device is online; otherwise
        // the offline popup shows.
        if (isActivityOpen && dm.getIsOnline() == 1) {
            Intent switcherIntent;
            if (dm.getVersion()==6){
                switcherIntent = new Intent(context, PlcMainActivity.class);
            }else if (dm.getVersion() == 7) {
                switcherIntent = new Intent(context, DeviceDetailMulActivity.class);
            } else if (dm.getVersion() == 55) {
                switcherIntent = new Intent(context, AirCleanerActivity.class);
                switcherIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else if (dm.getVersion() == 56) {
                switcherIntent = new Intent(context, FootTubAcitivity.class);
                switcherIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                switcherIntent = new Intent(context, PovosDetailActivity.class);
            }
            switcherIntent.putExtra("mac", dm.getMac());
            switcherIntent.putExtra("isOpen", dm.getStatus());
            // isDirect is false only for 0, so values such as 1 or 2 both mean true.
            switcherIntent.putExtra("isDirect", dm.getIsDirect() == 0 ? false : true);
            switcherIntent.putExtra("pwd", dm.getPassword());
            context.startActivity(switcherIntent);
        } else {
            showOffLineDialog();
        }
    }

    @Override
    public void onStart() {
        isActivityOpen = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        isActivityOpen = false;
        super.onStop();
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Toast.makeText(context, "请求超时", Toast.LENGTH_LONG).show();
        if (currentDeviceModel != null) {
            currentDeviceModel.setIsOnline(0);
            ShortCutModel shortCutModel = ShortcutDao.getDeviceShortcut(getActivity(), currentDeviceModel.getMac());
            shortCutModel.setIsOnline(0);
            db.update(shortCutModel);
            ShortcutDao.deletePluginByDeviceMac(getActivity(), currentDeviceModel.getMac());
            DevicePluginDao.deleteAllByMac(getActivity(), currentDeviceModel.getMac());
            db.update(currentDeviceModel);
            loadListData();
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void receiveMsg(Object message) {
        // Mina replies arrive as objects and are turned into text by concatenation, so null
        // becomes the text null, which doBack ignores because it has neither known ending.
        doBack("" + message);
    }

    /**
     * Only two reply endings are handled. friend_ack reloads the whole list from the friend data,
     * and relay_auth_rsp updates the tapped device and reports its auth state. Any other text is
     * logged and ignored.
     */
    private void doBack(String body) {
        LogUtil.logMsg(context, "check== data = " + body);
        if (body != null) {
            if (body.endsWith("friend_ack")) {
                // If parsing the friend data fails, the error is printed and the reload still runs
                // with whatever was saved before the failure.
                try {
                    dealFriendsData(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadListData();
                List<DevicePluginModel> pluginModels = db.findAll(DevicePluginModel.class);
                deviceAdapter.setPlugModels(pluginModels);
                handler.sendEmptyMessage(1);
            } else if (body.endsWith("relay_auth_rsp")) {
                dealDeviceData(body);
                // mac here is the field set by the last tap, not the MAC in the reply, so the auth
                // flag is written to the tapped device.
                currentDeviceModel = DeviceDao.getDeviceByMac(getActivity(), mac);
                String[] arr = body.split("%");
                // The third field decides the outcome: noauth marks the device unauthorised and
                // posts 401; offline keeps it authorised and posts 400; any other value keeps it
                // authorised and posts the full body as arg1 111, so a%m%open%relay_auth_rsp
                // reaches the Handler with state open.
                if (arr[2].equals("noauth")) {
                    currentDeviceModel.setIsAuth("n");
                    DeviceDao.updateDevice(getActivity(), currentDeviceModel);
                    handler.sendEmptyMessage(401);
                } else if (arr[2].equals("offline")) {
                    currentDeviceModel.setIsAuth("y");
                    DeviceDao.updateDevice(getActivity(), currentDeviceModel);
                    handler.sendEmptyMessage(400);
                } else {
                    currentDeviceModel.setIsAuth("y");
                    DeviceDao.updateDevice(getActivity(), currentDeviceModel);
                    Message message = new Message();
                    message.obj = body;
                    message.arg1 = 111;
                    handler.sendMessage(message);
                }
            }
        }
    }

    private void dealDeviceData(String body) {
        // The second field of the reply is the device MAC and the third is its state. A body with
        // fewer than three fields, or a MAC with no stored device, changes nothing.
        String s[] = body.split("%");
        if (s.length >= 3) {
            DeviceModel model = DeviceDao.getDeviceByMac(getActivity(), s[1]);
            if (model != null) {
                String status = s[2];
                // offline only clears isOnline and keeps the old status. open and every other
                // value set the device online and store the value as its status, so the last two
                // branches behave the same.
                if (status.equals("offline")) {
                    model.setIsOnline(0);
                } else if (status.equals("open")) {
                    model.setIsOnline(1);
                    model.setStatus(status);
                } else {
                    model.setIsOnline(1);
                    model.setStatus(status);
                }
                db.update(model);
                // The device's shortcut, if it has one, copies the resulting online flag.
                ShortCutModel shortCutModel = ShortcutDao.getShortcutByDeviceid(getActivity(), model.getId());
                if (shortCutModel != null) {
                    shortCutModel.setIsOnline(model.getIsOnline());
                    db.update(shortCutModel);
                }

            }

        }
    }

    private void dealFriendsData(String body) {
        // The fourth %-field lists devices separated by #. Each entry has the form
        // mac&status&share followed by plugin names, for example
        // m1&open&y&ir_module#m2&offline&n#. For each entry, the device's plugin rows are replaced
        // by the names listed.
        String s[] = body.split("%");
        if (s.length >= 4) {
            String c[] = s[3].split("#");
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, Object> shareMap = new HashMap<String, Object>();
            // All remote controls are hidden first. showRemoteIdx collects the ids to show again
            // and is applied at the end as comma-separated ids with a trailing comma, such as
            // 3,7,.
            ShortcutDao.hideRemoteControlAll(getActivity());
            List<RemoteControlModel> remoteList = RemoteControlDao.getAll(getActivity());
            String showRemoteIdx = "";
            String array[];
            for (String c1 : c) {
                // Blank entries, such as the one after a trailing #, are skipped. Every other
                // entry needs at least three &-fields.
                if (!c1.trim().equals("")) {
                    array = c1.split("&");
                    map.put(array[0], array[1]);
                    shareMap.put(array[0], array[2]);
                    DevicePluginDao.deleteAllByMac(getActivity(), array[0]);
                    if (array.length > 3) {
                        for (int i = 3; i < array.length; i++) {
                            if (!array[i].equals("")) {
                                DevicePluginModel devicePluginModel = new DevicePluginModel();
                                devicePluginModel.setMac(array[0]);
                                devicePluginModel.setPluginName(array[i]);
                                db.save(devicePluginModel);
                                // An ir_module entry makes that MAC's remote controls on port 3031
                                // visible again, and an rf_module entry does the same for port
                                // 3035.
                                if (array[i].equals("ir_module") || array[i].equals("rf_module")) {
                                    int port = 3031;
                                    if (array[i].equals("rf_module")) {
                                        port = 3035;
                                    }
                                    for (RemoteControlModel controlModel : remoteList) {
                                        if (controlModel.getMac().equals(array[0]) && controlModel.getPort() == port) {
                                            showRemoteIdx += controlModel.getId() + ",";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            List<DeviceModel> deviceModels = DeviceDao.getAllDevice(getActivity());
            // Only devices of versions 2, 4, 5, 6, 50, 51, 55 and 56 are touched. Devices not
            // named in the reply keep their fields but are still saved, and their shortcut still
            // copies isOnline.
            for (DeviceModel model : deviceModels) {
                int v = model.getVersion();
                if (v == 2 || v == 50 || v == 51 || v == 4 || v == 5 || v == 6 || v == 55 || v == 56) {
                    if (map.containsKey(model.getMac())) {
                        String status = map.get(model.getMac()).toString();
                        String shareStatus = shareMap.get(model.getMac()).toString();
                        if (status.equals("offline")) {
                            model.setIsOnline(0);
                        } else if (status.equals("open")) {
                            model.setIsOnline(1);
                            model.setStatus(status);
                        } else {
                            model.setIsOnline(1);
                            model.setStatus(status);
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
            // A remote control is also shown again when its MAC has a device shortcut and belongs
            // to a version 4 device, even if the reply listed no module for it. Both flags are
            // reset for each remote, so one match never carries over to the next remote.
            List<ShortCutModel> shortCutModels = ShortcutDao.getDeviceAll(getActivity());
            List<DeviceModel> miniModels = DeviceDao.getDeviceByVersion(getActivity(), 4);
            boolean flag1 = false;
            boolean flag2 = false;
            for (RemoteControlModel remoteControlModel : remoteList) {
                flag1 = false;
                flag2 = false;
                for (ShortCutModel cutModel : shortCutModels) {
                    if (cutModel.getDeviceMac().equals(remoteControlModel.getMac())) {
                        flag1 = true;
                        break;
                    }
                }
                for (DeviceModel dModel : miniModels) {
                    if (dModel.getMac().equals(remoteControlModel.getMac())) {
                        flag2 = true;
                        break;
                    }
                }
                if (flag1 && flag2) {
                    showRemoteIdx += remoteControlModel.getId() + ",";
                }
            }
            ShortcutDao.showRemoteControl(getActivity(), showRemoteIdx);
        }


    }

    /**
     * Orders devices by version compared as text, then by name. Text order puts 55 before 6 and 6
     * before 7, so versions 7, 55 and 6 sort as 55, 6, 7. Names must not be null when two versions
     * are equal.
     */
    class ComparatorUser implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            DeviceModel dm1 = (DeviceModel) o1;
            DeviceModel dm2 = (DeviceModel) o2;
            String ver1 = dm1.getVersion() + "";
            String ver2 = dm2.getVersion() + "";
            int flag = ver1.compareTo(ver2);
            if (flag == 0) {
                flag = dm1.getName().compareTo(dm2.getName());
            }
            return flag;
        }

    }

    @Override
    public void doReceive(String msg) {
        try {
            LogUtil.logMsg(getActivity(), "=======msg========" + msg);
            JSONObject jsonObject = new JSONObject(msg);
            String string = jsonObject.get("res") + "";
            if (string != null && !"".equals(string)) {
                JSONObject jsonObject1 = new JSONObject(string);

            }
        } catch (Exception e) {

        }
    }

    /**
     * A new popup is created while dialogPop is null or no longer showing. The first two items
     * open help pages and leave the popup open. The third item closes it.
     */
    private void showOffLineDialog() {
        // The three items are reset help, offline help and close, in that order, matching
        // positions 0, 1 and 2 in the listener below.
        String[] strs = {"重置说明", "离线说明", "知道了"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_item, R.id.name, strs);
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    DataUtil.openWeb(getActivity(), "http://reset-guide.example");
                } else if (position == 1) {
                    DataUtil.openWeb(getActivity(), "http://offline-guide.example");
                } else if (dialogPop != null) {
                    dialogPop.dismiss();
                    dialogPop = null;
                }
            }
        };
        if (dialogPop == null || !dialogPop.isShowing()) {
            dialogPop = DialogUtil.initPop(getActivity(), "设备已离线", "请检查：1.手机是否稳定在线 2.wifi是否正常 3. 尝试刷新，插拔插座或重置设备", listener, adapter);
            // The popup is anchored to devicelist, so onCreateView must have run before it is
            // shown.
            dialogPop.showAtLocation(devicelist, Gravity.CENTER, 0, 0);
        }
    }

    public void XmppConnectionEvent(XmppConnectionEvent event) {
        // A connection event's text is mapped to a handler message by its ending: wack becomes
        // what 32131 and trans_rsp becomes what 32132. Null and any other text are ignored.
        if (event.msg != null) {
            String msg = event.msg;
            if (msg.endsWith("wack")) {
                Message message = Message.obtain();
                message.obj = msg;
                message.what = 32131;
                handler.sendMessage(message);
            } else if (msg.endsWith("trans_rsp")) {
                Message message = Message.obtain();
                message.obj = msg;
                message.what = 32132;
                handler.sendMessage(message);
            }
        }
    }

}
