/*
 * Lets the user give another account access to one device, identified by the "devicemac" extra of
 * the launching intent. Both the header's complete button and the options menu show a 5000 ms
 * progress dialog and call addAuth. addAuth builds a command string, encodes it with
 * EncryptUtil.minaEncode and sends it through MinaUtil with minaHandler. The MINA listener reads
 * the reply and posts an outcome code to handler, which dismisses the dialog, shows a toast and,
 * on success, closes the screen. onCreate must run before any send, because it sets mac, handler
 * and minaHandler.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.benteng.smartplugcronus.R;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceAuthActivity extends SuperBaseActivity implements MinaSSLReceiveListener {

    private EditText editText;
    /**
     * Device MAC from the "devicemac" extra, used by addAuth both to look up the stored device and
     * as a field of the command.
     */
    private String mac;
    /**
     * Replaced on every tap, so handler dismisses only the most recently shown dialog.
     */
    private SuperProgressDialog progressDialog;
    /**
     * Created in onCreate with the no-argument constructor, so it runs handleMessage on the thread
     * that ran onCreate; arg1 carries the outcome (1 granted, 2 user not found).
     */
    private Handler handler;
    private MinaHandler minaHandler;
    FinalDb db;

    @Override
    public void initCommonHeader(String title) {
        super.initCommonHeader(title);
        commen_top_bar.setBackgroundResource(R.color.pop_txt_color);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Passing 0 clears the background so the button shows the text set below.
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.complete));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String telephone = editText.getText().toString();
                // The 5000 ms timeout listener does nothing, so on timeout the screen stays open
                // without feedback from this class.
                progressDialog = ShowDialogUtil.showSuperProgressDiaglog(AddDeviceAuthActivity.this, getResources().getString(R.string.title_alert), "正在授权...", 5000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog p_sp) {
                    }
                });
                // Trimming drops spaces around the typed value before it becomes the username
                // field of the command.
                addAuth(telephone.trim());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_device_auth);
        initCommonHeader("设备分享");

        editText = (EditText) findViewById(R.id.telephoneText);
        // getExtras() returns null when the intent has no extras, and this line then throws, so
        // callers must always supply "devicemac".
        mac = this.getIntent().getExtras().getString("devicemac");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Success closes the screen; the not-found case below keeps it open so the user
                // can type another name.
                if (msg.arg1 == 1) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(AddDeviceAuthActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                if (msg.arg1 == 2) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Toast.makeText(AddDeviceAuthActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
                }
            }
        };

        minaHandler = new MinaHandler(new MinaListener() {
            @Override
            public void receiveMsg(Object message) {
                System.out.println("mina re" + message);
                // Replies without "addDevUserAuth_resp" are ignored. A reply containing "none"
                // anywhere maps to code 2, and any other reply maps to 1; for example
                // "…addDevUserAuth_resp…none…" shows the not-found toast.
                if (message.toString().contains("addDevUserAuth_resp")) {
                    if (message.toString().contains("none")) {
                        Message m = new Message();
                        m.arg1 = 2;
                        handler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.arg1 = 1;
                        handler.sendMessage(m);
                    }
                }
            }
        }, new MinaResponseTimeOutListener() {
            @Override
            public void doWhenTimeOut(IoSession session) {
            }
        });
    }

    public void emitDelete(RemoteControlModel remoteControlModel) {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(AddDeviceAuthActivity.this, remoteControlModel.getMac());
        // Normalises the phone MAC to lower case with hyphens, e.g. "AA:BB:CC:DD:EE:FF" becomes
        // "aa-bb-cc-dd-ee-ff".
        String phoneMac = NetUtil.getMacAddress(AddDeviceAuthActivity.this).replaceAll(":", "-").toLowerCase();
        String toJid = remoteControlModel.getMac() + "@device-chat.example";
        // Fields are separated by '%' and operate sub-fields by '#'; with port 2 and dname "tv"
        // the body is "wan_phone%<phoneMac>%<password>%operate#2#delete#tv%uart", sent over XMPP
        // to a JID built from the remote's MAC.
        String cmd = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword() + "%operate#" + remoteControlModel.getPort() + "#delete#" + remoteControlModel.getDname() + "%uart";
        XMPPUtil.getInstance(this).sendEncodeMessage(toJid, cmd, AddDeviceAuthActivity.this, new Handler(), phoneMac, deviceModel, "", new MinaHandler());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.complete_button, menu);
        // SHOW_AS_ACTION_ALWAYS keeps the complete button in the action bar.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.completeButton), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Home item closes the screen; every other item runs the same trim-and-authorise path
        // as the header's complete button.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        } else {
            String telephone = editText.getText().toString();
            progressDialog = ShowDialogUtil.showSuperProgressDiaglog(AddDeviceAuthActivity.this, getResources().getString(R.string.title_alert), "正在授权...", 5000, new SuperProgressDialog.OnTimeOutListener() {
                @Override
                public void onTimeOut(SuperProgressDialog p_sp) {
                }
            });
            addAuth(telephone.trim());
        }
        return true;
    }

    /**
     * Builds the request from the stored user id, the target username, mac and the stored device's
     * version. Example: userid "42", username "alice", mac "aa-bb", version "1" gives
     * "wan_phone%42#alice%aa-bb#1%addDevUserAuth%addDevUserAuth_req".
     */
    public void addAuth(String username) {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(AddDeviceAuthActivity.this, mac);
        String phoneMac = NetUtil.getMacAddress(AddDeviceAuthActivity.this).replaceAll(":", "-").toLowerCase();
        String userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
        String telephone = LocalInfoUtil.getValueFromSP(this, "userinfo", "username");
        String cmd = "wan_phone%" + userid + "#" + username + "%" + mac + "#" + deviceModel.getVersion() + "%addDevUserAuth%addDevUserAuth_req";
        try {
            // The "addDevUserAuth:" prefix goes in plain text ahead of the encoded body. If
            // encoding or sending throws, the exception is only printed and nothing is posted to
            // handler, so the dialog is not dismissed by this class.
            MinaUtil.sendMsg(minaHandler, "addDevUserAuth:" + EncryptUtil.minaEncode(cmd));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.addScene));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AddDeviceAuthActivity.this.finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            // Any touch event, including the first press, finishes the screen, and returning true
            // consumes the event so no click follows.
            public boolean onTouch(View arg0, MotionEvent arg1) {
                AddDeviceAuthActivity.this.finish();
                return true;
            }
        });

        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
    }

    @Override
    public void doReceive(String msg) {
        System.out.println("mina ssl2===" + msg);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject data = jsonObject.getJSONObject("datalist");
            String userid = data.getString("userid");
            addAuth(userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doReceive(Intent intent) {
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
    }
}
