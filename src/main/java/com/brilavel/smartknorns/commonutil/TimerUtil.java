package com.brilavel.smartknorns.commonutil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.brilavel.smartknorns.database.model.TimerModel;

/**
 * 定时相关的时间处理.
 * 定时项: alarm#id#启用(y/n)#星期(7位, 周一到周日, 1=重复; 否则只执行一次)#..#yyyy-M-d-HH:mm:ss#打开(y)/关闭#..
 */
public class TimerUtil {

	private static final String[] WEEK = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	/** 设备时间 "0800" 显示为 "08:00"; 已带冒号的原样返回 */
	public static String getTime(String time) {
		if (time == null || time.contains(":") || time.length() != 4) {
			return time;
		}
		return time.substring(0, 2) + ":" + time.substring(2);
	}

	/** 最近一次要执行的定时, 没有则返回 null */
	public static TimerModel getMinTime(String[] timeList) {
		long now = System.currentTimeMillis();
		long min = Long.MAX_VALUE;
		String[] minTimer = null;
		for (String timer : timeList) {
			String[] t = timer == null ? new String[0] : timer.split("#");
			if (t.length < 7 || !"y".equals(t[2])) {
				continue;
			}
			long next = nextTime(t[3], t[5], now);
			if (next > 0 && next < min) {
				min = next;
				minTimer = t;
			}
		}
		if (minTimer == null) {
			return null;
		}
		String w = minTimer[3];
		String week = "";
		if (!isRepeat(w)) {
			week = "一次";
		} else if ("1111111".equals(w)) {
			week = "每天";
		} else {
			for (int i = 0; i < 7; i++) {
				week += w.charAt(i) == '1' ? WEEK[i] : "";
			}
		}
		TimerModel tm = new TimerModel();
		tm.setWeek(week + " ");
		tm.setTime(new SimpleDateFormat("HH:mm").format(new Date(min)) + " ");
		tm.setState("y".equals(minTimer[6]) ? "打开" : "关闭");
		tm.setDataTime(minTimer[5]);
		return tm;
	}

	private static boolean isRepeat(String week) {
		return week.length() == 7 && week.contains("1");
	}

	/** 下次执行的毫秒数; 已过期的一次性定时返回 0 */
	private static long nextTime(String week, String dataTime, long now) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-M-d-HH:mm:ss").parse(dataTime));
		} catch (Exception e) {
			return 0;
		}
		if (!isRepeat(week)) {
			return c.getTimeInMillis() > now ? c.getTimeInMillis() : 0;
		}
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		day.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
		day.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		day.set(Calendar.SECOND, c.get(Calendar.SECOND));
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 8; i++) {
			// Calendar 的周日是 1, 换成周一为 0
			int w = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			if (day.getTimeInMillis() > now && week.charAt(w) == '1') {
				return day.getTimeInMillis();
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return 0;
	}
}
