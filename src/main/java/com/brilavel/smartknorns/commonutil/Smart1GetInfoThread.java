/*
 * Runs a two-step UDP query on one socket: it sends cmd and parses the reply into a
 * DeviceInfoModel, and only if that works does it send brCmd to fill in the wifi state. Address
 * resolution and each send-and-wait step reuse deviceIp and exchange from Smart1Thread.
 */
package com.brilavel.smartknorns.commonutil;

import java.net.DatagramSocket;
import java.net.InetAddress;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;

/**
 * 局域网查设备信息：定时信息 (cmd，含延时、版本等)，再查 wifi 状态 (brCmd)，
 * 结果以 arg1=113，obj=DeviceInfoModel（定时信息无回复时为 null）交给 handler，只发一次
 */
public class Smart1GetInfoThread extends Thread {

	private String cmd;
	private Handler handler;
	private int port;
	private String brCmd;
	private boolean isDirect;
	private Context ctx;
	private String ip;

	public Smart1GetInfoThread(String cmd, Handler handler, int port, String allCmd, String brCmd, boolean isDirect, Context ctx, DeviceModel model) {
		// Takes the address from the model; allCmd and the model itself are not kept.
		this(cmd, handler, port, allCmd, brCmd, isDirect, ctx, model.getIp(), model);
	}

	public Smart1GetInfoThread(String cmd, Handler handler, int port, String allCmd, String brCmd, boolean isDirect, Context ctx, String ip, DeviceModel model) {
		this.cmd = cmd;
		this.handler = handler;
		this.port = port;
		this.brCmd = brCmd;
		this.isDirect = isDirect;
		this.ctx = ctx;
		this.ip = ip;
	}

	@Override
	public void run() {
		DeviceInfoModel dif = null;
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			InetAddress address = InetAddress.getByName(Smart1Thread.deviceIp(ctx, cmd, isDirect, ip));
			String back = Smart1Thread.exchange(socket, address, port, cmd);
			if (back != null) {
				dif = Smart2GetInfoUtil.parseInfo(back);
			}
			if (dif != null) {
				back = Smart1Thread.exchange(socket, address, port, brCmd);
				if (back != null && back.endsWith("back")) {
					// The state is the fourth %-separated field: a reply with the fields a, b, c,
					// s, back yields s.
					dif.setBrState(back.split("%")[3]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		// Sent even after an exception, so the handler gets exactly one 113 message; handler must
		// not be null.
		Message msg = Message.obtain();
		msg.arg1 = 113;
		msg.obj = dif;
		handler.sendMessage(msg);
	}
}
