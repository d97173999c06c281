/*
 * Writes a debug log line under CommonMap.LOGTAG_DEBUG; a null message is logged as "null".
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.util.Log;

public class LogUtil {

	/**
	 * 输出调试日志，context 可以为 null
	 */
	public static void logMsg(Context context, String msg) {
		Log.d(CommonMap.LOGTAG_DEBUG, String.valueOf(msg));
	}
}
