/*
 * Menu for a lock's users that opens the register, delete or push-setting screens. Each is sent
 * the Session number and isPermission flag this screen was started with. The screen registers with
 * MyApplication's play list, so playExit closes it together with the play screens.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.allavel.ralrilor.R;
import com.ralrilor.application.MyApplication;

//锁用户管理：添加、删除、推送设置
public class UserMnangerActivity extends Activity {
	/**
	 * Stays -1 when the intent carries no Session, and -1 is forwarded as it is.
	 */
	private int Session = -1;
	private boolean isPermission = false;

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_mnanger);
		isPermission = getIntent().getBooleanExtra("isPermission", false);
		// When started with isPermission, the window shows over the keyguard, turns the screen on
		// and keeps it on while visible.
		if (isPermission) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		//连接断开时随播放界面一起关闭
		MyApplication.getInstance().addPlayActivity(this);
		Session = getIntent().getIntExtra("Session", -1);
	}

	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.user_manager_register:
			intent.setClass(this, LockUserRegisterActivity.class);
			break;
		case R.id.user_manager_del:
			intent.setClass(this, LockUserDelActivity.class);
			break;
		case R.id.user_manager_push:
			intent.setClass(this, LockPushManagerActivity.class);
			break;
		default:
			// Any other view does nothing.
			return;
		}
		intent.putExtra("Session", Session);
		intent.putExtra("isPermission", isPermission);
		startActivity(intent);
	}
}
