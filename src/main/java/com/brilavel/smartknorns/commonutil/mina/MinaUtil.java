package com.brilavel.smartknorns.commonutil.mina;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import com.brilavel.smartknorns.commonutil.CommonMap;

/**
 * 向 Mina 服务器发一行文本（"命令:密文"），在后台线程连接
 */
public class MinaUtil {

	/** 等待回复的时间（秒），超过即超时 */
	public static final int RESPONSE_TIMEOUT = 10;

	public static void sendMsg(MinaHandler handler, String msg) {
		send(handler, msg, true);
	}

	public static void sendMsgWithNoResponse(MinaHandler handler, String msg) {
		send(handler, msg, false);
	}

	private static void send(final MinaHandler handler, final String msg, final boolean needResponse) {
		new Thread() {
			@Override
			public void run() {
				NioSocketConnector connector = new NioSocketConnector();
				try {
					connector.setConnectTimeoutMillis(RESPONSE_TIMEOUT * 1000);
					TextLineCodecFactory codec = new TextLineCodecFactory(Charset.forName("UTF-8"));
					// 设备多时 friend_ack 一行超过默认的 1024 字符
					codec.setDecoderMaxLineLength(1 << 20);
					connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
					connector.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, RESPONSE_TIMEOUT);
					connector.setHandler(handler);
					ConnectFuture cf = connector.connect(new InetSocketAddress(CommonMap.MINAHOST, CommonMap.MINAPORT));
					cf.awaitUninterruptibly();
					if (!cf.isConnected()) {
						handler.timeOut(null);
						return;
					}
					IoSession session = cf.getSession();
					if (needResponse) {
						session.write(msg);
					} else {
						session.setAttribute(MinaHandler.ANSWERED, true);
						session.write(msg).awaitUninterruptibly();
						session.closeNow();
					}
					session.getCloseFuture().awaitUninterruptibly();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					connector.dispose();
				}
			}
		}.start();
	}
}
