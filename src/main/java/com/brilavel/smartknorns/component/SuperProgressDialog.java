/*
 * Progress dialog that closes itself after a delay. setTimeOut posts one task on the main-thread
 * handler, and that task calls the listener and dismisses only if the dialog is still showing.
 * dismiss cancels the pending task, so no callback fires after a close.
 */
package com.brilavel.smartknorns.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 带超时的进度框: 到时仍在显示则回调 OnTimeOutListener 并自行关闭.
 */
public class SuperProgressDialog extends ProgressDialog {

	public interface OnTimeOutListener {
		void onTimeOut(SuperProgressDialog dialog);
	}

	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable timeOutTask;

	public SuperProgressDialog(Context context) {
		super(context);
	}

	/** 开始计时, 在主线程回调 */
	public void setTimeOut(long timeOut, final OnTimeOutListener listener) {
		// Only the latest timeout stays pending; calling setTimeOut again replaces the earlier
		// one.
		handler.removeCallbacks(timeOutTask);
		timeOutTask = new Runnable() {
			public void run() {
				if (isShowing()) {
					listener.onTimeOut(SuperProgressDialog.this);
					dismiss();
				}
			}
		};
		handler.postDelayed(timeOutTask, timeOut);
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(timeOutTask);
		super.dismiss();
	}
}
