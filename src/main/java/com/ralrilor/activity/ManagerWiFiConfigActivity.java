/*
 * Configures a device over Wi-Fi by temporarily moving the phone onto an open access point named
 * "IBELL", sending it the server address, home Wi-Fi name and password through native calls, and
 * then restoring the phone's previous network. Background threads do the blocking work (joining
 * the access point, the native sends, and the time-zone request) and report back only by posting
 * message codes to the main-thread handler, which updates the text, animation and button and
 * starts the next step. A broadcast receiver sets the volatile isConnectedAP flag that
 * ApConnectThread polls. oldId, wcgID and isOpenWiFi are recorded up front so that every finishing
 * path can put the phone's Wi-Fi back as it was.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ManagerWiFiConfigActivity extends Activity
{
	/**
	 * Message codes that worker threads post to the handler; each one selects a case in
	 * handleMessage.
	 */
	private static final int MSG_CONNECT_OK = 2;
	private static final int MSG_CONNECT_FAIL = 4;
	private static final int MSG_CONNECT_SUCCESS = 3;
	private static final int MSG_RECONNECT_WIFI_SUCCESS = 5;
	private static final int MSG_PERMISSION_HINT = 6;
	private static final int MSG_SEND_TIMEZONE_SUCCESS = 10;
	private static final int MSG_CONNECT_IBELL_TIMEOUT = 9;
	private ImageView image;
	private TextView note;
	/**
	 * Counts 300 ms polling steps while joining the access point; the time-zone thread increments
	 * the same counter and it is not reset in this class.
	 */
	private int connectIBELLTimeOut = 0;
	/**
	 * Counts 300 ms retry rounds of the three native sends; reaching 100 (about 30 s) ends in
	 * MSG_CONNECT_FAIL.
	 */
	private int peiziTimeOut = 0;
	/**
	 * Once true, onWindowFocusChanged no longer restarts the connecting animation over the result
	 * image.
	 */
	private boolean isAnimSuccess = false;
	private WifiManager wifiManager=null;
	/**
	 * Written by WifiReceiver on the main thread and read by ApConnectThread, so it is volatile to
	 * make the change visible across threads.
	 */
	private volatile boolean isConnectedAP = false;
	/**
	 * Network the phone was on before the switch, re-enabled when the work finishes if Wi-Fi was
	 * already on.
	 */
	private int oldId = 0;
	/**
	 * Network id returned by addNetwork for the IBELL configuration; it is removed again on every
	 * finishing path.
	 */
	private int wcgID;
	private ApConnectThread mApConnectThread;
	/**
	 * False when this screen had to switch Wi-Fi on, so the restore step switches it off instead
	 * of rejoining oldId.
	 */
	private boolean isOpenWiFi = true;
	private Button success;
	/**
	 * Static and overwritten from the intent in every onCreate; sendWifiInfos reads SSID and PWD
	 * from its worker thread.
	 */
	private static String SSID = null;
	private static String PWD = null;
	private String devType;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Device accepted all three sends: restore the phone's network, which in turn posts
			// MSG_RECONNECT_WIFI_SUCCESS.
			case MSG_CONNECT_SUCCESS:
				Log.i("url", "配置设备WiFi成功！");
				reConnectWiFi();
				break;
			case MSG_RECONNECT_WIFI_SUCCESS:
				isAnimSuccess = true;
				success.setClickable(true);
				Log.i("url", "重新连接手机WiFi成功！");
				
				showLoading(getString(R.string.apwifipwd_setOK2));
				success.setBackground(getResources().getDrawable(R.drawable.selector_back));
				try {
					// The cast fails with ClassCastException if the frame animation was never
					// installed (focus not yet gained), so the result image is then left unset.
					AnimationDrawable anim = (AnimationDrawable)image.getBackground();
					if (anim.isRunning()) {
						anim.stop();
					}
					image.setBackground(getResources().getDrawable(R.drawable.connect_success));
					
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				
				break;
			case MSG_CONNECT_FAIL:
				isAnimSuccess = true;
				success.setClickable(true);
				Log.i("url", "MSG_CONNECT_FAIL！");
				showLoading(getString(R.string.apwifipwd_setERR));
				success.setBackground(getResources().getDrawable(R.drawable.selector_back));
				try {
					AnimationDrawable anim = (AnimationDrawable)image.getBackground();
					if (anim.isRunning()) {
						anim.stop();
					}
					image.setBackground(getResources().getDrawable(R.drawable.connect_failed));
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				
				findViewById(R.id.tv_failed_hint).setVisibility(View.VISIBLE);
				
				//恢复网络
				if (!isOpenWiFi) {
					if (wifiManager.isWifiEnabled()) {
						boolean ret  = wifiManager.setWifiEnabled(false);
						Log.i("url", "关闭WiFi= "+ret);
					}
				}else {
					boolean res = wifiManager.enableNetwork(oldId, true);
					Log.i("url", "res= "+res);
				}
				wifiManager.removeNetwork(wcgID);
				break;
			case MSG_CONNECT_OK:
				Log.i("url","连接IBELL成功！发送Wifi账户密码");
				sendWifiInfos();
				break;
			case MSG_PERMISSION_HINT://没有WiFi权限
				wifiPermissionHint();
				break;
			case MSG_CONNECT_IBELL_TIMEOUT:
				
				isAnimSuccess = true;
				success.setClickable(true);
				Log.i("url"," 手机连接IBELL超时！搜索设备超时！");
				showLoading(getString(R.string.search_device_timeout));
				success.setBackground(getResources().getDrawable(R.drawable.selector_back));
				try {
					AnimationDrawable anim = (AnimationDrawable)image.getBackground();
					if (anim.isRunning()) {
						anim.stop();
					}
					image.setBackground(getResources().getDrawable(R.drawable.connect_failed));
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
				
				findViewById(R.id.tv_failed_hint).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.tv_failed_hint)).setText(getString(R.string.connect_ibell_timeout_hint));
				//恢复网络
				if (!isOpenWiFi) {
					if (wifiManager.isWifiEnabled()) {
						boolean ret  = wifiManager.setWifiEnabled(false);
						Log.i("url", "关闭WiFi= "+ret);
					}
				}else {
					boolean res = wifiManager.enableNetwork(oldId, true);
					Log.i("url", "res= "+res);
				}
				wifiManager.removeNetwork(wcgID);
				break;
			// Sent only by the time-zone thread, whether it succeeded or gave up, so the
			// access-point join starts in either case.
			case MSG_SEND_TIMEZONE_SUCCESS:
					mApConnectThread = new ApConnectThread();
					mApConnectThread.start();
				break;
			}
		};
	};
	private String devid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_manager_wifi_connect);
		// Extras must be read before initView, which needs devType to choose the bell image.
		PWD = this.getIntent().getStringExtra("PWD");
		SSID = this.getIntent().getStringExtra("SSID");
		devType = this.getIntent().getStringExtra("devType");
		devid = this.getIntent().getStringExtra("devid");
		
		initView();
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);//获取系统的WiFi服务
		Log.i("url", "初始化wifiManager= "+wifiManager);

		// If Wi-Fi cannot be switched on, the permission dialog is queued; the thread below still
		// starts and keeps retrying.
		if(!wifiManager.isWifiEnabled()){//判断WiFi是否打开
			isOpenWiFi = false;
			boolean ret  = wifiManager.setWifiEnabled(true);//开启WiFi
			Log.i("url", "开启WiFi= "+ret);
			if (!ret) {
				handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
			}
		}

		// Read after Wi-Fi is enabled so the current network can be rejoined later.
		oldId = wifiManager.getConnectionInfo().getNetworkId();//记住开始连接的网络ID
		Log.i("url", "oldId= "+oldId);

		showLoading(getString(R.string.connecting_device));//连接IBELL中

		//AP连线线程
		mApConnectThread = new ApConnectThread();
		mApConnectThread.start();
	}
	
	private void initView() {
		 image = (ImageView)findViewById(R.id.img_connect_wifi);
		 note = (TextView)findViewById(R.id.connect_note);
		 success = (Button)findViewById(R.id.connect_success);
		 success.setClickable(false);
		 // Device type "02" gets a different device picture; other values keep the layout default.
		 if (devType.equals("02")) {
			 ((ImageView)findViewById(R.id.connect_bell)).setImageResource(R.drawable.connect_bell_cateye);
		}
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes fire repeatedly, so the animation is reinstalled and restarted each time
		// until a result is shown.
		if (!isAnimSuccess) {
			image.setBackgroundResource(R.anim.wifi_connect);
			AnimationDrawable anim = (AnimationDrawable) image.getBackground();
			//设置帧动画是否只运行一次
			anim.setOneShot(false);
			anim.start();
		}
	}
	
	public void goBack(View view)
	{
		finish();
	}
	
	public void onSuccess(View v)
	{
		finish();
	}

	class ApConnectThread extends Thread
	{
		public volatile boolean isRunning = true;
		/**
		 * Registers the receiver, then adds and enables the IBELL network until a connection is
		 * seen or 80 steps of 300 ms (about 24 s) pass, posting MSG_CONNECT_OK or
		 * MSG_CONNECT_IBELL_TIMEOUT.
		 */
		public void run()
		{
			//注冊網絡監聽器
			Log.i("url", "正在注册网络监听器，监听是否连接IBELL");
			IntentFilter filter=new IntentFilter();
			filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");  //WiFi开关状态改变
			filter.addAction("android.net.wifi.STATE_CHANGE");  //WiFi网络状态改变事件
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// Registered from this worker thread, but onReceive still runs on the main thread
			// because no handler is given.
			registerReceiver(WifiReceiver, filter);

			isConnectedAP = false;

			while(isRunning)
			{
				WifiConfiguration wifiConfig = getWifiConfiguration(wifiManager, "IBELL");

				wcgID = wifiManager.addNetwork(wifiConfig);//添加网络并使能
				Log.i("url", "wcgID="+wcgID);
				boolean res = wifiManager.enableNetwork(wcgID, true);
				Log.i("url", "执行连接的命令IBELL="+res);
				// A rejected enable removes the entry just added so that retries do not pile up
				// duplicate IBELL configurations.
				if (!res) {
					wifiManager.removeNetwork(wcgID);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connectIBELLTimeOut++;
					if (connectIBELLTimeOut == 80) {
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_IBELL_TIMEOUT));
						isRunning = false;
					}
					continue;
				}
				Log.i("url", "正在判断是否连接上IBELL。。。");
				while(isRunning)
				{
					if(isConnectedAP)//连线成功，离开连线判断循环
					{
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_OK));
						isRunning = false;
					}
					else//连线失败：通过超时计数跳出连线判断循环
					{
						try
						{
							Thread.sleep(300);//每300毫秒增加一次当前连接过程中的超时计数
							// Re-enabled on each step so the system keeps choosing IBELL over
							// other saved networks while waiting.
							wifiManager.enableNetwork(wcgID, true);//使能当前IBELL热点，不允许其它连接
							connectIBELLTimeOut++;
							if(connectIBELLTimeOut == 80)//超时计数达到80次就跳出连线判断循环
							{
								handler.sendMessage(handler.obtainMessage(MSG_CONNECT_IBELL_TIMEOUT));
								isRunning =false;
							}
						}
						catch(InterruptedException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			}

			try
			{
				// Any failure here is only logged, so the thread ends quietly.
				unregisterReceiver(WifiReceiver);//取消注冊
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	private void wifiPermissionHint() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		// The custom layout is set on the dialog window after show(), replacing the default dialog
		// content.
		mDialog.getWindow().setContentView(R.layout.dialog_wifi_permission_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				// On API levels below 23 the general settings screen opens; from 23 upward the
				// app's own details page opens through startActivityForResult, so onActivityResult
				// runs on return.
				int apiVersion = Integer.valueOf(Build.VERSION.SDK);//取出API版本号
				try {
					if (apiVersion < 23) {
						Intent intent = new Intent(Settings.ACTION_SETTINGS);//版本小于23执行此操作
						startActivity(intent);
					}else {//版本号不小于23
						Uri packageURI = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
						startActivityForResult(intent, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
						finish();
					}
				});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Retries enabling Wi-Fi after the settings screen; a further refusal queues the
		// permission dialog again.
		if(!wifiManager.isWifiEnabled()){//判断WiFi是否打开
			isOpenWiFi = false;
			boolean ret  = wifiManager.setWifiEnabled(true);//开启WiFi
			Log.i("url", "开启WiFi= "+ret);
			if (!ret) {
				handler.sendMessage(handler.obtainMessage(MSG_PERMISSION_HINT));
			}
		}
	}
	private BroadcastReceiver WifiReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//网络状态改变事件
			if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
				// Acts only on STATE_CHANGE events whose network is CONNECTED and whose SSID
				// contains "IBELL"; contains() is used because getSSID may return the name wrapped
				// in quotes.
				NetworkInfo info=intent.getParcelableExtra("networkInfo");
				if (info.getState().equals(NetworkInfo.State.CONNECTED)) {//NetworkInfo.State.CONNECTED指WLAN已经连接
					WifiInfo wifiInfo=wifiManager.getConnectionInfo();
					if (wifiInfo.getSSID().contains("IBELL")) {
						if(isConnectedAP == false)
						{
							Log.i("url", "手机连接上IBELL");
							isConnectedAP = true;
						}
					}
				}
			}			
		}
	};

	@Override
	protected void onDestroy() {
		if (mApConnectThread != null) {
			// Clears the flag and joins so the thread stops before the activity goes; join can
			// block the main thread for up to one 300 ms sleep.
			mApConnectThread.isRunning = false;
			try {
				mApConnectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mApConnectThread = null;
		}
		super.onDestroy();
	}

	/**
	 * 向服务器发送时区
	 */
	private void sendTimeZone() {
		new Thread()
		{
			public void run()
			{
				// Does nothing without a stored server address; otherwise it retries the native
				// request in a loop with no exit until a result of 0 or the shared counter
				// reaching 40.
				String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
				if (tms_ip != null) {
					double utc = getDateTimeZone();
					String xmlstr = getStrOfTimeZone(devid, utc);
					Log.i("url", "发送时区xmlstr"+xmlstr);
					char cmd = (char) 0x9B;
					while (true) {
						String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
						Log.i("url", "发送时区result"+result);
						if (result != null) {
							int parseResult = parseXml(result);
							Log.i("url", "发送时区parseResult"+parseResult);
							if (parseResult == 0) {
								handler.sendMessage(handler.obtainMessage(MSG_SEND_TIMEZONE_SUCCESS));
								return;
							}
						} else {
							try {
								Thread.sleep(300);
								connectIBELLTimeOut++;
								if (connectIBELLTimeOut == 40) {//超时后同样继续连接流程
									handler.sendMessage(handler.obtainMessage(MSG_SEND_TIMEZONE_SUCCESS));
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
		}.start();
	}

	/**
	 * 获取本地时区相对UTC的小时偏移，失败时默认为8
	 */
	private double getDateTimeZone() {
		double offsetFromUtc = 8.0;
		try {
			Date now = new Date();
			TimeZone tz = TimeZone.getDefault();
			// getOffset includes daylight saving and is in milliseconds, so UTC+5:30 gives
			// 19800000 / 3600000.0 = 5.5; any exception keeps 8.0.
			offsetFromUtc = tz.getOffset(now.getTime()) / 3600000.0;
			Log.i("woan", "offsetFromUtc:"+offsetFromUtc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return offsetFromUtc;
	}

	public String getStrOfTimeZone(String devid, Double utc) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><utc>%s</utc><appType>%s</appType></REQ>";
		// The Double is printed through %s, so devid "A1" with offset 8.0 yields
		// <devId>A1</devId><utc>8.0</utc> followed by Config.apptype.
		return String.format(format, devid, utc, Config.apptype);
	}

	/**
	 * 解析返回XML中的result值，失败返回-1
	 */
	private int parseXml(String xmlStr) {
		int result = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			//禁止外部实体
			try {
				// Refuses DOCTYPE declarations; a parser without this feature only logs the error
				// and parsing continues.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size = nodelist.getLength();
			// Only exactly one result element counts; for <RSP><result>0</result></RSP> this
			// returns 0, while a missing, repeated or non-numeric result stays -1.
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				result = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 发送wifi账户密码
	 */
	private void sendWifiInfos() {
		showLoading(getString(R.string.apwifipwd_xml_configing));//正在配置中
		//依次调用JNI方法，分别发送服务器地址、WIFI名称和密码
		new Thread()
		{
			public void run()
			{
				boolean isRunning = true;
				while(isRunning)
				{
					try {
						// The sleep and counter come before each attempt, so the first send waits
						// 300 ms and the 100th count posts failure without sending.
						Thread.sleep(300);//每300毫秒增加一次超时计数
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					peiziTimeOut++;
					if (peiziTimeOut == 100) {//超时计数达到100次认为失败了
						handler.sendMessage(handler.obtainMessage(MSG_CONNECT_FAIL));
						break;
					}
					byte [] arr = null;
					try {
						arr  = SSID.getBytes("utf-8");
						Log.i("url", "转码后arr= "+arr);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String ret;
					char cmd = (char) 0xF3;
					String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
					// The three sends must all succeed in one round and in this order (server
					// address, SSID bytes, password); any null reply restarts the round from the
					// first send.
					ret = JNI.peizhi0(cmd, tms_ip, tms_ip.length());
					if (ret != null) {
						cmd = (char) 0xF5;
						String ret2;
						ret2 = JNI.peizhi(cmd, arr, arr.length);
						if (ret2 != null) {
							cmd = (char) 0xF4;
							String ret3;	
							// An empty password is sent as the one-character string "0" with
							// length 1.
							if(PWD.equals(""))
							{
								ret3 = JNI.peizhi0(cmd, "0",1);
							}else{
								ret3 = JNI.peizhi0(cmd, PWD, PWD.length());
							}
							if (ret3 != null) {
								handler.sendMessage(handler.obtainMessage(MSG_CONNECT_SUCCESS));//配置设备WiFi成功！
								break;
							}else {
								Log.i("url","0xF4出错");
							}
						}else {
							Log.i("url","0xF5出错");
						}
					}else {
						Log.i("url","0xF3出错");
					}
				}
			};
		}.start();

	}

	/**
	 * 重连wifi
	 */
	protected void reConnectWiFi() {
		showLoading(getString(R.string.apwifipwd_reconnect_wifi));

		//恢复原来的网络
		if (!isOpenWiFi) {
			if (wifiManager.isWifiEnabled()) {
				boolean ret  = wifiManager.setWifiEnabled(false);
				Log.i("url", "关闭WiFi= "+ret);
			}
		}else {
			// The restore runs before the success message is posted, without waiting for the phone
			// to actually rejoin the old network.
			boolean res = wifiManager.enableNetwork(oldId, true);
			Log.i("url", "res= "+res);
		}
		wifiManager.removeNetwork(wcgID);
		handler.sendMessage(handler.obtainMessage(MSG_RECONNECT_WIFI_SUCCESS));
	}
	
	/**
	 * 获得配置好的网络
	 * @param wifiManager WiFi管理器
	 * @param ssid 网络的名字
	 * @return 配置好的网络信息
	 */
	private  WifiConfiguration getWifiConfiguration(WifiManager wifiManager, String ssid)
	{
		WifiConfiguration  apConfig = new WifiConfiguration();
		// SSIDs are stored quoted for a named network; KeyMgmt.NONE makes this an open network
		// with no password.
		apConfig.SSID = "\"" + ssid + "\"";//根据要连接的网络名称配置wcg
		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.preSharedKey = null;
		apConfig.wepKeys[0] = "\"\"";
		apConfig.wepTxKeyIndex = 0;
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedAuthAlgorithms.clear();
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		return  apConfig;
	}

	/**
	 * 判断配置文件是否已经存在
	 */
	private  WifiConfiguration IsExsits(String SSID)
	{
		// Returns the first saved configuration whose SSID equals the quoted name, or null for a
		// null or empty list or no match.
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		if(existingConfigs==null)
		{
			return null;
		}
		if(existingConfigs.size()==0)
		{
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID +"\""))  {
				return existingConfig;
			}
		}
		return null;
	}

	private void showLoading(String msg)
	{
		// The null check covers any call made before initView has set note.
		if(note!=null)
			note.setText(msg);
	}
}
