/*
 * Sends one command to a device over UDP on a background thread and reports the outcome to a
 * handler. run resolves the address with deviceIp and calls exchange; if the device answers with a
 * confirm token, run sends a second, confirming frame built around that token. deviceIp and
 * exchange are package-level, so Smart1GetInfoThread reuses them.
 */
package com.brilavel.smartknorns.commonutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import smartplug.JniC;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;

/**
 * 局域网 UDP 控制：把 cmd 发给设备，回复以 arg1=111（obj=回复）交给 handler，超时 arg1=112（obj=cmd）。
 * 一代设备（confirmBeforeCmd 不为空）先回令牌 (…%<令牌>%confirm)，再发 confirmBeforeCmd+令牌+confirmAfterCmd 确认。
 */
public class Smart1Thread extends Thread {

	/** 直连模式下设备热点地址的设置（系统属性），未设置时用 CommonMap 的地址 */
	private static final String DIRECTIP_PROPERTY = "smartknorns.directIp";
	static final int RECEIVE_TIMEOUT = 3000;
	/**
	 * Extra sends after the first, so one exchange makes up to 3 sends and waits about 9 seconds
	 * before it gives up.
	 */
	static final int RETRY = 2;

	private String cmd;
	private String confirmBeforeCmd;
	private String confirmAfterCmd;
	private Handler handler;
	private int port;
	private boolean isDirect;
	private Context ctx;
	private String ip;

	public Smart1Thread(String cmd, String confirmBeforeCmd, String confirmAfterCmd, Handler handler, int port, boolean isDirect, Context ctx) {
		this(cmd, confirmBeforeCmd, confirmAfterCmd, handler, port, isDirect, ctx, null);
	}

	public Smart1Thread(String cmd, String confirmBeforeCmd, String confirmAfterCmd, Handler handler, int port, boolean isDirect, Context ctx, String ip) {
		this.cmd = cmd;
		this.confirmBeforeCmd = confirmBeforeCmd;
		this.confirmAfterCmd = confirmAfterCmd;
		this.handler = handler;
		this.port = port;
		this.isDirect = isDirect;
		this.ctx = ctx;
		this.ip = ip;
	}

	@Override
	public void run() {
		String back = null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(deviceIp(ctx, cmd, isDirect, ip));
			back = exchange(socket, address, port, cmd);
			if (back != null && back.endsWith("%confirm") && confirmBeforeCmd != null && !"".equals(confirmBeforeCmd)) {
				// The token is the fourth %-separated field of the first reply; the handler then
				// gets the reply to the confirming frame, or 112 if that second exchange gets no
				// reply.
				back = exchange(socket, address, port, confirmBeforeCmd + back.split("%")[3] + confirmAfterCmd);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		if (handler != null) {
			Message msg = Message.obtain();
			msg.arg1 = back != null ? 111 : 112;
			// On 112, obj carries the original cmd rather than any partial reply.
			msg.obj = back != null ? back : cmd;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 设备地址：直连时为热点地址，否则为给定 ip，没有则按 cmd 第 1 段的 mac 从数据库取
	 */
	static String deviceIp(Context ctx, String cmd, boolean isDirect, String ip) {
		// cmd must contain at least one %, since its second field is the mac; without one, the
		// split throws and run reports 112.
		String mac = cmd.split("%")[1];
		if (isDirect) {
			// The system property, when set, replaces the default address for both generations.
			return System.getProperty(DIRECTIP_PROPERTY, DataUtil.checkMac(mac) == 1
					? CommonMap.DEVICEIP_GENERATION_1 : CommonMap.DEVICEIP_GENERATION_2);
		}
		if (ip == null || "".equals(ip)) {
			DeviceModel dm = DeviceDao.getDeviceByMac(ctx, mac);
			ip = dm.getIp();
		}
		return ip;
	}

	/**
	 * 发一帧并等回复，超时重发 RETRY 次，仍无回复返回 null
	 */
	static String exchange(DatagramSocket socket, InetAddress address, int port, String text) throws Exception {
		JniC jni = new JniC();
		byte[] data = jni.PackageSendData(text, text.length());
		socket.setSoTimeout(RECEIVE_TIMEOUT);
		for (int i = 0; i <= RETRY; i++) {
			socket.send(new DatagramPacket(data, data.length, address, port));
			// Replies longer than 1024 bytes are cut to the buffer size by DatagramPacket.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			// Only SocketTimeoutException triggers a resend; other errors propagate to the caller.
			try {
				socket.receive(packet);
				return jni.AnalyzeRecvData(buf, packet.getLength());
			} catch (java.net.SocketTimeoutException e) {
				// 重发
			}
		}
		return null;
	}
}
