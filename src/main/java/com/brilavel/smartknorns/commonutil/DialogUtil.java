/*
 * Builds a full-screen PopupWindow from dialog_pop with a title, a message and a list driven by
 * the caller's adapter and click listener. The window is returned unshown, so the caller must show
 * and dismiss it.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.benteng.smartplugcronus.R;

public class DialogUtil {

	public static PopupWindow initPop(Context context,String titleStr,String messageStr,
			AdapterView.OnItemClickListener listener,ListAdapter adapter) {
		 
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_pop,null);
		
		PopupWindow dialogPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		// A background drawable is set so that outside touches can close the popup. Being
		// focusable lets it take key events such as Back.
		dialogPop.setBackgroundDrawable(new BitmapDrawable());
		dialogPop.setOutsideTouchable(true);
		dialogPop.setFocusable(true);
		
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView message = (TextView) view.findViewById(R.id.dialog_message);
		ListView dialog_list = (ListView) view.findViewById(R.id.dialog_list);
		dialog_list.setAdapter(adapter);
		title.setText(titleStr);
		message.setText(messageStr);
		dialog_list.setOnItemClickListener(listener);

		return dialogPop;
	}
}
