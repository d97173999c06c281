/*
 * Seeds four devices and walks from the launcher to MainActivity within 20 s. It then prints every
 * visible non-empty text and renders the main window into a 480x800 PNG. Native graphics mode
 * makes draw produce real pixels.
 */
package com.brilavel.smartknorns;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * 应用的启动（不是测试）：mvn -Pstart test 运行它。启动替身服务器，从启动页走到主界面，
 * 打印主界面上的文字，并把画面存为 target/start-main.png。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppRunner.seed(RuntimeEnvironment.getApplication(),
				new Object[] { "28-d9-8a-10-00-01", "加湿器", 50 },
				new Object[] { "28-d9-8a-10-00-02", "插座", 2 },
				new Object[] { "28-d9-8a-10-00-03", "空气净化器", 55 },
				new Object[] { "28-d9-8a-10-00-04", "足浴盆", 56 });
		Activity main = AppRunner.startFromLauncher(MainActivity.class, 20000);
		View decor = main.getWindow().getDecorView();
		System.out.println("== reached " + main.getClass().getName());
		printTexts(decor);
		// Measuring and laying out at exactly 480x800 gives the decor view a size, so draw fills
		// the whole bitmap.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start-main.png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== saved target/start-main.png");
	}

	private static void printTexts(View v) {
		// Anything not VISIBLE (invisible or gone) is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			// Depth-first in child order, so texts print in layout order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
