/*
 * Stand-in for the cloud server and the devices it relays to (a server that commands other
 * machines, and hardware, are not rebuilt: this plain program lets the app's code run). Fronts on
 * this machine: MINA text lines on 9123, XMPP on 5222 (XmppFront), UDP on 45398 (the devices on
 * the LAN), HTTP on 8081 (ad, weather and Ikair services). Every answer comes from Devices' state.
 * main: optional arguments "mac,version[,pwd]" declare devices.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import smartplug.JniC;

/**
 * start opens each front at most once per process, guarded by started under the class lock. A
 * front whose setup throws is logged and the others still start, while the XMPP front handles its
 * own bind failure. The MINA, UDP and XMPP fronts turn a request into plain text, pass it to
 * Devices.answer and send back the encoded reply, and they send nothing when the answer is null.
 * MINA closes each connection after its one reply. UDP sends back only replies with a '%' after
 * the first character, rewritten to begin with lan_device. HTTP picks a handler by path or query:
 * advertisements, weather computed from coordinates and the date, or the box list in
 * Devices.ikair, read under the Devices class lock.
 */
public class StandIn {
	static final Charset UTF8 = Charset.forName("UTF-8");
	private static boolean started;

	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		try {
			mina(9123);
		} catch (Exception e) {
			System.err.println("standin: MINA 9123 not started: " + e);
		}
		try {
			http(8081);
		} catch (Exception e) {
			System.err.println("standin: HTTP 8081 not started: " + e);
		}
		try {
			udp(45398);
		} catch (Exception e) {
			System.err.println("standin: UDP 45398 not started: " + e);
		}
		XmppFront.start(5222);
	}

	public static void main(String[] args) throws Exception {
		for (String a : args) {
			String[] p = a.split(",");
			Devices.put(p[0], Integer.parseInt(p[1]), p.length > 2 ? p[2] : "");
		}
		start();
		System.out.println("standin: running");
		Thread.currentThread().join();
	}

	/** command:密文 一行一条; saveIsLinkageNeedPush 用 Base64; synchroFriends、deleteFriends 不回复 */
	static void mina(int port) throws Exception {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		TextLineCodecFactory codec = new TextLineCodecFactory(UTF8);
		codec.setDecoderMaxLineLength(1 << 20);
		codec.setEncoderMaxLineLength(1 << 20);
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setReuseAddress(true);
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) throws Exception {
				String line = message.toString().trim();
				int i = line.indexOf(':');
				if (i < 0) {
					return;
				}
				String cmd = line.substring(0, i);
				String data = line.substring(i + 1);
				String reply;
				if ("saveIsLinkageNeedPush".equals(cmd)) {
					reply = Devices.answer(new String(Base64Util.decode(data), UTF8), null);
					reply = reply == null ? null : Base64Util.encode(reply);
				} else {
					String body = EncryptUtil.minaDecode(data);
					if ("synchroFriends".equals(cmd)) {
						Devices.synchroFriends(body);
						return;
					} else if ("deleteFriends".equals(cmd)) {
						Devices.deleteFriends(body);
						return;
					}
					reply = Devices.answer(body, null);
					reply = reply == null ? null : EncryptUtil.minaEncode(reply);
				}
				if (reply != null) {
					// 一条连接一问一答: 答完就关
					session.write(reply).addListener(IoFutureListener.CLOSE);
				}
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause) {
				System.err.println("standin: MINA " + cause);
				session.closeNow();
			}
		});
		acceptor.bind(new InetSocketAddress(port));
	}

	/** 局域网里的设备: JniC 帧, 回复以 lan_device 开头 */
	static void udp(int port) throws Exception {
		final DatagramSocket socket = new DatagramSocket(port);
		Thread t = new Thread("standin-udp") {
			@Override
			public void run() {
				byte[] buf = new byte[4096];
				JniC jni = new JniC();
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						String reply = Devices.answer(jni.AnalyzeRecvData(p.getData(), p.getLength()), null);
						if (reply != null && reply.indexOf('%') > 0) {
							reply = "lan_device" + reply.substring(reply.indexOf('%'));
							byte[] out = jni.PackageSendData(reply, reply.length());
							socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
						}
					} catch (Exception e) {
						System.err.println("standin: UDP " + e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void http(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> q = query(ex.getRequestURI().getRawQuery());
					String path = ex.getRequestURI().getPath();
					String out;
					if (path.startsWith("/AdvertiseServer/")) {
						out = ad(read(ex.getRequestBody()));
					} else if (q.containsKey("area") || q.containsKey("lat")) {
						out = weather(q);
					} else {
						out = ikair(q);
					}
					byte[] b = out.getBytes(UTF8);
					ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
					ex.sendResponseHeaders(200, b.length);
					OutputStream os = ex.getResponseBody();
					os.write(b);
					os.close();
				} catch (Exception e) {
					System.err.println("standin: HTTP " + e);
					ex.close();
				}
			}
		});
		server.start();
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			bo.write(b, 0, n);
		}
		return new String(bo.toByteArray(), UTF8);
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	/** 广告: data={"macs":[...],"nowtime":...}; 每个品牌一天一次, maxcount = 品牌数 */
	static String ad(String body) {
		JsonArray macs = JsonParser.parseString(body.substring(body.indexOf('=') + 1)).getAsJsonObject()
				.getAsJsonArray("macs");
		JsonObject r = new JsonObject();
		r.addProperty("result", macs.size() > 0 ? "success" : "fail");
		r.addProperty("maxcount", "" + macs.size());
		return r.toString();
	}

	/** 城市坐标 (百度坐标系), 用来由坐标找城市、由城市算天气 */
	static final Object[][] CITIES = { { "北京", 39.91, 116.40 }, { "上海", 31.23, 121.47 }, { "广州", 23.13, 113.26 },
			{ "深圳", 22.54, 114.06 }, { "杭州", 30.27, 120.15 }, { "成都", 30.57, 104.07 }, { "武汉", 30.59, 114.31 } };

	/** 天气 (ShowAPI 的字段): area=城市 或 lng=..&lat=..; 温湿度等由纬度、经度和日期算出 */
	static String weather(Map<String, String> q) {
		Object[] city = null;
		double lat, lng;
		if (q.containsKey("area")) {
			for (Object[] c : CITIES) {
				if (q.get("area").startsWith((String) c[0])) {
					city = c;
				}
			}
			lat = city != null ? (Double) city[1] : 30 + Math.abs(q.get("area").hashCode() % 10);
			lng = city != null ? (Double) city[2] : 110 + Math.abs(q.get("area").hashCode() % 10);
		} else {
			lat = Double.parseDouble(q.get("lat"));
			lng = Double.parseDouble(q.get("lng"));
			double best = Double.MAX_VALUE;
			for (Object[] c : CITIES) {
				double dd = Math.pow((Double) c[1] - lat, 2) + Math.pow((Double) c[2] - lng, 2);
				if (dd < best) {
					best = dd;
					city = c;
				}
			}
		}
		Calendar cal = Calendar.getInstance();
		double season = Math.cos(2 * Math.PI * (cal.get(Calendar.DAY_OF_YEAR) - 15) / 365.0);
		long temp = Math.round(20 - (lat - 25) * 0.5 - 12 * season);
		long sd = Math.max(20, Math.min(95, Math.round(40 + (lng - 100) * 1.2)));
		String code = sd > 80 ? "07" : sd > 60 ? "01" : "00";
		String[] dirs = { "北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风" };
		JsonObject now = new JsonObject();
		now.addProperty("sd", sd + "%");
		now.addProperty("wind_direction", dirs[(int) Math.abs(lat + lng) % 8]);
		now.addProperty("wind_power", ((int) Math.abs(lat - lng) % 4 + 1) + "级");
		now.addProperty("weather_pic", "http://route.showapi.com:8081/icon/" + code + ".png");
		now.addProperty("weather_code", code);
		now.addProperty("temperature", "" + temp);
		JsonObject aqi = new JsonObject();
		aqi.addProperty("pm2_5", "" + Math.max(5, Math.round(20 + (lat - 20) * 3)));
		now.add("aqiDetail", aqi);
		JsonObject info = new JsonObject();
		info.addProperty("c3", city != null && !q.containsKey("area") ? (String) city[0] : q.get("area"));
		JsonObject f1 = new JsonObject();
		f1.addProperty("weekday", (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
		JsonObject body = new JsonObject();
		body.addProperty("time", Devices.now("yyyyMMddHHmmss"));
		body.add("cityInfo", info);
		body.add("now", now);
		body.add("f1", f1);
		JsonObject r = new JsonObject();
		r.addProperty("showapi_res_code", 0);
		r.add("showapi_res_body", body);
		return r.toString();
	}

	/** Ikair (JSON 数组): /device/instant?device_id= 报该盒子的实时状态, /device/list 报令牌下的盒子清单 */
	static String ikair(Map<String, String> q) {
		JsonArray list = new JsonArray();
		String token = q.get("access_token");
		String id = q.get("device_id");
		if (token == null || token.length() == 0) {
			return list.toString();
		}
		synchronized (Devices.class) {
			for (Map.Entry<String, String[]> e : Devices.ikair.entrySet()) {
				JsonObject o = new JsonObject();
				if (id == null) {
					o.addProperty("device_id", e.getKey());
				} else if (e.getKey().equals(id)) {
					o.addProperty("s", "y".equals(e.getValue()[1]) ? "在线" : "离线");
				} else {
					continue;
				}
				o.addProperty("title", e.getValue()[0]);
				list.add(o);
			}
		}
		return list.toString();
	}
}
