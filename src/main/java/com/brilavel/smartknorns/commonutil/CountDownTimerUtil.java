/*
 * Abstract CountDownTimer subclass that only passes on the total and interval in milliseconds;
 * subclasses supply onTick and onFinish.
 */
package com.brilavel.smartknorns.commonutil;

import android.os.CountDownTimer;

/**
 * 倒计时, 回调在创建它的线程 (主线程).
 */
public abstract class CountDownTimerUtil extends CountDownTimer {

	public CountDownTimerUtil(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
}
