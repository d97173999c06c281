package com.brilavel.smartknorns.commonutil;

import java.util.Arrays;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;

/**
 * 解析定时信息回复：第 3 段为 check#<relay|total>#<延时>#<wifi>#<设备时间>#<软件版本>#<硬件版本>#<迷你延时>#<是否显示迷你延时>
 * 后接 &<定时1>&<定时2>…（定时项以 "#" 分隔，如 alarm#1#y#1111100#n#2024-05-01-08:00:00#y#0#relay）。
 * 延时为 ""、allen_close 或 <yyyy-MM-dd-HH:mm:ss>----y|n。
 */
public class Smart2GetInfoUtil {

	/**
	 * 远程（timetask）回复转成 DeviceInfoModel；非直连时再经云端查 wifi(brmode) 和小夜灯状态，
	 * 回复 back / lack 由界面另行处理
	 */
	public static DeviceInfoModel getSmart2Info(Context ctx, String reply, String mac, String pwd, String allCmd, boolean isDirect, DeviceModel model) {
		DeviceInfoModel dif = parseInfo(reply);
		if (!isDirect) {
			String phoneMac = allCmd.split("%")[1];
			String userJID = mac + "@device-hub.example";
			new Smart2Thread(allCmd + "check%brmode", userJID, ctx, phoneMac, null, model, "", null).start();
			new Smart2Thread(allCmd + "check%light", userJID, ctx, phoneMac, null, model, "", null).start();
		}
		return dif;
	}

	/** 不是定时信息回复时返回 null */
	static DeviceInfoModel parseInfo(String reply) {
		String[] fields = reply.split("%");
		if (fields.length < 5 || !fields[3].startsWith("check#")) {
			return null;
		}
		String[] parts = fields[3].split("&");
		String[] h = parts[0].split("#", -1);
		DeviceInfoModel dif = new DeviceInfoModel();
		dif.setDelayTime(part(h, 2));
		dif.setBrState(part(h, 3));
		dif.setDeviceTime(part(h, 4));
		dif.setSoftV(part(h, 5));
		dif.setHardV(part(h, 6));
		// 迷你延时本身可能含 "#"，取第 7 段到倒数第 2 段
		StringBuilder mini = new StringBuilder();
		for (int i = 7; i < h.length - 1; i++) {
			mini.append(i > 7 ? "#" : "").append(h[i]);
		}
		dif.setMiniDelayStr(mini.toString());
		dif.setShowMiniDelay(h.length > 8 ? h[h.length - 1] : "");
		dif.setTimerList(Arrays.copyOfRange(parts, 1, parts.length));
		return dif;
	}

	private static String part(String[] parts, int i) {
		return parts.length > i ? parts[i] : "";
	}
}
