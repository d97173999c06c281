package com.brilavel.smartknorns.commonutil;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import de.greenrobot.event.EventBus;

/**
 * 云端消息: 带 service 的请求走 MINA (service:密文), 其余作为 XMPP chat 发给设备的 JID,
 * 本机以手机 mac 登录. 收到的 chat 解码后以 XmppConnectionEvent 发到 EventBus (主线程),
 * 并回给发送时给出的 handler (what 0, arg1 111, obj 回复).
 */
public class XMPPUtil {
	private static final String TAG = "XMPPUtil";
	private static XMPPUtil instance;

	private Context context;
	private XMPPTCPConnection connection;
	// 连接和发送都在这个线程, 调用者 (UI 线程) 不阻塞
	private ExecutorService worker = Executors.newSingleThreadExecutor();
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	// 等回复的 handler, 按设备 JID 排队
	private final Map<String, LinkedList<Handler>> waiting = new HashMap<String, LinkedList<Handler>>();

	private XMPPUtil(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static synchronized XMPPUtil getInstance(Context ctx) {
		if (instance == null) {
			instance = new XMPPUtil(ctx);
		}
		return instance;
	}

	public void sendEncodeMessage(final String toJid, final String body, Context ctx, final Handler handler,
			String phoneMac, DeviceModel model, String service, MinaHandler minaHandler) {
		try {
			if (service != null && service.length() > 0) {
				// MinaUtil 自己在后台发, 回复给 minaHandler
				MinaUtil.sendMsg(minaHandler, service + ":" + EncryptUtil.minaEncode(body));
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "mina send failed", e);
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				String key = toJid.toLowerCase();
				try {
					XMPPTCPConnection conn = getConnection();
					Message m = conn.getStanzaFactory().buildMessageStanza().to(toJid)
							.ofType(Message.Type.chat).setBody(EncryptUtil.minaEncode(body)).build();
					if (handler != null) {
						synchronized (waiting) {
							if (!waiting.containsKey(key)) {
								waiting.put(key, new LinkedList<Handler>());
							}
							waiting.get(key).add(handler);
						}
					}
					conn.sendStanza(m);
				} catch (Exception e) {
					Log.e(TAG, "xmpp send to " + toJid + " failed", e);
					if (handler != null) {
						synchronized (waiting) {
							if (waiting.containsKey(key)) {
								waiting.get(key).remove(handler);
							}
						}
					}
				}
			}
		});
	}

	private XMPPTCPConnection getConnection() throws Exception {
		if (connection != null && connection.isAuthenticated()) {
			return connection;
		}
		if (connection != null) {
			connection.disconnect();
		}
		String phone = NetUtil.getMacAddress(context).replaceAll(":", "-").toLowerCase();
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(phone, CommonMap.DEVICEDEFAULTPASSWORD)
				.setXmppDomain(CommonMap.XMPPSERVERADDRESS)
				.setHostAddress(InetAddress.getByName(CommonMap.XMPPSERVERADDRESS))
				.setPort(CommonMap.XMPPSERVERPORT)
				.setSecurityMode(SecurityMode.disabled).build();
		XMPPTCPConnection conn = new XMPPTCPConnection(config);
		conn.addAsyncStanzaListener(new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
				receive((Message) stanza);
			}
		}, MessageTypeFilter.CHAT);
		conn.connect().login();
		connection = conn;
		return conn;
	}

	private void receive(Message m) {
		if (m.getBody() == null) {
			return;
		}
		final String text;
		try {
			text = EncryptUtil.minaDecode(m.getBody());
		} catch (Exception e) {
			Log.e(TAG, "bad message from " + m.getFrom(), e);
			return;
		}
		Handler h = null;
		synchronized (waiting) {
			LinkedList<Handler> list = waiting.get(m.getFrom().asBareJid().toString().toLowerCase());
			if (list != null && !list.isEmpty()) {
				h = list.removeFirst();
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				EventBus.getDefault().post(new XmppConnectionEvent(text));
			}
		});
		if (h != null) {
			h.sendMessage(h.obtainMessage(0, 111, 0, text));
		}
	}
}
