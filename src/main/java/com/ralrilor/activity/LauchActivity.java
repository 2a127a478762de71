/*
 * Runs the app's launch screen. It creates a local SQLite table, confirms storage write access,
 * loads the saved login flags and server address, and then either logs in automatically with saved
 * credentials or opens the login screen. Storage access is checked with a runtime permission
 * request on API 23 and above, and with a directory create-and-delete probe below that. If no
 * server address is saved yet, one is requested through JNI.getString and stored in the
 * "sanzhonghuichuang" preferences. Work off the main thread reports back only by posting message
 * codes to mhandler. There are also helpers that ping a list of servers and keep the one with the
 * largest TTL.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.baidu.android.common.logging.Log;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.ralrilor.component.pushService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LauchActivity extends Activity {

	// 是否登录
	private boolean isLoginAuto = false;
	/**
	 * Read from REMEMBER_PASSWORD in initData. Auto-login happens only when this and isLoginAuto
	 * are both true.
	 */
	private boolean isRemberPwd = false;
	// 总服务器
	private String[] mTms;
	// ping成功
	private int mPingSuccess = 0;
	// ping得到的TTL
	private int[] mTTLS;
	/**
	 * Posted after MSG_CHECK_TMS_ISOK has stored the chosen server. The handler then opens the
	 * login screen.
	 */
	private static final int MSG_FIRST_START = 6;

	/**
	 * Needs mTms to be filled first, as parseXml does. The handler queues one ping task per entry.
	 */
	private static final int MSG_PING_TMS = 7;
	/**
	 * Each successful ping posts this code. The handler acts only once the success count equals
	 * mTms.length.
	 */
	private static final int MSG_CHECK_TMS_ISOK = 8;
	/**
	 * Built once and reused, so repeated denials show the same dialog instead of stacking new
	 * ones.
	 */
	public AlertDialog mReadPermissionDialog = null;
	private static final int MSG_READ_PERMISSION = 9;
	private static final int MSG_READ_PERMISSION_OK = 10;
	/**
	 * The fade-in runs on this view, and the end of that animation starts the login decision.
	 */
	private LinearLayout root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lauch);

		root = (LinearLayout) findViewById(R.id.root);

		// 创建数据库
		try {
			// Runs before the permission check. A SQLException is only printed, so startup goes on
			// even if the table cannot be created.
			SQLiteDatabase db = openOrCreateDatabase("play.db",
					Context.MODE_PRIVATE, null);
			String sql = "CREATE TABLE IF NOT EXISTS receive (_id INTEGER PRIMARY KEY AUTOINCREMENT, time VARCHAR)";
			db.execSQL(sql);
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// requestPermission looks only at the first entry of this array.
		String[] ss = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		requestPermission(ss);
	}

	/**
	 * Reached only after storage access is confirmed: the permission was already granted, the
	 * grant callback succeeded, or the file probe posted MSG_READ_PERMISSION_OK.
	 */
	private void initData() {
		// 如果首次登陆则到登陆页面
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		isLoginAuto = sp.getBoolean("LOGIN_AUTO", false);
		isRemberPwd = sp.getBoolean("REMEMBER_PASSWORD", false);
		String TMS_IP = sp.getString("TMS_IP", null);
		// When an address is already saved, the lookup is skipped. The login thread later reads
		// the same TMS_IP key.
		if (TMS_IP == null) {
			// 获取服务器ip
			getTmsIp();
		} else {
			// This posts a message even though we are already on the main thread, so the fade-in
			// always starts from the handler, the same as the asynchronous path.
			mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_TMS_OK));
		}
	}

	private void getTmsIp() {
		// The back key is blocked here. The dialog is dismissed by MSG_GET_TMS_OK or
		// MSG_LOGIN_ERR, whichever the thread posts.
		showLoading("");
		new Thread() {
			public void run() {
				char cmd = 0xf2;
				// <company>800</company>
				String company = "800";
				String xmlstr = getStrOfIp(company);
				Log.i("url", "f2 xmlstr = " + xmlstr);
				// A null result is treated as failure and leads to MSG_LOGIN_ERR, which sends the
				// user to the login screen with a toast.
				String result = JNI.getString(Config.serverip, cmd, xmlstr,
						xmlstr.length());
				Log.i("url", "f2 result = " + result);
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					// parseXmlIp returns null when parsing fails or there is no tmsIP element.
					// That case is handled the same as a null reply.
					String serverIp = parseXmlIp(result);
					if (serverIp != null) {
						// 把获取到的服务器素材IP保存下来
						SharedPreferences sp = getSharedPreferences(
								"sanzhonghuichuang", Context.MODE_APPEND);
						Editor edi = sp.edit();
						edi.putString("TMS_IP", serverIp);
						// commit() writes synchronously, so the address is saved before
						// MSG_GET_TMS_OK triggers anything that reads it.
						edi.commit();
						mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_TMS_OK));
					} else {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
					}

				}
			}
		}.start();
	}

	private void requestPermission(String[] permission) {
		// Runtime permissions exist only from API 23. Older versions probe the storage by writing
		// to it instead.
		if (Build.VERSION.SDK_INT >= 23) {
			int ret = checkSelfPermission(permission[0]);
			if (ret != PackageManager.PERMISSION_GRANTED) {
				// The request code 123 must match the case in onRequestPermissionsResult, or the
				// result is ignored.
				requestPermissions(permission, 123);
			} else {
				initData();
			}
		} else {
			tryPermissions();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 123:
			if (Build.VERSION.SDK_INT >= 23) {
				// An empty grantResults array, such as from an interrupted request, counts as a
				// denial and shows the hint dialog.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					readPermissionHint();
				} else {
					initData();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 在子线程中尝试读写SD卡，以检测存储权限。
	 */
	public void tryPermissions() {
		// The file probe runs off the main thread, and its result comes back only as a handler
		// message.
		new Thread() {
			@Override
			public void run() {
				tryRAWPermission();
			}
		}.start();
	}

	private void readPermissionHint() {
		if (mReadPermissionDialog != null) {
			mReadPermissionDialog.dismiss();
		} else {
			mReadPermissionDialog = new AlertDialog.Builder(this).create();
		}
		// The custom layout is set on the window after show(), once the dialog has its window
		// content in place. The buttons are then found inside that window.
		mReadPermissionDialog.show();
		mReadPermissionDialog.setCanceledOnTouchOutside(false);
		mReadPermissionDialog
				.getWindow()
				.setContentView(R.layout.dialog_read_permission_hint);
		mReadPermissionDialog.getWindow()
				.findViewById(R.id.login_txv_set)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mReadPermissionDialog.dismiss();
						// The launch screen closes before settings open, so the app must be
						// started again after the permission changes.
						finish();
						// Build.VERSION.SDK is the API level as a string. Below 23 this opens the
						// general settings screen; otherwise it opens this app's details page
						// through a "package:" URI.
						int systemVersion = Integer.valueOf(Build.VERSION.SDK);
						try {
							if (systemVersion < 23) {
								Intent intent = new Intent(Settings.ACTION_SETTINGS);
								startActivity(intent);
							} else {
								Uri uri = Uri.parse("package:" + getPackageName());
								Intent intent = new Intent(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
										uri);
								startActivityForResult(intent, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		mReadPermissionDialog.getWindow()
				.findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mReadPermissionDialog.dismiss();
						finish();
					}
				});
	}

	/**
	 * Create-then-delete probe of a testRAW directory under LoginActivity.PATH_APP. A failed
	 * mkdirs, a failed delete, or a SecurityException posts MSG_READ_PERMISSION; only full success
	 * posts MSG_READ_PERMISSION_OK.
	 */
	public void tryRAWPermission() {
		try {
			File file = new File(LoginActivity.PATH_APP + "/testRAW");
			if (!file.exists()) {
				boolean ret = file.mkdirs();
				Log.i("url", "ret =" + ret);
				if (!ret) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
					return;
				}
			}
			// If the directory already existed, only deletion is tested. A directory that is not
			// empty fails to delete and is reported as missing permission.
			if (file.exists()) {
				boolean ret = file.delete();
				if (!ret) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
					return;
				}
			}
			mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION_OK));
		} catch (SecurityException e) {
			e.printStackTrace();
			mhandler.sendMessage(mhandler.obtainMessage(MSG_READ_PERMISSION));
		}
	}

	/**
	 * 解析XML的string内容
	 * 
	 */
	private String parseXmlIp(String result) {
		// Returns the text of the first tmsIP element; for example, a reply of
		// "<RES><tmsIP>x</tmsIP></RES>" gives "x". If there is no such element, item(0) is null,
		// the exception is caught, and null is returned.
		String xmlStr = result;

		// 创建xml解析的工厂
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList nodelist;
			nodelist = rootElement.getElementsByTagName("tmsIP");
			Element resElement = (Element) nodelist.item(0);
			String mDownLoadIp = resElement.getFirstChild().getNodeValue();
			Log.i("url", "服务器地址= " + mDownLoadIp);
			return mDownLoadIp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 解析XML的string内容
	 * 
	 */
	private void parseXml(String result) {
		// Fills mTms with the text of each tmsIP element in document order, and sizes mTTLS to
		// match with every entry starting at 0. An exception partway through leaves the arrays
		// partly filled.
		String xmlStr = result;

		// 创建xml解析的工厂
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList nodelist;
			nodelist = rootElement.getElementsByTagName("tmsIP");
			int len = nodelist.getLength();
			mTms = new String[len];
			mTTLS = new int[len];
			Log.i("url", "服务器地址数量= " + mTms.length);
			for (int i = 0; i < nodelist.getLength(); i++) {
				Element resElement = (Element) nodelist.item(i);
				String tms = resElement.getFirstChild().getNodeValue();
				mTms[i] = tms;
				Log.i("url", "服务器地址= " + mTms[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the index of the first largest value, so ties keep the earlier index. For example,
	 * {64,128,128} gives 1. An empty array gives 0.
	 */
	public static int getMax(int[] inputArray) {
		int maxValue = Integer.MIN_VALUE;
		int maxIndex = 0;
		for (int i = 0; i < inputArray.length; i++) {
			if (inputArray[i] > maxValue) {
				maxIndex = i;
				maxValue = inputArray[i];
			}
		}
		return maxIndex;
	}

	/**
	 * Runs the system ping with 5 packets and a 20-second deadline, then reads its output line by
	 * line. The TTL text from the first line containing "ttl" is appended to TTL. Returns true
	 * only when the process exits with status 0. The loss and delay values are only logged.
	 */
	private static final boolean ping(String tms, StringBuffer TTL) {
		String result = null;
		try {

			String ip = tms;
			// -c 5 为ping 5次，-w 20 为超时时间20秒
			Process p = Runtime.getRuntime()
					.exec(new String[] { "ping", "-c", "5", "-w", "20",
							String.valueOf(ip) });
			InputStream input = p.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(input));
			StringBuffer stringBuffer = new StringBuffer();
			String content = "";
			boolean isFindTTL = false;
			while ((content = in.readLine()) != null) {
				if (content.contains("packet loss")) {
					Log.i("TTT", "=====Message=====" + content.toString());
					// For a line like "5 packets transmitted, 5 received, 0% packet loss", a+10
					// skips past "received, " and b+1 keeps the '%', giving "0%".
					int a = content.indexOf("received");
					int b = content.indexOf("%");
					Log.i("TTT",
							"====丢包率====:" + content.substring(a + 10, b + 1));
					String lost = content.substring(a + 10, b + 1);
					Log.i("TTT", "lost:" + lost);
				}
				if (content.contains("avg")) {
					Log.i("TTT", "=====avg=====" + content.toString());
					// For a line like "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms", the first '/'
					// at index 20 or later is the one after the min value (index 26). The text
					// from there up to the next '.' is the whole-number part of the average, here
					// "2".
					int a = content.indexOf("/", 20);
					int b = content.indexOf(".", a);
					Log.i("TTT",
							"====平均时延:====" + content.substring(a + 1, b));
					String delay = content.substring(a + 1, b);
					Log.i("TTT", "delay:" + delay);
					Log.i("url", "delay:" + delay);
				}
				// Only the first reply line is used. For "... ttl=64 time=1.2 ms", a+4 skips
				// "ttl=" and the text up to "time" trims to "64".
				if(!isFindTTL) {
					if (content.contains("ttl")) {
						isFindTTL = true;
						Log.i("TTT", "=====ttl context=====" + content.toString());
						int a = content.indexOf("ttl");
						int b = content.indexOf("time");
						Log.i("TTT",
								"====ttl====:" + content.substring(a + 4, b));
						String ttl = content.substring(a + 4, b).trim();
						Log.i("TTT", "ttl:" + ttl);
						TTL.append(ttl);
					}
				}
				stringBuffer.append(content);
			}
			Log.i("TTT", "result content : " + stringBuffer.toString());
			// PING的状态
			int status = p.waitFor();
			// result is used only by the log call in finally. Every path except exit status 0
			// falls through to return false.
			if (status == 0) {
				result = "successful~";
				return true;
			} else {
				result = "failed~ cannot reach the IP address";
			}
		} catch (IOException e) {
			result = "failed~ IOException";
		} catch (InterruptedException e) {
			result = "failed~ InterruptedException";
		} finally {
			Log.i("TTT", "result = " + result);
		}
		return false;
	}

	/** 登陆的信息 */
	public static String getStrOfLogin(String loginaccount, String password) {
		String pattern = "<?xml version=\"1.0\"?>" 
						+ "<REQ>"
						+ "<account>%s</account>" 
						+ "<password>%s</password>" 
						+ "<appType>%s</appType>"
						+ "</REQ>";
		return String.format(pattern, TextUtils.htmlEncode(loginaccount),
				TextUtils.htmlEncode(password), Config.apptype);
	}

	/** 获取服务器地址 */
	public static String getStrOfIp(String company) {
		// The company value goes into the company element of a fixed REQ template.
		String pattern = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<company>%s</company>" + "</REQ>";
		return String.format(pattern, company, Config.apptype);
	}

	/** 总服务器全超时提示 */
	private void getTMSIPHint() {
		final AlertDialog mDialog;
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.dialog_tms_error_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
						LauchActivity.this.finish();
					}
				});
	}

	/**
	 * 解析XML的string内容
	 * 
	 */
	static int parseXml0(Context context, String result) {
		String xmlStr = result;

		// 创建xml解析的工厂
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList nodelist, statuslist, devlist;
			nodelist = rootElement.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1)
				return -1;
			Element resElement = (Element) nodelist.item(0);
			int res = Integer
					.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0)
				return -1;
			statuslist = rootElement.getElementsByTagName("userId");
			int size1 = statuslist.getLength();
			if (size1 != 1)
				return -1;
			// 新的列表
			Config.deviceList.clear();
			Element resElement1 = (Element) statuslist.item(0);
			String userid = resElement1.getFirstChild().getNodeValue();
			// 把获取到的用户Id保存下来
			SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
			Editor edi = sp.edit();
			edi.putString("USER_ID", userid);
			edi.commit();
			devlist = rootElement.getElementsByTagName("dev");
			size1 = devlist.getLength();
			for (int i = 0; i < size1; i++) {
				Device device;
				device = new Device();
				Node note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);

					// Child tags are matched case-insensitively, and unknown tags are skipped.
					// Fields missing from a dev element stay unset on that Device.
					if ("devID".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
					} else if ("devName".equalsIgnoreCase(note.getNodeName())) {
						device.setNAME(note.getFirstChild().getNodeValue());
					} else if ("devKey".equalsIgnoreCase(note.getNodeName())) {
						device.setDevKey(note.getFirstChild().getNodeValue());
					} else if ("devDID".equalsIgnoreCase(note.getNodeName())) {
						device.setDID(note.getFirstChild().getNodeValue());
					} else if ("own".equalsIgnoreCase(note.getNodeName())) {
						device.setOWN(note.getFirstChild().getNodeValue());
					} else if ("devType".equalsIgnoreCase(note.getNodeName())) {
						device.setTYPE(note.getFirstChild().getNodeValue());
					} else if ("bind".equalsIgnoreCase(note.getNodeName())) {
						device.setBIND(note.getFirstChild().getNodeValue());
					} else if ("gateway".equalsIgnoreCase(note.getNodeName())) {
						device.setGATE(note.getFirstChild().getNodeValue());
					} else if ("devStatus".equalsIgnoreCase(note.getNodeName())) {
						device.setSTATUS(note.getFirstChild().getNodeValue());
					}
				}
				Config.deviceList.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	// 登录超时
	private static final int MSG_LOGIN_ERR = 0x01;
	// 登录成功
	private static final int MSG_LOGIN_SUCCESS = 0x02;
	// 登录失败
	private static final int MSG_LOGIN_FAIL = 0x03;
	// 获取服务器信息成功
	private static final int MSG_GET_TMS_OK = 0x04;
	// 获取服务器信息失败
	private static final int MSG_GET_TMS_ERR = 0x05;

	/**
	 * Created on the main thread while the activity is built, so handleMessage runs there. Every
	 * worker thread in this class reports only by posting codes to this handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {

		// Kept in the handler so that MSG_GET_TMS_ERR can stop the pings that are still running.
		private ExecutorService fixedThreadPool = null;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both a failed server lookup and a login request with no reply arrive here.
			case MSG_LOGIN_ERR:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Intent intent = new Intent();
				intent.setClass(LauchActivity.this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(LauchActivity.this, R.string.login_loginERR,
						Toast.LENGTH_SHORT).show();
				LauchActivity.this.finish();
				break;
			case MSG_LOGIN_SUCCESS:
				// 进入首页
				Intent mintent = new Intent(LauchActivity.this, pushService.class);
				// The push service is started before the home screen opens, and only on a
				// successful login.
				startService(mintent);
				Intent intent2 = new Intent();
				intent2.setClass(LauchActivity.this, HomeActivity.class);
				startActivity(intent2);
				LauchActivity.this.finish();
				break;
			case MSG_LOGIN_FAIL:
				Intent intent1 = new Intent();
				intent1.setClass(LauchActivity.this, LoginActivity.class);
				startActivity(intent1);
				Toast.makeText(LauchActivity.this, R.string.login_loginFail,
						Toast.LENGTH_SHORT).show();
				LauchActivity.this.finish();
				break;
			case MSG_GET_TMS_OK:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				// 新建动画
				AlphaAnimation start = new AlphaAnimation(0, 1);
				start.setDuration(800);
				// 开始动画
				root.startAnimation(start);
				// 设置动画监听器
				start.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Both saved credentials must be present. If either KEY_USER_ID or
						// KEY_USER_PSW is missing, the user goes to the login screen instead.
						if (isLoginAuto && isRemberPwd) {
							SharedPreferences sp = getSharedPreferences(
									"sanzhonghuichuang", Context.MODE_APPEND);
							final String mAcountStr = sp.getString("KEY_USER_ID",
									null);
							if (mAcountStr == null) {
								Intent intent = new Intent();
								intent.setClass(
										LauchActivity.this,
										LoginActivity.class);
								startActivity(intent);
								LauchActivity.this.finish();
								return;
							}

							final String mPswStr = sp.getString(
									"KEY_USER_PSW", null);
							if (mPswStr == null) {
								Intent intent = new Intent();
								intent.setClass(
										LauchActivity.this,
										LoginActivity.class);
								startActivity(intent);
								LauchActivity.this.finish();
								return;
							}

							new Thread() {
								public void run() {
									// 从文件中得到TMS的地址
									SharedPreferences sp = getSharedPreferences(
											"sanzhonghuichuang", Context.MODE_APPEND);
									// 设置默认值
									String TMS_IP = sp.getString("TMS_IP",
											null);
									// This command code goes to JNI.getString with the saved
									// TMS_IP address and the XML login request.
									char cmd = 0x80;
									String xmlstr = getStrOfLogin(mAcountStr,
											mPswStr);
									String result = JNI.getString(TMS_IP, cmd,
											xmlstr, xmlstr.length());
									if (result == null) {
										mhandler.sendMessage(mhandler
												.obtainMessage(MSG_LOGIN_ERR));
									} else {
										// parseXml0 is static and takes a Context, so it can run
										// on this worker thread. Any nonzero return is reported as
										// MSG_LOGIN_FAIL.
										int ret = parseXml0(LauchActivity.this, result);
										if (ret == 0) {
											mhandler.sendMessage(mhandler
													.obtainMessage(MSG_LOGIN_SUCCESS));
										} else {
											mhandler.sendMessage(mhandler
													.obtainMessage(MSG_LOGIN_FAIL));
										}
									}
								}
							}.start();
						} else {
							Intent intent = new Intent();
							intent.setClass(LauchActivity.this,
									LoginActivity.class);
							startActivity(intent);
							LauchActivity.this.finish();
						}
					}
				});
				break;
			case MSG_GET_TMS_ERR:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				// shutdownNow interrupts the remaining pings, so the first failed ping ends the
				// check.
				if (fixedThreadPool != null)
					fixedThreadPool.shutdownNow();
				getTMSIPHint();
				break;
			case MSG_FIRST_START:
				if (loadingDlg != null)
					loadingDlg.dismiss();
				Intent intent11 = new Intent();
				intent11.setClass(LauchActivity.this, LoginActivity.class);
				startActivity(intent11);
				LauchActivity.this.finish();
				break;
			case MSG_PING_TMS:
				// With a pool of 3 threads, at most three pings run at once. Extra servers wait in
				// the pool's queue.
				fixedThreadPool = Executors.newFixedThreadPool(3);
				for (int i = 0; i < mTms.length; i++) {
					fixedThreadPool.execute(new mPingThread(i));
				}
				break;
			case MSG_CHECK_TMS_ISOK:
				// Only when every server has answered is the one with the largest TTL saved. For
				// example, mTTLS {52,64,57} gives index 1, so mTms[1] is stored.
				if (mPingSuccess == mTms.length) {
					// 把获取到的服务器素材IP保存下来
					SharedPreferences sp = getSharedPreferences(
							"sanzhonghuichuang", Context.MODE_APPEND);
					Editor edi = sp.edit();
					int index = getMax(mTTLS);
					String tms = mTms[index];
					edi.putString("TMS_IP", tms);
					edi.commit();
					mhandler.sendMessage(mhandler.obtainMessage(MSG_FIRST_START));
				}
				break;
			case MSG_READ_PERMISSION: {
				readPermissionHint();
			}
				break;
			case MSG_READ_PERMISSION_OK: {
				initData();
			}
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Stays null until showLoading runs, which is why the handler checks it before calling
	 * dismiss.
	 */
	private LoadingDialog loadingDlg = null;

	/** 显示加载进度框，屏蔽按键 */
	private void showLoading(String str) {
		loadingDlg = new LoadingDialog(LauchActivity.this, str);
		loadingDlg.show();
		// Returning true consumes every key, including back, so keys cannot cancel the dialog.
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
	}

	/**
	 * Each task pings one mTms entry and writes only its own slot in mTTLS. The TTL text collected
	 * by ping is parsed as an integer.
	 */
	private class mPingThread implements Runnable {

		private int mTmsIndex;

		public mPingThread(int mTmsIndex) {
			this.mTmsIndex = mTmsIndex;
		}

		@Override
		public void run() {
			String threadName = Thread.currentThread().getName();
			Log.i("url", mTmsIndex + "线程：" + threadName + mTms);
			StringBuffer sb = new StringBuffer("");
			boolean ret = ping(mTms[mTmsIndex], sb);
			if (ret) {
				mPingSuccess++;
				Log.i("url", "mPingSuccess=" + mPingSuccess);
				mTTLS[mTmsIndex] = Integer.valueOf(sb.toString());
				Log.i("url", "TTL= " + mTTLS[mTmsIndex]);
				mhandler.sendMessage(mhandler
						.obtainMessage(MSG_CHECK_TMS_ISOK));
			} else {
				mhandler.sendMessage(mhandler.obtainMessage(MSG_GET_TMS_ERR));
			}
		}
	};

	/**
	 * Decodes a raw resource with RGB_565, which uses 2 bytes per pixel, so a 100×100 image
	 * reports 20000 bytes. The input stream is closed after decoding, and any error while closing
	 * is only printed.
	 */
	public BitmapDrawable compressPic(int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = getResources().openRawResource(id);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		Log.i("url", "bitmap= " + bitmap.getByteCount());
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(getResources(), bitmap);
	}
}
