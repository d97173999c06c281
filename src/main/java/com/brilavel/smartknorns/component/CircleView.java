package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环显示: 设备开着时圆环上的弧不停转动.
 */
public class CircleView extends View {

	private boolean isDraw;
	private int angle;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/** true: 开始(继续)转动; false: 停止 */
	public void stopDraw(boolean draw) {
		isDraw = draw;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 30f + 1;
		paint.setStrokeWidth(stroke);
		rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.argb(80, 255, 255, 255));
		canvas.drawOval(rect, paint);
		if (isDraw) {
			paint.setColor(Color.WHITE);
			canvas.drawArc(rect, angle, 90, false, paint);
			angle = (angle + 6) % 360;
			postInvalidateDelayed(40);
		}
	}
}
