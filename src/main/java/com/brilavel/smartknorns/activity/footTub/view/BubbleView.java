/*
 * Animates translucent bubbles that rise from the bottom edge of the view and split when tapped. A
 * background thread from DrawBubble runs randomBub, which adds a random bubble every 200–600 ms
 * until the shared listBubble holds numBubble items, then idles until the count drops. onDraw
 * moves and paints each bubble and drops those that leave the view, while onTouchEvent replaces a
 * tapped bubble with two smaller ones. All three lock listBubble, and the radius range is only set
 * once the first onDraw has run.
 */
package com.brilavel.smartknorns.activity.footTub.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.benteng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BubbleView extends View {
	private Context mContext;

	private Paint paint;// 画笔
	private List<Bubble> listBubble;// 气泡集合
	/**
	 * Volatile because the generator thread polls it on every pass while other threads change it
	 * through setStart; false ends randomBub.
	 */
	private volatile boolean isStart = true;// 是否开始标志
	/**
	 * Set by the generator when the list is full; while set, the loop only polls every 10 ms.
	 */
	private boolean isPause;// 暂停标志
	private Random random;// 取随机数
	private int width;// 当前控件宽
	private int height;// 当前控件高
	private int numBubble = 50;// 气泡数目
	private float maxRadiusPercent = 0.3f;// 气泡最大半径（占控件高度）
	private float maxRadius;// 气泡最大半径（px）
	private float minRadiusPercent = 0.1f;// 气泡最小半径（占控件高度）
	private float minRadius;// 气泡最小半径（px）
	private boolean isInitialized;// 是否已初始化
	Thread thread;

	public BubbleView(Context context) {
		super(context);
		init(context);
	}

	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BubbleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	@TargetApi(21)
	public BubbleView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		isInitialized = false;
		isPause = false;
		paint = new Paint();
		paint.setAntiAlias(true);// 消除锯齿
		random = new Random();
		listBubble = new ArrayList<Bubble>(numBubble);
	}

	/**
	 * 跟据气泡区域高度更新气泡半径范围
	 * 
	 * @param mheight
	 *            气泡区域高度
	 */
	private void updateValue(int mheight) {
		// Radii scale with one twentieth of the height taken as dp: a height of 800 px gives 40,
		// so maxRadius is dpToPx(12) and minRadius dpToPx(4), i.e. 24 and 8 px at density 2.
		int height = mheight / 20;
		maxRadius = dpToPx(mContext, height * maxRadiusPercent);
		minRadius = dpToPx(mContext, height * minRadiusPercent);
	}

	/**
	 * 随机产生气泡
	 */
	private void randomBub() {
		while (isStart) {
			if (isPause) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Generation resumes once onDraw has brought the list below its cap.
				isPause = !(listBubble.size() < numBubble);
				continue;
			}

			try {
				Thread.sleep((random.nextInt(3) + 1) * 200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Bubble bubble = new Bubble();
			// nextInt needs a positive bound, so maxRadius must exceed minRadius by at least one
			// pixel; with 24 and 8 px the radius is 8 to 23.
			float radius = random.nextInt((int) (maxRadius - minRadius))
					+ minRadius;// 半径
			while (radius == 0f) {
				radius = random.nextInt((int) (maxRadius - minRadius))
						+ minRadius;
			}
			// Horizontal drift lies in (-0.5, 0.5), doubled below to (-1, 1); vertical speed lies
			// in [1, 5) pixels per frame.
			float speedX = random.nextFloat() - 0.5f;// x方向速度
			while (speedX == 0f) {
				speedX = random.nextFloat() - 0.5f;
			}
			float speedY = random.nextFloat() * 5;// y方向速度
			while (speedY < 1f) {
				speedY = random.nextFloat() * 5;
			}

			bubble.setRadius(radius);
			bubble.setSpeedX(speedX * 2);
			bubble.setSpeedY(speedY);
			// Starts on the bottom edge, horizontally between width/6 and 5·width/6.
			bubble.setX(width
					/ 2
					+ width
					/ 3
					* ((random.nextInt(2) > 0 ? 1 : -1) * random
							.nextFloat()));
			bubble.setY(height);
			synchronized (listBubble) {
				// The cap is checked under the lock because a tap may have added bubbles since the
				// last check.
				if (listBubble.size() < numBubble ) {
					listBubble.add(bubble);
					isPause = false;
				} else {
					isPause=true;
				}
			}

		}

	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	public boolean getStart() {
		return isStart;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float downX=event.getX();
		float downY=event.getY();
		Bubble iBubble=null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			synchronized (listBubble) {
				for (Bubble bubble : listBubble) {
					float bX = bubble.getX();
					float bY = bubble.getY();
					float bRadius = bubble.getRadius();
					// The hit test uses the bubble's bounding square rather than its circle, and
					// takes the first match in list order.
					if ((downX >= bX - bRadius && downX <= bX + bRadius)
							&& (downY >= bY - bRadius && downY <= bY + bRadius)) {
						iBubble = bubble;
						break;
					}
				}
				if (iBubble != null ) {
					// Only bubbles of radius 10 px or more split, and only below the cap; removing
					// one and adding two keeps the size at most numBubble.
					if(iBubble.getRadius() >= 10 && listBubble.size()<numBubble){
						float iX = iBubble.getX();
						float iY = iBubble.getY();
						float iSpeedX = iBubble.getSpeedX() * 1.5f;
						float iSpeedY = iBubble.getSpeedY() * 1.5f;
						float iRadius = iBubble.getRadius() / 2f;
						
						Bubble b1 = new Bubble();
						b1.setRadius(iRadius);
						// For a radius-20 bubble at x 100 this gives two radius-10 bubbles at x 90
						// and 110, the left one moving left and the right one moving right, both
						// at 1.5 times the original speed.
						b1.setX(iX - iRadius);
						b1.setY(iY);
						b1.setSpeedX(iSpeedX > 0 ? -iSpeedX : iSpeedX);
						b1.setSpeedY(iSpeedY);
						
						Bubble b2 = new Bubble();
						b2.setRadius(iRadius);
						b2.setX(iX + iRadius);
						b2.setY(iY);
						b2.setSpeedX(iSpeedX > 0 ? iSpeedX : -iSpeedX);
						b2.setSpeedY(iSpeedY);
						
						listBubble.remove(iBubble);
						listBubble.add(b1);
						listBubble.add(b2);
					}
				}
			}
			break;
		default:
			break;
		}
		// Consumes every event so the view keeps receiving the gesture through ACTION_UP.
		return true;
	}
	
	/**
	 * Returns an unstarted thread; the caller must start it.
	 */
	public Thread DrawBubble() {
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (isStart) {
					randomBub();

				} else {
					thread.interrupt();
					thread = null;
				}
			}
		});
		return thread;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Size is captured on the first draw because getWidth and getHeight are zero before
		// layout.
		if (!isInitialized) {
			isInitialized = true;
			width = getWidth();
			height = getHeight();
			updateValue(height);
		}
		List<Bubble> delList = new ArrayList<Bubble>();
		int i = 0;
		synchronized (listBubble) {
			for (Bubble bubble : listBubble) {
				float bX = bubble.getX();
				float bY = bubble.getY();
				float speedX = bubble.getSpeedX();
				float speedY = bubble.getSpeedY();
				float bRadius = bubble.getRadius();
				// A bubble is dropped once its next step would carry it fully past the top or
				// either side.
				if (bY - speedY <= -bRadius || bX + speedX <= -bRadius
						|| bX + speedX >= width + bRadius) {
					// Removals are applied after the loop, since removing inside the for-each
					// would throw ConcurrentModificationException.
					delList.add(bubble);
					continue;
				}
				i = listBubble.indexOf(bubble);
				bubble.setX(bX + speedX);
				bubble.setY(bY - speedY);

				listBubble.set(i, bubble);

				// Paints the bubble at its position before this frame's move, with a gradient from
				// transparent at the centre to white_transparent at the rim.
				paint.setShader(new RadialGradient(bX, bY, bRadius,
						getResources().getColor(R.color.transparent), getResources()
								.getColor(R.color.white_transparent), Shader.TileMode.CLAMP));// 环形填充
				canvas.drawCircle(bX, bY, bRadius, paint);
			}

			listBubble.removeAll(delList);// 移除移出控件的气泡
		}

	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px
	 */
	static int dpToPx(Context context, float dp) {
		// Truncates toward zero: 12 dp at density 2.75 gives 33 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale);
	}

}
