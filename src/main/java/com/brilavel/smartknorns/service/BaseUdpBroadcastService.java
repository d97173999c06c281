/*
 * Binds the listening socket once per service instance and hands it to a background thread, which
 * decodes each datagram with JniC and rebroadcasts it. Closing the socket in onDestroy is what
 * ends that thread.
 */
package com.brilavel.smartknorns.service;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import smartplug.JniC;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brilavel.smartknorns.commonutil.CommonMap;

/**
 * 局域网监听：接收设备发给手机的 UDP 报文（JniC 帧，端口 PORT），
 * 以广播 CommonMap.BASEBROADCASTNAME（extra "msgBody"）转给界面；
 * PLC 上报 (…%<mac>%<pwd>%…%plc) 且当前没有 PLC 配置框时发 "add_plc"（extra mac、pwd）
 */
public class BaseUdpBroadcastService extends Service {

	/** 手机接收设备报文的端口（设备的端口是 45398） */
	private static final int PORT = 45399;

	/** PLC 配置框是否正在显示 */
	public static boolean hasPLC = false;
	/** 正在配置的 PLC 的 mac */
	public static String tempPlcMac = "";

	private DatagramSocket socket;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The null check keeps repeated start commands from binding the port again; if binding
		// fails, socket stays null and the next start retries.
		if (socket == null) {
			try {
				socket = new DatagramSocket(PORT);
				listen(socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		super.onDestroy();
	}

	private void listen(final DatagramSocket s) {
		new Thread() {
			@Override
			public void run() {
				JniC jni = new JniC();
				// One 1024-byte buffer is reused for every packet; only packet.getLength() bytes
				// are decoded, and longer datagrams are cut to the buffer size.
				byte[] buf = new byte[1024];
				while (!s.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						s.receive(packet);
						String msg = jni.AnalyzeRecvData(buf, packet.getLength());
						String[] arr = msg.split("%");
						Intent intent;
						// A PLC report splits into exactly five parts; for example
						// "x%mac%pwd%y%plc" puts the MAC in part 1 and the password in part 2.
						// While hasPLC is set, such reports are dropped rather than rebroadcast.
						if (arr.length == 5 && "plc".equals(arr[4])) {
							if (hasPLC) {
								continue;
							}
							intent = new Intent("add_plc");
							intent.putExtra("mac", arr[1]);
							intent.putExtra("pwd", arr[2]);
						} else {
							intent = new Intent(CommonMap.BASEBROADCASTNAME);
							intent.putExtra("msgBody", msg);
						}
						sendBroadcast(intent);
					} catch (Exception e) {
						// socket 关闭时结束
					}
				}
			}
		}.start();
	}
}
