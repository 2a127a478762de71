/*
 * A transparent activity that wakes the screen above the keyguard, sets its result straight away
 * and closes itself half a second later.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * 透明界面：灭屏时点亮屏幕并显示在锁屏之上，返回tag=true后关闭
 */
public class PlayAlphaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// The result is set before the delay, so the caller receives tag=true even if the screen
		// is closed earlier, for example by back.
		setResult(RESULT_OK, new Intent().putExtra("tag", true));
		//窗口显示后再关闭，屏幕才会点亮
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 500);
	}
}
