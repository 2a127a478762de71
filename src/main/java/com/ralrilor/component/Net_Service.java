/*
 * Samples the bytes this app has received once a second through TrafficStats and broadcasts the
 * difference in KB as a speed string. onCreate takes the first sample and schedules the task, each
 * run schedules the next one, and onDestroy removes the pending run.
 */
package com.ralrilor.component;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

/**
 * 每秒广播一次本应用的接收网速，如"12KB/s"
 */
public class Net_Service extends Service {
	private Handler handler = new Handler();
	private long lastRxBytes;

	private Runnable speedTask = new Runnable() {
		@Override
		public void run() {
			long rxBytes = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
			// Integer division floors the delta: 3000 bytes received in one second gives 2, sent
			// as "2KB/s".
			long speed = (rxBytes - lastRxBytes) / 1024;
			lastRxBytes = rxBytes;
			Intent intent = new Intent("com.weilian.fmscms.speed");
			intent.putExtra("speed", speed + "KB/s");
			sendBroadcast(intent);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lastRxBytes = TrafficStats.getUidRxBytes(getApplicationInfo().uid);
		handler.postDelayed(speedTask, 1000);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(speedTask);
		super.onDestroy();
	}
}
