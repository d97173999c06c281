/*
 * Toggle switch drawn as a rounded track with a round knob. A touch release goes through
 * performClick, which flips checked, redraws and reports the new state to the listener, while
 * setChecked changes the state and redraws without reporting. onMeasure asks for 52 x 30 dp unless
 * the parent imposes a size.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关按钮: 点击切换并回调 OnChangedListener; setChecked 只改状态不回调.
 */
public class SwitchButton extends View {

	public interface OnChangedListener {
		void OnChanged(SwitchButton wiperSwitch, boolean checkState);
	}

	private boolean checked;
	private OnChangedListener listener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public boolean getChecked() {
		return checked;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * d), widthMeasureSpec),
				resolveSize((int) (30 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		// With a height of 60 px the radius is 30, so the knob has radius 28 and sits at x = 30
		// when off and at w - 30 when on.
		float r = h / 2f;
		rect.set(0, 0, w, h);
		paint.setColor(checked ? Color.rgb(76, 217, 100) : Color.rgb(204, 204, 204));
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(checked ? w - r : r, r, r - 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		// Consuming every event while enabled is what lets ACTION_UP reach this view after
		// ACTION_DOWN; when disabled, nothing is consumed.
		return isEnabled();
	}

	/** 用户点击: 切换并回调 */
	@Override
	public boolean performClick() {
		checked = !checked;
		invalidate();
		listener.OnChanged(this, checked);
		return super.performClick();
	}
}
