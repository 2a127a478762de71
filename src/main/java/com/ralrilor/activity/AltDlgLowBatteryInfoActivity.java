/*
 * Shows a low-battery alert for one device and vibrates for 200 ms; the alert text is built from
 * the launching intent's extras, and tapping its confirm text just closes the screen.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.allavel.ralrilor.R;

public class AltDlgLowBatteryInfoActivity extends Activity {
	private TextView mtextview;
	private TextView sure;
	private static String devName = null;
	private static String devID = null;
	private static String devBattery = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alt_dlg_low_battery_info);
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AltDlgLowBatteryInfoActivity.this.finish();
			}
		});
		// The launching intent must carry extras, or getString on a null bundle throws. For DevID
		// "A1" and devBattery "20%", the text reads "<device>:A1,<now_battery>20%,
		// <battery_charge>".
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		devName = bundle.getString("DevName");
		devID = bundle.getString("DevID");
		devBattery = bundle.getString("devBattery");

		String text = AltDlgLowBatteryInfoActivity.this.getString(R.string.device) + ":" + devID + "," + AltDlgLowBatteryInfoActivity.this.getString(R.string.now_battery) + devBattery + ", " + AltDlgLowBatteryInfoActivity.this.getString(R.string.battery_charge);
		mtextview.setText(text);
		virbate();
	}

	private void virbate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
