package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 四档滑动选择: 松手时停在最近的档位并回调 onSlide(index); setInitialIndex 不回调.
 */
public class RangeSliderView extends View {

	public interface OnSlideListener {
		void onSlide(int index);
	}

	private static final int COUNT = 4;
	private int currentIndex;
	private float touchX = -1;
	private boolean isClick = true;
	private OnSlideListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSlideListener(OnSlideListener listener) {
		this.listener = listener;
	}

	public void setInitialIndex(int index) {
		currentIndex = index;
		invalidate();
	}

	public void setIsClick(boolean isClick) {
		this.isClick = isClick;
	}

	private float radius() {
		return getHeight() / 4f;
	}

	/** 第 i 档的横坐标 */
	private float xOf(int i) {
		float r = radius() * 2;
		return r + i * (getWidth() - 2 * r) / (COUNT - 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f, r = radius();
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(r / 2);
		canvas.drawLine(xOf(0), cy, xOf(COUNT - 1), cy, paint);
		for (int i = 0; i < COUNT; i++) {
			canvas.drawCircle(xOf(i), cy, r / 2, paint);
		}
		paint.setColor(isEnabled() ? Color.rgb(0, 160, 233) : Color.GRAY);
		canvas.drawCircle(touchX >= 0 ? touchX : xOf(currentIndex), cy, r, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isClick || !isEnabled()) {
			return false;
		}
		float x = Math.max(xOf(0), Math.min(xOf(COUNT - 1), event.getX()));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			touchX = x;
			break;
		case MotionEvent.ACTION_UP:
			touchX = -1;
			int index = 0;
			for (int i = 1; i < COUNT; i++) {
				if (Math.abs(xOf(i) - x) < Math.abs(xOf(index) - x)) {
					index = i;
				}
			}
			currentIndex = index;
			listener.onSlide(index);
			break;
		case MotionEvent.ACTION_CANCEL:
			touchX = -1;
			break;
		}
		invalidate();
		return true;
	}
}
