/*
 * A daemon thread accepts sockets and hands each one to a Conn thread. In Conn, next splits the
 * input into tags and text runs, run counts nesting depth to gather each top-level stanza, and
 * handle answers it. The auth stanza sets user and authed, which switch the features offered on
 * the next stream open. bind sets jid, which becomes the to address of chat replies.
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.brilavel.smartknorns.commonutil.EncryptUtil;

/**
 * Part of the stand-in for the cloud server: its XMPP front (port 5222).
 * Just enough of RFC 6120/6121 for the app's client library: stream, SASL PLAIN (any
 * credentials, the user is the local part), resource binding, session, empty roster,
 * presence ignored. A chat to a JID whose local part is a device mac (any domain) goes to
 * Devices.answer; the device's reply comes back to the phone as a chat from that JID.
 */
public class XmppFront {
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static ServerSocket server;
	private static int streamIds;

	public static synchronized void start(int port) {
		if (server != null) {
			return;
		}
		try {
			server = new ServerSocket(port);
		} catch (BindException e) {
			// 端口已被占用: 服务已在运行 (另一个类加载器或进程)
			return;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Thread t = new Thread("xmpp-front") {
			@Override
			public void run() {
				while (true) {
					try {
						new Conn(server.accept()).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static String attr(String tag, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=['\"]([^'\"]*)['\"]").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	static String text(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** 一个客户端连接, 逐个读出顶层 stanza 并应答 */
	static class Conn extends Thread {
		private Socket socket;
		private Reader in;
		private Writer out;
		private int ahead = -2;
		private String domain = "localhost";
		private String user = "";
		private String jid;
		private boolean authed;

		Conn(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				in = new InputStreamReader(socket.getInputStream(), Charset.forName("UTF-8"));
				out = new OutputStreamWriter(socket.getOutputStream(), Charset.forName("UTF-8"));
				StringBuilder stanza = new StringBuilder();
				int depth = 0;
				String t;
				while ((t = next()) != null) {
					if (t.startsWith("<?")) {
						continue;
					} else if (t.startsWith("<stream:stream")) {
						open(t);
						continue;
					} else if (t.startsWith("</stream:stream")) {
						send("</stream:stream>");
						break;
					} else if (depth == 0 && !t.startsWith("<")) {
						continue; // 空白保活
					}
					stanza.append(t);
					if (t.startsWith("</")) {
						depth--;
					} else if (t.startsWith("<") && !t.endsWith("/>")) {
						depth++;
					}
					if (depth == 0) {
						handle(stanza.toString());
						stanza.setLength(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/** 下一个标签 "<...>" 或一段文本; 流结束时 null */
		private String next() throws IOException {
			int c = ahead != -2 ? ahead : in.read();
			ahead = -2;
			if (c == -1) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			sb.append((char) c);
			// A tag ends at the first '>', so unlike an XML parser this does not accept a '>'
			// inside an attribute value, and text and attr return content with entities left
			// unexpanded.
			if (c == '<') {
				while ((c = in.read()) != -1) {
					sb.append((char) c);
					if (c == '>') {
						return sb.toString();
					}
				}
				return null;
			}
			while ((c = in.read()) != -1 && c != '<') {
				sb.append((char) c);
			}
			ahead = c;
			return sb.toString();
		}

		private void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		private void open(String tag) throws IOException {
			if (attr(tag, "to") != null) {
				domain = attr(tag, "to");
			}
			String features = authed
					? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
							+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'><optional/></session>"
					: "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>";
			send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams' id='s" + (++streamIds) + "' from='"
					+ domain + "' version='1.0' xml:lang='en'><stream:features>" + features + "</stream:features>");
		}

		private void handle(String xml) throws Exception {
			String head = xml.substring(0, xml.indexOf('>') + 1);
			if (xml.startsWith("<auth")) {
				// PLAIN: authzid \0 authcid \0 password
				String plain = new String(java.util.Base64.getDecoder().decode(text(xml, "auth").trim()), "UTF-8");
				user = plain.split("\0")[1];
				authed = true;
				send("<success xmlns='" + SASL + "'/>");
			} else if (xml.startsWith("<iq")) {
				iq(xml, attr(head, "id"), attr(head, "type"));
			} else if (xml.startsWith("<message") && "chat".equals(attr(head, "type"))) {
				String to = attr(head, "to").split("/")[0];
				String body = text(xml, "body");
				if (body == null) {
					return;
				}
				String reply = Devices.answer(EncryptUtil.minaDecode(body), to.split("@")[0]);
				if (reply != null) {
					send("<message from='" + to + "' to='" + jid + "' type='chat' id='r" + System.nanoTime()
							+ "'><body>" + EncryptUtil.minaEncode(reply) + "</body></message>");
				}
			}
			// presence 等其他的忽略
		}

		private void iq(String xml, String id, String type) throws IOException {
			if (!"get".equals(type) && !"set".equals(type)) {
				return;
			}
			String result = "<iq type='result' id='" + id + "'";
			if (xml.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
				String res = text(xml, "resource");
				jid = user + "@" + domain + "/" + (res == null ? "phone" : res);
				send(result + "><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + jid + "</jid></bind></iq>");
			} else if (xml.contains("jabber:iq:roster") && "get".equals(type)) {
				send(result + "><query xmlns='jabber:iq:roster'/></iq>");
			} else {
				send(result + "/>"); // session 等
			}
		}
	}
}
