/*
 * Forwards straight to MainActivity and finishes itself, so it leaves the back stack and never
 * sets a layout of its own.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilavel.smartknorns.MainActivity;

/**
 * 登录或注册页：进入主界面
 */
public class LoginOrRegistActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
