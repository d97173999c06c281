package com.brilavel.smartknorns.commonutil.mina;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import android.os.Handler;
import android.os.Looper;

import com.brilavel.smartknorns.commonutil.EncryptUtil;

/**
 * 每次请求一个会话：收到回复交给 MinaListener，会话结束仍无回复则交给 MinaResponseTimeOutListener，都在主线程
 */
public class MinaHandler extends IoHandlerAdapter {

	static final String ANSWERED = "answered";

	private MinaListener listener;
	private MinaResponseTimeOutListener timeOutListener;
	private boolean decode = true;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public MinaHandler() {
	}

	public MinaHandler(MinaListener listener, MinaResponseTimeOutListener timeOutListener) {
		this.listener = listener;
		this.timeOutListener = timeOutListener;
	}

	public MinaHandler(MinaListener listener, MinaResponseTimeOutListener timeOutListener, boolean decode) {
		this(listener, timeOutListener);
		this.decode = decode;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		session.setAttribute(ANSWERED, true);
		final String msg = decode ? EncryptUtil.decode(message.toString()) : message.toString();
		if (listener != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					try {
						listener.receiveMsg(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		session.closeNow();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		cause.printStackTrace();
		session.closeNow();
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (!session.containsAttribute(ANSWERED)) {
			timeOut(session);
		}
	}

	/** 没有等到回复 */
	void timeOut(final IoSession session) {
		if (timeOutListener != null) {
			mainHandler.post(new Runnable() {
				public void run() {
					try {
						timeOutListener.doWhenTimeOut(session);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
