package com.brilavel.smartknorns.event;

/**
 * EventBus 事件: 云端 (XMPP) 收到的一条消息, msg 为解码后的文本.
 */
public class XmppConnectionEvent {
	public String msg;

	public XmppConnectionEvent(String msg) {
		this.msg = msg;
	}
}
