/*
 * Tests sending commands over XMPP to a device registered in Devices, both as a chat and as a
 * request that names a service. setUp starts the server, registers MAC and derives phoneMac from
 * the app's MAC address in lower-case dash form. It also registers events on the default EventBus,
 * and tearDown unregisters it so later tests keep no subscriber. Events collects each
 * XmppConnectionEvent message, which shows which path a reply took.
 */
package com.brilavel.smartknorns.commonutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.Devices;
import standin.StandIn;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.event.XmppConnectionEvent;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {
	static final String MAC = "28-d9-8a-00-42-9d";

	public static class Events {
		public List<String> got = new ArrayList<String>();

		/**
		 * This EventBus finds subscriber methods by the name onEvent, so the name must stay as it
		 * is.
		 */
		public void onEvent(XmppConnectionEvent e) {
			got.add(e.msg);
		}
	}

	Context ctx;
	Events events = new Events();
	String phoneMac;

	@Before
	public void setUp() {
		StandIn.start();
		Devices.put(MAC, 2, "nopassword");
		ctx = RuntimeEnvironment.getApplication();
		phoneMac = NetUtil.getMacAddress(ctx).replaceAll(":", "-").toLowerCase();
		EventBus.getDefault().register(events);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(events);
	}

	static void waitFor(List<?> list) throws InterruptedException {
		// Runs up to 200 rounds of 50 ms, about ten seconds, draining the main looper each time;
		// it returns quietly when time runs out and leaves the asserts to fail.
		for (int i = 0; i < 200 && list.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** 发给设备 JID 的 chat: 设备执行, 回复作为 XmppConnectionEvent 和 handler 的 what 0 / arg1 111 回来 */
	@Test
	public void chatToDeviceComesBack() throws Exception {
		final List<Message> posted = new ArrayList<Message>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(Message.obtain(msg));
			}
		};
		// run is called directly, so the send happens on the test thread and only the reply's
		// delivery needs waitFor.
		new Smart2Thread("wan_phone%" + phoneMac + "%nopassword%open%usb", MAC + "@devicehub.example", ctx,
				phoneMac, h, null, "", null).run();
		waitFor(posted);
		String reply = "wan_device%" + MAC + "%nopassword%open%uack";
		assertEquals("open", Devices.get(MAC, "usb"));
		assertEquals(1, events.got.size());
		assertEquals(reply, events.got.get(0));
		assertEquals(1, posted.size());
		assertEquals(0, posted.get(0).what);
		assertEquals(111, posted.get(0).arg1);
		assertEquals(reply, posted.get(0).obj);
	}

	/** 带 service 的请求走 MINA: 回复只交给 minaHandler */
	@Test
	public void namedServiceGoesOverMina() throws Exception {
		final List<Object> got = new ArrayList<Object>();
		MinaHandler mh = new MinaHandler(new MinaListener() {
			public void receiveMsg(Object message) {
				got.add(message);
			}
		}, null);
		XMPPUtil.getInstance(ctx).sendEncodeMessage(MAC + "@getDeviceStatus.device-hub.example",
				"wan_phone%" + MAC + "%nopassword%check%blue", ctx, null, "", null, "getDeviceStatus", mh);
		waitFor(got);
		assertEquals("wan_device%" + MAC + "%nopassword%close%blueack", got.get(0));
		// The service path raises no XmppConnectionEvent, so the reply goes only to the
		// MinaHandler.
		assertTrue(events.got.isEmpty());
	}
}
