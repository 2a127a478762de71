/*
 * Runs as a sticky foreground service that keeps a background thread connected to a server whose
 * address, user id and token are read from shared preferences. The thread (threadRecvData) sends
 * periodic heartbeats and hands every other received frame to command(), which picks one parseXml
 * method by frame code; that parser copies XML fields into static strings before a message code is
 * posted to mhandler. On the main thread the handler reads those statics to open dialog activities
 * or post notifications. For lock, lock-exception and infrared events it also fetches a snapshot
 * over P2P in connectAndSaveImage, and a delayed handler message later reposts the notification
 * with a link to the saved image. Because each new frame overwrites the same statics, the handler
 * always shows the most recently parsed values.
 */
package com.ralrilor.component;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.allavel.ralrilor.Manifest;
import com.allavel.ralrilor.R;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.AltDlgRequestShareActivity;
import com.ralrilor.activity.AltDlgRequestShareActivityREQ;
import com.ralrilor.activity.AltDlgRequestShareActivityTIMEOUT;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Notification 中心
 */

public class pushService extends Service {

	/**
	 * Used as the id of the foreground notification in onStartCommand, so it must not collide with
	 * the ids 0 and 100 to 104 used by the notify calls below.
	 */
	public static final int SERVICE_ID = 9880; // service的ID
	private static final String TAG = "url";
	/**
	 * Message codes that command() posts and handleMessage switches on; each value must stay
	 * unique or two events would reach the same case.
	 */
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_SHARE_REQ = 2;
	private static final int MSG_SHARE_SUCCESS = 3;
	private static final int MSG_SHARE_FAIL = 4;
	private static final int MSG_MESSAGE = 5; // 门锁异常消息
	private static final int MSG_LOCK = 6; // 锁
	private static final int MSG_DEVBATTERY = 7; // 电量
	private static final int MSG_IR = 8; // 红外
	private static final int MSG_SAVE_IR_SUCCESS = 9; // 保存红外图片成功
	private static final int MSG_SAVE_IR_FAILED = 10; // 保存红外图片失败
	private static final int MSG_CHANGE_PINTENT = 11; // 更新通知点击事件
	private static final int MSG_START_ALARM = 12;
	private static final int MSG_ANTITHIEFT = 13; // 防盗报警
	private static final int MSG_PAUSE_MEDIA_TIMEOUT = 14;
	private static final int MSG_CHANGE_PINTENT_MSG_LOCK = 15; // 更新通知点击事件
																// for lock
	private static final int MSG_CHANGE_PINTENT_MSG_MESSAGE = 16; // 更新通知点击事件
																	// for
																	// message
	private static final long WAKE_INTERVAL = 60 * 1000; // 心跳间隔

	/**
	 * Each string is used twice: as the action of a notification button's broadcast PendingIntent,
	 * and as an action in the filter built by intiReceiver, so the two places must keep the same
	 * value.
	 */
	public static final String ACTION_ACCEPT = "accept";
	public static final String ACTION_REFUSE = "refuse";

	/**
	 * Partial wake lock taken in onCreate and released in onDestroy, so the CPU keeps running the
	 * receive thread while the screen is off.
	 */
	private PowerManager.WakeLock wl;
	private WifiManager.WifiLock wifiLock;
	private NotificationManager mNotificationManager;
	private Configuration config;
	/**
	 * Stays null when the preferences say the user logged off, because onCreate then starts no
	 * receive thread; onDestroy checks it for null before stopping it.
	 */
	private threadRecvData thread = null;
	/**
	 * Written by the parseXml methods on the receive thread and read by the handler and
	 * notification methods on the main thread; a later frame can overwrite them before the handler
	 * runs for an earlier one.
	 */
	private static String DevName = null;
	private static String DevID = null;
	private static String devBattery = null;
	private static String DevDID = null;
	private static String DevType = null;
	private static String EVENT = null;
	private static String TIME = null;
	private static String askAccount = null;
	private static String shareDevId = null;
	private static String shareDevName = null;
	private static String Account = null;
	private static String mshareDevId = null;
	private static String Result = null;
	private static String timeoutAccount = null;
	private static String timeoutDevId = null;
	private static String message = null;
	private static String userName;
	private static String keyType;
	/**
	 * Holds the body text of the most recent lock, exception or infrared notification;
	 * connectAndSaveImage passes it on to SaveImageThread.
	 */
	public String LockMessage = "";
	private BroadcastReceiver receiver = null;
	/**
	 * Rotating notification id: each new notification moves it 100 to 101, 102, 103, 104, then
	 * back to 100, so at most five of these notifications are shown at once and the sixth replaces
	 * the oldest.
	 */
	private static int notificationID = 100;
	/**
	 * Id of the last lock, exception or infrared notification; the Again methods repost under this
	 * id so they replace that notification rather than add another.
	 */
	private static int notificationIDNow = 100;
	/**
	 * Post time of the last new notification; the Again methods reuse it so the replaced
	 * notification keeps its original time.
	 */
	private static long notificationIDNowWhen = 100;
	/**
	 * Registered only while the share-request notification is shown, and set back to null by
	 * unregeisterReceiver.
	 */
	NotificationBroadcastReceiver mReceiver;
	private SaveImageThread saveThread;
	private Bitmap Whobitmap;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients can only start the service, never bind to it.
		Log.i("MonitorReceiver", "pushService onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("MonitorReceiver", "pushService onCreate");
		super.onCreate();

		// Screen on/off/user-present broadcasts go to ScreenReceiver; onDestroy unregisters it.
		receiver = new ScreenReceiver(); // 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, intentFilter);

		// Both locks are taken before the receive thread starts, so the network and CPU stay up
		// for it from its first connect.
		myTakeWifiLock();

		myTakeWakeLock();

		// MODE_MULTI_PROCESS makes getSharedPreferences reload the file, so values written by
		// another process, such as login or logoff, are seen here.
		SharedPreferences sharedPreferences = getSharedPreferences(
				"sanzhonghuichuang", Context.MODE_MULTI_PROCESS); // 实例化SharedPreferences对象
		boolean isLogoff = sharedPreferences.getBoolean("isLogoff", false); // 是否注销
		// When logged off, neither the receive thread nor the language setting is set up, but the
		// service and its locks still run.
		if (!isLogoff) {
			thread = new threadRecvData();
			thread.start(); // 启动通信接收消息线程
			// 语言国际化
			String selLanguage = sharedPreferences.getString("Language",
					"DEFAULT");
			Resources resource = this.getResources();
			config = resource.getConfiguration();
			Log.i(TAG, "push-selLanguage:" + selLanguage);
			// DEFAULT uses the system locale, SIMPLIFIED_CHINESE uses simplified Chinese, and any
			// other stored value falls back to English; the later getString calls for notification
			// text then use this locale.
			if (selLanguage.equals("DEFAULT")) {
				config.locale = Locale.getDefault();
				getResources().updateConfiguration(config, null);
			} else if (selLanguage.equals("SIMPLIFIED_CHINESE")) {
				config.locale = Locale.SIMPLIFIED_CHINESE;
				getResources().updateConfiguration(config, null);
			} else {
				config.locale = Locale.ENGLISH;
				getResources().updateConfiguration(config, null);
			}

		}

	}

	@Override
	public void onDestroy() {
		Log.i("MonitorReceiver", "pushService onDestroy");

		// Clears all three loop flags before closing the native socket and joining, so the thread
		// leaves its connect and receive loops at their next check instead of reconnecting.
		if (thread != null) { // 关闭线程
			try {

				thread.isConnect = false;
				thread.isReceive = false;
				thread.isRunning = false;
				JNI.closeSocket();
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread = null;

		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		myReleaseWifiLock();

		myReleaseWakeLock();

		// Starts the service again from its own onDestroy; the thread, receiver and locks have
		// already been released above, and the new instance sets them up again in onCreate.
		Intent intent = new Intent(getApplicationContext(), pushService.class);
		startService(intent); // 在service结束后重启自己
		super.onDestroy();
	}

	/**
	 * Compares serviceName with the class name of each of up to 200 running services; returns
	 * false when the list is null, empty or has no match.
	 */
	public boolean isServiceWork(Context mContext, String serviceName) {
		boolean isWork = false;
		ActivityManager myAM = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = myAM
				.getRunningServices(200);

		if (myList != null)
			if (myList.size() > 0)
				for (int i = 0; i < myList.size(); i++) {
					String mName = myList.get(i).service.getClassName()
							.toString();
					if (mName.equals(serviceName)) {
						isWork = true;
						break;
					}
				}
		return isWork;
	}

	private void myTakeWifiLock() {
		// The Wi-Fi lock is created once per service instance, named after the package and not
		// reference counted, so one release frees it however many times it was acquired.
		if (null == wifiLock) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			String wifiLockName = getPackageName();
			wifiLock = wifiManager.createWifiLock(wifiLockName);
			wifiLock.setReferenceCounted(false);
		}
		wifiLock.acquire();
	}

	private void myReleaseWifiLock() {
		// Releases only a held lock and then drops it, so the next myTakeWifiLock call creates a
		// new one.
		if (null != wifiLock && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	private void myTakeWakeLock() {
		// The wake lock is reference counted, so it is acquired only when not already held; that
		// keeps the count at one, and the single release in myReleaseWakeLock frees it.
		if (null == wl) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "szhcs_wl");
			wl.setReferenceCounted(true);
		}
		System.out.println("wl.isHeld():" + wl.isHeld());
		if (!wl.isHeld())
			wl.acquire();
	}

	private void myReleaseWakeLock() {
		// Releasing a reference-counted lock that is not held would throw, so the isHeld check
		// comes first; the field is cleared so the lock is created again next time.
		if (null != wl && wl.isHeld()) {
			wl.release();
			wl = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("MonitorReceiver", "pushService onStartCommand");
		Log.i(TAG, "Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
		// Both branches enter the foreground with an empty Notification under SERVICE_ID; from API
		// 18 on, GuardService is also started.
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(SERVICE_ID, new Notification());
		} else {
			startForeground(SERVICE_ID, new Notification());
			Intent sendIntend = new Intent(this, GuardService.class);
			startService(sendIntend);
		}
		// 确保组件处于启用状态
		try {
			// Keeps this service component enabled without killing the app; any failure is only
			// logged, and the command still returns START_STICKY.
			getPackageManager().setComponentEnabledSetting(
					new ComponentName(getPackageName(), pushService.class
							.getName()),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
			Log.e(TAG, "e:" + e);
		}

		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;

	}

	/**
	 * 生成接收/拒绝分享 文本
	 */
	public String getStrOfShare(String userId, String askAccount,
			String devId, String result) {
		// Builds the share-answer request; values go into the tags as given. The receiver passes
		// result "0" to accept and "1" to refuse, so userId "7", askAccount "a", devId "D1",
		// result "0" gives
		// <userId>7</userId><askAccount>a</askAccount><devId>D1</devId><result>0</result> plus
		// Config.apptype inside REQ.
		String format = "<?xml version=\"1.0\"?>"
				+ "<REQ>" + "<userId>%s</userId>"
				+ "<askAccount>%s</askAccount>" + "<devId>%s</devId>"
				+ "<result>%s</result>" + "<appType>%s</appType>"
				+ "</REQ>";
		return String.format(format, userId, askAccount, devId, result,
				Config.apptype);

	}

	// 注销通知栏按钮广播
	private void unregeisterReceiver() {
		// Unregisters from the application context, the same context intiReceiver registered on,
		// and clears the field so a second call does nothing.
		if (mReceiver != null) {
			getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	// 显示
	private void notification() {
		// A new share request may arrive while an earlier one is still shown, so the old receiver
		// is removed before a new one is registered; otherwise one tap would be answered twice.
		unregeisterReceiver();
		// 初始化广播
		intiReceiver();
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.share_notification);
		// The row text joins the localized user label, the requesting account, the request text
		// and the shared device name from parseXml0.
		String text = getString(R.string.user) + ":" + askAccount
				+ getString(R.string.request_for_share) + shareDevName;
		remoteViews.setTextViewText(R.id.tv_down, text);

		// 接受
		Intent intent1 = new Intent(ACTION_ACCEPT);
		// Both buttons use request code 1, but their intents have different actions, so they stay
		// two separate PendingIntents.
		PendingIntent intentpi1 = PendingIntent.getBroadcast(this, 1, intent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_reccept, intentpi1);

		// 拒绝
		Intent intent2 = new Intent(ACTION_REFUSE);
		PendingIntent intentpi2 = PendingIntent.getBroadcast(this, 1, intent2,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btn_refuse, intentpi2);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setOngoing(false);
		builder.setAutoCancel(false);
		builder.setContent(remoteViews);
		builder.setTicker(getString(R.string.device_share));
		builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
		// The direct assignments below replace the builder's defaults and flags: sound only, and
		// FLAG_NO_CLEAR so the user must tap a button to dismiss it.
		Notification notification = builder.build();
		notification.defaults = Notification.DEFAULT_SOUND; // 声音
		notification.flags = Notification.FLAG_NO_CLEAR; // 不可清除
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses id 0, outside the 100 to 104 range, which the receiver cancels after either button
		// is tapped.
		manager.notify(0, notification);
	}

	private void intiReceiver() {
		// Registers on the application context so it can outlive this call; the accept and refuse
		// actions reach it only from senders that hold the permission.
		mReceiver = new NotificationBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_ACCEPT);
		intentFilter.addAction(ACTION_REFUSE);

		// only this app, which holds SHARE_ANSWER, can send the share answer
		getApplicationContext().registerReceiver(mReceiver, intentFilter, Manifest.permission.SHARE_ANSWER, null);
	}

	/**
	 * Handles the two notification buttons: it sends the answer on a new thread so the native
	 * network call stays off the main thread, removes itself, and clears notification 0.
	 */
	class NotificationBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter lets only these two actions through, so getAction is never null here.
			if (action.equals(ACTION_ACCEPT)) {
				new Thread() {
					@Override
					public void run() {
						SharedPreferences sharedPreferences = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
						String userId = sharedPreferences.getString(
								"USER_ID", null);
						SharedPreferences sharedPreferences1 = getSharedPreferences("sanzhonghuichuang",
								Context.MODE_APPEND);
						String tms_ip = sharedPreferences1.getString("TMS_IP",
								null);
						// Nothing is sent when USER_ID is missing; askAccount and shareDevId are
						// read when the thread runs, so a newer share request parsed in between
						// would change which request is answered.
						if (userId != null) {
							System.out.println("USER_ID:" + userId);
							String xmlstr = getStrOfShare(userId, askAccount, shareDevId, "0");
							System.out.println(xmlstr);
							Log.i(TAG, "确认分享者的请求分享 = " + xmlstr);
							char cmd = (char) 0x8D; // 分享结果命令
							JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
						}
					}
				}.start();

				// Unregisters and cancels right after starting the thread, without waiting for the
				// send to finish.
				unregeisterReceiver();
				// 关闭通知栏
				NotificationManager notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(0);

			} else if (action.equals(ACTION_REFUSE)) {
				new Thread() {
					@Override
					public void run() {
						SharedPreferences sharedPreferences = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
						String userId = sharedPreferences.getString(
								"USER_ID", null);
						// Same as accept except the result is "1"; both use command 0x8D to the
						// address stored as TMS_IP.
						if (userId != null) {
							SharedPreferences sharedPreferences1 = getSharedPreferences("sanzhonghuichuang",
									Context.MODE_APPEND);
							String tms_ip = sharedPreferences1.getString("TMS_IP", null);
							System.out.println("USER_ID:" + userId);
							String xmlstr = getStrOfShare(userId, askAccount,shareDevId, "1");
							System.out.println(xmlstr);
							Log.i(TAG, "发送分享结果= " + xmlstr);
							char cmd = (char) 0x8D; // 分享结果命令
							JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
						}
					}
				}.start();
				unregeisterReceiver();
				// 关闭通知栏
				NotificationManager notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(0);
			}
		}
	}

	/**
	 * Connection loop for the receive thread: it alternates between a connect phase and a receive
	 * phase until onDestroy clears the flags.
	 */
	class threadRecvData extends Thread {
		/**
		 * Volatile because onDestroy writes these flags on the main thread while this thread reads
		 * them.
		 */
		private volatile boolean isRunning;
		private volatile boolean isConnect;
		private volatile boolean isReceive;
		/**
		 * Time the last heartbeat was sent; the receive loop compares it with WAKE_INTERVAL on
		 * each receive timeout.
		 */
		private long startTime;
		private long endTime;
		private int diffTime;
		/**
		 * time_to_send counts heartbeats sent on this connection and getHeartBeat counts replies;
		 * while they are equal every heartbeat has been answered.
		 */
		private int time_to_send;
		private int getHeartBeat;

		/**
		 * Returns 0 when the frame was handled and -1 when the code is unknown or its XML failed
		 * to parse; run() treats -1 as a reason to drop the connection and reconnect.
		 */
		public int command(int ret, String res) {
			int result = 0;
			
			// The antitheft check comes before any code test, so a payload containing that word
			// goes to the alarm path whatever its code, and this branch returns 0 even if parsing
			// fails.
			if (res.contains("antitheft")) {
				Log.i("url", "防盗报警res = " + res);
				if (0 == parseXml6(res))
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_ANTITHIEFT));
			} else if (46 == ret) { // 心跳回应
				// Counts a heartbeat reply; run() compares this count with time_to_send before
				// sending the next heartbeat.
				getHeartBeat += 1;
			} else if (ret == 50) {
				// Code 50 fills the device fields from parseXml; on success the handler opens the
				// call screen through CreateInform.
				result = parseXml(res);
				if (result == 0) {
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy年-MM月dd日-HH时mm分ss秒");
					long curTime = System.currentTimeMillis();
					Date curDate = new Date(curTime);
					Log.i("myNet", "handler MSG_SUCCESS");
					mhandler.sendMessage(mhandler.obtainMessage(MSG_SUCCESS));
				}
			} else if (ret == 57) {
				// Code 57 uses the same four-field parser as the alarm, then takes the infrared
				// path; a frame with code 51 and valid lock XML, for example, goes to parseXml4
				// and posts MSG_LOCK.
				result = parseXml6(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_IR));
				}
			} else if (ret == 52) {
				result = parseXml3(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_MESSAGE));
				}
			} else if (ret == 56) {
				result = parseXml5(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_DEVBATTERY));
				}
			} else if (ret == 51) {
				result = parseXml4(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOCK));
				}
			} else if (ret == 140) {
				result = parseXml0(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_SHARE_REQ));
				}
			} else if (ret == 143) {
				result = parseXml2(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_SHARE_FAIL));
				}
			} else if (ret == 142) {
				result = parseXml1(res);
				if (result == 0) {
					mhandler.sendMessage(mhandler
							.obtainMessage(MSG_SHARE_SUCCESS));
				}
			} else {
				// Unknown codes return -1, which makes run() break out of the receive loop and
				// connect again.
				result = -1;
			}
			return result;
		}

		@Override
		public void run() {
			// JNI.initService is called once per thread, before the first connect.
			JNI.initService();
			isRunning = true;
			this.isConnect = true;
			isReceive = true;

			while (isRunning) {
				// Connect phase: it repeats until a connection and its first heartbeat both
				// succeed, then breaks out to the receive phase.
				while (isConnect) {
					try {
						// Polls every 3 s until getUserData finds USER_ID, token and TMS_IP all
						// stored.
						while (isConnect) { // 获取用户数据
							if (0 == getUserData()) {
								break;
							}
							thread.sleep(3000);
						}

						// Closes any previous socket before connecting again, so a reconnect after
						// a failed receive does not keep the old one.
						JNI.closeSocket();
						SharedPreferences sharedPreferences = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_APPEND);
						String tms_ip = sharedPreferences.getString("TMS_IP",
								null);
						// If the address was removed in the meantime, run() returns and the thread
						// ends; the service keeps running with no connection until it is
						// restarted.
						if (tms_ip == null)
							return;
						// A result of zero or below counts as a failed connect and is retried
						// after 3 s.
						if (JNI.connectService(tms_ip) <= 0) {
							thread.sleep(3000);
							continue;
						}

						// A failed first heartbeat retries the whole connect phase at once, with
						// no sleep.
						if (-1 == sendHeartBeat()) {
							continue;
						}

						// One heartbeat has just been sent, so time_to_send starts at 1 and the
						// reply count at 0.
						startTime = System.currentTimeMillis();
						this.time_to_send = 1;
						this.getHeartBeat = 0;
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}

				// Receive phase: it ends on a receive error, an unanswered heartbeat or a failed
				// command, and the outer loop then reconnects because isConnect is still true.
				while (isReceive) {
					Integer p = new Integer(0);
					// The frame text is returned and its status or code is read from p after the
					// call.
					String res = JNI.recvBuff(p);
					int result = p;
					// ERROR in the text or a status of -1 ends the receive phase.
					if (res.contains("ERROR") || result == -1) {
						Log.i("cloudnotify", result + ":" + res);
						break;
					}

					// EAGAIN with status 0 is a receive timeout; only then is heartbeat timing
					// checked, so heartbeats depend on timeouts occurring.
					if (res.contains("EAGAIN") && result == 0) { // 接收超时
						this.endTime = System.currentTimeMillis();
						// The elapsed time is cut to int milliseconds, which holds spans up to
						// about 24 days.
						diffTime = (int) (this.endTime - this.startTime);
						if (diffTime > WAKE_INTERVAL) {
							Log.i("cloudnotify", "time_to_send:"
									+ this.time_to_send);
							Log.i("cloudnotify", "getHeartBeat:"
									+ this.getHeartBeat);
							// With 3 sent and 3 answered, a 4th is sent, time_to_send becomes 4
							// and the timer restarts; with 3 sent and 2 answered, the last
							// heartbeat went unanswered and the connection is dropped.
							if (this.time_to_send == this.getHeartBeat) {
								result = sendHeartBeat();
								Log.i("cloudnotify", "sendHeartBeat:" + result);
								if (result != -1) {
									this.time_to_send++;
									this.startTime = System
											.currentTimeMillis();
								} else {
									break;
								}
							} else { // 上次心跳未回应，重连
								// An unanswered heartbeat ends the receive phase so the outer loop
								// reconnects.
								break;
							}
						}
					} else {	
						// Any frame that is not a timeout is passed to command with its code.
						Log.i("cloudnotify", result + ":" + res);
						if (-1 == command(result, res)) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Created while the service is constructed on the main thread, so handleMessage runs on the
	 * main looper while the parsers run on the receive thread.
	 */
	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			
				Log.i("fklasjdi", "msg.what:" + msg.what);
				// Each case reads the static fields set by the parser that posted it; by the time
				// a case runs, a later frame may already have overwritten them.
				switch (msg.what) {
				case MSG_SUCCESS:// 长时侦听 消息处理成功
					CreateInform();
					break;
				case MSG_SHARE_REQ:
					CreateInform0();
					break;
				case MSG_SHARE_SUCCESS:
					CreateInform1();
					break;
				case MSG_SHARE_FAIL:
					CreateInform2();
					break;
				// While do-not-disturb is off, a thread posts the repost message after 10 s and
				// the notification is shown at once; the repost then links the snapshot that
				// sendNotification started fetching, if its file exists by then.
				case MSG_MESSAGE:
					SharedPreferences sp = getSharedPreferences(
							"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					Boolean isDisturbOpen = sp.getBoolean("isDisturbOpen", false);
					if (!isDisturbOpen) {
						// 延时更新通知
						new Thread() {
							public void run() {
								try {
									sleep(10000);
									mhandler.sendMessage(mhandler
											.obtainMessage(MSG_CHANGE_PINTENT_MSG_MESSAGE)); // 发消息
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
						sendNotification();
					}
					break;
				// Same pattern for an unlock event: sendNotification0 shows it now, and 10 s later
				// MSG_CHANGE_PINTENT_MSG_LOCK may replace it with one that opens the saved image.
				case MSG_LOCK:// 开锁通知
					SharedPreferences sp0 = getSharedPreferences(
							"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					Boolean isDisturbOpenLock = sp0.getBoolean("isDisturbOpen", false);
					if (!isDisturbOpenLock) {
						// 延时更新通知
						new Thread() {
							public void run() {
								try {
									sleep(10000);
									mhandler.sendMessage(mhandler
											.obtainMessage(MSG_CHANGE_PINTENT_MSG_LOCK)); // 发消息
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
						sendNotification0();
					}
					break;
				// The low-battery dialog ignores the do-not-disturb setting.
				case MSG_DEVBATTERY:// 门铃电量
					CreateInform3();
					break;
				// The infrared path waits 13 s instead of 10 s before reposting with the snapshot.
				case MSG_IR:// 红外
					SharedPreferences sp1 = getSharedPreferences(
							"sanzhonghuichuang", MODE_MULTI_PROCESS);
					Boolean isDisturbOpenIR = sp1.getBoolean("isDisturbOpen", false);
					if (!isDisturbOpenIR) {
						// 延时更新通知
						new Thread() {
							public void run() {
								try {
									sleep(13000);
									mhandler.sendMessage(mhandler
											.obtainMessage(MSG_CHANGE_PINTENT)); // 发消息
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
						sendIRNotification();
					}
					break;
				case MSG_SAVE_IR_SUCCESS:	//for 红外
					// A device id containing DR goes straight to the silent repost; any other id
					// shows a new infrared notification and schedules the 13 s repost.
					if (DevID.contains("DR")) {
						sendIRNotificationAgain();
					} else {
						// 延时更新通知
						new Thread() {
							public void run() {
								try {
									sleep(13000);
									mhandler.sendMessage(mhandler
											.obtainMessage(MSG_CHANGE_PINTENT));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}.start();
						sendIRNotification();
					}
					break;
				// Shows the storage-low notification under a new id.
				case MSG_SAVE_IR_FAILED:	//for 红外
					sendLessNotification();
					break;
				// When the isclick preference is false, the notification is replaced by a silent
				// one that opens the saved image; when it is true, no repost is made and the flag
				// is reset to false for the next event.
				case MSG_CHANGE_PINTENT: // for 红外
					SharedPreferences sharedPreferences6 = getSharedPreferences(
							"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					boolean isclick = sharedPreferences6.getBoolean(
									"isclick", false);
					Log.i(TAG,"isnotific ationIDClick= " + isclick);
					if (!isclick) {
						if (mNotificationManager != null) {
							// notificationIDNow may already belong to a newer notification if
							// another event arrived during the delay, in which case that newer one
							// is the one replaced.
							mNotificationManager.cancel(notificationIDNow);
						}
						sendIRNotificationAgain();
					}else {	
						SharedPreferences.Editor editor6 = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit();
						editor6.putBoolean("isclick", false);
						editor6.commit();
					}
					break;

				case MSG_START_ALARM:

					break;
				// An alarm opens the call screen at once with isAntiThieft set, and is not held
				// back by do-not-disturb.
				case MSG_ANTITHIEFT:
					Intent intent6 = new Intent(pushService.this,
							PlayCallActivity.class);
					intent6.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent6.putExtra("DEVID", DevID);
					intent6.putExtra("did", DevDID);
					intent6.putExtra("DevType", DevType);
					intent6.putExtra("DEVNAME", DevName);
					intent6.putExtra("flag", 0);
					intent6.putExtra("isAntiThieft", true); // 是否是防盗报警
					pushService.this.startActivity(intent6);
					break;
				
				// Same click check as the infrared case, but the repost rebuilds the unlock text
				// with sendNotification0Again.
				case MSG_CHANGE_PINTENT_MSG_LOCK: // for 开锁
					SharedPreferences sharedPreferences7 = getSharedPreferences(
							"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					boolean isclick1 = sharedPreferences7.getBoolean(
									"isclick", false);
					Log.i(TAG, "isnotific ationIDClick= " + isclick1);
					if (!isclick1) {
						if (mNotificationManager != null) {
							mNotificationManager.cancel(notificationIDNow);
						}
						sendNotification0Again();
					} else {
						SharedPreferences.Editor editor7 = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit();
						editor7.putBoolean("isclick", false);
						editor7.commit();
					}
					break;
					
				// Same click check for the lock-exception notification, reposted by
				// sendNotificationAgain.
				case MSG_CHANGE_PINTENT_MSG_MESSAGE:// for 门锁异常消息
					SharedPreferences sharedPreferences8 = getSharedPreferences(
							"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
					boolean isclick2 = sharedPreferences8.getBoolean(
							"isclick", false);
					Log.i(TAG, "isnotific ationIDClick= " + isclick2);
					if (!isclick2) {
						if (mNotificationManager != null) {
							mNotificationManager.cancel(notificationIDNow);
						}
						sendNotificationAgain();
					} else {
						SharedPreferences.Editor editor8 = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit();
						editor8.putBoolean("isclick", false);
						editor8.commit();
					}
					break;
				}
			}

	};

	/**
	 * @Method: CreateInform3
	 * @Description: 创建门铃电量Dialog
	 */
	public void CreateInform3() {
		// Opens the low-battery dialog with the name, id and battery value that parseXml5 stored.
		Intent intent = new Intent(this, AltDlgLowBatteryInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DevName", DevName);
		intent.putExtra("DevID", DevID);
		intent.putExtra("devBattery", devBattery);
		startActivity(intent);
	}

	/**
	 * @Method: CreateInform1
	 * @Description:创建分享结果Dialog
	 */
	public void CreateInform1() {
		// Opens the share-result dialog with the account, device id and result that parseXml1
		// stored.
		Intent intent = new Intent(this, AltDlgRequestShareActivityREQ.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("Account", Account);
		intent.putExtra("mshareDevId", mshareDevId);
		intent.putExtra("Result", Result);
		startActivity(intent);
	}

	/**
	 * @Method: CreateInform2
	 * @Description:创建分享结果Dialog
	 */
	public void CreateInform2() {
		// Opens the share-timeout dialog with the account and device id that parseXml2 stored.
		Intent intent = new Intent(this, AltDlgRequestShareActivityTIMEOUT.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("account", timeoutAccount);
		intent.putExtra("timeoutDevId", timeoutDevId);
		startActivity(intent);
	}

	/**
	 * @Method: CreateInform0
	 * @Description:创建分享Dialog
	 */
	public void CreateInform0() {
		
		// If HomeActivity is on top, the share request opens as a dialog activity; otherwise it
		// appears as the notification with accept and refuse buttons.
		if (isForeground(MyApplication.getAppContext(),HomeActivity.class.getName())) {
			Intent intent = new Intent(this, AltDlgRequestShareActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("askAccount", askAccount);
			intent.putExtra("shareDevId", shareDevId);
			intent.putExtra("shareDevName", shareDevName);
			startActivity(intent);
			Log.i(TAG, "Home显示");
		} else {
			Log.i(TAG, "通知栏显示");
			notification();
		}
	}

	//该方法用来判断某个界面是否在前台  
	public static boolean isForeground(Context context, String className) {
		// Returns false for a null context or empty name; otherwise compares className with the
		// top activity of the first task returned by getRunningTasks(1).
		if (context == null || TextUtils.isEmpty(className))
			return false;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (className.equals(cpn.getClassName()))
				return true;
		}

		return false;
	}
	/**
	 * @Method: CreateInform
	 * @Description:呼叫来电的Dialog
	 */
	public void CreateInform() {
		// Nothing happens unless DevID, DevDID and DevName are all non-null and not blank after
		// trimming; then the call screen opens only while do-not-disturb is off.
		if (DevID == null || DevDID == null || DevName == null
				|| DevID.trim().equals("") || DevDID.trim().equals("")
				|| DevName.trim().equals("")) {
		} else {
			Log.i(TAG, "DevID= " + DevID + " DevDID= +" + DevDID + " DevName= "
					+ DevName+"自定义结束符");
			SharedPreferences sharedPreferences1 = getSharedPreferences(
					"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
			Boolean isDisturbOpen = sharedPreferences1.getBoolean(
					"isDisturbOpen", false);
			if (!isDisturbOpen) {
			Log.i(TAG, "startActivity---PlayCallActivity");
			Intent intent = new Intent(this, PlayCallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("DEVID", DevID);
			intent.putExtra("did", DevDID);
			intent.putExtra("DevType", DevType);
			intent.putExtra("DEVNAME", DevName);
			intent.putExtra("flag", 0);
			intent.putExtra("time", TIME);
			startActivity(intent);
			}
		}

	}
	//抓拍图片的存储路径
	String whoName = "";
	/**
	 * whoName is the path of the last snapshot saveImage wrote, and the Again methods attach an
	 * image viewer only when that file exists; when is its timestamp part.
	 */
	String when = "";
	/**
	 * Sizes the receive buffer in SaveImageThread: 640 × 480 × 2 = 614400 bytes.
	 */
	private int BMP_HD_WIDTH = 640;
	private int BMP_HD_HEIGHT = 480;

	private void saveImage(Bitmap bitmap, String ir) {
		// Writes to PATH_APP/DevID/ir/yyyyMMdd/, where ir is the flag ir, msg or lock, with the
		// file named by the time pattern below plus _ir.png, creating missing folders first.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		Date curDate = new Date(System.currentTimeMillis());
		when = formatter.format(curDate);
		String PATH_SNAP_PHONE = LoginActivity.PATH_APP + "/" + DevID + "/"; // 当前路径
		String ir_path = PATH_SNAP_PHONE + ir + "/";
		File ir_path_file = new File(ir_path);
		if (!ir_path_file.exists()) {
			ir_path_file.mkdirs();
		}
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyyMMdd");
		Date curDate2 = new Date(System.currentTimeMillis());
		String day = formatter2.format(curDate2);
		String ir_day = ir_path + day + "/";
		File ir_day_file = new File(ir_day);
		if (!ir_day_file.exists()) {
			ir_day_file.mkdirs();
		}
		// whoName is set before the write, so it names the file even when compress or the stream
		// fails; the Again methods check that the file exists.
		whoName = ir_day + when + "_" + ir + ".png";
		try {
			FileOutputStream out = null;
			out = new FileOutputStream(whoName);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getRandomString(int length) { // length表示生成字符串的长度
		// Picks each of length characters at random from these 36 lowercase letters and digits; a
		// length of zero or below gives an empty string.
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(base.length());
			sb.append(base.charAt(number));
		}
		return sb.toString();

	}

	/**
	 * @Method: getStrOfheartbeat
	 * @Description: 生成心跳包消息
	 */
	public String getStrOfheartbeat(String id, String token) {
		// Heartbeat body with the user id, the token stored as szImei, and Config.apptype, each
		// inserted as given.
		String format = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<userId>%s</userId>" + "<token>%s</token>"
				+ "<appType>%s</appType>" + "</REQ>";
		return String.format(format, id, token, Config.apptype);
	}

	/**
	 * @Method: getUserData
	 * @Description: 获取并判断用户&&云端数据是否存在
	 */
	public int getUserData() {
		// Returns 0 only when USER_ID is stored, szImei is non-empty and TMS_IP is stored,
		// otherwise -1; the token itself is never logged.
		int ret = -1;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
		String id = sharedPreferences.getString("USER_ID", null);
		if (id == null) {
			Log.i("url", "USER_ID:null");
		} else {
			Log.i("url", "USER_ID:" + id);

			SharedPreferences sharedPreferences4 = getSharedPreferences(
					"sanzhonghuichuang", Context.MODE_APPEND);
			String token = sharedPreferences4.getString(
					"szImei", "");
			if (token == null || token.equals("")) {
				Log.i("url", "szImei:null");
			} else {
				Log.i("url", "szImei:***");

				SharedPreferences sharedPreferences2 = getSharedPreferences(
						"sanzhonghuichuang", Context.MODE_APPEND);
				String strIP = sharedPreferences2.getString("TMS_IP", null);
				if (strIP == null) {
					Log.i("url", "tms_ip:null");
				} else {
					Log.i("url", "tms_ip:" + strIP);
					ret = 0;
				}
			}
		}

		return ret;
	}

	/**
	 * @Method: sendHeartBeat
	 * @Description: 发送心跳包
	 */
	public int sendHeartBeat() {
		// Returns -1 without a user id or token, otherwise the value of JNI.heartBeat; the command
		// '.' has char code 46, the same value command() counts as a heartbeat reply.
		int ret = -1;
		Log.i("myNet", "enter sendHeartBeat");
		SharedPreferences sharedPreferences = getSharedPreferences(
				"sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
		String id = sharedPreferences.getString("USER_ID", null);
		if (id == null) {
			Log.i("myNet", "USER_ID:null");
		} else {
			SharedPreferences sharedPreferences4 = getSharedPreferences(
					"sanzhonghuichuang", Context.MODE_APPEND);
			String token = sharedPreferences4.getString(
					"szImei", "");
			if (token == null || token.equals("")) {
				Log.i("myNet", "szImei:null");
			} else {
				String xmlstr = getStrOfheartbeat(id, token);
				char cmd = '.'; // 心跳命令
				ret = JNI.heartBeat(cmd, xmlstr, xmlstr.length());
			}
		}

		return ret;
	}

	/**
	 * @Method: save2
	 * @Description: 数据存到文件 模式：追加
	 */
	public static void save2(String path, String data) {
		// Appends data to the file at path, opening and closing a writer on every call; an
		// IOException is only printed.
		try {
			FileWriter fw = new FileWriter(path, true);
			fw.write(data);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void sendNotification0() {
		try {
			// Decodes userName in place from URL-encoded GB2312, so it must run only once per
			// parsed lock frame; the Again method relies on this already being done.
			userName = URLDecoder.decode(userName, "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// keyType 01, 02, 03, 05 and 06 each add the user name plus one unlock method text, 16
		// shows only the mechanical-key text, and any other value shows the user name with the
		// unknown text.
		if (keyType.equals("01")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_pwd);
		} else if (keyType.equals("02")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_finger);
		} else if (keyType.equals("03")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_mgcard);
		} else if (keyType.equals("05")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_anti_pwd);
		} else if (keyType.equals("06")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_anti_finger);
		} else if (keyType.equals("16")) {
			LockMessage = getString(R.string.push_mechanical_key);
		} else {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_unknown);
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
		builder.setTicker(getString(R.string.push_msg));
		// Stores the post time so the repost 10 s later shows the same time.
		notificationIDNowWhen = System.currentTimeMillis();
		builder.setWhen(notificationIDNowWhen);// 时间

		builder.setContentTitle("设备:" + DevName);
		builder.setContentText(LockMessage);
		builder.setAutoCancel(true);

		Intent intent = new Intent(this, PlayCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DEVID", DevID);
		intent.putExtra("did", DevDID);
		intent.putExtra("DevType", DevType);
		intent.putExtra("DEVNAME", DevName);
		intent.putExtra("flag", 0);
		intent.putExtra("isPlayActivityAtive", true);
		// Request code 0 with FLAG_UPDATE_CURRENT is shared by every notification in this class
		// that opens PlayCallActivity, so tapping any of them uses the extras of the most recent
		// one.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);

		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 振动
		// Moves to the next id in the 100 to 104 cycle, and notificationIDNow follows it so the
		// delayed repost targets this notification.
		if (notificationID < 104) {
			notificationID++;
		} else {
			notificationID = 100;
		}
		notificationIDNow = notificationID;

		builder.getNotification();
		mNotificationManager.notify(notificationID, notification);
		
		// Starts the P2P snapshot fetch; its image is saved under the lock folder.
		connectAndSaveImage("lock");
	}
	
	/**
	 * Rebuilds the unlock text from the same keyType and already-decoded userName, and reposts
	 * silently under notificationIDNow with the original post time.
	 */
	private void sendNotification0Again() {
		// userName was decoded by sendNotification0
		if (keyType.equals("01")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_pwd);
		} else if (keyType.equals("02")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_finger);
		} else if (keyType.equals("03")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_mgcard);
		} else if (keyType.equals("05")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_anti_pwd);
		} else if (keyType.equals("06")) {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_anti_finger);
		} else if (keyType.equals("16")) {
			LockMessage = getString(R.string.push_mechanical_key);
		} else {
			LockMessage = getString(R.string.push_unlock_user) + userName + "\n"
					+ getString(R.string.push_unknown);
		}
		Log.i(TAG, "LockMessage:" + LockMessage);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
		builder.setTicker(getString(R.string.push_msg));
		builder.setWhen(notificationIDNowWhen);// 时间

		builder.setContentTitle(getString(R.string.message_device) + DevName);
		builder.setContentText(LockMessage);
		builder.setAutoCancel(true);
		// Sound and vibration are cleared so the replacement does not alert a second time.
		builder.setSound(null);
		builder.setVibrate(null);

		// The tap action becomes an image viewer for the saved snapshot only if the file exists;
		// otherwise the replacement has no content intent.
		if (whoName != null) {
			Log.i(TAG, "红外推送-whoName= " + whoName);
			File file = new File(whoName);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri mUri = Uri.parse("file://" + file.getPath());
				intent.setDataAndType(mUri, "image/*");
				PendingIntent pIntent = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pIntent);
			}
		}

		Notification notification = builder.build();
		builder.getNotification();
		mNotificationManager.notify(notificationIDNow, notification);
	}
	
	/**
	 * @Method: connectAndSaveImage 
	 * @Description: p2p获取图片
	 */
	public void connectAndSaveImage(final String flag) {
		// Runs the P2P fetch on a new thread so the native connect and command calls stay off the
		// main thread.
		new Thread() {
			public void run() {
				// DevDID is copied when the thread starts running, so a frame parsed after that
				// point does not change which device this fetch connects to.
				final String DevDid = DevDID;
				// -2表示已经初始化，无需重新初始化，其它值表示初始化失败
				int result = JNI.P2Pinit(INITSTRING);
				// P2Pinit results of 0 and -2 both go on to connect; any other value is logged and
				// the fetch ends.
				if (0 == result || -2 == result) {
					// A session of zero or above means connected; a negative value is logged and
					// nothing is saved.
					int session = JNI.P2Pconnect(DevDid);
					Log.i(TAG, "推送DevDID= " + DevDid);
					// 连接成功
					if (session >= 0) {
						int cmd = 0x39;
						String str = "0";
						// When the command returns null, the session is closed here; otherwise
						// SaveImageThread takes over the session and closes it itself.
						if (JNI.cmdFromP2P(session, 4,
								cmd, str, str.length()) != null) {
							// The field keeps only the newest save thread; an older one still
							// running continues on its own.
							saveThread = new SaveImageThread(flag, LockMessage);
							saveThread.session = session;
							saveThread.start();
						} else {
							JNI.P2PDisconnect(session);
						}
					}else {	//连接失败
						Log.i(TAG, "推送MSG_P2P_FAIL");
					}
				} else { // 失败
					Log.i(TAG, "推送MSG_P2P_FAIL");
				}
			}
		}.start();
	}
	
	/**
	 * Receives one picture over an open P2P session, closes the session, decodes the bytes and
	 * writes a PNG through saveImage.
	 */
	private class SaveImageThread extends Thread {

		private String flag;
		private String type;
		private RectF rectF;
		private Canvas canvas;
		private ByteBuffer byteBuf;
		private int session;

		public SaveImageThread(String flag, String type) {
			this.flag = flag;
			this.type = type;
		}

		public void run() {
			// A direct buffer of 614400 bytes holds the received picture.
			byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);
			int result_data = JNI.recvPicFromP2P(session, 6,
					byteBuf);
			// The session is closed straight after the receive, whatever its result.
			JNI.P2PDisconnect(session);
			// A positive result is the number of bytes received; those bytes are copied from the
			// start of the buffer and decoded.
			if (result_data > 0) {
				byte[] data = new byte[result_data];
				byteBuf.get(data, 0, result_data);
				// decodeByteArray returns null for bytes it cannot decode, and then no file is
				// written.
				Whobitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (Whobitmap != null) {
					Log.i(TAG, "flag= " + flag);
					// Only the flags ir, msg and lock are saved; any other flag skips the write.
					if (flag.equals("ir")) {
						saveImage(Whobitmap, flag);
					} else if (flag.equals("msg")) {
						saveImage(Whobitmap, flag);
					}else if (flag.equals("lock")) {
						saveImage(Whobitmap, flag);
					}
				}
				// Recycled after saving; Whobitmap is a service field and is overwritten by the
				// next save thread.
				if (Whobitmap != null) {
					Whobitmap.recycle();
				}

			}
		}
	}
	
	/**
	 * @Method: sendIRNotification 
	 * @Description:发送一个Notification--for 红外
	 */
	private void sendIRNotification() {
		// Posts a new infrared notification under the next rotating id, then starts the snapshot
		// fetch under the ir folder.
		Log.i(TAG, "红外推送sendIRNotification()");
		LockMessage = getString(R.string.push_ir)+DevName+"\n";
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setSmallIcon(R.drawable.notification_irsmall);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large)) ;
		builder.setTicker(getString(R.string.push_ir_msg))
		.setAutoCancel(true);
		notificationIDNowWhen = System.currentTimeMillis();
		builder.setWhen(notificationIDNowWhen);//时间
		
		builder.setContentTitle(DevID);
		// setLargeIcon is called twice, so the notification_ir icon set here replaces
		// notification_large.
		builder.setContentText(LockMessage) 
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_ir));
		
		Intent intent = new Intent(this, PlayCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DEVID", DevID);
		intent.putExtra("did", DevDID);
		intent.putExtra("DevType", DevType);
		intent.putExtra("DEVNAME", DevName);
		intent.putExtra("flag", 0);
		intent.putExtra("isPlayActivityAtive", true);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);
		
		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 振动
		// Same id rotation as the other new notifications, with notificationIDNow set for the
		// delayed repost.
		if (notificationID < 104) {
			notificationID++;
		} else {
			notificationID = 100;
		}
		notificationIDNow = notificationID;
		builder.getNotification();
		mNotificationManager.notify(notificationID, notification);
		
		connectAndSaveImage("ir");
	}
	/**
	 * @Method: sendIRNotificationAgain 
	 * @Description: 红外
	 */
	private void sendIRNotificationAgain() {
		// Silent repost under notificationIDNow with the saved post time, linking the snapshot
		// file if it exists.
		Log.i(TAG, "红外推送sendIRNotificationAgain()");
		String message = getString(R.string.push_ir)+DevName+"\n";
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.notification_irsmall);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large));
		builder.setTicker(getString(R.string.push_ir_msg))
		.setAutoCancel(true);
		builder.setWhen(notificationIDNowWhen);
		builder.setContentTitle(DevID);
		builder.setContentText(message) 
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_ir));
		
		if (whoName != null) {
			Log.i(TAG, "红外推送-whoName= " + whoName);
			File file = new File(whoName);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri mUri = Uri.parse("file://" + file.getPath());
				intent.setDataAndType(mUri, "image/*");
				PendingIntent pIntent = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pIntent);
			}
		}
		builder.setSound(null);
		builder.setVibrate(null);
		
		Notification notification = builder.build();
		builder.getNotification();
		mNotificationManager.notify(notificationIDNow, notification);
	}
	/**
	 * @Method: sendLessNotification 
	 * @Description: 存储空间不足通知
	 */
	private void sendLessNotification() {
		// Uses a new id from the cycle but leaves notificationIDNow unchanged, so a pending repost
		// still targets the earlier notification.
		Log.i(TAG, "红外推送sendIRNotification()");
		String message = getString(R.string.push_ir)+DevName;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.notification_irsmall);
		builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large)) ;
		builder.setTicker(getString(R.string.push_ir_msg))
		.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(message);
		builder.setContentText(getString(R.string.dialog_storage_less_hint)) 
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_ir));
		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 振动
		if (notificationID < 104) {
			notificationID++;
		} else {
			notificationID = 100;
		}
		builder.getNotification();
		mNotificationManager.notify(notificationID, notification);
	}

	private void sendNotification(){
		// Message 01 and 02 each choose a fixed text, and any other value uses the location_type
		// string.
		if (message.equals("01"))
			LockMessage = getString(R.string.open_illegal);
		else if (message.equals("02"))
			LockMessage = getString(R.string.violent);
		else {
			LockMessage = getString(R.string.location_type);
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
		builder.setTicker(getString(R.string.lock_exception_message));
		// Stores the post time for the repost 10 s later.
		notificationIDNowWhen = System.currentTimeMillis();
		builder.setWhen(notificationIDNowWhen);//时间
		
		builder.setContentTitle("设备:" + DevName);
		builder.setContentText(LockMessage);
		builder.setAutoCancel(true);
		
		Intent intent = new Intent(this, PlayCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DEVID", DevID);
		intent.putExtra("did", DevDID);
		intent.putExtra("DevType", DevType);
		intent.putExtra("DEVNAME", DevName);
		intent.putExtra("flag", 0);
		intent.putExtra("isPlayActivityAtive", true);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pIntent);
		
		builder.setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.build();
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 振动
		if (notificationID < 104) {
			notificationID++;
		} else {
			notificationID = 100;
		}
		notificationIDNow = notificationID;
		builder.getNotification();
		mNotificationManager.notify(notificationID, notification);
		
		// Starts the snapshot fetch under the msg folder.
		connectAndSaveImage("msg");
	}
	
	private void sendNotificationAgain(){
		// Rebuilds the same text from the static message so the repost matches the first
		// notification.
		if (message.equals("01"))
			LockMessage = getString(R.string.open_illegal);
		else if (message.equals("02"))
			LockMessage = getString(R.string.violent);
		else {
			LockMessage = getString(R.string.location_type);
		}
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		
		builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
		builder.setTicker(getString(R.string.lock_exception_message));
		builder.setWhen(notificationIDNowWhen);//时间
		
		builder.setContentTitle("设备:" + DevName);
		builder.setContentText(LockMessage);
		builder.setSound(null);
		builder.setVibrate(null);
		builder.setAutoCancel(true);
		
		if (whoName != null) {
			Log.i(TAG, "红外推送-whoName= " + whoName);
			File file = new File(whoName);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri mUri = Uri.parse("file://" + file.getPath());
				intent.setDataAndType(mUri, "image/*");
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pIntent);
			}
		}
		Notification notification = builder.build();
		builder.getNotification();
		// Replaces the notification under notificationIDNow instead of adding a new one.
		mNotificationManager.notify(notificationIDNow, notification);
	}
	
	/**
	 * Parses a share request into askAccount, shareDevId and shareDevName; each tag must occur
	 * exactly once anywhere under the root. Fields are set one by one, so if a later tag fails,
	 * the earlier ones keep their new values. An element with no text makes getFirstChild null,
	 * and the resulting exception returns -1.
	 */
	private int parseXml0(String xmlStr){
		
		System.out.println(xmlStr);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			// The string is encoded as UTF-8 bytes, matching the encoding a parser assumes when
			// the XML declaration gives none.
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList statuslist = null;

			// askAccount
			statuslist = root.getElementsByTagName("askAccount");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement = (Element) statuslist.item(0);
			askAccount = resElement.getFirstChild().getNodeValue();
			System.out.println("askAccount:" + askAccount);
			
			// devId
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			shareDevId = resElement1.getFirstChild().getNodeValue();
			System.out.println("shareDevId:" + shareDevId);
		
			//devName
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement2 = (Element) statuslist.item(0);
			shareDevName = resElement2.getFirstChild().getNodeValue();
			try {
				// The device name arrives URL-encoded in GB2312 and is decoded before it is shown;
				// with an unsupported charset the encoded text is kept.
				shareDevName = URLDecoder.decode(shareDevName,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.out.println("shareDevName:" + shareDevName);
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Parses a share result into Account, mshareDevId and Result; it returns -1 on a tag count
	 * other than one or any exception, keeping values already set.
	 */
	private int parseXml1(String xmlStr){
		System.out.println(xmlStr);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList statuslist = null;

			// account
			statuslist = root.getElementsByTagName("account");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement = (Element) statuslist.item(0);
			Account = resElement.getFirstChild().getNodeValue();
			System.out.println("Account:" + Account);
			
			// devId
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			mshareDevId = resElement1.getFirstChild().getNodeValue();
			System.out.println("mshareDevId:" + mshareDevId);
		
			//result
			statuslist = root.getElementsByTagName("result");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement2 = (Element) statuslist.item(0);
			Result = resElement2.getFirstChild().getNodeValue();
			System.out.println("Result:" + Result);
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Parses a share timeout into timeoutAccount and timeoutDevId, with the same exactly-once rule
	 * for each tag.
	 */
	private int parseXml2(String xmlStr){
		System.out.println(xmlStr);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList statuslist = null;

			// account
			statuslist = root.getElementsByTagName("account");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement = (Element) statuslist.item(0);
			timeoutAccount = resElement.getFirstChild().getNodeValue();
			System.out.println("account:" + timeoutAccount);
			
			// devId
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			timeoutDevId = resElement1.getFirstChild().getNodeValue();
			System.out.println("timeoutDevId:" + timeoutDevId);
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Parses a lock-exception frame into DevID, message, TIME, DevName (GB2312 URL-decoded) and
	 * DevDID; sendNotification reads message to pick its text.
	 */
	private int parseXml3(String xmlStr){
		System.out.println(xmlStr);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList statuslist = null;

			// devId
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			DevID = resElement1.getFirstChild().getNodeValue();
			System.out.println("DevID:" + DevID);
			
			// message
			statuslist = root.getElementsByTagName("message");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement = (Element) statuslist.item(0);
			message = resElement.getFirstChild().getNodeValue();
			System.out.println("message:" + message);
			
			// time
			statuslist = root.getElementsByTagName("time");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement5 = (Element) statuslist.item(0);
			TIME = resElement5.getFirstChild().getNodeValue();
			System.out.println("TIME:" + TIME);
			
			//devName
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement3 = (Element) statuslist.item(0);
			DevName = resElement3.getFirstChild().getNodeValue();
			try {
				DevName = URLDecoder.decode(DevName,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			statuslist = root.getElementsByTagName("devDID");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement4 = (Element) statuslist.item(0);
			DevDID = resElement4.getFirstChild().getNodeValue();
			System.out.println("DevDID:" + DevDID);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Parses an unlock frame; userName is stored still encoded and decoded later in
	 * sendNotification0, while DevName is decoded here.
	 */
	private int parseXml4(String xmlStr) {
		
		System.out.println(xmlStr);
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();

			NodeList statuslist = null;

			// DEVID
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			DevID = resElement1.getFirstChild().getNodeValue();
			System.out.println("DevID:" + DevID);
			
			// userName
			statuslist = root.getElementsByTagName("userName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement2 = (Element) statuslist.item(0);
			userName = resElement2.getFirstChild().getNodeValue();
			System.out.println("userName:" + userName);
			
			//keyType	--01:密码 02:指纹 03:M1卡
			statuslist = root.getElementsByTagName("keyType");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement3 = (Element) statuslist.item(0);
			keyType = resElement3.getFirstChild().getNodeValue();
			System.out.println("keyType:" + keyType);
			
			// time
			statuslist = root.getElementsByTagName("time");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement4 = (Element) statuslist.item(0);
			TIME = resElement4.getFirstChild().getNodeValue();
			System.out.println("TIME:" + TIME);
			
			//devName
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement5 = (Element) statuslist.item(0);
			DevName = resElement5.getFirstChild().getNodeValue();
			try {
				DevName = URLDecoder.decode(DevName,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			statuslist = root.getElementsByTagName("devDID");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement6 = (Element) statuslist.item(0);
			DevDID = resElement6.getFirstChild().getNodeValue();
			System.out.println("DevDID:" + DevDID);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Parses a battery frame into DevName (decoded), DevID and devBattery, which CreateInform3
	 * passes to the dialog.
	 */
	private int parseXml5(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();

			NodeList statuslist = null;

			// devName
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			DevName = resElement1.getFirstChild().getNodeValue();
			try {
				DevName = URLDecoder.decode(DevName,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.out.println("DevName:" + DevName);
			
			// devID
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement2 = (Element) statuslist.item(0);
			DevID = resElement2.getFirstChild().getNodeValue();
			System.out.println("DevID:" + DevID);
		
			//devBattery
			statuslist = root.getElementsByTagName("devBattery");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement3 = (Element) statuslist.item(0);
			devBattery = resElement3.getFirstChild().getNodeValue();
			System.out.println("DevDID:" + DevDID);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Parses an incoming-call frame into all six fields; CreateInform needs DevID, DevDID and
	 * DevName non-blank before it opens the call screen.
	 */
	private int parseXml(String xmlStr){
		
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();

			NodeList statuslist = null;

			// devName
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			DevName = resElement1.getFirstChild().getNodeValue();
			try {
				DevName = URLDecoder.decode(DevName,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			System.out.println("DevName:" + DevName);
			
			// DEVID
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement2 = (Element) statuslist.item(0);
			DevID = resElement2.getFirstChild().getNodeValue();
			System.out.println("DevID:" + DevID);
			
			// DEVDID
			statuslist = root.getElementsByTagName("devDID");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement3 = (Element) statuslist.item(0);
			DevDID = resElement3.getFirstChild().getNodeValue();
			System.out.println("DevDID:" + DevDID);
			
			// DEVType
			statuslist = root.getElementsByTagName("devType");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement4 = (Element) statuslist.item(0);
			DevType = resElement4.getFirstChild().getNodeValue();
			System.out.println("DevType:" + DevType);
			
			// EVENT
			statuslist = root.getElementsByTagName("event");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement5 = (Element) statuslist.item(0);
			EVENT = resElement5.getFirstChild().getNodeValue();
			System.out.println("EVENT:" + EVENT);
			
			// time
			statuslist = root.getElementsByTagName("time");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement6 = (Element) statuslist.item(0);
			TIME = resElement6.getFirstChild().getNodeValue();
			System.out.println("TIME:" + TIME);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Parses devName, devId, devDID and devType; the alarm frames and code 57 infrared frames both
	 * use it.
	 */
	private int parseXml6(String xmlStr){
		
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();

			NodeList statuslist = null;

			// devName
			statuslist = root.getElementsByTagName("devName");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement1 = (Element) statuslist.item(0);
			DevName = resElement1.getFirstChild().getNodeValue();
			System.out.println("DevName:" + DevName);
			try {
				DevName = URLDecoder.decode(DevName,"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// DEVID
			statuslist = root.getElementsByTagName("devId");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement2 = (Element) statuslist.item(0);
			DevID = resElement2.getFirstChild().getNodeValue();
			System.out.println("DevID:" + DevID);
			
			// DEVDID
			statuslist = root.getElementsByTagName("devDID");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement3 = (Element) statuslist.item(0);
			DevDID = resElement3.getFirstChild().getNodeValue();
			System.out.println("DevDID:" + DevDID);
			
			// DEVType
			statuslist = root.getElementsByTagName("devType");
			if (statuslist.getLength() != 1) {
				return -1;
			}
			Element resElement4 = (Element) statuslist.item(0);
			DevType = resElement4.getFirstChild().getNodeValue();
			System.out.println("DevType:" + DevType);
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
	
	/**
	 * Opaque string passed unchanged to JNI.P2Pinit in connectAndSaveImage.
	 */
	private String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
}
