/*
 * Menu screen whose click method maps each of four views to an id from 1 to 4 and opens
 * FloatWindowGuideActivity with that value as the "id" extra. The back area closes the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.allavel.ralrilor.R;

public class FloatWindowHelpActivity extends Activity{

	private LinearLayout titleback;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_float_window_help);
		titleback = (LinearLayout) findViewById(R.id.v_back);
		titleback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Any other view id falls to default and starts nothing, though the Intent is still built.
	 */
	public void click(View view){
		Intent intent = new Intent(this, FloatWindowGuideActivity.class);
		switch (view.getId()) {
		case R.id.huawei_floatwindow:
			intent.putExtra("id", 1);
			startActivity(intent);
			break;
		case R.id.xiaomi_floatwindow:
			intent.putExtra("id", 2);
			startActivity(intent);
			break;
		case R.id.meizu_floatwindow:
			intent.putExtra("id", 3);
			startActivity(intent);
			break;
		case R.id.other_floatwindow:
			intent.putExtra("id", 4);
			startActivity(intent);
			break;
		default:break;
		}
	}
}
