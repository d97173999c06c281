/*
 * Part of the stand-in for the cloud server and the devices it relays to: the hex frames of the
 * air cleaner (55) and the foot tub (56), answered from the device's state (hardware is not
 * rebuilt). Request F1 B0 tt E0|E2 7 bytes cs FA; reply F1 + 17-byte status + cs + FA.
 */
package standin;

import java.util.Map;

/**
 * Holds a device's state in a map as hex byte strings keyed by SET55 or SET56, with put choosing
 * the key set by how many values it gets, alongside decimal aqi, run, MT, since and end values.
 * tick advances run time, air quality, water temperature and the timer shutdown by the time
 * elapsed since "since". answer checks a frame's length, type, end byte and byte sum, stores an E0
 * frame's setting bytes and rebuilds the status frame from the map.
 */
class Frames {
	/** 各字节的状态键. 55: 开关/负离子, 风速/模式, 定时开关, 定时小时; 56: 开关, 功能, 设定温度, 定时时, 定时分 */
	static final String[] SET55 = { "SS", "WM", "TS", "TT" };
	static final String[] SET56 = { "PP", "FF", "ST", "HH", "MM" };

	static void init(Map<String, String> d, int version) {
		if (version == 55) {
			put(d, "00", "20", "00", "00");
			d.put("aqi", "150");
			d.put("run", "0");
		} else if (version == 56) {
			put(d, "00", "08", "28", "00", "FF");
			d.put("MT", "25");
			d.put("WW", "00");
		}
	}

	static void put(Map<String, String> d, String... v) {
		String[] k = v.length == 4 ? SET55 : SET56;
		for (int i = 0; i < v.length; i++) {
			d.put(k[i], v[i]);
		}
	}

	static int b(Map<String, String> d, String k) {
		return Integer.parseInt(d.get(k), 16);
	}

	static String hex(int v) {
		return String.format("%02X", v & 0xFF);
	}

	static String sum(String hex) {
		int s = 0;
		for (int i = 0; i + 2 <= hex.length(); i += 2) {
			s += Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return hex(s);
	}

	static boolean power(Map<String, String> d) {
		return d.containsKey("SS") ? (b(d, "SS") & 1) == 1 : "01".equals(d.get("PP"));
	}

	static void setPower(Map<String, String> d, boolean on) {
		if (d.containsKey("SS")) {
			d.put("SS", hex(on ? b(d, "SS") | 1 : b(d, "SS") & ~1));
			d.put("TS", hex(b(d, "TS") & ~3));
		} else {
			d.put("PP", on ? "01" : "00");
			d.put("HH", "00");
			d.put("MM", "FF");
		}
		d.remove("end");
	}

	/** 按流逝的时间更新: 运行时间、空气质量、水温、定时到点关机 */
	static void tick(Map<String, String> d) {
		long now = System.currentTimeMillis();
		long dt = now - Long.parseLong(d.get("since"));
		d.put("since", "" + now);
		boolean on = power(d);
		if (d.containsKey("SS") && on) {
			d.put("run", "" + (Long.parseLong(d.get("run")) + dt));
			// 风越大, 空气变好越快
			d.put("aqi", "" + Math.max(10, Double.parseDouble(d.get("aqi")) - (b(d, "WM") >> 4) * dt / 10000.0));
		}
		if (d.containsKey("MT")) {
			// 水温每 5 秒向目标走 1 度 (关机时向室温)
			double mt = Double.parseDouble(d.get("MT"));
			int to = on ? b(d, "ST") : 25;
			double step = Math.min(Math.abs(to - mt), dt / 5000.0);
			d.put("MT", "" + (mt + (to > mt ? step : -step)));
		}
		if (on && d.containsKey("end") && now >= Long.parseLong(d.get("end"))) {
			setPower(d, false);
			if (d.containsKey("PP")) {
				d.put("MM", "00");
			}
		}
	}

	/** 一条 trans_req 帧的回答: 40 位状态帧, 或 nack */
	static String answer(Map<String, String> d, String frame) {
		int ver = Integer.parseInt(d.get("ver"));
		String type = ver == 55 ? "01" : ver == 56 ? "02" : "";
		if (frame.length() != 26 || !frame.startsWith("F1B0" + type) || !frame.endsWith("FA")
				|| !sum(frame.substring(0, 22)).equals(frame.substring(22, 24)) || type.length() == 0) {
			return "nack";
		}
		long now = System.currentTimeMillis();
		if ("E0".equals(frame.substring(6, 8))) {
			String[] k = ver == 55 ? SET55 : SET56;
			for (int i = 0; i < k.length; i++) {
				d.put(k[i], frame.substring(8 + 2 * i, 10 + 2 * i));
			}
			d.remove("end");
			if (ver == 55 && (b(d, "TS") & 1) == 1) {
				d.put("end", "" + (now + b(d, "TT") * 3600000L));
			} else if (ver == 56 && power(d) && b(d, "HH") * 60 + b(d, "MM") > 0) {
				d.put("end", "" + (now + (b(d, "HH") * 60 + b(d, "MM")) * 60000L));
			} else if (ver == 56) {
				d.put("MM", "FF");
			}
		}
		String body;
		if (ver == 55) {
			int wm = b(d, "WM");
			int aqi = (int) Double.parseDouble(d.get("aqi"));
			if ((wm & 0x0F) == 1) {
				// 自动模式: 风速跟空气质量档位
				wm = (aqi <= 50 ? 1 : aqi <= 129 ? 2 : aqi <= 199 ? 3 : 4) << 4 | 1;
			}
			long run = Long.parseLong(d.get("run"));
			int up = (int) (run / 60000);
			int hepa = (int) (run / 300000);
			body = "B001E1" + d.get("SS") + hex(wm) + d.get("TS")
					+ (d.containsKey("end") ? hex(left(d, 3600000L)) : "00") + hex(aqi) + hex(aqi >> 8)
					+ hex(up) + hex(up >> 8) + hex(up >> 16) + "0000" + hex(hepa) + hex(hepa >> 8) + "00";
		} else {
			String hh = d.get("HH"), mm = d.get("MM");
			if (d.containsKey("end")) {
				int m = left(d, 60000L);
				hh = hex(m / 60);
				mm = hex(m % 60);
			}
			body = "B002E1" + d.get("PP") + d.get("FF") + hex((int) Math.round(Double.parseDouble(d.get("MT")))) + d.get("ST") + hh + mm
					+ "00" + d.get("WW") + "0000000000" + "00";
		}
		return "F1" + body + sum("F1" + body) + "FA";
	}

	/** 定时还剩多少个 unit (向上取整) */
	static int left(Map<String, String> d, long unit) {
		if (!d.containsKey("end")) {
			return 0;
		}
		long ms = Long.parseLong(d.get("end")) - System.currentTimeMillis();
		return ms <= 0 ? 0 : (int) ((ms + unit - 1) / unit);
	}
}
