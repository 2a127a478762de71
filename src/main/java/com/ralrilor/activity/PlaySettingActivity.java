/*
 * Shows and changes a device's settings over the P2P session whose handle arrives in the launching
 * intent. onCreate starts a thread that queries the device through JNI.cmdFromP2P, and a
 * P2PCheckThread that polls the link; each button handler likewise runs its JNI command on a new
 * thread. Worker threads never touch views: they store results in fields and post a what code to
 * handler, which updates switches, text and the loading dialog on the main thread. Opening the SD
 * or lock screen stops the poll and onActivityResult restarts it, and onStop posts an ongoing
 * notification unless the user is leaving or a child screen is open.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//播放设置
public class PlaySettingActivity extends Activity{
	/**
	 * Newest dialog made by showLoading; handler cases dismiss this one, and onDestroy dismisses
	 * and clears it.
	 */
	private LoadingDialog loadingDlg;
	/**
	 * Session handle passed to every JNI call; stays -1 when the launching intent has no Session
	 * extra.
	 */
	private int Session = -1;
	/**
	 * Device id from the intent; the startup thread calls contains on it, so the launcher must
	 * supply it, and the update check passes it to PlayCallActivity.getStrOfversion.
	 */
	private String DEVID = "";
	private String DevType = "";
	private LinearLayout bindLayout,unbindLayout,lockLayout,updateLayout,sdLayout;
	private RelativeLayout play_setting_sensitivity;
	private LinearLayout play_setting_sd;
	private RadioButton high_sense,low_sense;
	/**
	 * isON and isON2 mirror the first and second switch; they change only when handler applies a
	 * reported or confirmed state, and onSwitch and onSwitch2 read them to choose the value to
	 * send.
	 */
	boolean isON = false,isON2 = false,isON3 = false;
	ImageView mSwitch,mSwitch2;
	/**
	 * Device firmware string, taken from the VERSION tag or from command 0x35's raw reply
	 * depending on the device id; null until one of those sets it.
	 */
	private String oldVersion = null;
	/**
	 * Newest version reported by the update server, filled by parseXml0.
	 */
	private String newVersion;
	/**
	 * True while the SD or lock child screen is open; together with isUserback it stops onStop
	 * from posting the notification.
	 */
	private boolean isPlaySetting = false;
	private boolean isUserback = false;
	private boolean isconnect = false;
	/**
	 * Capacity text built by parseXml0x38, or replaced by the empty-card string, and shown by
	 * MSG_SD_CAPACITY.
	 */
	private String sdCapacity = null;
	/**
	 * Taken from the intent; adds the wake and lock-screen window flags below and is passed on to
	 * both child screens.
	 */
	private boolean isPermission = false;
	public NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	/**
	 * The same id is used by notify and cancel, so onDestroy removes the notification that onStop
	 * posted.
	 */
	int notifyId = 100;
	/**
	 * what codes that worker threads post to handler; the values run from 0 to 30 without repeats,
	 * and some pairs share one case, such as MSG_CHANGE_SWITCH_CLOSE2 and MSG_SET_OFF_OK2.
	 */
	public static final int MSG_LOGIN_FAIL = 0;//连接失败
	public static final int MSG_VERSION_ERR = 1;// 已是最新版本
	public static final int MSG_VERSION_OK = 2;// 有新版本
	public static final int MSG_CON_P2P_ERR = 3;//连接中断
	public static final int MSG_QUERY_OK = 4;//查询到
	public static final int MSG_CHANGE_SWITCH_CLOSE = 5;
	public static final int MSG_CHANGE_SWITCH_OPEN = 6;
	public static final int MSG_SHOW_VERSION = 7;
	public static final int MSG_SET_OFF_OK = 8;
	public static final int MSG_SET_ON_OK = 9;
	public static final int MSG_DIMISS_TOAST = 10;
	public static final int MSG_CHANGE_SWITCH_CLOSE2 = 11;
	public static final int MSG_CHANGE_SWITCH_OPEN2 = 12;
	public static final int MSG_SET_OFF_OK2 = 13;
	public static final int MSG_SET_ON_OK2 = 14;
	public static final int MSG_SD_CAPACITY= 15;
	public static final int MSG_P2PCHECK_ERR = 16;
	public static final int MSG_SHUT_DOWN = 17;
	public static final int MSG_TIME_OUT = 18;
	public static final int MSG_CON_P2P_ERR_FINISH = 19;
	public static final int MSG_RED_ERR = 20;
	public static final int MSG_WARN_ERR = 21;
	public static final int MSG_CON_P2P_ERR_CONNECT = 22;
	public static final int MSG_SHOW_SD = 23;
	public static final int MSG_SENSE_ERR = 24;
	public static final int MSG_SET_SENSE_OK = 25;
	public static final int MSG_CHANGE_SWITCH_CLOSE1 = 26;
	public static final int MSG_CHANGE_SWITCH_OPEN1 = 27;
	public static final int MSG_SET_OFF_OK3 = 28;
	public static final int MSG_SET_ON_OK3 = 29;
	public static final int MSG_BINDLOCK_ERR = 30;
	
	 /**
	  * Marks the exit as the user's own before finishing, so onStop skips the notification.
	  */
	 public void goBack(View view){
		isUserback = true;
		finish();
	}
	@Override
	public void onBackPressed() {
		isUserback = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("url", "plays onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play_setting);
		isPermission = getIntent().getBooleanExtra("isPermission", false);
		// Lets the screen turn on and show above the lock screen, and keeps it on while this
		// window is visible.
		if(isPermission){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// Registers this activity through addPlayActivity; MSG_SHUT_DOWN later calls playExit on
		// the same application instance.
		MyApplication.getInstance().addPlayActivity(this);
    	
		Intent i = getIntent();
		Session = Integer.valueOf(i.getIntExtra("Session",-1));
		DEVID = i.getStringExtra("DEVID");
		DevType = i.getStringExtra("DevType");
		Log.i("url", "DevType:"+DevType);
		Log.i("url", "Session:"+Session);
		mSwitch = (ImageView) findViewById(R.id.img_switch);
		mSwitch2 = (ImageView) findViewById(R.id.img_switch2);
		sdLayout = (LinearLayout) findViewById(R.id.play_setting_sd);
		lockLayout = (LinearLayout) findViewById(R.id.ipc_setting_v_lock);
		updateLayout = (LinearLayout) findViewById(R.id.play_setting_update);
		bindLayout = (LinearLayout) findViewById(R.id.wireless_pairing);
		unbindLayout = (LinearLayout) findViewById(R.id.wireless_pairing_cancel);
		high_sense = (RadioButton) findViewById(R.id.high_sense);
		low_sense = (RadioButton) findViewById(R.id.low_sense);
		play_setting_sd = (LinearLayout) findViewById(R.id.play_setting_sd);
		play_setting_sensitivity = (RelativeLayout) findViewById(R.id.play_setting_sensitivity);
		
		// Switches stay unclickable until a reply reaches handler; most handler cases re-enable
		// them, and so does the 5-second timeout that showLoading schedules.
		mSwitch.setClickable(false);
		mSwitch2.setClickable(false);
		showLoading(getString(R.string.loading));
		// The startup query runs off the main thread; cmdFromP2P returns the device's reply as a
		// string, and the code treats null as no reply at all.
		new Thread(){
			@Override
			public void run() {
				int cmd;
				String msg,ret = null;
				// Devices whose id lacks this marker answer a single command 0x38 with XML holding
				// every setting; the others go through the chain of raw-reply commands in the else
				// branch.
				if(!DEVID.contains("MY800173N")){
					cmd = 0x38;
					msg = "0";
					ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());//0x38
					if(ret == null){
						Log.i("url", " 0x38 连接失败 ret:" + ret);
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR_FINISH));
					}else{
						isconnect = true;
						Log.i("url", " 0x38 ret:"+ret);
						// Fills free, total, qPIR, oldVersion, qTHEFT and sdCapacity; a parse
						// error leaves the fields read after it at their earlier values.
						parseXml0x38(ret);
						
						Log.i("url", "版本号 oldVersion="+oldVersion);
						// A missing version or the reply "1" shows the latest-version text; only
						// strings longer than 11 characters after trimming go on to
						// MSG_SHOW_VERSION.
						if(oldVersion == null || oldVersion.equals("1")){
							handler.sendMessage(handler.obtainMessage(MSG_VERSION_ERR));
						}else if(oldVersion.trim().length() > 11){
							handler.sendMessage(handler.obtainMessage(MSG_SHOW_VERSION));
						}
						
						Log.i("url", "红外 qPIR:"+qPIR);
						// "1" is the value onSwitch1 sends for low_sense and "3" the one it sends
						// for high_sense, and "3" also checks high_sense; any other value reports
						// an error, and a missing PIR tag posts nothing.
						if(qPIR != null){
							if (qPIR.equals("0")) {
								handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_CLOSE));
							} else if (qPIR.equals("1")) {
								handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_OPEN));
							}  else if (qPIR.equals("3")){
								handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_OPEN1));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_RED_ERR));
							}
						}
						// Constant-first equals, so a missing THEFT tag just leaves the second
						// switch as it was.
						if("0".equals(qTHEFT)){
							handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_CLOSE2));
						}else if("1".equals(qTHEFT)){
							handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_OPEN2));
						}
						
						Log.i("url", "容量 free:"+free + "---total:"+total);
						// Both tags must be present and neither may be "1"; otherwise the SD row
						// stays hidden and the text becomes the empty-card string, replacing
						// partial text such as "null/" plus the total that is built when only t
						// came back. With f=12 and t=32 the built text stays: the free label,
						// 12GB, a slash, the total label, 32GB.
						if(!(free != null && total != null 
								&& !free.equals("1") 
								&& !total.equals("1"))){
							sdCapacity = getString(R.string.sd_empty);
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_SHOW_SD));
						}
						
						// Reached with sdCapacity set by one of the two branches above, so the
						// capacity text is posted either way.
						if(sdCapacity != null){
							handler.sendMessage(handler.obtainMessage(MSG_SD_CAPACITY));
						}
					}
					
				}else{
					// Each step runs only if the previous reply was non-null; a null reply ends
					// the chain with MSG_CON_P2P_ERR_FINISH, except at 0x35, where null posts
					// MSG_VERSION_ERR instead.
					cmd = 0x29;
					msg = "0";
					ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());//0x29
					if(ret == null){
						Log.i("url", " 0x29 连接失败");
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR_FINISH));
					}else{
						cmd = 0x32;
						msg = "0";
						ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());//0x32
						if(ret == null){
							Log.i("url", " 0x32 连接失败");
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR_FINISH));
						}else{
							cmd = 0x35;
							msg = "0";
							// Here the reply itself is the version string, not XML.
							oldVersion = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());//0x35
							if(oldVersion == null){
								Log.i("url", " 0x35 连接失败");
								handler.sendMessage(handler.obtainMessage(MSG_VERSION_ERR));
							}else{
								if(oldVersion.trim().length() > 11){
									Log.i("url", "oldVersion= "+oldVersion);
									handler.sendMessage(handler.obtainMessage(MSG_SHOW_VERSION));
								}							
								cmd = 0x38;
								msg = "0";
								ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());//0x38
								// In this branch the 0x38 reply is read directly as "0" or "1";
								// anything else posts MSG_CON_P2P_ERR.
								if(ret != null){
									if(ret.equals("0")){
										handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_CLOSE));
									}else if(ret.equals("1")){
										handler.sendMessage(handler.obtainMessage(MSG_CHANGE_SWITCH_OPEN));
									}else{
										handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
									}
								}else{
									handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR_FINISH));
								}
							}
						}		
					}
				}		
			}
		}.start();
		// Starts link polling; it is stopped around the child screens and in onDestroy.
		checkThread = new P2PCheckThread();
		checkThread.start();
		
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initNotify();
	}
	
	/**
	 * Called from onStop; points the notification at this activity with FLAG_ACTIVITY_SINGLE_TOP,
	 * so a tap reuses the running instance when it is on top, and reuses notifyId so it replaces
	 * the earlier notification rather than adding one.
	 */
	public void showIntentActivityNotify(){
		// Builder对象
		mBuilder.setAutoCancel(true).setContentTitle(getString(R.string.notification_video)).setContentText(getString(R.string.notification_playing)).setTicker(getString(R.string.notification_playing));
		Intent resultIntent = new Intent(this, PlaySettingActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent =  PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mNotificationManager.notify(notifyId, mBuilder.build());
	}

	
	/**
	 * Builds the notification once in onCreate: ongoing, maximum priority, default vibration, and
	 * until showIntentActivityNotify swaps it, the placeholder intent from getDefalutIntent.
	 */
	private void initNotify(){
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.notification_video))
		.setContentText(getString(R.string.notification_playing))	
        .setContentIntent(getDefalutIntent(0))
        .setTicker(getString(R.string.notification_playing))
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_MAX)
        .setOngoing(true)
        .setDefaults(Notification.DEFAULT_VIBRATE)					
        .setSmallIcon(R.drawable.notification2)
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.notification_large));//设置下拉图标
	}
	
	/**
	 * PendingIntent for an empty Intent with request code 1; the flags argument is passed straight
	 * through, 0 from initNotify.
	 */
	public PendingIntent getDefalutIntent(int flags){
        return PendingIntent.getActivity(this, 1, new Intent(), flags);
    }
	
	/**
	 * Created while the activity is constructed on the main thread, so every message runs there
	 * and may touch views; worker threads only post codes here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_SHOW_SD:
				play_setting_sd.setVisibility(View.VISIBLE);
				break;
			case MSG_SENSE_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				makeText(PlaySettingActivity.this, getString(R.string.warn_error));
				break;
			case MSG_SET_SENSE_OK:
				// Unlocks the radio buttons that onSwitch1 locked.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					high_sense.setClickable(true);
					low_sense.setClickable(true);
				}
				break;
			case MSG_SHOW_VERSION:
				if(oldVersion != null){
					if(!oldVersion.trim().equals("")){
						// Shown only with at least three "_"-separated parts and a third part of at
						// least four characters. For example "aa_bb_1.2.3.bin" shows "1.2.3".
						String[] trs = oldVersion.trim().split("_");
						if(trs.length > 2 && trs[2].length() >= 4)
							((TextView)findViewById(R.id.tv_play_setting_version)).setText((trs[2].substring(0,trs[2].length()-4)));
					}
				}
				break;
			case MSG_LOGIN_FAIL:
				// Covers the update-check failures from onClick, so it also re-enables
				// updateLayout.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					updateLayout.setClickable(true);
				}
				makeText(PlaySettingActivity.this, getString(R.string.netErr));
				break;
			case MSG_VERSION_ERR:
				// Also posted by startup when no version is known; the same text goes into the
				// version field and into the toast view.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					updateLayout.setClickable(true);
				}
				((TextView)findViewById(R.id.tv_play_setting_version)).setText(getString(R.string.lastest_version));
				makeText(PlaySettingActivity.this, getString(R.string.lastest_version));
				break;
			case MSG_VERSION_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					updateLayout.setClickable(true);
				}
				dialog();
				break;
			case MSG_CON_P2P_ERR:
				// Shared failure path for most commands, so it unlocks every control that any of
				// them may have locked.
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					high_sense.setClickable(true);
					low_sense.setClickable(true);
					bindLayout.setClickable(true);
					unbindLayout.setClickable(true);
				}
				
				makeText(PlaySettingActivity.this, getString(R.string.device_error));
				break;
			case MSG_CHANGE_SWITCH_CLOSE:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_off);
				isON = false;
				break;
			case MSG_SET_OFF_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				// Turning the first switch off hides the sensitivity row and resets the choice to
				// low_sense, so low_sense is checked when it is turned on again.
				play_setting_sensitivity.setVisibility(View.GONE);
				mSwitch.setImageResource(R.drawable.switch_off);
				low_sense.setChecked(true);
				isON = false;
				break;
			// Startup reply "3": switch on with high_sense checked.
			case MSG_CHANGE_SWITCH_OPEN1:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_on);
				play_setting_sensitivity.setVisibility(View.VISIBLE);
				high_sense.setChecked(true);
				isON = true;
				break;
			// Startup states and confirmed changes of the second switch share the same handling.
			case MSG_CHANGE_SWITCH_CLOSE2:
			case MSG_SET_OFF_OK2:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch2.setImageResource(R.drawable.switch_off);
				isON2 = false;
				break;
			case MSG_CHANGE_SWITCH_OPEN2:
			case MSG_SET_ON_OK2:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch2.setImageResource(R.drawable.switch_on);
				isON2 = true;
				break;
			case MSG_CHANGE_SWITCH_OPEN:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_on);
				play_setting_sensitivity.setVisibility(View.VISIBLE);
				isON = true;
				break;
			// Unlike MSG_CHANGE_SWITCH_OPEN, a change made by the user also shows the ir_hint
			// message.
			case MSG_SET_ON_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				mSwitch.setImageResource(R.drawable.switch_on);
				makeText(PlaySettingActivity.this, getString(R.string.ir_hint));
				play_setting_sensitivity.setVisibility(View.VISIBLE);
				isON = true;
				break;
			case MSG_SET_OFF_OK3:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					unbindLayout.setClickable(true);
					
				}
				makeText(PlaySettingActivity.this, getString(R.string.unbind_success));
				break;
			case MSG_SET_ON_OK3:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					bindLayout.setClickable(true);
				}
				makeText(PlaySettingActivity.this, getString(R.string.bind_success));
				break;
			case MSG_QUERY_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				
				break;
			case MSG_SD_CAPACITY:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				((TextView)findViewById(R.id.tv_play_setting_capacity)).setText(sdCapacity);
				break;
			// Hides the in-layout toast view that makeText showed.
			case MSG_DIMISS_TOAST:
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;
			// Link poll failed: shows the disconnect text, then 3 seconds later posts
			// MSG_SHUT_DOWN, which arrives before the 5-second timeout this showLoading schedules.
			case MSG_P2PCHECK_ERR:
				Log.i("url", "plays MSG_P2PCHECK_ERR");
				showLoading(getString(R.string.p2p_unconnect));
				new Thread(){
					@Override
					public void run() {
						try {
							sleep(3000);
							handler.sendMessage(handler.obtainMessage(MSG_SHUT_DOWN));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
				break;
			// Dismisses the dialog and hands shutdown to MyApplication.playExit.
			case MSG_SHUT_DOWN:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				MyApplication.getInstance().playExit();
				break;
			// Arrives 5 seconds after each showLoading; dismisses the dialog and re-enables the
			// switches even if no reply came, but leaves updateLayout and the radio buttons as
			// they were.
			case MSG_TIME_OUT:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
				}
				break;
			// Startup got no reply: both switches are hidden instead of re-enabled.
			case MSG_CON_P2P_ERR_FINISH:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setVisibility(View.GONE);
					mSwitch2.setVisibility(View.GONE);
				}
				makeText(PlaySettingActivity.this, getString(R.string.device_error));
				break;
			// Unknown PIR value: the first switch is kept unclickable.
			case MSG_RED_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(false);
				}
				makeText(PlaySettingActivity.this, getString(R.string.red_error));
				break;
			case MSG_WARN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch2.setClickable(false);
				}
				makeText(PlaySettingActivity.this, getString(R.string.warn_error));
				break;
			case MSG_CON_P2P_ERR_CONNECT:
				showLoading("");
				break;
			// Bind failure unlocks the same controls as MSG_CON_P2P_ERR but shows the lock-binding
			// message.
			case MSG_BINDLOCK_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					mSwitch.setClickable(true);
					mSwitch2.setClickable(true);
					high_sense.setClickable(true);
					low_sense.setClickable(true);
					bindLayout.setClickable(true);
					unbindLayout.setClickable(true);
				}
				makeText(PlaySettingActivity.this, getString(R.string.bindlock_error));
				break;
			}
		};
	};
	
	/**
	 * Re-enables the SD and lock rows that onClick disabled while their child screen was being
	 * opened.
	 */
	@Override
	protected void onResume() {
		Log.i("url", "plays onResume");
		super.onResume();
		sdLayout.setClickable(true);
		lockLayout.setClickable(true);
	}
	
	/**
	 * Posts the notification only when the screen is left without a back action and without a
	 * child settings screen open, for example when another app comes to the front.
	 */
	@Override
	protected void onStop() {
		Log.i("url", "plays onStop");
		super.onStop();
		if(!isPlaySetting && !isUserback)
			showIntentActivityNotify();
	}
	
//	设置红外
	public void onSwitch(View view){
		// isON picks the value: "0" when on, "1" when off; a "0" reply means success, and isON
		// changes only in handler, so repeated taps before a reply send the same value.
		showLoading(getString(R.string.loading));
		if(isON){//红外开，改为关
			new Thread() {
				@Override
				public void run() {
					int cmd = 0x37;
					String msg = "0";
					String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_SET_OFF_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		}else{//红外关，改为开
			new Thread() {
				@Override
				public void run() {
					int cmd = 0x37;
					String msg = "1";
					String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_SET_ON_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		}	
	}
	
	//设置红外灵敏度
	public void onSwitch1(View view){
		// Both choices send command 0x37, "1" for low_sense or "3" for high_sense, the same values
		// startup reads from PIR; the buttons stay locked until success or failure reaches
		// handler.
		showLoading(getString(R.string.loading));
		switch(view.getId()){
		case R.id.low_sense:
			high_sense.setClickable(false);
			low_sense.setClickable(false);
			new Thread() {
				@Override
				public void run() {
					int cmd = 0x37;
					String msg = "1";
					String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_SET_SENSE_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
			break;
		case R.id.high_sense:
			high_sense.setClickable(false);
			low_sense.setClickable(false);
			new Thread() {
				@Override
				public void run() {
					int cmd = 0x37;
					String msg = "3";
					String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_SET_SENSE_OK));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
			break;
		}
		
	}
	
	//劫持关闭
	public void onSwitch2(View view){
		// Same pattern as onSwitch with command 0x3A and isON2: "0" when on, "1" when off, success
		// only on reply "0".
		showLoading(getString(R.string.loading));
		if(isON2){//劫持开，改为关
			new Thread() {
				@Override
				public void run() {
					int cmd = 0x3A;
					String msg = "0";
					String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_SET_OFF_OK2));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		}else{//劫持关，改为开
			new Thread() {
				@Override
				public void run() {
					int cmd = 0x3A;
					String msg = "1";
					String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
					if (ret != null) {
						if (ret.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_SET_ON_OK2));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				}
			}.start();
		}
	}
	
	/**
	 * Called from the confirmation dialog in onClick; a reply other than "0", or no reply, posts
	 * MSG_BINDLOCK_ERR.
	 */
	public void bindLock(){
		showLoading(getString(R.string.binding));
		new Thread() {
			@Override
			public void run() {
				int cmd = 0x43;
				String msg = "1";//绑定智能锁
				String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
				if (ret != null) {
					if (ret.equals("0")) {
						handler.sendMessage(handler.obtainMessage(MSG_SET_ON_OK3));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_BINDLOCK_ERR));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_BINDLOCK_ERR));
				}
			}
		}.start();
	}
	
	/**
	 * Runs straight from onClick without a confirmation dialog; its failures share
	 * MSG_CON_P2P_ERR.
	 */
	public void unbindLock(){
		showLoading(getString(R.string.unbinding));
		new Thread() {
			@Override
			public void run() {
				int cmd = 0x44;
				String msg = "0";// 解绑智能锁
				String ret = JNI.cmdFromP2P(Session, 4, cmd, msg, msg.length());
				if (ret != null) {
					if (ret.equals("0")) {
						handler.sendMessage(handler.obtainMessage(MSG_SET_OFF_OK3));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				}
			}
		}.start();
	}
	
	public void onClick(View view){
		switch(view.getId()){
		// Asks the update server, whose address comes from saved preferences, for the newest
		// version; updateLayout stays disabled until MSG_LOGIN_FAIL, MSG_VERSION_ERR or
		// MSG_VERSION_OK, and the timeout does not re-enable it.
		case R.id.play_setting_update://升级
			updateLayout.setClickable(false);
			showLoading("");
			new Thread(){
				@Override
				public void run() {
					String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
					String xmlStr = PlayCallActivity.getStrOfversion(DEVID);
					char cmd = 0x35;
					Log.i("url", "固件升级xmlStr="+xmlStr);
					// A null reply or a nonzero parseXml0 result counts as a connection failure.
					String result = JNI.getString(tms_ip, cmd, xmlStr, xmlStr.length());
					Log.i("url", "固件升级result="+result);
					if(result == null){
						handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
					}else{
						if(parseXml0(result) != 0){
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						}else{
							// oldVersion comes only from startup; if startup never got one, the
							// check fails.
							if(oldVersion == null){
								handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
							} else {
								Log.i("url", "固件升级oldVersion="+oldVersion);
								if(newVersion != null){
									// Plain string order, not numeric: "1.10" compares below
									// "1.9", so the update dialog appears only when newVersion
									// sorts after oldVersion.
									if(newVersion.trim().compareTo(oldVersion.trim()) > 0){
										handler.sendMessage(handler.obtainMessage(MSG_VERSION_OK));
									}else{
										handler.sendMessage(handler.obtainMessage(MSG_VERSION_ERR));
									}
								}else{
									handler.sendMessage(handler.obtainMessage(MSG_VERSION_ERR));
								}								
							}
						}
					}
				}
			}.start();
			break;
		case R.id.play_setting_sd://SD卡
			// Stops the poll before opening the SD screen; join waits at most 1 second and then
			// goes on whether or not the thread has ended.
			sdLayout.setClickable(false);
			isPlaySetting = true;
			if (checkThread != null) {
				checkThread.isRunning = false;
				try {
					checkThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkThread = null;
			}
			Intent i = new Intent(this, SDcardActivity.class);
			i.putExtra("Session", Session);
			i.putExtra("isPermission", isPermission);
			startActivityForResult(i, 0);
			break;
		case R.id.wireless_pairing://绑定智能锁
			// Binding needs confirmation: only the sure button calls bindLock, while cancel or a
			// touch outside just closes the dialog.
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.getWindow().setContentView(R.layout.dialog_bind_lock);
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					bindLock();
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			
			break;
		case R.id.wireless_pairing_cancel://解绑智能锁
			unbindLock();
			break;
		// Stops the poll and sets isPlaySetting like the SD case; onActivityResult undoes both.
		case R.id.ipc_setting_v_lock:
			lockLayout.setClickable(false);
			if (checkThread != null) {
				checkThread.isRunning = false;
				try {
					checkThread.join(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				checkThread = null;
			}
			isPlaySetting = true;
			Intent intent = new Intent();
			intent.putExtra("Session", Session);
			intent.putExtra("isPermission", isPermission);
			intent.setClass(this, UserMnangerActivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}
	
	/**
	 * Restarts polling and clears isPlaySetting on any return from either child screen, whatever
	 * the request and result codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		checkThread = new P2PCheckThread();
		checkThread.start();
		isPlaySetting = false;
	}
	
	/**
	 * Confirmation after MSG_VERSION_OK; sure sends command 0x34 through JNI.PTZ on the main
	 * thread and does not read a result.
	 */
	public void dialog(){
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_update);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int cmd = 0x34;
				String msg = "0";
				JNI.PTZ(Session, 4, cmd,msg, msg.length());
				mDialog.dismiss();
			}
		});
	}
	
	private P2PCheckThread checkThread = null;
	/**
	 * Polls JNI.P2PCheck every 500 ms while isRunning; 0 means the link holds, and any other value
	 * posts MSG_P2PCHECK_ERR once and ends the thread, so a new thread is needed to resume
	 * polling.
	 */
	class P2PCheckThread extends Thread {
		/**
		 * Cleared by the activity to stop the loop at its next check.
		 */
		boolean isRunning = true;
		public void run() {
			int ret;
			while(isRunning){
				ret = JNI.P2PCheck(Session);
				if (ret == 0) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_P2PCHECK_ERR));
					break;
				}
			}
		}
	}
	
	/**
	 * Set only by parseXml0x38 and read by the startup thread after that call returns.
	 */
	private String qPIR = null, qTHEFT = null;
	private String total = null;
	private String free = null;
	/**
	 * Each of f, t, PIR, VERSION and THEFT is read as the text of the first matching element below
	 * the root, and absent tags leave their field unchanged; an element with no text child makes
	 * getFirstChild null and throws, and the catch prints it and skips every later tag.
	 */
	private void parseXml0x38(final String xmlStr){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));// xml为String类型的变量
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("f");
			if(nodelist != null && nodelist.getLength() != 0){
				Element resElement = (Element) nodelist.item(0);
				free = resElement.getFirstChild().getNodeValue();
				sdCapacity = getString(R.string.sd_free)+free+"GB";
			}
			NodeList statuslist = root.getElementsByTagName("t");
			if(statuslist != null && statuslist.getLength() != 0){
				Element resElement = (Element) statuslist.item(0);
				total = resElement.getFirstChild().getNodeValue();
				sdCapacity = sdCapacity+"/"+getString(R.string.sd_total)+total+"GB";
			}
			nodelist = root.getElementsByTagName("PIR");
			if(nodelist != null && nodelist.getLength() != 0){
				Element resElement = (Element) nodelist.item(0);
				qPIR = resElement.getFirstChild().getNodeValue();	
			}
			nodelist = root.getElementsByTagName("VERSION");
			if(nodelist != null && nodelist.getLength() != 0){
				Element resElement = (Element) nodelist.item(0);
				oldVersion = resElement.getFirstChild().getNodeValue();
			}
			nodelist = root.getElementsByTagName("THEFT");
			Log.i("url", "THEFT-nodelist"+nodelist);
			if(nodelist != null && nodelist.getLength() != 0){
				Element resElement = (Element) nodelist.item(0);
				qTHEFT = resElement.getFirstChild().getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 unless there is exactly one f tag and 1 unless there is exactly one t tag,
	 * building sdCapacity the same way as parseXml0x38; an exception is printed and still returns
	 * 0.
	 */
	private int parseXml(final String xmlStr){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));// xml为String类型的变量
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("f");

			int size = nodelist.getLength();
			if(size != 1)
				return -1;
			Element resElement = (Element) nodelist.item(0);
			sdCapacity = getString(R.string.sd_free)+resElement.getFirstChild().getNodeValue()+"GB";
			NodeList statuslist = root.getElementsByTagName("t");
			if(statuslist.getLength() != 1)
				return 1;
			Element resElement1 = (Element) statuslist.item(0);
			sdCapacity = sdCapacity+"/"+getString(R.string.sd_total)+resElement1.getFirstChild().getNodeValue()+"GB";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns -1 unless there is exactly one result tag. It returns the result value when that is
	 * nonzero, and 1 unless there is exactly one version tag. It returns 0 on success and -1
	 * when parsing throws, which leaves newVersion as it was.
	 */
	private int parseXml0(final String xmlStr){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));// xml为String类型的变量
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");

			int size = nodelist.getLength();
			if(size != 1)
				return -1;
			Element resElement = (Element) nodelist.item(0);
			int resValue = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if(resValue != 0)
				return resValue;
			
			NodeList statuslist = root.getElementsByTagName("version");
			if(statuslist.getLength() != 1)
				return 1;
			Element resElement1 = (Element) statuslist.item(0);
			newVersion = resElement1.getFirstChild().getNodeValue();//最新
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	
	/**
	 * Stops polling first, cancels the notification onStop may have posted, and dismisses any open
	 * loading dialog.
	 */
	@Override
	protected void onDestroy() {
		Log.i("url", "Plays onCreate");
		if (checkThread != null) {
			checkThread.isRunning = false;
			try {
				checkThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkThread = null;
		}
		
		if(mNotificationManager != null)
			mNotificationManager.cancel(notifyId);
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Every call makes a new dialog and restarts the 5-second MSG_TIME_OUT, dropping any timeout
	 * still pending.
	 */
	private void showLoading(String msg){
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		// Any key, back included, closes the dialog, calls JNI.pauseCmd and cancels the timeout;
		// returning true consumes the key, so the activity does not see it.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				JNI.pauseCmd();
				handler.removeMessages(MSG_TIME_OUT);
				return true;
			}
		});
		handler.removeMessages(MSG_TIME_OUT);
		handler.sendEmptyMessageDelayed(MSG_TIME_OUT, 1000*5);
	}
	
	/**
	 * Shows the text in the layout's toast view rather than an Android Toast, and hides it again
	 * after 3 seconds through MSG_DIMISS_TOAST.
	 */
	public void makeText(Context context, CharSequence text){
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.toast)).setText(text);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 3*1000);
	}
}
