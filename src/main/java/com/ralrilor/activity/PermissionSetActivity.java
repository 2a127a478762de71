/*
 * Permission guide screen whose back bar closes it. Its two layout entries, routed through click
 * by view id, open the floating-window and notification help screens; any other view is ignored.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.allavel.ralrilor.R;

/**
 * 权限设置：悬浮窗和通知权限的设置指南
 */
public class PermissionSetActivity extends Activity {

	private LinearLayout titleback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_set);
		titleback = (LinearLayout) findViewById(R.id.v_back);
		titleback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Layout click handler of the two entries.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.permission_floatwindow:
			startActivity(new Intent(this, FloatWindowHelpActivity.class));
			break;
		case R.id.permission_notify:
			startActivity(new Intent(this, NotifyHelpActivity.class));
			break;
		default:break;
		}
	}
}
