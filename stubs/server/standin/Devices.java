/*
 * Stand-in for the cloud server and the devices it relays to (plugs 1-5 and 7, humidifiers 50/51,
 * air cleaner 55, foot tub 56, PLC 6 and their plug-in modules). A server that commands other
 * machines, and hardware, are not rebuilt: this plain stand-in keeps each device's state by mac
 * and answers the app's requests from that state, so the app's code can run.
 * Requests and replies: "prefix%mac%pwd%payload%kind"; device replies "wan_device", server replies "wan_server".
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smartplug.JniC;

public class Devices {
	/** 设备状态, 键为规范化的 mac (小写, '-') */
	static final Map<String, Map<String, String>> all = new LinkedHashMap<String, Map<String, String>>();
	/** 手机 mac -> 它的设备 (synchroFriends) */
	static final Map<String, List<String>> friends = new HashMap<String, List<String>>();
	/** 用户名 -> userid */
	static final Map<String, String> users = new HashMap<String, String>();
	/** 固件线 (humi, humi8002, k2pro, plc) -> 最新版本 */
	static final Map<String, String> firmware = new HashMap<String, String>();
	/** 情景联动号 -> needPush */
	static final Map<String, String> linkage = new HashMap<String, String>();
	/** Ikair 空气盒子: id -> {title, online} */
	static final Map<String, String[]> ikair = new LinkedHashMap<String, String[]>();
	/** 请求类型 -> 回复类型 */
	static final Map<String, String> ACK = new HashMap<String, String>();
	static int tokens;

	static {
		String[] k = { "relay", "rack", "request", "rack", "humi", "humiack", "uart", "uack", "usb", "uack",
				"blue", "blueack", "brmode", "back", "light", "lack", "timer", "tack", "trans_req", "trans_rsp",
				"firmware_version_request", "firmware_ack", "firmware", "fwack", "push_request", "push_ack",
				"check_push_timer_req", "check_push_timer_resp", "rt_requst", "rt_ack", "rt_new_requst",
				"rt_new_ack", "ssid", "ssidack", "sk", "skack" };
		for (int i = 0; i < k.length; i += 2) {
			ACK.put(k[i], k[i + 1]);
		}
	}

	static String key(String mac) {
		return mac == null ? "" : mac.toLowerCase().replace(':', '-');
	}

	/** 登记一台设备 (mac 用应用数据库里的写法), 状态取该型号的初始值 */
	public static synchronized void put(String mac, int version, String pwd) {
		Map<String, String> d = new HashMap<String, String>();
		d.put("mac", mac);
		d.put("ver", "" + version);
		d.put("pwd", pwd == null ? "" : pwd);
		d.put("online", "y");
		d.put("state", version == 7 ? "close1,close2,close3" : "close");
		d.put("light", "close");
		d.put("br", "open");
		d.put("usb", "close");
		d.put("blue", "close");
		d.put("level", "40");
		d.put("water", "ok");
		d.put("ch", "close");
		d.put("chv", "50");
		d.put("temp", "25");
		d.put("humi", "60");
		d.put("delay", "");
		d.put("mini", "");
		d.put("timers", "");
		d.put("soft", version == 3 || version == 4 ? "sv2.0.9-1"
				: version == 1 || version > 51 ? "1.0.2-7" : "SW_VER6.0.1-20160101");
		d.put("hard", version > 51 ? "2.1" : "HW1.0");
		d.put("push", "close");
		d.put("pushTimer", "all#all#1111111");
		d.put("records", "");
		d.put("plugins", "");
		d.put("share", "0");
		d.put("auth", "");
		d.put("ssid", "");
		d.put("codes", "");
		d.put("since", "" + System.currentTimeMillis());
		Frames.init(d, version);
		all.put(key(mac), d);
		if (version == 6) {
			announce(mac, d.get("pwd"));
		}
	}

	/** PLC 通电后在局域网上报自己 (…%plc, JniC 帧), 手机在 45399 端口 (BaseUdpBroadcastService) 收 */
	static void announce(String mac, String pwd) {
		try {
			String s = join("lan_device", mac, pwd, "hello", "plc");
			byte[] b = new JniC().PackageSendData(s, s.length());
			DatagramSocket so = new DatagramSocket();
			so.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 45399));
			so.close();
		} catch (Exception e) {
			System.err.println("standin: PLC announce " + e);
		}
	}

	/** 改一项状态, 例如 set(mac, "plugins", "rt_module,tp_module"), set(mac, "online", "n") */
	public static synchronized void set(String mac, String k, String v) {
		all.get(key(mac)).put(k, v);
	}

	public static synchronized String get(String mac, String k) {
		Map<String, String> d = all.get(key(mac));
		return d == null ? null : d.get(k);
	}

	/** 人体感应记录一条 (time 形如 yyyy-MM-dd HH:mm:ss), 新的在前 */
	public static synchronized void event(String mac, String time) {
		Map<String, String> d = all.get(key(mac));
		d.put("records", d.get("records").length() == 0 ? time : time + "#" + d.get("records"));
	}

	public static synchronized void user(String userid, String name) {
		users.put(name, userid);
	}

	public static synchronized void firmware(String line, String version) {
		firmware.put(line, version);
	}

	public static synchronized void ikair(String id, String title, boolean online) {
		ikair.put(id, new String[] { title, online ? "y" : "n" });
	}

	/** synchroFriends: "phoneMac_mac1,mac2" */
	public static synchronized void synchroFriends(String body) {
		int i = body.indexOf('_');
		List<String> list = new ArrayList<String>();
		for (String m : body.substring(i + 1).split(",")) {
			if (m.trim().length() > 0) {
				list.add(m.trim());
			}
		}
		friends.put(body.substring(0, i), list);
	}

	/** deleteFriends: "phoneMac_deviceMac" */
	public static synchronized void deleteFriends(String body) {
		int i = body.indexOf('_');
		List<String> list = friendsOf(body.substring(0, i));
		for (String m : new ArrayList<String>(list)) {
			if (key(m).equals(key(body.substring(i + 1)))) {
				list.remove(m);
			}
		}
		friends.put(body.substring(0, i), list);
	}

	/** 手机的设备: 同步过的清单, 没同步过则为登记的全部设备 */
	public static List<String> friendsOf(String phone) {
		if (friends.containsKey(phone)) {
			return friends.get(phone);
		}
		List<String> list = new ArrayList<String>();
		for (Map<String, String> d : all.values()) {
			list.add(d.get("mac"));
		}
		return list;
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	static boolean on(Map<String, String> d) {
		return d != null && "y".equals(d.get("online"));
	}

	static int ver(Map<String, String> d) {
		return Integer.parseInt(d.get("ver"));
	}

	/** 开关状态: open/close, 7 型为 "open1,close2,close3" */
	static String status(Map<String, String> d) {
		int v = ver(d);
		if (v == 55 || v == 56) {
			return Frames.power(d) ? "open" : "close";
		}
		return d.get("state");
	}

	/** 按 open/close 开关 (7 型三路一起), 不认识的返回 false */
	static boolean switchTo(Map<String, String> d, String s) {
		if (!"open".equals(s) && !"close".equals(s)) {
			return false;
		}
		int v = ver(d);
		if (v == 55 || v == 56) {
			Frames.setPower(d, "open".equals(s));
		} else {
			d.put("state", v == 7 ? s + "1," + s + "2," + s + "3" : s);
		}
		return true;
	}

	/** 到时的延时开关生效 */
	static void tick(Map<String, String> d) {
		String delay = d.get("delay");
		if (delay.contains("----") && delay.compareTo(now("yyyy-MM-dd-HH:mm:ss")) <= 0) {
			switchTo(d, delay.endsWith("y") ? "open" : "close");
			d.put("delay", "");
		}
		Frames.tick(d);
	}

	static boolean pwdOk(Map<String, String> d, String pwd) {
		String p = d.get("pwd");
		return p.length() == 0 || "nopassword".equals(p) || "null".equals(p) || p.equals(pwd);
	}

	static String line(Map<String, String> d) {
		int v = ver(d);
		return v == 51 ? "humi8002" : v == 5 ? "k2pro" : v == 6 ? "plc" : "humi";
	}

	static String newest(Map<String, String> d) {
		String n = firmware.get(line(d));
		return n != null ? n : d.get("soft").split("-")[0];
	}

	static boolean hasPort(Map<String, String> d, String port) {
		int v = ver(d);
		String p = "," + d.get("plugins") + ",";
		return "3031".equals(port) && p.contains(",ir_module,") || "3035".equals(port) && p.contains(",rf_module,")
				|| "3034".equals(port) && p.contains(",yg_module,")
				|| "3032".equals(port) && (p.contains(",tp_module,") || v == 50 || v == 51);
	}

	static String join(Object... f) {
		StringBuilder sb = new StringBuilder();
		for (Object o : f) {
			sb.append(sb.length() == 0 ? "" : "%").append(o);
		}
		return sb.toString();
	}

	/**
	 * 回答一条已解码的请求. to: XMPP 收件 JID 的 local part (设备 mac 或 "xx"), 其他途径为 null.
	 * 返回回复原文, 不回复时为 null.
	 */
	public static synchronized String answer(String body, String to) {
		String[] f = body == null ? new String[0] : body.split("%", -1);
		if (f.length < 4) {
			return null;
		}
		String kind = f[f.length - 1];
		String pay = f[3];
		if ("linkage_needPush".equals(kind)) {
			// wan%linkageNum%needPush%sceneName%phoneMac%linkage_needPush
			if (f[1].length() == 0 || !f[2].matches("[yn]")) {
				return "fail";
			}
			linkage.put(f[1], f[2]);
			return join("wan_server", f[1], f[2], "linkage_push_ack");
		}
		if ("freq".equals(kind)) {
			StringBuilder sb = new StringBuilder();
			for (String m : friendsOf(f[1])) {
				Map<String, String> d = all.get(key(m));
				sb.append(sb.length() == 0 ? "" : "#").append(m).append('&')
						.append(on(d) ? status(d) : "offline").append('&').append(d == null ? "0" : d.get("share"));
				if (d != null && d.get("plugins").length() > 0) {
					sb.append('&').append(d.get("plugins").replace(',', '&'));
				}
			}
			return join("wan_server", f[1], f[2], sb, "friend_ack");
		}
		if ("addDevUserAuth_req".equals(kind)) {
			// wan_phone%userid#name%deviceMac#version%addDevUserAuth%addDevUserAuth_req
			Map<String, String> d = all.get(key(f[2].split("#")[0]));
			String id = users.get(f[1].substring(f[1].indexOf('#') + 1));
			if (d == null) {
				return null;
			}
			if (id != null && !("," + d.get("auth") + ",").contains("," + id + ",")) {
				d.put("auth", d.get("auth").length() == 0 ? id : d.get("auth") + "," + id);
			}
			return join("wan_server", f[1], f[2].split("#")[0], id == null ? "none" : "ok", "addDevUserAuth_resp");
		}
		Map<String, String> d = all.get(key(to)) != null ? all.get(key(to)) : all.get(key(f[1]));
		String mac = d != null ? d.get("mac") : f[1];
		String pwd = f[2];
		if ("relay_auth_req".equals(kind)) {
			String state = !on(d) ? "offline"
					: d.get("auth").length() > 0 && !("," + d.get("auth") + ",").contains("," + pwd + ",") ? "noauth"
							: status(d);
			return join("wan_server", mac, state, "relay_auth_rsp");
		}
		if ("request".equals(kind) && "check#version".equals(pay)) {
			String v = d == null || d.get("soft").length() == 0 ? "#" : d.get("soft") + "#" + d.get("hard");
			return join("wan_server", mac, pwd, v, "version_ack");
		}
		if (!on(d)) {
			// 服务器知道设备离线; 其他命令到不了设备
			return "check".equals(pay) && ("relay".equals(kind) || "request".equals(kind))
					? join("wan_server", mac, "offline", "offline", "rack") : null;
		}
		String ack = ACK.get(kind);
		if (ack == null) {
			return null;
		}
		tick(d);
		if (!pwdOk(d, pwd)) {
			return join("wan_device", mac, pwd, "retry", ack);
		}
		if (pay.startsWith("confirm#")) {
			// 一代设备的确认: 执行挂起的命令
			String[] p = (d.get("pending") + "%%").split("%");
			d.remove("pending");
			if (!pay.equals("confirm#" + p[0]) || !kind.equals(p[1])) {
				return join("wan_device", mac, pwd, "failed", ack);
			}
			pay = p[2];
		} else if (mac.startsWith("00:15") && !pay.startsWith("check")
				&& ("request".equals(kind) || "brmode".equals(kind) || "timer".equals(kind))) {
			// 一代设备先给令牌, 手机回 confirm#令牌 后才执行
			d.put("pending", ++tokens + "%" + kind + "%" + pay);
			return join("wan_device", mac, pwd, tokens, "confirm");
		}
		return device(d, mac, pwd, kind, pay, ack);
	}

	/** 设备 (或服务器替设备) 按请求类型作答 */
	static String device(Map<String, String> d, String mac, String pwd, String kind, String pay, String ack) {
		String p = null;
		String from = "wan_device";
		if ("relay".equals(kind) || "request".equals(kind)) {
			if ("check".equals(pay)) {
				// 状态同时放在第 2、3 段: 一些页面读 [2], 一些读 [3]
				return join("wan_server", mac, status(d), status(d), ack);
			}
			p = switchTo(d, pay) ? status(d) : "failed";
		} else if ("humi".equals(kind)) {
			String w = "ok".equals(d.get("water")) ? status(d) : d.get("water");
			if ("check".equals(pay)) {
				from = "wan_server";
				p = w + "#" + d.get("level") + "#" + d.get("ch") + "#" + d.get("chv");
			} else if (pay.matches("\\d+")) {
				d.put("level", "" + Math.min(100, Integer.parseInt(pay)));
				p = w + "#" + d.get("level");
			} else if (pay.matches("(open|close)#\\d+")) {
				d.put("ch", pay.split("#")[0]);
				d.put("chv", pay.split("#")[1]);
				p = pay;
			} else {
				p = switchTo(d, pay) ? status(d) : "failed";
			}
		} else if ("uart".equals(kind)) {
			p = uart(d, pay);
		} else if ("usb".equals(kind) || "blue".equals(kind) || "brmode".equals(kind) || "light".equals(kind)) {
			String k = "brmode".equals(kind) ? "br" : kind;
			if ("open".equals(pay) || "close".equals(pay)) {
				d.put(k, pay);
			}
			p = d.get(k);
		} else if ("timer".equals(kind)) {
			p = timer(d, pay);
			from = pay.startsWith("check#relay") ? "wan_server" : from;
		} else if ("trans_req".equals(kind)) {
			p = Frames.answer(d, pay);
		} else if ("firmware_version_request".equals(kind)) {
			from = "wan_server";
			p = newest(d);
		} else if ("firmware".equals(kind)) {
			p = firmwareStep(d, pay);
		} else if ("push_request".equals(kind)) {
			from = "wan_server";
			if ("open".equals(pay) || "close".equals(pay)) {
				d.put("push", pay);
			}
			p = d.get("push");
		} else if ("check_push_timer_req".equals(kind)) {
			from = "wan_server";
			p = "body#" + d.get("pushTimer");
		} else if ("rt_requst".equals(kind)) {
			from = "wan_server";
			p = rtChart(d);
		} else if ("rt_new_requst".equals(kind)) {
			from = "wan_server";
			String[] r = d.get("records").length() == 0 ? new String[0] : d.get("records").split("#");
			int off = Integer.parseInt(pay.split("#")[1]);
			StringBuilder sb = new StringBuilder();
			for (int i = off; i < r.length && i < off + 10; i++) {
				sb.append(sb.length() == 0 ? "" : "#").append(r[i]);
			}
			p = sb.toString();
		} else if ("ssid".equals(kind)) {
			p = d.get("ssid") + "#" + (d.get("ssid").length() > 0 ? "connected" : "none");
		} else if ("sk".equals(kind)) {
			// ssid#wifi密码, 取消时 ssid#none
			d.put("ssid", pay.split("#")[0]);
			p = pay.split("#")[0] + "#ok";
		}
		return join(from, mac, pwd, p, ack);
	}

	/** 插件口: 3031 红外, 3032 温湿度, 3034 蜂鸣, 3035 射频 */
	static String uart(Map<String, String> d, String pay) {
		String[] a = pay.split("#");
		String done = pay + (pay.endsWith("#") ? "ok" : "#ok");
		if (a.length < 3 || !hasPort(d, a[1])) {
			return pay + "#fail";
		}
		String rest = pay.substring(a[0].length() + a[1].length() + a[2].length() + 2);
		rest = rest.startsWith("#") ? rest.substring(1) : rest;
		if ("check".equals(a[0]) && "status".equals(a[2])) {
			return pay + "#temp#" + d.get("temp") + "#humi#" + d.get("humi");
		}
		if ("learn".equals(a[2])) {
			if ("operate".equals(a[0])) {
				d.put("learn", a[1] + "#" + rest);
				return pay;
			}
			// 学到的码记下来
			if ((a[1] + "#" + rest).equals(d.get("learn"))) {
				d.remove("learn");
				d.put("codes", d.get("codes") + "," + a[1] + "#" + rest);
				return done;
			}
			return pay + "#fail";
		}
		if ("delete".equals(a[2])) {
			d.put("codes", d.get("codes").replace("," + a[1] + "#" + rest, ""));
		} else if ("quit".equals(a[2])) {
			d.remove("learn");
			d.remove("remind");
		} else if ("remind".equals(a[2])) {
			d.put("remind", rest.replace("#", ""));
		}
		return done;
	}

	/** 定时: check#relay / check#total 报全部信息, alarm#id#... 设置 (含 #unset 则删除) */
	static String timer(Map<String, String> d, String pay) {
		List<String> list = new ArrayList<String>();
		for (String t : d.get("timers").split("&")) {
			if (t.length() > 0) {
				list.add(t);
			}
		}
		if (pay.startsWith("check#")) {
			// check#<relay|total>#延时#wifi#设备时间#软件版本#硬件版本#迷你延时#是否显示迷你延时 &定时1&定时2...
			StringBuilder sb = new StringBuilder(pay.split("#")[0] + "#" + pay.split("#")[1]);
			String mini = d.get("mini");
			for (String s : new String[] { d.get("delay"), d.get("br"), now("yyyy-MM-dd-HH:mm:ss"), d.get("soft"),
					d.get("hard"), mini, mini.length() > 0 ? "y" : "n" }) {
				sb.append('#').append(s);
			}
			for (String t : list) {
				sb.append('&').append(t);
			}
			return sb.toString();
		}
		if (!pay.startsWith("alarm#")) {
			return "failed";
		}
		String id = pay.split("#")[1];
		for (String t : new ArrayList<String>(list)) {
			if (t.split("#")[1].equals(id)) {
				list.remove(t);
			}
		}
		if (!pay.contains("#unset")) {
			list.add(pay);
		}
		StringBuilder sb = new StringBuilder();
		for (String t : list) {
			sb.append(sb.length() == 0 ? "" : "&").append(t);
		}
		d.put("timers", sb.toString());
		return pay;
	}

	/** 升级: 收到固件地址开始, 每次 check 进度加 25, 到 100 报 ok 并换上新版本 */
	static String firmwareStep(Map<String, String> d, String pay) {
		if (pay.startsWith("http")) {
			d.put("fw", "0");
			return "start";
		}
		if (d.get("fw") == null) {
			return "check#0";
		}
		int n = Integer.parseInt(d.get("fw")) + 25;
		if (n < 100) {
			d.put("fw", "" + n);
			return "check#" + n;
		}
		d.remove("fw");
		String s = d.get("soft");
		d.put("soft", newest(d) + (s.contains("-") ? s.substring(s.indexOf('-')) : ""));
		return "check#ok";
	}

	/** 今天每小时的人体感应次数, 24 段用 # 连接 */
	static String rtChart(Map<String, String> d) {
		int[] n = new int[24];
		String today = now("yyyy-MM-dd");
		for (String r : d.get("records").split("#")) {
			if (r.startsWith(today) && r.length() >= 13) {
				n[Integer.parseInt(r.substring(11, 13))]++;
			}
		}
		return Arrays.toString(n).replaceAll("[\\[\\] ]", "").replace(',', '#');
	}
}
