/*
 * Draws today's hourly counts as bars. mDraw takes the fourth %-separated field of a reply, parses
 * its #-separated numbers into a new array, swaps that array in and asks for a redraw with
 * postInvalidate, which is why it may run off the UI thread. onDraw reads that array once and
 * scales each bar against the largest count, never below 1, so all-zero data draws flat bars.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 时间轴柱状图: rt_ack 回复第 3 段为今天每小时的感应次数 (24 个数, # 分隔), 每小时一根柱.
 */
public class SuperBarChatView extends View {

	private int[] counts = new int[0];
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SuperBarChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 解析回复并重画 (可在任意线程调用). 回复格式不对时返回 false.
	 */
	public boolean mDraw(String backMsg, String type) {
		String[] fields = backMsg.split("%");
		if (fields.length < 4) {
			return false;
		}
		String[] items = fields[3].split("#");
		int[] c = new int[items.length];
		// Any empty or non-numeric item, including an empty fourth field, makes the call return
		// false and keeps the old chart.
		try {
			for (int i = 0; i < items.length; i++) {
				c[i] = Integer.parseInt(items[i].trim());
			}
		} catch (NumberFormatException e) {
			return false;
		}
		counts = c;
		postInvalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] c = counts;
		float d = getResources().getDisplayMetrics().density;
		float left = 10 * d, base = getHeight() - 20 * d, top = 10 * d;
		float unit = (getWidth() - 20 * d) / Math.max(c.length, 1);
		int max = 1;
		for (int n : c) {
			max = Math.max(max, n);
		}
		paint.setTextSize(10 * d);
		for (int i = 0; i < c.length; i++) {
			float x = left + i * unit;
			paint.setColor(Color.rgb(0, 160, 233));
			canvas.drawRect(x + unit / 4, base - (base - top) * c[i] / max, x + unit * 3 / 4, base, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(i + ":00", x, base + 14 * d, paint);
		}
		canvas.drawLine(left, base, getWidth() - 10 * d, base, paint);
	}
}
