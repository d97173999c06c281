/*
 * Fills in the alternative header of an activity's layout: it sets the title and makes the back
 * button finish the activity. It shows the right button with its icon and listener only when
 * rightRes is given.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

/**
 * 红米头部: 标题, 返回键关闭页面, 可选的右边按钮.
 */
public class HMTitleUtil {

	public static void setTitle(String title, Integer rightRes, View.OnClickListener rightListener,
			final Activity activity) {
		TextView titleTv = (TextView) activity.findViewById(R.id.hongmi_header_title);
		titleTv.setText(title);
		activity.findViewById(R.id.hongmi_header_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		ImageButton right = (ImageButton) activity.findViewById(R.id.hongmi_header_rightbtn);
		if (rightRes != null) {
			right.setImageResource(rightRes);
			right.setVisibility(View.VISIBLE);
			right.setOnClickListener(rightListener);
		} else {
			// A null rightRes hides the button, and rightListener is then ignored.
			right.setVisibility(View.GONE);
		}
	}
}
