/*
 * Enters the foreground under the notification ID shared with pushService using a blank
 * Notification, then at once leaves the foreground, removes that notification and stops itself.
 */
package com.ralrilor.component;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 与pushService使用同一通知ID进入前台后立即退出，pushService保持前台且不显示通知
 */
public class GuardService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(pushService.SERVICE_ID, new Notification());
		stopForeground(true);
		stopSelf();
		return START_NOT_STICKY;
	}
}
