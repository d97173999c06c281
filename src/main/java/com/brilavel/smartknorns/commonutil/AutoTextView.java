/*
 * TextView subclass with only the two-argument constructor, so instances come from layout
 * inflation of XML.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 状态栏文字 (定时和延时信息轮流显示).
 */
public class AutoTextView extends TextView {

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
