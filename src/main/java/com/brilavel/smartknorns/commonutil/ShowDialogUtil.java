/*
 * Builds, shows and returns a progress dialog that the Back key cannot cancel, and sets its
 * timeout after the dialog is shown.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;

import com.brilavel.smartknorns.component.SuperProgressDialog;

public class ShowDialogUtil {

	/**
	 * 显示一个不可取消的进度框, timeOut 毫秒后仍在显示则回调 listener 并关闭.
	 */
	public static SuperProgressDialog showSuperProgressDiaglog(Context context, String title,
			String message, int timeOut, SuperProgressDialog.OnTimeOutListener listener) {
		SuperProgressDialog dialog = new SuperProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setTimeOut(timeOut, listener);
		return dialog;
	}
}
