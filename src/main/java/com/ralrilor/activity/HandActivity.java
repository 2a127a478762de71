/*
 * Lets the user type a device ID and hands it back to the activity that started this one for a
 * result. The back area closes the screen without an answer.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.allavel.ralrilor.R;

public class HandActivity extends Activity{
	
	private Button sureBtn;
	private EditText edt;
	private LinearLayout backLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_hand);
		edt = (EditText) findViewById(R.id.hand_edt);
		backLayout = (LinearLayout) findViewById(R.id.hand_v_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sureBtn = (Button) findViewById(R.id.hand_btn_sure);
		sureBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String deviceID = edt.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("deviceID", deviceID);
				// Result code 1 equals Activity.RESULT_FIRST_USER. The text goes back unchecked
				// under the "deviceID" extra and may be empty. Leaving by the back area sets no
				// result, so the caller sees RESULT_CANCELED.
				setResult(1, intent  );
				finish();
			}
		});
	}

}
