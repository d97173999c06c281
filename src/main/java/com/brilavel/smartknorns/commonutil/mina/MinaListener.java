package com.brilavel.smartknorns.commonutil.mina;

/**
 * Mina 回复监听（主线程回调，收到的是解密后的文本）
 */
public interface MinaListener {
	void receiveMsg(Object message);
}
