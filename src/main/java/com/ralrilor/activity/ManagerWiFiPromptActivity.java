/*
 * Shows a prompt screen whose next button stays locked for about six seconds behind a countdown,
 * then passes the device type and id on to the Wi-Fi input screen. onCreate reads both extras and
 * starts the TimeCount timer, whose callbacks rewrite the shared next button; onNext forwards the
 * extras and closes this screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;

public class ManagerWiFiPromptActivity extends Activity {
	private Button next;
	private TimeCount timeCount;
	private String devType;
	private String devid;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager_wifi_config_prompt);		
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		devType = data.getString("devType");
		devid = intent.getStringExtra("devid");
		Log.i("url", "devType= "+ devType);
		next = (Button) findViewById(R.id.config_btn);
		// Six seconds with a tick about every second; each tick shows the whole seconds left, e.g.
		// 4200 ms left gives 4200 / 1000 = 4.
		timeCount = new TimeCount(6000, 1000);
		timeCount.start();
		// Only a devType of exactly "02" swaps the picture and the note text; devType must be
		// non-null here or equals throws.
		if(devType.equals("02")){
			((ImageView)findViewById(R.id.press_wifi_config)).setImageResource(R.drawable.press_wifi_config_cateye);
			((TextView)findViewById(R.id.config_note)).setText(R.string.wifi_config_note_cateye);
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer here keeps its callbacks from writing to the button after the screen
		// is gone.
		if(timeCount !=null){
			timeCount.cancel();
			timeCount.onFinish();
			timeCount = null;
		}
	}
	
	public void goBack(View view)
	{
		finish();
	}
	
	public void onNext(View view)
	{
		Intent aIntent = new Intent(this, ManagerWifiInputActivity.class);
		aIntent.putExtra("devType", devType);		
		aIntent.putExtra("devid", devid);
		startActivity(aIntent);
		// Finishing means back from the input screen skips this prompt.
		finish();
	}
	
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish() {
			next.setClickable(true);
			next.setBackgroundResource(R.drawable.selector_back);
			next.setText(getString(R.string.next_step));
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			next.setClickable(false);
			next.setText(millisUntilFinished / 1000 + getString(R.string.register_second));
		}
	}
	
}
