package com.brilavel.smartknorns.commonutil.mina;

import org.apache.mina.core.session.IoSession;

/**
 * Mina 请求超时无回复（主线程回调）
 */
public interface MinaResponseTimeOutListener {
	void doWhenTimeOut(IoSession session);
}
