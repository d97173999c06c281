/*
 * Tests messaging over MINA, over the LAN threads and through EncryptUtil, with every reply
 * collected into got. The listener, the timeout and the handler all append to got, and the first
 * two also record in onMain whether they ran on the main looper. await drains the main looper
 * until got is no longer empty, then asserts that exactly one item arrived, so each test expects a
 * single reply. server registers two devices once for the class: MAC with version 50 and MAC1, an
 * 00:15 address, with version 1.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.session.IoSession;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.model.DeviceInfoModel;

/** MINA、局域网 UDP 和加密，经本机的替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	static final String MAC = "28-d9-8a-90-00-11";
	static final String MAC1 = "00:15:61:00:00:11";

	/**
	 * Filled by callbacks and never cleared, which works because JUnit creates a new instance for
	 * each test.
	 */
	final List<Object> got = new ArrayList<Object>();
	final List<Boolean> onMain = new ArrayList<Boolean>();

	MinaListener listener = new MinaListener() {
		public void receiveMsg(Object message) {
			onMain.add(Looper.myLooper() == Looper.getMainLooper());
			got.add(message);
		}
	};
	MinaResponseTimeOutListener timeOut = new MinaResponseTimeOutListener() {
		public void doWhenTimeOut(IoSession session) {
			onMain.add(Looper.myLooper() == Looper.getMainLooper());
			got.add("timeout");
		}
	};
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies the message, because the looper recycles the original once
			// handleMessage returns.
			got.add(Message.obtain(msg));
		}
	};

	@BeforeClass
	public static void server() throws Exception {
		standin.StandIn.start();
		standin.Devices.put(MAC, 50, "pw1");
		standin.Devices.put(MAC1, 1, "pw2");
	}

	void await(int seconds) throws Exception {
		// Each round sleeps 50 ms, so seconds * 20 rounds come to about the given time; await(8),
		// for example, tries up to 160 times.
		for (int i = 0; i < seconds * 20 && got.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, got.size());
	}

	@Test
	public void encodeDecode() throws Exception {
		String text = "wan_phone%28-d9-8a%密码%open%relay";
		String enc = EncryptUtil.minaEncode(text);
		// The encoded form uses only base64 characters, and decode accepts both the encoded text
		// and plain text, which it returns unchanged.
		assertTrue(enc.matches("[A-Za-z0-9+/=]+"));
		assertEquals(text, EncryptUtil.minaDecode(enc));
		assertEquals(text, EncryptUtil.decode(enc));
		assertEquals(text, EncryptUtil.decode(text));
	}

	@Test
	public void minaReplyArrivesDecodedOnMainThread() throws Exception {
		// Sets the event time the device reports, which then appears in the rt_new_ack reply.
		standin.Devices.event(MAC, "2024-05-01 10:00:01");
		MinaUtil.sendMsg(new MinaHandler(listener, timeOut),
				"queryRtNew:" + EncryptUtil.minaEncode("wan_phone%" + MAC + "%pw1%get_rt_data#0%rt_new_requst"));
		await(8);
		assertEquals("wan_server%" + MAC + "%pw1%2024-05-01 10:00:01%rt_new_ack", got.get(0));
		assertTrue(onMain.get(0));
	}

	@Test
	public void minaNoAnswerTimesOut() throws Exception {
		MinaUtil.sendMsg(new MinaHandler(listener, timeOut), "queryRtNew:"
				+ EncryptUtil.minaEncode("wan_phone%28-d9-8a-99-99-99%pw%get_rt_data#0%rt_new_requst"));
		// Waits five seconds past MinaUtil.RESPONSE_TIMEOUT so the timeout callback has time to
		// fire.
		await(MinaUtil.RESPONSE_TIMEOUT + 5);
		assertEquals("timeout", got.get(0));
		assertTrue(onMain.get(0));
	}

	/** 一代设备先回令牌，确认后执行；回复为 arg1 111，what 0 */
	@Test
	public void lanCommandWithConfirm() throws Exception {
		new Smart1Thread("wan_phone%" + MAC1 + "%pw2%close%brmode", "wan_phone%" + MAC1 + "%pw2%confirm#", "%brmode",
				handler, 45398, false, RuntimeEnvironment.getApplication(), "127.0.0.1").start();
		await(12);
		Message m = (Message) got.get(0);
		assertEquals(0, m.what);
		assertEquals(111, m.arg1);
		assertEquals("lan_device%" + MAC1 + "%pw2%close%back", m.obj);
		// br reading close shows that the command really ran after the token exchange.
		assertEquals("close", standin.Devices.get(MAC1, "br"));
	}

	@Test
	public void lanSilentAddressTimesOut() throws Exception {
		String cmd = "wan_phone%" + MAC + "%pw1%open%light";
		// With an empty confirm and suffix, sending to port 45390 ends in arg1 112 with the
		// original command as obj.
		new Smart1Thread(cmd, "", "", handler, 45390, false, RuntimeEnvironment.getApplication(), "127.0.0.1").start();
		await(15);
		Message m = (Message) got.get(0);
		assertEquals(0, m.what);
		assertEquals(112, m.arg1);
		assertEquals(cmd, m.obj);
	}

	/** 局域网设备信息：定时、延时、wifi、版本填进 DeviceInfoModel，arg1 113 */
	@Test
	public void lanDeviceInfo() throws Exception {
		// Seeds one timer and one delay on MAC1, so the parsed model can be compared field by
		// field.
		standin.Devices.set(MAC1, "timers", "alarm#1#y#1111100#n#2030-01-01-08:00:00#y#0#relay");
		standin.Devices.set(MAC1, "delay", "2030-01-01-09:00:00----y");
		String all = "wan_phone%" + MAC1 + "%pw2%";
		new Smart1GetInfoThread(all + "check#total%timer", handler, 45398, all, all + "check%brmode", false,
				RuntimeEnvironment.getApplication(), "127.0.0.1", null).start();
		await(12);
		Message m = (Message) got.get(0);
		assertEquals(113, m.arg1);
		DeviceInfoModel dif = (DeviceInfoModel) m.obj;
		assertNotNull(dif);
		assertEquals("2030-01-01-09:00:00----y", dif.getDelayTime());
		assertEquals(1, dif.getTimerListLength());
		assertEquals("alarm#1#y#1111100#n#2030-01-01-08:00:00#y#0#relay", dif.getTimerList()[0]);
		// br and soft are compared with whatever Devices holds, so no fixed value is assumed.
		assertEquals(standin.Devices.get(MAC1, "br"), dif.getBrState());
		assertEquals(standin.Devices.get(MAC1, "soft"), dif.getSoftV());
	}
}
