/*
 * Menu screen for one device's unlock key. Each of the three entries opens its own activity and
 * passes on the device's list position received in the intent. The back entry, like any other view
 * routed here, just closes the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.allavel.ralrilor.R;

/**
 * 开锁密码管理: set, change or delete the app unlock key of one device.
 */
public class LockMnangerActivity extends Activity implements View.OnClickListener {
	private int position;//设备在列表中的位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lock_mnanger);
		// getExtras() must not be null, so callers must send an extras bundle; a missing
		// "position" key reads as 0.
		position = getIntent().getExtras().getInt("position");
		findViewById(R.id.lockmanager_v_back).setOnClickListener(this);
		findViewById(R.id.lockmanager_v_set).setOnClickListener(this);
		findViewById(R.id.lockmanager_v_alter).setOnClickListener(this);
		findViewById(R.id.lockmanager_v_delete).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.lockmanager_v_set:
			intent.setClass(this, LockPwdActivity.class);
			break;
		case R.id.lockmanager_v_alter:
			intent.setClass(this, LockReAltActivity.class);
			break;
		case R.id.lockmanager_v_delete:
			intent.setClass(this, LockPwdDelActivity.class);
			break;
		// Back and any id not listed above end up here, closing the screen without starting
		// anything.
		default:
			finish();
			return;
		}
		// Only the position is forwarded; the target screens look up the device by it.
		intent.putExtra("position", position);
		startActivity(intent);
	}
}
