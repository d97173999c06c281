/*
 * Stand-in for the device protocol's native library (libJniC): a Java frame for the LAN UDP
 * protocol, used the same way by the app and by the stand-in device.
 * Frame: 0xAA 0x55, length (2 bytes, big endian), the UTF-8 text, checksum (sum of the text bytes).
 */
package smartplug;

import java.nio.charset.Charset;

public class JniC {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public byte[] PackageSendData(String text, int len) {
		byte[] data = text.substring(0, len).getBytes(UTF8);
		byte[] buf = new byte[data.length + 5];
		buf[0] = (byte) 0xAA;
		buf[1] = 0x55;
		buf[2] = (byte) (data.length >> 8);
		buf[3] = (byte) data.length;
		System.arraycopy(data, 0, buf, 4, data.length);
		buf[buf.length - 1] = sum(data, 0, data.length);
		return buf;
	}

	/** 解包，帧不对时返回 "" */
	public String AnalyzeRecvData(byte[] buf, int len) {
		if (len < 5 || buf[0] != (byte) 0xAA || buf[1] != 0x55) {
			return "";
		}
		int n = ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
		if (n + 5 > len || buf[4 + n] != sum(buf, 4, n)) {
			return "";
		}
		return new String(buf, 4, n, UTF8);
	}

	private static byte sum(byte[] b, int off, int n) {
		int s = 0;
		for (int i = off; i < off + n; i++) {
			s += b[i] & 0xFF;
		}
		return (byte) s;
	}
}
