/*
 * Starts pushService for any broadcast it receives; on Android, calling startService on a service
 * that is already running only delivers another start command.
 */
package com.ralrilor.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 亮屏、灭屏、解锁时确保pushService在运行
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, pushService.class));
	}
}
