/*
 * Runs one incoming call from a door device: a welcome screen rings and vibrates while the user
 * drags an answer or decline slider, and answering connects to the device over P2P through JNI to
 * show live video, play audio and offer snapshot, recording, push-to-talk, mute, unlock and
 * settings. Worker threads (InitThread, P2PCheckThread, VideoLoopThread, recvVenc, Threadwait,
 * RecordThread and short command threads) call the native layer and report back only through the
 * Handler's message codes, which does all view work on the main thread. They share Session, set
 * once by InitThread, the isInitReady flag that InitPlay's worker polls, the capture flags read by
 * the video loop, and the surface size guarded by lock. onCreate runs initView before starting
 * InitThread, and onDestroy stops the threads, disconnects, releases the decoder and ends the
 * process.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.Aout;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.Refuse;
import com.ralrilor.component.Net_Service;
import com.ralrilor.widget.LockPasswordView;
import com.ralrilor.widget.LockPasswordView.OnLockPasswordInputFinish;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayCallActivity extends Activity implements OnClickListener,OnTouchListener{
	////////////////////声明与定义区////////////////////////
	/**
	 * 常量定义区
	 */
	private static final String TAG = "PlayCallActivity";
	/**
	 * Message codes handled by the Handler's switch; every value from 1 to 24 is used, so a new
	 * code needs an unused number or it will run another case.
	 */
	private static final int MSG_AUDIO_STOP = 4;
	private static final int MSG_AUDIO_PLAY = 5;
	private static final int MSG_DIMISS_TOAST = 6;
	private static final int MSG_RECORD_SUCCESS = 7;
	private static final int MSG_WELOCME_HUNGUP = 8;
	private static final int MSG_SNAP_SUCCESS = 9;
	private static final int MSG_SNAP_FAILED = 10;
	private static final int MSG_BATTERY_CHANGE= 11;
	private static final int MSG_BATTERY_NOTE= 12;
	private static final int MSG_BATTERY_NOTE_SHUT_DOWN= 13;
	private static final int MSG_P2P_SUCCESS= 14;
	private static final int MSG_WAIT_BEAT = 15;
	private static final int MSG_WAIT_TIMEOUT = 16;
	private static final int MSG_SHOW_LAYOUT = 17;
	private static final int MSG_LOGIN_FAIL= 18;
	private static final int MSG_GET_PWD= 19;
	private static final int MSG_SOCK= 20;
	private static final int MSG_SOCK_FAIL= 21;
	private static final int MSG_DISMISS_BUTTOM= 22;
	private static final int MSG_LOCK_PWD_ERROR= 23;
	private static final int MSG_RECORD_FAILED= 24;
	private static final int MSG_ERCV_SUCCESS =3;
	private static final int MSG_P2P_FAIL_SHUT_DOWN =1;
	private static final int MSG_SHUT_DOWN =2;
	private  TextView mTitle;
	private int proWidth,proHeight;
	/**
	 * Rotating indexes into Green and Red that drive the waiting-light animation; starting at 0, 1
	 * and 2 keeps the three lights in different phases, and each MSG_WAIT_BEAT moves them one
	 * step, for example from (0,1,2) to (1,2,0).
	 */
	int timer1=0,timer2=1,timer3=2;
	/**
	 * Three drawables per array, so the indexes in the MSG_WAIT_BEAT case must stay in the range 0
	 * to 2.
	 */
	int	[]Green={
			R.drawable.light1,R.drawable.light2,R.drawable.light3,//三个绿灯绿色
			};
	int	[]Red={
			R.drawable.light4,R.drawable.light5,R.drawable.light6,//三个绿灯红色
			};
	//UI相关控件
	private ProgressBar progressBar;
	private TextView speedView;
	private TextView countDownText;
	private TextView lastCount;
	private int pixelW,pixelH;
	private int width;
	//视频帧宽高
	private int BMP_HD_WIDTH=640;
	private int BMP_HD_HEIGHT=480;
	//是否已接听或挂断
	private boolean once = false;
	//接收到抓图/录像消息则置true
	private boolean capture = false;
	//信号量，标志线程活性
	private boolean isAlive = true;
	//信号量，标志音频状态
	private boolean isAudio = true;
	//信号量，标志录像状态
	private boolean isRecord = false;
	//录像截图
	private boolean videoCapture =false;
	//信号量，标志应用程序在前后台
	private boolean isPlayActivityAtive = false;
	//是否启动防盗报警
	private boolean isAntiThieft = false;
	//正在进行系统设置
	private boolean isSetting = false;
	///////////////UI相关/////////////////
	private ViewGroup _root;
	private ViewGroup _mroot;
	private ImageView pick_move;
	private ImageView pick;
	private ImageView l1,l2,l3,l4,l5,l6;
	private ImageView cancle_move; 
	private ImageView cancle;
	private LinearLayout videoControlBar;
	private ImageView btnAudio;		//音频控制
	private ImageView btn_sock;		//锁控制
	private ImageView btnSetting;	//系统设置
	private ImageView btnSpeak;		//对讲按钮
	private ImageView btnExit;		//退出按钮
	private ImageView btnSnap;		//
	private ImageView btnRecord;	//
	private ImageView mImgScreen;	//全屏切换
	private RelativeLayout myRelativeLayout;
	private LinearLayout LinearLayout_buttom;
	private FrameLayout videoFrame;
	private ImageView battery0;
	private Chronometer tv_timer;
	///////////////////控制相关////////////////////////
	private boolean isInitReady = false;//init ok
	/**
	 * Set by InitPlay; onDestroy unregisters the receiver and stops Net_Service only when it is
	 * true, and VideoLoopThread shows just one frame while it is false.
	 */
	private boolean isInitReady0 = false;//InitPlay已执行
	private boolean isShowLockPwd=false;
	//P2P连接后的句柄，需要该参数以reset或关闭连接时
	private int Session = -1;
	//用于P2PInit的参数，暂时是固定值
	private String INITSTRING ="EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";
	private String PATH_SNAP_PHONE = "";
	private String PATH_CAPTURE_PHONE = ""; 
	private String PATH_VIDEO_PHONE = "";
	private String DID ="";
	private String DEVNAME ="";
	private String DEVID ="";
	private String DevType ="";
	//开锁密码
	private String appUnlockKey = "";
	private String TIME="";	//推送接收的时间
	private String cloudStr="";
	private String PATH_VIDEO_TEMP="";
	private String date="";
	private String videoStr="";
	private String picStr="";
	//设备当前版本与服务端最新版本
	private String oldVersion;
	private String newVersion;
	////////////////////////维护创建和销毁的资源
	private LoadingDialog loadingDlg = null;
	private Aout mAout = null;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private RecordThread recordThread = null;
	private InitThread initThread = null;
	private P2PCheckThread checkThread = null;
	private VideoLoopThread videoLoop = null;
	private recvVenc recvLoop = null;
	private Threadwait waitLoop = null;
	private IntentFilter intentFilter = null;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Two-minute call limit; started when the first frame is shown and restarted after returning
	 * from settings, and its onFinish hangs up.
	 */
	private MyCountDownTimer countDownPick=null;
	//录音缓冲区
	private int recBufSize;
	NotificationCompat.Builder mBuilder;
    /**
     * The same id is used to post and cancel, so only one playing notification exists at a time.
     */
    int notifyId = 100;
	public  NotificationManager mNotificationManager;
	private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private boolean isPermission = false;
    private MediaPlayer mp = null;
    private MediaPlayer mp_wel=null;
	private Vibrator vibrator = null;
	/**
	 * Set by InitThread when the server version is newer, then copied into isUpdate by InitPlay's
	 * worker after command 49 succeeds; AutoUpdate reads isUpdate.
	 */
	private boolean updateFlag = false;
	private boolean isUpdate = false;  //是否升级
	/**
	 * Starts at 100, so if the device never reports its level AutoUpdate treats the battery as
	 * high enough for the update prompt.
	 */
	private int battery = 100;
	//硬件锁
	public RelativeLayout lock_pwd_root;
	public  LockPasswordView pwdView;
    /**
     * The pattern alternates wait and vibrate times in milliseconds, and repeat index 0 restarts
     * it from the beginning until cancel; keeping it in the field lets stop_wel_media stop it.
     */
    private void wel_virbate() {
    	vibrator=(Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		// Five entries mean wait 100, vibrate 400, wait 800, vibrate 1200, wait 1600, then repeat.
		long[] pattern = {100, 400, 800, 1200, 1600};   // 停止 开启 停止 开启  
		vibrator.vibrate(pattern, 0);
    }
	/**
	 * 开启铃声和震动
	 */
	private void startAlarm() {
    	// Does nothing while mp_wel is set, so a second call cannot start a second ringtone; the
    	// ringtone URI comes from preferences, falling back to the system default ringtone.
    	Log.i(TAG, "startAlarm");
    	if(mp_wel==null)
    	{
        	wel_virbate();
        	SharedPreferences mshare = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
        	String mUri = mshare.getString("mCustomRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        	Uri uri_temp = Uri.parse(mUri);
            mp_wel = new MediaPlayer();
            try {
				mp_wel.setDataSource(this, uri_temp);
				mp_wel.setLooping(true);
				mp_wel.prepare();
				mp_wel.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Starts only if the callback's player is still mp_wel, so a player
						// replaced or cleared by stop_wel_media is not started.
						if (mp_wel == mp) {
							mp_wel.start();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

	/**
	 * 开启默认铃声和震动
	 */
	private void startAlarm0() {
    	// Same flow as startAlarm, but the player's data source is the bundled raw alarm resource,
    	// used for the anti-theft case.
    	if(mp_wel==null)
    	{
        	wel_virbate();
        	SharedPreferences mshare = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
        	String mUri = mshare.getString("mCustomRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        	Uri uri_temp = Uri.parse(mUri);
            mp_wel = new MediaPlayer();
            try {
            	Uri an=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
				mp_wel.setDataSource(this, an);
				mp_wel.setLooping(true);
				mp_wel.prepare();
				mp_wel.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						if (mp_wel == mp) {
							mp_wel.start();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }

	/**
	 * Stops vibration and the looping player and clears both fields, so a second call does nothing
	 * and a later startAlarm can start afresh.
	 */
	private void stop_wel_media() {
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
	    }
		if (mp_wel != null) {
			mp_wel.stop();
			mp_wel.release();
			mp_wel = null;
		}
    }
	/**
	 * 拼接版本号请求参数
	 * @param DEVID
	 * @return
	 */
	public static String getStrOfversion(String DEVID) {
		// Request body for the version query; InitThread sends it to the server with command '5'.
		return String.format("<?xml version=\"1.0\"?><REQ><devId>%s</devId><appType>%s</appType></REQ>", DEVID,
				Config.apptype );
	}
	///////////////////生命周期函数//////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before initView because initView looks up every view, and
		// JNI.DecodeInit must run before InitThread starts the frame loop.
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_call);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//将程序退出方法加入到管理列表
		MyApplication.getInstance().addPlayActivity(this);
		//初始化控件变量
		initView();
		//初始化解码的部分数据
		JNI.DecodeInit();
		progressBar.setVisibility(View.VISIBLE);
		//初始化流程
		initThread = new InitThread();
		initThread.start();
		//点亮屏幕
		if(!isScreenOn()){
			// Request code 1 is handled in onActivityResult, which adds the lock-screen and wake
			// flags when PlayAlphaActivity returns tag true.
			startActivityForResult(new Intent(PlayCallActivity.this, PlayAlphaActivity.class), 1);
		}
	}
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// The native receive buffer is reset on every resume, then the moving slider images are
		// put back over their base views; a null view there is caught and logged.
		JNI.initVencBuf();
 		try{
			if(pick_move!=null)
				pickMove(pick_move,pick.getX(),pick.getY());
			if(cancle_move!=null)
				cancleMove(cancle_move,cancle.getX(),cancle.getY());
 		}catch(NullPointerException e){
 			e.printStackTrace();
 		}
		super.onResume();
	}
	@Override
	public void onStop(){
		Log.i(TAG, "onStop");
		// mBuilder and mNotificationManager are set only in InitPlay; when isPlayActivityAtive is
		// true, initView has already called InitPlay, so both exist here.
		if(isPlayActivityAtive&&!isSetting){
			showIntentActivityNotify();
		}
		super.onStop();
	}
	@Override
	public void onRestart(){
		Log.i(TAG, "onRestart");
		super.onRestart();
	}
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		stop_wel_media();
		if(mNotificationManager!=null){
			mNotificationManager.cancel(notifyId);
		}
		// Cleared before anything else so InitPlay's worker stops waiting; the session is then
		// disconnected and the P2P layer released before the threads are joined.
		isAlive = false;
		if(Session>=0){
			JNI.P2PDisconnect(Session);
		}
		JNI.P2PDeinit();
		if(waitLoop!=null){
			waitLoop.isRunning = false;
			try {
				waitLoop.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			waitLoop=null;
		}
		
		// InitThread has no stop flag, so this join waits until its native calls return.
		if(initThread!=null){
			try {
				initThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			initThread = null;
		}
		Log.i("url", "Play onDestroy initThread");
		if(checkThread!=null)
		{
			checkThread.isRunning = false;
			try{
				checkThread.join();
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
			checkThread = null;
		}
		Log.i("url", "Play onDestroy checkThread");
		if(videoLoop!=null)
		{
			videoLoop.isRunning = false;
			try{
				videoLoop.join();
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoLoop = null;
		}
		Log.i("url", "Play onDestroy videoLoop");
		// recvVenc has no stop flag either; the join returns only when JNI.recvVencFromP2P
		// returns.
		if(recvLoop!=null)
		{
			try{
				recvLoop.join();
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
			recvLoop = null;
		}
		Log.i("url", "Play onDestroy recvLoop");
		if(mAout != null)
		{
			mAout.release();
		}
		Log.i("url", "Play onDestroy mAout");
		// An active recording is ended before JNI.DecodeRelease so the recorder is stopped while
		// the decoder still exists.
		if(isRecord){
			isRecord = false;
			JNI.stopRecord();
		}
		Log.i("url", "Play onDestroy isRecord");
		JNI.DecodeRelease();
		//仅当InitPlay执行后注册才有意义
		if(isInitReady0){
			unregisterReceiver(broadcastReceiver);
			stopService(new Intent(this,Net_Service.class));
		}
		// Ends the whole process, not just this activity, after the cleanup above.
		System.exit(0);
	}
	/**
	 * Uses isInteractive on API 20 and later and isScreenOn before that; any exception gives
	 * false, which makes onCreate launch PlayAlphaActivity.
	 */
	private boolean isScreenOn() {
	    boolean screenState = false;
	    try {
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				screenState = pm.isInteractive();
			}else {
				screenState = pm.isScreenOn();
			}
	    } catch (Exception e) {
	    }
	    return screenState;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out.println("PlayActivity onConfigurationChanged");
		// Reapplies the stored language: DEFAULT uses the system locale, SIMPLIFIED_CHINESE uses
		// that locale, and any other value falls back to English.
		SharedPreferences preferences = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
		String selLanguage = preferences.getString("Language", "DEFAULT");
		Resources resource = getResources();
		Configuration config = resource.getConfiguration();
		
		Log.i("url", "push-selLanguage:"+selLanguage);
		if(selLanguage.equals("DEFAULT")) {
			config.locale = Locale.getDefault();
			getResources().updateConfiguration(config, null);
		}else if(selLanguage.equals("SIMPLIFIED_CHINESE")) {
			config.locale = Locale.SIMPLIFIED_CHINESE;
			getResources().updateConfiguration(config, null);
		}else {
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, null);
		}
		int SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
		int SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();
		// Landscape stretches the video frame to the full display and swaps the bottom bars for
		// the floating button row; portrait restores the size saved in proWidth and proHeight by
		// initView.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			ViewGroup.LayoutParams pp = videoFrame.getLayoutParams();
			pp.width = SCREEN_WIDTH;
			pp.height = SCREEN_HEIGHT;
			videoFrame.setLayoutParams(pp);
			LinearLayout_buttom.setVisibility(View.GONE);
			myRelativeLayout.setVisibility(View.GONE);
			findViewById(R.id.id_buttom_three).setVisibility(View.VISIBLE);
		}else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			ViewGroup.LayoutParams pp = videoFrame.getLayoutParams();
			pp.width = proWidth;
			pp.height = proHeight;
			videoFrame.setLayoutParams(pp);
			LinearLayout_buttom.setVisibility(View.VISIBLE);
			myRelativeLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.id_buttom_three).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 推送处理
	 */
	public void showIntentActivityNotify() {
		// Reuses the builder from initNotify, so InitPlay must have run; SINGLE_TOP makes a tap
		// return to this instance when it is on top, and FLAG_UPDATE_CURRENT updates an existing
		// PendingIntent.
		mBuilder.setAutoCancel(true)
				.setContentTitle(getString(R.string.notification_video))
				.setContentText(getString(R.string.notification_playing))
				.setTicker(getString(R.string.notification_playing));
		Intent resultIntent = new Intent(this,PlayCallActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent =PendingIntent.getActivity(this, 0,resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * Builds an ongoing, maximum-priority notification with default vibration;
	 * showIntentActivityNotify later replaces its content intent.
	 */
	private void initNotify() {
		//震动
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.notification_video))
				.setContentText(getString(R.string.notification_playing))
				.setContentIntent(getDefalutIntent(0))
				.setTicker(getString(R.string.notification_playing))
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_MAX)
				.setOngoing(true).setDefaults(Notification.DEFAULT_VIBRATE)
				.setSmallIcon(R.drawable.notification2)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.notification_large));
	}
	/**
	 * Wraps an empty Intent with request code 1; initNotify passes flags 0.
	 */
	public PendingIntent getDefalutIntent(int flags) {
		return PendingIntent.getActivity(this, 1,new Intent(), flags);
	}
	///////////////开锁功能//////////////////////
	/**
	 * 拼接XML
	 * @param devidStr
	 * @return
	 */
	public static String getStrOfLockPwd(String devidStr){
		// Same body format as getStrOfversion; MyListener1 sends it with command 'v' to ask
		// whether an unlock key exists.
		return String.format("<?xml version=\"1.0\"?><REQ><devId>%s</devId><appType>%s</appType></REQ>", devidStr, Config.apptype );
	}
	/**
	 * 禁止DOCTYPE声明，防止外部实体注入；不支持该特性的解析器保持原样
	 * @param factory
	 */
	private static void disableDoctype(DocumentBuilderFactory factory) {
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
		}
	}
	/**
	 * 解析XML字符串
	 * @param result
	 * @return
	 */
	private int parseXml(String result) {
		// Returns 0 and stores appUnlockKey when there is exactly one result element equal to 0
		// and exactly one appUnlockKey; returns the result value as is when it is not 0, for
		// example 1 means no key; returns -1 for any other count or any parse error, including an
		// empty element whose first child is null.
		int isfail = 0;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			disableDoctype(factory);
			InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				String s = resElement.getFirstChild().getNodeValue();
				isfail = Integer.parseInt(s);
				if (isfail != 0)
					return isfail;

				NodeList statuslist = root.getElementsByTagName("appUnlockKey");
				size = statuslist.getLength();
				if(size!=1){
					isfail = -1;
				}else{
					Element resElement1 = (Element) statuslist.item(0);
					appUnlockKey = resElement1.getFirstChild().getNodeValue();
				}
			} else {
				isfail = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isfail = -1;
		}
		return isfail;
	}

	/**
	 * Completing the password pad checks it through OpenLock, and the pad's cancel image hides it
	 * through dismissLockPwd.
	 */
	private void pwdViewSetCallBack(){
        pwdView.setOnFinishInput(new OnLockPasswordInputFinish(){
            @Override
            public void inputFinish() {
            	//校验密码
            	OpenLock();
            }
        });
        pwdView.getCancelImageView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissLockPwd();
			}
		});
	}

	/**
	 * Slides the pad down by its own height over 300 ms; a helper thread waits the same 300 ms
	 * before MSG_DISMISS_BUTTOM hides the root, so the animation can finish first.
	 */
	public void dismissLockPwd(){
		TranslateAnimation ctrlAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, (float)0.0 ,
				TranslateAnimation.RELATIVE_TO_SELF, (float)0.0,
				TranslateAnimation.RELATIVE_TO_SELF, (float)0.0
				,TranslateAnimation.RELATIVE_TO_SELF,(float)1.0 );
		ctrlAnimation.setDuration(300);
		pwdView.postDelayed(new Runnable(){
			public void run()
			{
				pwdView.setVisibility(View.GONE);
				pwdView.startAnimation(ctrlAnimation);
			}
		}, 0l);
		new Thread(){
			public void run(){
				try {
					Thread.sleep(300);
					handler.sendMessage(handler.obtainMessage(MSG_DISMISS_BUTTOM));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
					
			}
		}.start();
	}

	/**
	 * Runs on a worker thread: a trimmed input equal to appUnlockKey sends command 51; reply "0"
	 * gives MSG_SOCK, another reply MSG_SOCK_FAIL, null MSG_LOGIN_FAIL, and a different password
	 * gives MSG_LOCK_PWD_ERROR.
	 */
	public void OpenLock(){
		showLoading("开锁中，请稍后...");
		new Thread(){
			@Override
			public void run() {
				String pwd = pwdView.getStrPassword().trim();
				if(appUnlockKey!=null){
					if(pwd.equals(appUnlockKey)){
						String str = "0";
						String result1 = JNI.cmdFromP2P(Session, 4, 51,
								str, str.length());
						Log.i("url", "Tms匹配成功后，开锁返回："+result1);
						if (result1 == null) {
							handler.sendMessage(handler.obtainMessage(
									MSG_LOGIN_FAIL));
						} else if (result1.equals("0")) {
							handler.sendMessage(handler.obtainMessage(
									MSG_SOCK));
						} else {
							handler.sendMessage(handler.obtainMessage(
									MSG_SOCK_FAIL));
						}
					}else{
						handler.sendEmptyMessage(MSG_LOCK_PWD_ERROR);
					}
					
				}
			}
		}.start();
	}
	/**
	 * 保存图片失败提示
	 */
	private void readPermissionHint(){
		// Shown by the MSG_SNAP_FAILED case when a snapshot file could not be written.
		final AlertDialog mDialog= new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_savepic_failed_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});
	}
	
	/**
	 * Stores the text of the first VERSION element from the device's command 56 reply in
	 * oldVersion; errors are only logged and leave oldVersion as it was.
	 */
	private void parseXml0x38(String result) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			disableDoctype(factory);
			InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			// 得到XML文档的根节点
			Element root = document.getDocumentElement();
			NodeList nodeList = root.getElementsByTagName("f");
			NodeList nodelist1 = root.getElementsByTagName("VERSION");
			if (nodelist1 != null && nodelist1.getLength() > 0) {
				Element resElement1 = (Element) nodelist1.item(0);
				oldVersion = resElement1.getFirstChild().getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * XMLs文件解析
	 * 
	 * @param result
	 * @return
	 */
	private int parseXml0(String result) {
		// Returns 0 and stores newVersion when there is one result of 0 and one version element,
		// the result value when it is not 0, 1 when the version count is not one, and -1 when the
		// result count is not one.
		int isfail = 0;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			disableDoctype(factory);
			InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				String s = resElement.getFirstChild().getNodeValue();
				isfail = Integer.parseInt(s);
				if (isfail != 0)
					return isfail;
				NodeList statuslist = root.getElementsByTagName("version");
				size = statuslist.getLength();
				if (size != 1) {
					isfail = 1;
				} else {
					Element resElement1 = (Element) statuslist.item(0);
					newVersion = resElement1.getFirstChild().getNodeValue();
				}
			} else {
				isfail = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isfail;
	}
	/**
	 * 升级提示
	 */
	public void AutoUpdate(){
		// Run by the exit button: with an update flagged and battery at 30 or more the user is
		// asked first; confirming sends command 52 through JNI.PTZ, and every path ends with
		// playExit, so at 25 percent the call just closes.
		if(isUpdate){
			if(battery>=30){
				final AlertDialog mDialog= new AlertDialog.Builder(this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.getWindow().setContentView(R.layout.dialog_auto_update);
				mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int cmd = 52;
						String str = "0";
						JNI.PTZ(Session, 4, cmd, str, str.length());
						
						mDialog.dismiss();
						MyApplication.getInstance().playExit();
					}
				});
				mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
						MyApplication.getInstance().playExit();
					}
				});
			}else{
				MyApplication.getInstance().playExit();
			}
		}else{
			MyApplication.getInstance().playExit();
		}
	}
	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs on the UI
	 * thread and is the one place the worker threads change views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BATTERY_CHANGE: {
				dismissLoading();
				battery0.setVisibility(View.VISIBLE);
				// Bands are 20 or less, 21 to 35, 36 to 60, 61 to 80 and above 80; for example 47
				// shows battery2.
				if(msg.arg1<=20){
					battery0.setImageResource(R.drawable.battery0);
				}else if(msg.arg1<=35&&msg.arg1>20){
					battery0.setImageResource(R.drawable.battery1);
				}else if(msg.arg1<=60&&msg.arg1>35){
					battery0.setImageResource(R.drawable.battery2);
				}else if(msg.arg1<=80&&msg.arg1>60){
					battery0.setImageResource(R.drawable.battery3);
				}else if(msg.arg1>80){
					battery0.setImageResource(R.drawable.battery4);
				}
			}
				break;

			case MSG_BATTERY_NOTE: {
				dismissLoading();
				final AlertDialog mDialog = new AlertDialog.Builder(PlayCallActivity.this).create();
				mDialog.show();
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.getWindow().setContentView(R.layout.dialog_low_baterry_note);
				
				mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
			}
				break;

			// Shows a notice, then MSG_SHUT_DOWN closes the call 3 seconds later.
			case MSG_BATTERY_NOTE_SHUT_DOWN: {
				PlayCallActivity.this.showLoading(PlayCallActivity.this.getString(R.string.shut_down_2s));
				handler.sendEmptyMessageDelayed(MSG_SHUT_DOWN, 3000);
			}
				break;
				
			case MSG_AUDIO_STOP:
				dismissLoading();
				isAudio = false;
				btnAudio.setImageResource(R.drawable.music_mute);
				break;
				
			case MSG_AUDIO_PLAY:
				dismissLoading();
				isAudio = true;
				btnAudio.setImageResource(R.drawable.music_unmute);
				break;
				
			case MSG_DIMISS_TOAST:
				dismissLoading();
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;

			case MSG_RECORD_SUCCESS:
				Log.i("url", "MSG_RECORD_SUCCESS");
				btnRecord.setImageResource(R.drawable.ic_record_normal);
				((ImageView)findViewById(R.id.id_buttom_recoed)).setImageResource(R.drawable.ic_record_normal);

				findViewById(R.id.id_buttom_recoed).setClickable(true);
				btnRecord.setClickable(true);
				break;
						
			// Sent by the countdown's onFinish; skipped when the activity is already finishing.
			case MSG_WELOCME_HUNGUP: {
				if(!PlayCallActivity.this.isFinishing()){
					makeText(PlayCallActivity.this, getString(R.string.hungup));
					MyApplication.getInstance().playExit();
				}
			}
				break;
			
			// When videoCapture is set the save was a recording thumbnail, so no toast; clearing
			// capture stops the video loop from saving more frames.
			case MSG_SNAP_SUCCESS:
				if(!videoCapture){
				makeText(PlayCallActivity.this, getString(R.string.snapshot_ok));
				}
				videoCapture = false;
				capture = false;
				break;
				
			case MSG_SNAP_FAILED:
				dismissLoading();
				videoCapture = false;
				capture = false;
				readPermissionHint();
				break;
			case MSG_RECORD_FAILED:
				makeText(PlayCallActivity.this, getString(R.string.record_error));
				break;	
			case MSG_P2P_FAIL_SHUT_DOWN:{
				PlayCallActivity.this.showLoading(PlayCallActivity.this.getString(R.string.device_timeout_and_shut_down));
				handler.sendEmptyMessageDelayed(MSG_SHUT_DOWN, 3000);
				
			}
				break;
			case MSG_SHUT_DOWN:
				dismissLoading();
				MyApplication.getInstance().playExit();
				break;
				
			// Sent once by VideoLoopThread on the first shown frame; the control listeners are
			// attached only here, so the buttons do nothing before video arrives, and the
			// two-minute limit starts now.
			case MSG_ERCV_SUCCESS:/*recvVenc*/
				speedView.setVisibility(View.VISIBLE);
				countDownText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				btn_sock.setOnClickListener(new MyListener1());
				btnSnap.setOnClickListener(PlayCallActivity.this);
				btnRecord.setOnClickListener(PlayCallActivity.this);
				btnSetting.setOnClickListener(PlayCallActivity.this);
				btnAudio.setOnClickListener(PlayCallActivity.this);
				btnSpeak.setOnTouchListener(new ButtonListener());
				countDownPick=new MyCountDownTimer(2*60*1000, 1000);
				countDownPick.start();
				findViewById(R.id.id_buttom_speak).setOnTouchListener(new ButtonListener());
				break;	
				
			case MSG_P2P_SUCCESS:/*P2P成功*/
				dismissLoading();
				break;
			// Each beat advances all three indexes with wrap-around, so (2,0,1) becomes (0,1,2);
			// l3 to l1 get the green frames and l6 to l4 the red ones.
			case MSG_WAIT_BEAT:
				timer1++;
				timer2++;
				timer3++;
				if(timer1>2){
					timer1=0;
				}
				if(timer2>2){
					timer2=0;
				}
				if(timer3>2){
					timer3=0;
				}
				l3.setImageResource(Green[timer1]);
				l2.setImageResource(Green[timer2]);
				l1.setImageResource(Green[timer3]);
				l6.setImageResource(Red[timer1]);
				l5.setImageResource(Red[timer2]);
				l4.setImageResource(Red[timer3]);
				break;
			// Sent when Threadwait runs out unanswered; it broadcasts the pause action before
			// closing the call.
			case MSG_WAIT_TIMEOUT:
				if(!PlayCallActivity.this.isFinishing()){
					makeText(PlayCallActivity.this, getString(R.string.operation_timeout));
				}
				Intent aIntent = new Intent();
				aIntent.setAction("idoor_pauseMeida");
				sendBroadcast(aIntent);
				MyApplication.getInstance().playExit();
				break;
			case MSG_SHOW_LAYOUT:
				videoControlBar.setVisibility(View.VISIBLE);
				break;	
				
			case MSG_LOGIN_FAIL:
				dismissLoading();
				makeText(PlayCallActivity.this, getString(R.string.netErr));
				break;
				
			// Clears the pad and slides it up from one pad height below over 300 ms; isShowLockPwd
			// tells the unlock result cases to hide it again.
			case MSG_GET_PWD:
				dismissLoading();
					pwdView.cleanAll();
					isShowLockPwd = true;
					TranslateAnimation ctrlAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, (float)0.0 ,
							TranslateAnimation.RELATIVE_TO_SELF, (float)0.0, 
							TranslateAnimation.RELATIVE_TO_SELF, (float)1.0,
							TranslateAnimation.RELATIVE_TO_SELF, (float)0.0 );
					ctrlAnimation.setDuration(300);
					pwdView.postDelayed(new Runnable(){
						public void run()
						{
							lock_pwd_root.setVisibility(View.VISIBLE);
							pwdView.setVisibility(View.VISIBLE);
							pwdView.startAnimation(ctrlAnimation);
						}
					}, 0l);
				break;
				
			case MSG_SOCK:
				dismissLoading();
				if(isShowLockPwd){
					dismissLockPwd();
				}
				makeText(PlayCallActivity.this, getString(R.string.unlock_success));
				break;
				
			case MSG_SOCK_FAIL:
				dismissLoading();
				if(isShowLockPwd){
					dismissLockPwd();
				}
				makeText(PlayCallActivity.this, getString(R.string.unlock_fail));
				break;
			case MSG_DISMISS_BUTTOM:
				lock_pwd_root.setVisibility(View.GONE);
				isShowLockPwd = false;
				break;
			case MSG_LOCK_PWD_ERROR:
				dismissLoading();
				if(isShowLockPwd){
					dismissLockPwd();
				}
				makeText(PlayCallActivity.this, getString(R.string.unlock_pwd_err));
				break;
				
			default:
				break;

			}
		}
		
	};
	//connection timeout
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			videoControlBar.setVisibility(View.GONE);
		}
	};
////////////////////////初始化UI控件/////////////////	
	public void initView(){
		// Looks up the views, wires the slider touch handlers, reads the intent extras and then
		// either starts playback at once or starts the ringing wait.
		surfaceView=(SurfaceView)findViewById(R.id.player_real_surfaceview);
		progressBar=(ProgressBar)findViewById(R.id.player_real_progressbar);
		videoControlBar=(LinearLayout)findViewById(R.id.id_buttom);
		videoFrame = (FrameLayout) findViewById(R.id.player_real_video);
		LinearLayout_buttom = (LinearLayout) findViewById(R.id.LinearLayout_buttom);
		myRelativeLayout = (RelativeLayout) findViewById(R.id.my_relativeLayout);
		mTitle = (TextView) findViewById(R.id.title);
		btn_sock = (ImageView) findViewById(R.id.btn_sock);
		btnSnap =(ImageView) findViewById(R.id.btn_snap);
		btnSpeak =(ImageView) findViewById(R.id.btn_speak);
		btnRecord =(ImageView) findViewById(R.id.btn_record);
		btnExit=(ImageView)findViewById(R.id.btn_exit);
		btnSetting=(ImageView)findViewById(R.id.btn_setting);
		mImgScreen = (ImageView) findViewById(R.id.full_screen);
		btnAudio=(ImageView)findViewById(R.id.music_mute);
		speedView=(TextView)findViewById(R.id.speed);
		countDownText=(TextView)findViewById(R.id.countDown);
		lastCount = (TextView) findViewById(R.id.lastCount);
		battery0=(ImageView)findViewById(R.id.battery0);
		tv_timer=(Chronometer)findViewById(R.id.tv_timer);
		// Resetting the base to now makes the chronometer read zero when recording starts it.
		tv_timer.setBase(SystemClock.elapsedRealtime());//计时器清零  
		//硬件锁
		lock_pwd_root = ((RelativeLayout)PlayCallActivity.this.findViewById(R.id.root_lock_pwd));
		pwdView=(LockPasswordView) this.findViewById(R.id.pwd_view);
		pwdViewSetCallBack();
		surfaceView.setKeepScreenOn(true);
		surfaceHolder = surfaceView.getHolder();
		// RGB_565 matches the Bitmap config the video loop draws.
		surfaceHolder.setFormat(PixelFormat.RGB_565);
		surfaceHolder.addCallback(surfaceCallback);
		
		// Consumes every touch on the video so it does not reach views behind it.
		surfaceView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
			
		});
		
		pick=(ImageView)findViewById(R.id.pick);
		pick_move=(ImageView)findViewById(R.id.pick_move);
		pickMove(pick_move,pick.getX(),pick.getY());
		cancle=(ImageView)findViewById(R.id.cancle);
		cancle_move=(ImageView)findViewById(R.id.cancle_move);
		_root=(ViewGroup)findViewById(R.id.relativeLayout_wlecome);
		this._mroot = (ViewGroup) findViewById(R.id.relativeLayout_play);
		l1 =(ImageView)findViewById(R.id.light1);
		l2 =(ImageView)findViewById(R.id.light2);
		l3 =(ImageView)findViewById(R.id.light3);
		l4 =(ImageView)findViewById(R.id.light4);
		l5 =(ImageView)findViewById(R.id.light5);
		l6 =(ImageView)findViewById(R.id.light6);
		
		pick.setOnTouchListener(this);
		cancle.setOnTouchListener(this);
		mImgScreen.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		WindowManager wm = this.getWindowManager();
		// Screen width is the reference for the slider thresholds in onTouch and for cancleMove's
		// right margin.
		width = wm.getDefaultDisplay().getWidth();//屏幕宽度因程序需要在onCreate中获取
		// The lock must exist before surfaceChanged or the video loop use it; initView runs in
		// onCreate before InitThread starts that loop.
		lock = new ReentrantLock();
		
		Intent intent =getIntent();
		Bundle bundle=intent.getExtras();
		if(bundle!=null){
			DID =bundle.getString("did");
			DEVNAME =bundle.getString("DEVNAME");
			DEVID =bundle.getString("DEVID");
			DevType =bundle.getString("DevType");
			isPlayActivityAtive =bundle.getBoolean("isPlayActivityAtive");
			isAntiThieft =bundle.getBoolean("isAntiThieft");
			TIME =bundle.getString("time");
		}
		// The fields start as empty strings, so with no extras at all this check passes with empty
		// values; only a bundle lacking one of these keys yields null and closes the call.
		if(DID !=null&&DEVNAME !=null&&DEVID !=null){
			Log.i("url", "防盗报警isAntiThieft:"+isAntiThieft);
			mTitle.setText(getString(R.string.idoor_notice));
			// Anti-theft shows its hint and plays the bundled alarm; a normal call rings the
			// chosen ringtone unless it was started already playing, which gets no sound.
			if(isAntiThieft){
				findViewById(R.id.antithieft_hint).setVisibility(View.VISIBLE);
				startAlarm0();
			}else if(!isPlayActivityAtive){
				startAlarm();
			}

			// Folders are created under PATH_APP by device id, for example PATH_APP/abc/video/ and
			// PATH_APP/abc/pic/ for DEVID abc; cloudStr only adds a second slash to the same
			// folder, and .nomedia is created as a directory.
			PATH_SNAP_PHONE = LoginActivity.PATH_APP+"/"+DEVID+"/";
			File file  = new File(PATH_SNAP_PHONE);
			if(!file.exists()){
				file.mkdirs();		
			}
			cloudStr = PATH_SNAP_PHONE+"/";
			File file4  = new File(cloudStr);
			if(!file4.exists()){
				file4.mkdirs();		
			}
			File	file5	=	new	File(cloudStr+".nomedia");
			if(!file5.exists()){
				file5.mkdirs();
			}
			videoStr = PATH_SNAP_PHONE+"video/";
			File file2  = new File(videoStr);
			if(!file2.exists()){
				file2.mkdirs();		
			}
			picStr = PATH_SNAP_PHONE+"pic/";
			File file3  = new File(picStr);
			if(!file3.exists()){
				file3.mkdirs();		
			}
			// The date folder name is fixed once here, so snapshots and recordings stay in that
			// day's folder even if the call passes midnight.
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
		    Date   curDate = new Date(System.currentTimeMillis());//获取当前时间
		    date = formatter.format(curDate);
		    //录音权限
		    String[] requestRecrod= new String[]{
		    		Manifest.permission.RECORD_AUDIO
		    	};
		    requestPermission(requestRecrod);
			// The portrait size of the video frame is saved for onConfigurationChanged to restore.
			ViewGroup.LayoutParams pp = videoFrame.getLayoutParams();
			proWidth= pp.width;
			proHeight= pp.height;
			//消息来通知启动
			if(isPlayActivityAtive){
				// Auto-start path: plays immediately and stores isclick true in preferences; the
				// other branch rings and animates through Threadwait until answered or timed out.
				InitPlay();
				SharedPreferences mshare = getSharedPreferences("sanzhonghuichuang", Activity.MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit = mshare.edit();
				edit.putBoolean("isclick", true);
				edit.commit();
			}else{
				waitLoop = new Threadwait();
				waitLoop.start();
			}
		}else{
			MyApplication.getInstance().playExit();
		}
	}
	/**
	 * 录音权限检查
	 * @param permissionManifest
	 */
	private void requestPermission(String[] permissionManifest) {
		// On API 23 and later only the first permission is checked; if not granted, request 123 is
		// answered in onRequestPermissionsResult, otherwise a test AudioRecord is made and
		// released to confirm the microphone opens, with record_init_err shown if it does not.
		if (Build.VERSION.SDK_INT >= 23) {	//6.0才用动态权限
			int i = checkSelfPermission(permissionManifest[0]);
			if(i != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(permissionManifest,123);
			}else
			{
				AudioRecord mRecorder = recordAudio();
				if(mRecorder!= null)
				{
					mRecorder.release();
				}
				else
				{
					PlayCallActivity.this.makeText(PlayCallActivity.this, getString(R.string.record_init_err));
				}
			}
		} else
		{
			AudioRecord mRecorder = recordAudio();
			if(mRecorder!= null)
			{
				mRecorder.release();
			}
			else
			{
				PlayCallActivity.this.makeText(PlayCallActivity.this, getString(R.string.record_init_err));
			}
		}
	}
	/**
	 * Repeats the microphone test only for request 123 when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {

	   super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 123)
		{

			if(android.os.Build.VERSION.SDK_INT>=23)
			{
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					AudioRecord mRecorder = recordAudio();
					if(mRecorder!= null)
					{
						mRecorder.release();
					}
					else
					{
						PlayCallActivity.this.makeText(PlayCallActivity.this, getString(R.string.record_init_err));
					}
				}
			}
		}
	}

	/**
	 * 等待响应时间
	 */
	private void startTimer() {
      // A cancelled Timer cannot be scheduled again, so stopTimer discards the old one and a new
      // Timer and task are created before the 5-second schedule.
      stopTimer();
      handler.sendMessage(handler.obtainMessage(MSG_SHOW_LAYOUT));
      if (mTimer == null) {
          mTimer = new Timer();
      }
      if (mTimerTask == null) {
          mTimerTask = new TimerTask() {
              @Override
              public void run() {
                  
              }
          };
      }
      if (mTimer != null && mTimerTask != null )
          mTimer.schedule(mTimerTask, 5000);
  }

  private void stopTimer(){
      if (mTimer != null) {
          mTimer.cancel();
          mTimer = null;
      }
      if (mTimerTask != null) {
          mTimerTask.cancel();
          mTimerTask = null;
      }
  }
  /**
   * 创建录音对象，失败返回null
   * @return
   */
  public AudioRecord recordAudio(){
		// The minimum buffer for 8 kHz mono 16-bit input is rounded up past the next multiple of
		// 320 bytes, one 20 ms frame of 160 samples.
		recBufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Example: a minimum of 700 gives (2+1)*320 = 960, and a minimum of 640 also gives 960
		// because one frame is always added.
		recBufSize = (recBufSize/320+1)*320;
		AudioRecord mRecorder = null;
		if (recBufSize!= AudioRecord.ERROR_BAD_VALUE) {
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			if(mRecorder != null)
			{
				// A recorder that fails to initialise is dropped and null is returned, which
				// callers treat as a microphone error.
				if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED){
					mRecorder = null;	
				}			
			}
			else{
				return null;
			}
		}
		else
		{
			mRecorder = null ;
		}
		return mRecorder;
	}
	/**
	 * Short 200 ms pulse for slider feedback; it uses a local Vibrator, so stop_wel_media does not
	 * cancel it.
	 */
	private void virbate() {
    	Vibrator vibrator=(Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
    }
	/**
	 * 接收消息后插入数据库
	 */
	public void insert(String time) { 
		// Adds the push time to the receive table of play.db with a generated id; a null time does
		// nothing, and the table must already exist or execSQL throws.
		if(time!=null){
		final SQLiteDatabase db = this.openOrCreateDatabase("play.db", Context.MODE_PRIVATE, null);
		Refuse myDateBase = new Refuse();
		myDateBase.time = time;
		db.execSQL("INSERT INTO receive VALUES (NULL,?)",
				new Object[] { myDateBase.time});
		Cursor c = db.rawQuery("SELECT * FROM receive WHERE time = ?",
				new String[] { time});
		while (c.moveToNext()) {
			c.getInt(c.getColumnIndex("_id"));
			c.getString(c.getColumnIndex("time"));
		}
		c.close();
		db.close();
		}
	}
	/**
	 * Drives the two sliders: down hides the base image and its lights, move tracks the finger
	 * with the moving copy and answers or declines past a threshold, and up before that restores
	 * the base.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int X = (int) event.getRawX();
		int Y = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN://单点触屏
			if(view.getId()==R.id.pick){
				pick.setVisibility(View.INVISIBLE);
			    l1.setVisibility(View.INVISIBLE);
				l2.setVisibility(View.INVISIBLE);
				l3.setVisibility(View.INVISIBLE);
			}else if(view.getId()==R.id.cancle){
				cancle.setVisibility(View.INVISIBLE);
				l4.setVisibility(View.INVISIBLE);
				l5.setVisibility(View.INVISIBLE);
				l6.setVisibility(View.INVISIBLE);
			}
			virbate();
			break;
		case MotionEvent.ACTION_MOVE:
			if(once){
				pick_move.setVisibility(View.GONE);
				return true;
			}
			int moveX = 0;
			if(view.getId()==R.id.pick){
				pickMove(pick_move,X,Y);
			// An x of 0 is taken as not yet placed, so the moving copy stays hidden.
			if(pick_move.getX()==0){
				pick_move.setVisibility(View.INVISIBLE);
			}else{
				pick_move.setVisibility(View.VISIBLE);
			}
			moveX = (int) pick_move.getX();
			}else if(view.getId()==R.id.cancle){
			cancleMove(cancle_move,X,Y);
			if(cancle_move.getX()==0){
				cancle_move.setVisibility(View.INVISIBLE);
			}else{
				cancle_move.setVisibility(View.VISIBLE);
			}
			moveX = (int) cancle_move.getX();
			}
			if(view.getId()==R.id.pick){
				// Answers once the moving copy's x plus 150 passes half the screen; with width
				// 1080, x 400 gives 550 > 540 and answers.
				if (moveX+150>width/2 ) {
					// Order matters: ringing stops first, the wait thread is stopped and joined so
					// no timeout arrives, the pause broadcast is sent, then playback starts and
					// the push time is recorded.
					if(!once){
					stop_wel_media();
					once = true;
					pick.setVisibility(View.INVISIBLE);
					l1.setVisibility(View.INVISIBLE);
					l2.setVisibility(View.INVISIBLE);
					l3.setVisibility(View.INVISIBLE);
					if(waitLoop!=null){
						waitLoop.isRunning = false;
						try {
							waitLoop.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						waitLoop=null;
					}
					Intent i = new Intent();
					i.setAction("idoor_pauseMeida");
					sendBroadcast(i);
					virbate();
					InitPlay();
					insert(TIME);
			}
			}
			}else if(view.getId()==R.id.cancle){
				// Declines when the moving copy's x is left of half the screen and not 0; with
				// width 1080, x 500 declines.
				if ( moveX<width/2 && moveX!=0) {
					if(!once){
					once = true;
					l4.setVisibility(View.INVISIBLE);
					l5.setVisibility(View.INVISIBLE);
					l6.setVisibility(View.INVISIBLE);
					cancle.setVisibility(View.INVISIBLE);
					if(waitLoop!=null){
						waitLoop.isRunning = false;
						try {
							waitLoop.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						waitLoop=null;
					}
					Intent i = new Intent();
					i.setAction("idoor_pauseMeida");
					sendBroadcast(i);
					virbate();
					MyApplication.getInstance().playExit();
				}
				}
			}
			break;
		// After a decision nothing is restored, because the welcome views are being replaced.
		case MotionEvent.ACTION_UP:
			if(once){
				break;
			}
			if(view.getId()==R.id.pick){
				pick_move.setVisibility(View.GONE);
				pick.setVisibility(View.VISIBLE);
				l1.setVisibility(View.VISIBLE);
				l2.setVisibility(View.VISIBLE);
				l3.setVisibility(View.VISIBLE);
			}else if(view.getId()==R.id.cancle){
				cancle_move.setVisibility(View.GONE);
				cancle.setVisibility(View.VISIBLE);
				l4.setVisibility(View.VISIBLE);
				l5.setVisibility(View.VISIBLE);
				l6.setVisibility(View.VISIBLE);
			}
			break;
		}
		_root.invalidate();
		return true;
	}
//////////////////////////////////////////////////////////////////////////
//////////////////////////初始化拨号//////////////////////////////////////
/////////////////////////////////////////////////////////////////////////
	public void InitPlay(){
		// Shows loading, registers the speed receiver and starts Net_Service (onDestroy undoes
		// both through isInitReady0), then a worker waits for InitThread and sends the start-up
		// commands.
		showLoading(getString(R.string.loading));
		
		intentFilter = new android.content.IntentFilter();
		intentFilter.addAction("com.weilian.fmscms.speed");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String speed = intent.getStringExtra("speed");
				speedView.setText(speed);
			}
		};

		isInitReady0 = true;

		registerReceiver(broadcastReceiver, intentFilter);
		startService(new Intent(this,Net_Service.class));

		new Thread(){
			public void run(){
				int cmd = 0;
				String str = null;
				// Polls every 50 ms until InitThread sets isInitReady or onDestroy clears isAlive,
				// so commands never go out before the session is ready.
				while(isAlive&&!isInitReady)
				{
					try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(isAlive)
				{
					// Command 49 is also what the mute button sends to turn audio back on; a null
					// reply ends the call.
					cmd = 49;//固有值
					str = "0";
					String result1 = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
					if (result1 == null){
						handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
					}else{
						Log.i("url", "result1"+result1);
						if(updateFlag){
							isUpdate=true;
						}
						cmd = 54;//固有值
						str = "0";
						// Command 54 returns the battery level as text, parsed into battery for
						// AutoUpdate and the icon.
						String strbattery = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
						if(strbattery==null){
							handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						}else{
							Log.i("url", "dianliang= "+strbattery);
							battery = Integer.parseInt(strbattery);
							Message message = handler.obtainMessage(MSG_BATTERY_CHANGE);
							message.arg1 = battery;
							handler.sendMessage(message);
							// Example: 15 shows the low-battery notice, 2 starts the shutdown
							// notice, and 50 only updates the icon.
							if(battery<=20&&battery>=3){
								handler.sendMessage(handler.obtainMessage(MSG_BATTERY_NOTE));
							}else if(battery<3){
								handler.sendMessage(handler.obtainMessage(MSG_BATTERY_NOTE_SHUT_DOWN));
							}
							if (strbattery != null && result1 != null) {
								handler.sendMessage(handler.obtainMessage(
										MSG_P2P_SUCCESS));
							}
						}
					}
				}
				}}.start();
		// Swaps the welcome layout for the player layout straight away, while the worker continues
		// in the background.
		_root.setVisibility(View.GONE);
		_mroot.setVisibility(View.VISIBLE);
		_mroot.setBackgroundColor(getResources().getColor(R.color.white));
		pick_move.setVisibility(View.GONE);
		videoControlBar.setVisibility(View.VISIBLE);
		speedView.setVisibility(View.VISIBLE);
		myRelativeLayout.setBackgroundColor(getResources().getColor(R.color.my_blue));
		btnSetting.setVisibility(View.VISIBLE);

		// DEVNAME is not null here because initView checked it; empty falls back to the app name.
		if (!DEVNAME.equals("")) {
			mTitle.setText(DEVNAME);
		} else {
			mTitle.setText(getString(R.string.app_name));
		}
		// The notification objects are created only here, which is why onStop can rely on them
		// when isPlayActivityAtive is true.
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		initNotify();
	}
	/**
	 * 竖屏判断
	 * 
	 * @return
	 */
	private boolean isScreenPortrait() {
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Shows the in-layout toast and schedules MSG_DIMISS_TOAST after 1.5 seconds, which also
	 * closes any loading dialog.
	 */
	public void makeText(Context mContext,CharSequence text) {
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(text);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			//setting
			case R.id.btn_setting: {
				// The button is disabled until onActivityResult re-enables it, the link check is
				// stopped and joined, and the countdown is cancelled while settings run with the
				// same Session.
				btnSetting.setClickable(false);
				if(checkThread!=null){
					checkThread.isRunning = false;
					try{
						checkThread.join();
					}catch(InterruptedException e){
						e.printStackTrace();
					}
					checkThread = null;
				}
				if(countDownPick!=null)
					countDownPick.cancel();
				isSetting = true;
				Log.i("url", "PlayCallActivity Session:"+Session);
				Intent intent = new Intent(PlayCallActivity.this,PlaySettingActivity.class);
				intent.putExtra("Session", Session);
				intent.putExtra("DEVID", DEVID);
				intent.putExtra("DevType", DevType);
				intent.putExtra("isPermission", isPermission);
				startActivityForResult(intent,0);// 请求码 并非监听
			}
				break;
			
			//music mute
			case R.id.music_mute: {
				// Toggles by isAudio: command 50 stops audio and command 49 starts it; a null
				// reply ends the call.
				showLoading("");
				new Thread(){
					public void run(){
						String result;
						if(isAudio){
							int cmd = 50;
							String str = "0";
							result = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
							if(result!=null){
								handler.sendMessage(handler.obtainMessage(MSG_AUDIO_STOP));
							}else{
								handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
							}
						}else{
							int cmd = 49;
							String str = "0";
							result = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
							if(result!=null){
								handler.sendMessage(handler.obtainMessage(MSG_AUDIO_PLAY));
							}else{				
								handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
							}
						}
							
					}
				}.start();
			}
				break;
			
			//snapshot
			case R.id.btn_snap: {
				// btn_snap has no break, so it falls through to the bottom-row case, which repeats
				// the folder creation and does the work.
				PATH_CAPTURE_PHONE = picStr+date+"/";
				File file  = new File(PATH_CAPTURE_PHONE);
				if(!file.exists()){
					file.mkdirs();		
				}
			}
			case R.id.id_buttom_snap: {
				PATH_CAPTURE_PHONE = picStr+date+"/";
				File file  = new File(PATH_CAPTURE_PHONE);
				if(!file.exists()){
					file.mkdirs();		
				}
				// Setting capture makes the video loop save the next frame; while a snapshot or
				// recording thumbnail is pending a second press only shows a notice.
				if(!capture&&!videoCapture){
					capture =true;
					videoCapture =false;
					if(mp==null){
						mp=MediaPlayer.create(this, R.raw.camera_click);
					}
					try {
						if (mp != null) {
							mp.setLooping(false);
							mp.start();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}else{
					makeText(PlayCallActivity.this, getString(R.string.snapshoting));
				}
			}
				break;
			
			//record
			case R.id.btn_record: {
				// btn_record also falls through to the bottom-row case below.
				PATH_VIDEO_PHONE = videoStr+date+"/";
				File file1  = new File(PATH_VIDEO_PHONE);
				if(!file1.exists()){
					file1.mkdirs();		
				}
			}
			case R.id.id_buttom_recoed: {
				PATH_VIDEO_PHONE = videoStr+date+"/";
				File file1  = new File(PATH_VIDEO_PHONE);
				if(!file1.exists()){
					file1.mkdirs();		
				}
				Log.i("url", "isRecord:"+isRecord);
				// Stopping disables both record buttons until the recording thread ends and
				// MSG_RECORD_SUCCESS enables them again.
				if(isRecord){
					btnRecord.setClickable(false);
					findViewById(R.id.id_buttom_recoed).setClickable(false);
					//录像结束
					isRecord = false;
					tv_timer.setBase(SystemClock.elapsedRealtime());
					tv_timer.setVisibility(View.GONE);
					JNI.stopRecord();	
				}else{
					//开始录像
					SimpleDateFormat formatter = new SimpleDateFormat ("HHmmss");
				    Date   curDate = new Date(System.currentTimeMillis());//获取当前时间
				    String str = formatter.format(curDate);
					// The file name is the start time as HHmmss in today's video folder, for
					// example .../video/20240101/143005 with no extension.
					PATH_VIDEO_TEMP = PATH_VIDEO_PHONE+str;
					
					// Uses the current frame size; on success capture and videoCapture make the
					// video loop write a thumbnail next to the recording.
					int ret = JNI.initRecord(PATH_VIDEO_TEMP, BMP_HD_WIDTH, BMP_HD_HEIGHT);
					if(ret==0){
						capture =true;
						videoCapture =true;
						isRecord = true;
						tv_timer.setBase(SystemClock.elapsedRealtime());
						tv_timer.start();
						tv_timer.setVisibility(View.VISIBLE);
						((ImageView)findViewById(R.id.id_buttom_recoed)).setImageResource(R.drawable.ic_record_pressed);
						btnRecord.setImageResource(R.drawable.ic_record_pressed);
						// JNI.loopRecord blocks until JNI.stopRecord, so it runs on its own
						// thread; MSG_RECORD_SUCCESS is sent however it ends, exceptions included.
						new Thread(){
							public void run(){
								try {
									JNI.loopRecord();
								} catch (Exception e) {
								}
								handler.sendMessage(handler.obtainMessage(MSG_RECORD_SUCCESS));
							}
						}.start();
					}else{
						handler.sendMessage(handler.obtainMessage(MSG_RECORD_FAILED));
					}
				}
			}
				break;
			case R.id.full_screen:
				// Only requests the other orientation; onConfigurationChanged then resizes the
				// layout.
				if (isScreenPortrait()) {
					mImgScreen.setImageResource(R.drawable.screen);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					mImgScreen.setImageResource(R.drawable.full_screen);
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			case R.id.btn_exit:
				AutoUpdate();
			break;
			default:
			break;
		}
	}
	
	/**
	 * isSetting is cleared for any result. Request 0 (back from settings) restarts the link check
	 * and countdown and sends commands 48 then 49 again, and request 1 handles the screen-wake
	 * activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isSetting = false;
		switch (requestCode) {
		case 0:
			showLoading("");
			btnSetting.setClickable(true);
			checkThread = new P2PCheckThread();
			checkThread.start();
			countDownPick=new MyCountDownTimer(2*60*1000, 1000);
			countDownPick.start();
			new Thread(){
				public void run(){
				int cmd = 48;//固有值
				String str = "0";
				String result = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
				if(result==null){
					handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
				}else{
					Log.i("url", "resultonActivityResult"+result);
					cmd = 49;//固有值
					str = "0";
					String result1 = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
					if (result1 == null) {
						handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
					} else {
						Log.i("url", "resultonActivityResult"+result1);
						if (result != null && result1 != null) {
							handler.sendMessage(handler.obtainMessage(
									MSG_P2P_SUCCESS));
						}
					}
				}
						
				}
			}.start();
			break;
		case 1:
			if(data!=null) {
				if (data.getBooleanExtra("tag", false)) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
									| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					// isPermission is passed on to PlaySettingActivity.
					isPermission = true;
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 用户拖拽方法
	 */
	private void pickMove(View rootLayout, float x, float y) {
		 RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) rootLayout.getLayoutParams(); //取控件当前的布局参数 	
		 // Centres the image horizontally on x and puts its top three quarters of its height above
		 // y; for an 80-pixel image at y 500, 80/4*3 = 60 in integer maths, so top is 440.
		 params.leftMargin=(int) x-pick_move.getWidth()/2;
		 params.topMargin=(int) y-pick_move.getHeight()/4*3;
         rootLayout.setLayoutParams(params);
	}
	/**
	 * Mirrors pickMove from the right edge: width 1080, x 800 and a 100-pixel image give a right
	 * margin of 1080 - 800 - 50 = 230.
	 */
	private void cancleMove(View rootLayout, float x, float y) {
		 RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) rootLayout.getLayoutParams(); //取控件当前的布局参数 	
		 params.rightMargin=width-(int)x-cancle_move.getWidth()/2;
		 params.topMargin=(int) y-cancle_move.getHeight()/4*3;
         rootLayout.setLayoutParams(params); //使设置好的布局参数应用到控件上
	}
	/**
	 * 保存截图
	 * 
	 * @param bitmap
	 */
	private void savePhotoImage(Bitmap bitmap) {
		//获取时间
		SimpleDateFormat formatter = new SimpleDateFormat ("HHmmss");
	    Date   curDate = new Date(System.currentTimeMillis());//获取当前时间
	    String str = formatter.format(curDate);
	    // Runs on the video thread; a normal snapshot goes to the day's pic folder as HHmmss.png,
	    // so two snapshots in the same second share a name and the second replaces the first.
	    String PATH_PHOTO_TEMP = PATH_CAPTURE_PHONE
				+str+".png";
	    //录像中截取快照
			if (videoCapture) {
				// While recording, the frame is saved as the recording path plus -thumbnail.png,
				// only if a recording path has been set.
				if (PATH_VIDEO_TEMP != null && !PATH_VIDEO_TEMP.equals("")) {
					try {
						String path = PATH_VIDEO_TEMP + "-thumbnail.png";
						FileOutputStream out = new FileOutputStream(path);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						handler.sendMessage(handler.obtainMessage(
								MSG_SNAP_SUCCESS));
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(
								MSG_SNAP_FAILED));
					}
				}
			} else {
				try {
					FileOutputStream out = new FileOutputStream(PATH_PHOTO_TEMP);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					handler.sendMessage(handler
						.obtainMessage(MSG_SNAP_SUCCESS));
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler
							.obtainMessage(MSG_SNAP_FAILED));
				}
			}	
	}

	/**
     * 保存缩略图
     * @param bitmap
     */
    private void saveThumbnailImage(Bitmap bitmap){
    	// Writes one fixed thumbnail.png per device folder, replacing the previous one; PNG is
    	// lossless, so the quality value 80 has no effect.
    	String PATH_PHOTO_TEMP = PATH_SNAP_PHONE
    			 +"thumbnail.png";
    	try {
    		FileOutputStream out = new FileOutputStream(PATH_PHOTO_TEMP);
    		boolean ret = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
    		out.close();
    		if(ret){
    			Log.i("url", "保存图片："+PATH_PHOTO_TEMP);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		handler.sendMessage(handler.obtainMessage(MSG_SNAP_FAILED));
    	}
    }
	/**
	 * Only one dialog exists at a time, so a message passed while one is showing is ignored; any
	 * key closes it and calls JNI.pauseCmd.
	 */
	private void showLoading(String msg) {
		if (loadingDlg == null) {
			loadingDlg = new LoadingDialog(PlayCallActivity.this, msg);
			loadingDlg.show();
			loadingDlg.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (loadingDlg != null) {
						loadingDlg.dismiss();
						loadingDlg = null;
					}
					JNI.pauseCmd();
					return true;
				}
			});
		}
	}

	private void dismissLoading() {
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
	}
	/**
	 * In landscape the inner portrait check is false, so Back requests portrait instead of
	 * leaving; in portrait it asks before exiting.
	 */
	@Override
	public void onBackPressed() {
		if(this.getResources().getConfiguration().orientation ==Configuration.ORIENTATION_LANDSCAPE){	
			if (isScreenPortrait()) {
				mImgScreen.setImageResource(R.drawable.screen);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				mImgScreen.setImageResource(R.drawable.full_screen);
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
		}else{
			exit();
		}
	}
	
	private void exit() {
		final AlertDialog mDialog= new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_exit_paly);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				MyApplication.getInstance().playExit();
			}
		});
	}
	/**
	 * Guards pixelW and pixelH, written by surfaceChanged on the UI thread and read by the video
	 * loop, so the loop never sees a width from one change and a height from another.
	 */
	private Lock lock;
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			lock.lock();
			pixelW = width;
			pixelH = height;
			lock.unlock();
		}
	};
	/**
	 * Initialises P2P (0 and -2 both count as success), connects, starts the check, video and
	 * receive threads and audio output, reads the device version with command 56, asks the server
	 * for the latest version, and finally sends command 48; only a reply to 48 sets isInitReady.
	 */
	public class InitThread extends Thread{
		//线程初始化，完成后启动其他线程去播放视频
		@SuppressLint("SdCardPath")
		@Override
		public void run() {
			int ret = JNI.P2Pinit(INITSTRING);
			if (ret != 0 && -2 != ret) {
				handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
			} else {
				// A negative handle means the connection failed, and no other thread is started.
				Session = JNI.P2Pconnect(DID);
				if (Session < 0) {
					handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
				} else {
					checkThread = new P2PCheckThread();
					checkThread.start();
					videoLoop = new VideoLoopThread();
					videoLoop.start();
					
					recvLoop = new recvVenc();
					recvLoop.start();
					
					// Audio output runs at 8000 Hz on this session.
					mAout = new Aout();
					mAout.init( 8000,Session);
					if(mAout!=null){
						mAout.playBuffer();
					}
					
					//设备版本号
					int cmd =56 ;
					String str = "0";
					String ret1 = JNI.cmdFromP2P(Session, 4, cmd,str,
							str.length());
					if (ret1 == null) {
						Log.i("url", " 0x38 连接失败 ret:"+ret1);
						handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
					}else{
						parseXml0x38(ret1); 
						
						// The server address comes from preferences, and the request goes through
						// JNI.getString with command '5'.
						SharedPreferences mshare = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
						String tms_ip=mshare.getString("TMS_IP", null);
						String xmlStr = getStrOfversion(DEVID);
						char cmd1 = '5';
						String result = JNI.getString(tms_ip, cmd1, xmlStr, xmlStr.length());
						if (result != null && parseXml0(result) == 0) {
							if (oldVersion != null) {
								if (!"1".equals(oldVersion)){
									Log.i("url", "版本号 oldVersion="+oldVersion);
									if (newVersion != null) {
										Log.i("url", "版本号 newVersion="+newVersion);
										// Versions compare as strings: "1.9" against "1.10"
										// compares '9' with '1', so 1.10 is not seen as newer; an
										// oldVersion of "1" skips the check.
										if (newVersion.trim().compareTo(oldVersion.trim()) > 0 ) {
											updateFlag =true;
										}
									}
								}
							}
						}
							// Sent whether or not the version check succeeded.
							cmd =48 ;
							str = "0";
							result = JNI.cmdFromP2P(Session, 4, cmd,str,str.length());
							if(result==null){
								handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
							}else{
								Log.i("url", "result"+result);
								isInitReady = true;
							}
					}
			}
		}
		}
	}
	//P2P连接检测
		class P2PCheckThread extends Thread{
			boolean isRunning = true;
			
			@Override
			public void run() {
				// Polls the link every 500 ms; any nonzero result posts the shutdown message and
				// ends the loop.
				while(isRunning){
					int ret = JNI.P2PCheck(Session);
					if(ret == 0){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else{
						
						handler.sendMessage(handler.obtainMessage(MSG_P2P_FAIL_SHUT_DOWN));
						break;
					}
				}
			}
			
		}
		//录音线程 使用G.711编码
		class RecordThread extends Thread{
			boolean isStart;
			@Override
			public void run() {	
				byte[] bufTmp = new byte[recBufSize];	
				AudioRecord mRecorder = recordAudio();	
				if(mRecorder!=null)
				{
					System.out.println("AudioRecord startRecording");
					mRecorder.startRecording();
					while(isStart){
						// Reads 320-byte frames, 160 samples or 20 ms at 8 kHz, and only full
						// frames are G.711-encoded to the session on channel 2; short reads are
						// dropped.
						int bufferReadResult = mRecorder.read(bufTmp,0, 320);
						System.out.println("bufferReadResult:"+bufferReadResult);
						System.out.println("recBufSize:"+recBufSize);
						//传输至FMS端（监控设备端）
						if (bufferReadResult == 320) { //读满一帧则编码发送
							System.out.println("encodeAudioG711");
							JNI.encodeAudioG711(Session,2,bufTmp,320);
						}
					}
					mRecorder.stop();
					mRecorder.release();
				}else{
					System.out.println("AudioRecord null");
				}
			}			
		}
		///数据接收
		private class recvVenc extends Thread 
		{	
			@Override
			public void run() 
			{
				
				// One blocking native call that receives for the whole session; it logs the return
				// value when it returns.
				int ret = JNI.recvVencFromP2P(Session,0);
				Log.i("url", "JNI.recvVencFromP2P= "+ret);
			}
		}
		//等待响应
	    class Threadwait extends Thread{
	    	private boolean isRunning;
			@Override
			public void run() {
				// 26 beats of 500 ms ring for about 13 seconds, and 80 beats for about 40 seconds
				// in anti-theft mode; if not stopped by answer or decline, the timeout message
				// closes the call.
				int WaitTime =26;
				if(isAntiThieft){
					WaitTime=80;
				}
				isRunning=true;
				while (isRunning&&WaitTime>0 ) {	
					WaitTime--;
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.sendMessage(handler
							.obtainMessage(MSG_WAIT_BEAT));
				}
				if(isRunning){
					handler.sendMessage(handler
							.obtainMessage(MSG_WAIT_TIMEOUT));
				}
			}
	    }
		/**
		 * Video 守护线程
		 */
		private class VideoLoopThread extends Thread{
			ByteBuffer byteBuf;
			Canvas canvas;
			Bitmap VeoBit = null;
			private boolean beRecvFrame;
			private RectF rectF;
			private boolean isRunning;
			private boolean isSnap;
			private boolean flag;
			@Override
			public void run() {
				// 1280*720*2 bytes holds one 720p RGB_565 frame, the largest size this buffer
				// accepts.
				byteBuf =ByteBuffer.allocateDirect(1280*720*2);
				rectF = new RectF();
				beRecvFrame = false;
				isRunning = true;
				isSnap = false;
				flag = true;
				while(isRunning){
					// A positive return means the buffer holds a new decoded frame; otherwise the
					// loop sleeps 5 ms.
					int nRet = JNI.getFrame(byteBuf);
					if(nRet>0){
						// The bitmap is created on the first frame whose size JNI.getFrameSize
						// reports with return 0, reading the sizes back from the Integer objects;
						// until then frames are skipped.
						if(VeoBit == null){
							Integer w = new Integer(0),h = new Integer(0);
							int ret =JNI.getFrameSize(w, h);
							if(ret==0)
							{
								BMP_HD_WIDTH = w;
								BMP_HD_HEIGHT = h;
								VeoBit = Bitmap.createBitmap(BMP_HD_WIDTH, BMP_HD_HEIGHT, Bitmap.Config.RGB_565);
							}
						}
						
						if(VeoBit == null){
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// Before the call is answered only the first frame is shown as a preview,
						// and flag makes every later frame skip until InitPlay sets isInitReady0.
						if(!isInitReady0)//拨打电话，未接通
						{
								if(!flag){
									try {
										Thread.sleep(5);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}else{
									if(flag){
										flag = false;
									}
								}
						}
						
						// MSG_ERCV_SUCCESS goes out once, on the first frame that reaches the
						// display.
						if(!beRecvFrame){
							beRecvFrame = true;
							handler.sendMessage(handler.obtainMessage(MSG_ERCV_SUCCESS));
						}
						
						// Called before the new pixels are copied in, so the saved image is the
						// bitmap as it stood from the previous frame.
						if(capture){
							savePhotoImage(VeoBit);
						}
						long startTime = System.currentTimeMillis();
						VeoBit.copyPixelsFromBuffer(byteBuf);//输入数据
						byteBuf.position(0);
						
						if(!isSnap){
		    				saveThumbnailImage(VeoBit);
		    				isSnap = true;
		    			}

						// The target rectangle is the current surface size, so the frame is scaled
						// to fill the surface.
						lock.lock();
						rectF.set(0, 0, pixelW, pixelH);
						lock.unlock();
						// Drawing only happens on a valid surface; lockCanvas can return null, and
						// that frame is then skipped.
						synchronized (surfaceHolder) {
							if (surfaceHolder.getSurface().isValid()) {
								canvas = surfaceHolder.lockCanvas();
								if (canvas != null) {
									canvas.drawBitmap(VeoBit, null, rectF, null);
									surfaceHolder.unlockCanvasAndPost(canvas);
								}
							}
						}
						long endTime = System.currentTimeMillis();
						int diffTime = (int) (endTime - startTime);
						// Yields until more than 35 ms have passed since the copy began, which
						// caps display at about 27 frames per second.
						while (diffTime <=35&isRunning) {
							diffTime = (int) (System.currentTimeMillis() - startTime);
							Thread.yield();
						}
					}else{
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				int nRet;
				// After stopping, remaining decoded frames are drained before the bitmap is
				// recycled.
				do{
					nRet=JNI.getFrame(byteBuf);
				}while(nRet > 0);
				if(VeoBit!=null){
					VeoBit.recycle();
				}
			}
			
		}
		//倒计时
        class MyCountDownTimer extends CountDownTimer {    
            /**
             * Counts down the call limit once per second and ends it through MSG_WELOCME_HUNGUP.
             */
            public MyCountDownTimer(long millisInFuture, long countDownInterval) {    
                super(millisInFuture, countDownInterval);    
            }    
            @Override    
            public void onFinish() {    
            	Log.i("enxun", "倒计时结束");
            	handler.sendMessage(handler.obtainMessage(MSG_WELOCME_HUNGUP));
            }    
            @Override    
            public void onTick(long millisUntilFinished) {    
            	// Example: 125000 ms gives 125 seconds, split into 2 minutes and 5 seconds and
            	// shown as "02:05".
            	long sec = millisUntilFinished / 1000;  
                int min = 0;  
                if (sec != 0) {  
                    min = (int) (sec / 60);  
                    sec = sec % 60;  
                }
                // In the last 13 seconds a warning appears: 11 to 13 seconds show the exit text,
                // and 10 or fewer show the seconds in large digits.
                if(millisUntilFinished/1000<=13){
                	lastCount.setVisibility(View.VISIBLE);
                	if(millisUntilFinished/1000>10){
                		lastCount.setText(getString(R.string.conversation_exit_time));
                	}else if(millisUntilFinished/1000<=10){
                	lastCount.setTextSize(35);
                	lastCount.setText(String.valueOf(sec));
                	}
                }else{
                	lastCount.setVisibility(View.GONE);
                }
                StringBuffer str = new StringBuffer();  
                str.append("0").append(min).append(":"); 
                if(sec<10){
                	str.append("0").append(sec);
                }else{
                	str.append(sec);
                }
                countDownText.setText(str); 
            }    
        } 
        /**
         * Asks the server with command 'v' whether an unlock key exists: 0 shows the password pad,
         * 1 unlocks directly with command 51, other codes fail, and no reply is a network error.
         */
        private class MyListener1 implements OnClickListener {
			@Override
			public void onClick(View arg0) { //单击事件
				showLoading("开锁中...");

				new Thread(){
					public void run(){
						//先查服务端是否有密码，有密码的话，输入密码
						SharedPreferences mshare=getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
						String tms_ip=mshare.getString("TMS_IP", null);
						String xmlStr=getStrOfLockPwd(DEVID);
						char cmdType = 'v';
						String result = JNI.getString(tms_ip, cmdType,
								xmlStr, xmlStr.length());
						Log.i("url", "result:" + result);
						if (result == null) {
							handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
						} else {
							int res = parseXml(result);
							Log.i("url", "查询返回：" + res);
							if (res == 0) {
								handler.sendMessage(handler.obtainMessage(MSG_GET_PWD));
							} else if (1 == res) {
								String str = "0";
								int cmd1 = 51;
								String result1 = JNI.cmdFromP2P(Session, 4, cmd1,
												str, str.length());
								Log.i("url","无密码开锁返回："+result1);
								if (result1 == null) {
									// 网络错误
									handler.sendMessage(handler.obtainMessage(MSG_LOGIN_FAIL));
								} else if (result1
										.equals("0")) {
									handler.sendMessage(handler.obtainMessage(MSG_SOCK));
								} else {
									handler.sendMessage(handler.obtainMessage(MSG_SOCK_FAIL));
								}
							} else {
								handler.sendMessage(handler.obtainMessage(MSG_SOCK_FAIL));
							}
						}
					
				  }
				}.start();
			}

		}
    /**
     * Hold to talk: press starts a RecordThread if none runs, and release stops it and joins it on
     * the UI thread.
     */
    class ButtonListener implements OnTouchListener {
	 
		public boolean onTouch(View arg0, MotionEvent arg1) {
			if(arg0.getId()==R.id.btn_speak||arg0.getId()==R.id.id_buttom_speak){
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					((TextView)findViewById(R.id.hold_to_talk)).setText(getString(R.string.hold_to_talk));
					System.out.println("cansal button ---> cancel");
					if(recordThread!=null){
						recordThread.isStart = false;
						try {
							recordThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						recordThread = null;
					}
				}
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView)findViewById(R.id.hold_to_talk)).setText(getString(R.string.release_to_cancel));
					System.out.println("cansal button ---> down");
					//开启线程录音
					if(recordThread==null){
						recordThread = new RecordThread();
						recordThread.isStart = true;
						recordThread.start();
					}
				}
			}
			// Returns false so the view's own touch handling still runs.
			return false;
		}
 
	}
  }
