package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.os.Handler;

import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.database.model.DeviceModel;

/**
 * 经云端发一条命令 (XMPPUtil). run() 不阻塞, 可直接在 UI 线程调用.
 */
public class Smart2Thread extends Thread {
	private String cmd;
	private String userJID;
	private Context ctx;
	private String phoneMac;
	private Handler handler;
	private DeviceModel model;
	private String service;
	private MinaHandler minaHandler;

	public Smart2Thread(String cmd, String userJID, Context ctx, String phoneMac, Handler handler,
			DeviceModel model, String service, MinaHandler minaHandler) {
		this.cmd = cmd;
		this.userJID = userJID;
		this.ctx = ctx;
		this.phoneMac = phoneMac;
		this.handler = handler;
		this.model = model;
		this.service = service;
		this.minaHandler = minaHandler;
	}

	@Override
	public void run() {
		XMPPUtil.getInstance(ctx).sendEncodeMessage(userJID, cmd, ctx, handler, phoneMac, model, service, minaHandler);
	}
}
