/*
 * Shows alert dialogs themed with NiceAlertDialog by wrapping the caller's context. Two helpers
 * show an info message with a single fixed-label button, and two showDialog overloads offer a
 * positive and a negative choice. None of them returns the dialog, so callers can't dismiss it
 * themselves; tapping a button closes it.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.benteng.smartplugcronus.R;

public class AlertUtil {

	public static void nomalAlert(String title, String info, Context context) {
		Dialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
				context, R.style.NiceAlertDialog)).setTitle(title).setMessage(info)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		alertDialog.show();
	}
	
	public static void showDialog(Context context,String title,String message,DialogInterface.OnClickListener listen){
		new AlertDialog.Builder(new ContextThemeWrapper(
				context, R.style.NiceAlertDialog))
		               .setTitle(title)
		               .setMessage(message)
		               .setPositiveButton(context.getResources().getString(R.string.yes), listen)
		               .setNegativeButton(context.getResources().getString(R.string.no), null)
		               .show();
	}
	
	public static void showDialog(Context context,String title,String message,String yes,String no,DialogInterface.OnClickListener listenYes,DialogInterface.OnClickListener listenNo){
		new AlertDialog.Builder(new ContextThemeWrapper(
				context, R.style.NiceAlertDialog))
		               .setTitle(title)
		               .setMessage(message)
		               .setPositiveButton(yes, listenYes)
		               .setNegativeButton(no, listenNo)
		               .show();
	}

	public static void lightAlert(String title, String info, Context context) {
		// Builds the same dialog as nomalAlert, with the same single button.
		Dialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
				context, R.style.NiceAlertDialog)).setTitle(title).setMessage(info)
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		alertDialog.show();
	}
}
