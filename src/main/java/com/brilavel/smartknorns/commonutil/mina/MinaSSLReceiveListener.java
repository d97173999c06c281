package com.brilavel.smartknorns.commonutil.mina;

/**
 * SSL 通道消息监听
 */
public interface MinaSSLReceiveListener {
	void doReceive(String msg);
}
