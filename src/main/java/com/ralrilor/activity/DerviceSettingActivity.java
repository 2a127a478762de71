/*
 * Shows the settings screen for one entry of Config.deviceList, chosen by the "position" extra,
 * and routes taps to sub-screens for renaming, photos, videos, locks, Wi-Fi and sharing.
 * Owner-only controls are hidden when the entry's OWN field is "0". Deleting builds an XML
 * request, sends it through JNI.getString on a worker thread, parses the XML reply and reports
 * back through the handler, which removes the entry on success. A Wi-Fi path scans for an access
 * point whose SSID contains a hard-coded marker, then adds and enables an open network with that
 * name until a broadcast receiver sees it connected; both worker threads are stopped by clearing
 * isRunning and joining them. checkQR draws the entry's ID followed by its key as a QR code in a
 * dialog.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DerviceSettingActivity extends Activity implements
		View.OnClickListener {
	private View vBack;
	private View vLock;
	private View txvName;
	private View vShare;
	private View vDelete;
	private View vWifi;
	private TextView txvId;
	private TextView devname;
	private Intent intent;
	/**
	 * Index into Config.deviceList taken from the launching intent; every lookup reads the list
	 * again at this index, so it only stays correct while the list is not reordered under this
	 * screen.
	 */
	private int position;
	private String devid;
	private static final int MSG_Update_en = 5;
	private static final int MSG_Update = 6;
	private static final int MSG_Update_SUCCESS = 7;
	private static final int MSG_Update_FAILED = 8;
	private static final int MSG_SEARCH_OK = 9;
	private static final int MSG_CONNECT_OK = 10;
	private static final int MSG_WIFI_OK = 11;
	private static final int MSG_WIFI_ERR = 12;
	/**
	 * MSG_ERR_LON, MSG_ERR and MSG_OK are posted by the delete worker; MSG_SEARCH_OK and
	 * MSG_CONNECT_OK are posted by the scan and connect threads.
	 */
	private static final int MSG_OK = 4;
	private static final int MSG_ERR = 3;
	private static final int MSG_ERR_LON = 2;
	private String TAG = "IPCSettingsActivity";
	private LoadingDialog loadingDlg;
	private WifiConfiguration mWifiConfiguration;
	private ApConnectThread scanThread;
	private ApConnectThread0 connectThread;
	/**
	 * Volatile because WifiReceiver sets it on the main thread while ApConnectThread0 polls it on
	 * its own thread; the connect thread resets it to false at the start of each run.
	 */
	private volatile boolean isConnectedAP = false;

	public AlertDialog mQRDialog;
	public ImageView qrView;
	/**
	 * The 800 defaults are replaced by createQRImage on every call, which sizes the code from the
	 * screen.
	 */
	public int QR_WIDTH = 800, QR_HEIGHT = 800;

	/**
	 * The dialog is shown before its window content is set, since showing it builds the default
	 * content that setContentView then replaces. The encoded text is the ID and the DevKey joined
	 * with no separator; onResume dismisses this dialog.
	 */
	public void checkQR(View v) {
		mQRDialog = new AlertDialog.Builder(this).create();
		mQRDialog.show();

		mQRDialog.getWindow().setContentView(R.layout.dialog_checkqr);
		mQRDialog.setCanceledOnTouchOutside(true);
		qrView = (ImageView) mQRDialog.getWindow().findViewById(R.id.img_qr);
		createQRImage(
				Config.deviceList.get(position).getID()
						+ Config.deviceList.get(position).getDevKey(), qrView);
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void createQRImage(String url, ImageView sweepIV) {
		Log.i("url", "createQRImage");

		// Example: a 1080x1920 screen gives 810 wide and 640 high; because 810 > 640 the height
		// becomes 810, a square 810x810. A 720x2400 screen gives 540x800 and stays taller than
		// wide.
		int SCREEN_WIDTH = getWindowManager().getDefaultDisplay().getWidth();
		int SCREEN_HEIGHT = getWindowManager().getDefaultDisplay().getHeight();

		QR_WIDTH = SCREEN_WIDTH * 3 / 4;
		QR_HEIGHT = SCREEN_HEIGHT / 3;
		if (QR_WIDTH > QR_HEIGHT) {
			QR_HEIGHT = QR_WIDTH;
		}

		try {
			// 判断url是否为空
			if (url == null || "".equals(url) || url.length() < 1) {
				return;
			}
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// ZXing scales the code to the requested size, so the BitMatrix has exactly QR_WIDTH
			// by QR_HEIGHT cells, one per bitmap pixel.
			BitMatrix bitMatrix = new QRCodeWriter().encode(url,
					BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
			// Pixels are stored row by row at index y*QR_WIDTH+x; with width 810 the cell x=3, y=2
			// lands at 1623. Set modules become opaque black, the rest opaque white.
			int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
			for (int y = 0; y < QR_HEIGHT; y++) {
				for (int x = 0; x < QR_WIDTH; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * QR_WIDTH + x] = 0xff000000;
					} else {
						pixels[y * QR_WIDTH + x] = 0xffffffff;
					}

				}
			}

			Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
					Bitmap.Config.ARGB_8888);
			// The stride argument is QR_WIDTH because that is the row length used when filling the
			// array.
			bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
			sweepIV.setImageBitmap(bitmap);

		} catch (WriterException e) {
			// An encoding failure is only logged; the ImageView is left unchanged.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dervice_setting);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// Needs the launching intent to carry extras; getInt gives 0 when the "position" key is
		// absent.
		position = intent.getExtras().getInt("position");
		Log.i(TAG, "position= " + position);
		initUi();
		setListener();
	}

	private void initUi() {
		vLock = findViewById(R.id.ipc_setting_v_lock);
		vBack = findViewById(R.id.ipc_setting_v_back);
		txvName = findViewById(R.id.ipc_setting_txv_ipc_name);
		devname = (TextView) findViewById(R.id.ipc_dev_name);

		txvId = (TextView) findViewById(R.id.ipc_dev_id);
		// The device ID is cached here once; delete and the Wi-Fi screen use this copy instead of
		// reading the list again.
		devid = Config.deviceList.get(position).getID();
		txvId.setText(getString(R.string.device_id) + devid);
		vShare = findViewById(R.id.ipc_setting_v_share);
		vDelete = findViewById(R.id.ipc_setting_v_delete);
		vWifi = findViewById(R.id.ipc_setting_v_wifi);
		// Only the exact value "0" hides the share code, share, lock and rename views; any other
		// OWN value shows them.
		if (Config.deviceList.get(position).getOWN().equals("0")) { // 该设备为共享用户
			findViewById(R.id.ipc_setting_code_share).setVisibility(View.GONE);
			vShare.setVisibility(View.GONE);
			vLock.setVisibility(View.GONE);
			txvName.setVisibility(View.GONE);
		} else { // 该设备为本机主人
			findViewById(R.id.ipc_setting_code_share)
					.setVisibility(View.VISIBLE);
			vLock.setVisibility(View.VISIBLE);
			vShare.setVisibility(View.VISIBLE);
			txvName.setVisibility(View.VISIBLE);
		}
	}

	private void showMsg(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message closes the current loading dialog first, whichever worker posted it.
			if (loadingDlg != null)
				loadingDlg.dismiss();
			switch (msg.what) {
			case MSG_ERR_LON:
				showMsg(getString(R.string.network_connectERR));
				break;
			case MSG_ERR:
				showMsg(getString(R.string.deleteERR));
				break;
			case MSG_OK:
				// The entry is removed and the screen finished right away, so nothing here reads
				// the list at the now stale index again.
				Config.deviceList.remove(position);
				showMsg(getString(R.string.deleteOk));
				finish();
				break;
			case MSG_SEARCH_OK:
				// Swaps the search dialog for a connecting one and starts the connect thread;
				// showLoading stores the new dialog in loadingDlg, so a key on it still stops both
				// threads.
				loadingDlg.dismiss();
				showLoading(getString(R.string.connecting_device));
				connectThread = new ApConnectThread0();
				connectThread.start();
				break;
			case MSG_CONNECT_OK:
				loadingDlg.dismiss();
				break;
			case MSG_WIFI_OK:
				Toast.makeText(DerviceSettingActivity.this,
						getString(R.string.wifi_ok), Toast.LENGTH_SHORT).show();
				break;
			case MSG_WIFI_ERR:
				Toast.makeText(DerviceSettingActivity.this,
						getString(R.string.wifi_err), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		// Rebuilt on every resume so a name changed in the list while another screen was open
		// appears on return.
		String name = getString(R.string.devicesname) + Config.deviceList.get(position).getNAME();
		System.out.println("name:" + name);
		devname.setText(name);
		if (mQRDialog != null) {
			mQRDialog.dismiss();
		}
		super.onResume();
	}

	/**
	 * One click listener serves every view; onClick tells them apart by view ID.
	 */
	private void setListener() {
		vBack.setOnClickListener(this);
		txvName.setOnClickListener(this);
		findViewById(R.id.video).setOnClickListener(this);
		findViewById(R.id.picture).setOnClickListener(this);
		vShare.setOnClickListener(this);
		vDelete.setOnClickListener(this);
		vWifi.setOnClickListener(this);
		vLock.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ipc_setting_v_back:
			finish();
			break;
		case R.id.ipc_setting_txv_ipc_name:
			Intent intent1 = new Intent();
			intent1.putExtra("position", position);
			intent1.setClass(this, DeviceSettingNameActivity.class);
			startActivity(intent1);
			break;
		case R.id.picture:
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(this, ChoosePhotosActivity.class);
			startActivity(intent);
			break;
		case R.id.video:
			String VIDEOPATH = LoginActivity.PATH_APP + "/"
					+ Config.deviceList.get(position).getID() + "/" + "video" + "/";
			System.out.println(VIDEOPATH);
			intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(this, ChooseVideoActivity.class);
			startActivity(intent);
			break;
		case R.id.ipc_setting_v_lock:
			// A local declared inside a switch case stays in scope for the cases after it, so from
			// here on the bare name intent means this local rather than the field.
			Intent intent = new Intent();
			intent.putExtra("position", position);
			intent.setClass(this, LockMnangerActivity.class);
			startActivity(intent);
			break;
		case R.id.ipc_setting_v_wifi:
			// Assigns the local from the lock case; the Wi-Fi screen gets the device type and the
			// cached ID instead of a list position.
			intent = new Intent(this, ManagerWiFiPromptActivity.class);
			intent.putExtra("devType", Config.deviceList.get(position).getTYPE());
			intent.putExtra("devid", devid);
			startActivity(intent);
			break;
		case R.id.ipc_setting_v_share:
			// this.intent is written out to reach the field, because the bare name now means the
			// local declared in the lock case.
			this.intent = new Intent();
			this.intent.putExtra("position", position);
			this.intent.setClass(this, SharedUserActivity.class);
			startActivity(this.intent);
			break;
		case R.id.ipc_setting_v_delete:
			/* 删除设备 */
			delete();
			break;
		default:
			break;
		}
	}

	/* 删除设备 */
	private void delete() {
		// Same order as checkQR: show first, then replace the window content.
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true); // dialog以外点击关闭
		mDialog.getWindow().setContentView(R.layout.dialog_del_device);

		// 取消
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mDialog.dismiss();
					}
				});
		// 确定
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// This loading dialog's key handler only dismisses it; the worker keeps
						// running and its message still reaches the handler.
						showLoading2("");
						new Thread() {
							@Override
							public void run() {
								// USER_ID and TMS_IP come from the same preferences file, opened
								// with different mode flags. With no user ID stored the worker
								// posts MSG_ERR and makes no network call.
								SharedPreferences preferences = getSharedPreferences(
										"sanzhonghuichuang",
										Context.MODE_MULTI_PROCESS);
								String userId = preferences.getString(
										"USER_ID", null);
								SharedPreferences preferences0 = getSharedPreferences(
										"sanzhonghuichuang",
										Context.MODE_APPEND);
								String tms_ip = preferences0.getString(
										"TMS_IP", null);
								if (null == userId) {
									handler.sendMessage(handler
											.obtainMessage(MSG_ERR));
									return;
								} else {
									String xmlStr = getStrOfDelete(userId, devid);
									System.out.println(xmlStr);
									// The command byte is passed unchanged to JNI.getString
									// together with the request XML and its length in chars. A
									// null reply is reported as a network error; otherwise a
									// parsed 0 means deleted and anything else a failed delete.
									char cmd = 0X86;
									String str = JNI.getString(tms_ip, cmd,
											xmlStr, xmlStr.length());
									if (null == str) {
										handler.sendMessage(handler
												.obtainMessage(MSG_ERR_LON));
										return;
									} else {
										int ret = parseXml(str);
										if (ret == 0) {
											handler.sendMessage(handler
													.obtainMessage(MSG_OK));
										} else {
											handler.sendMessage(handler
													.obtainMessage(MSG_ERR));
										}
									}
								}
							};
						}.start();
						// The confirm dialog closes as soon as the worker starts; the loading
						// dialog stays up until the handler receives the result.
						mDialog.dismiss();
					}
				});
	}

	/**
	 * 获取解析xml
	 */
	private int parseXml(String str) {
		// Returns 0 only when the document contains exactly one result element, searched at any
		// depth below the root, whose first child text parses to the integer 0. Examples:
		// <RSP><result>0</result></RSP> gives 0; <result>5</result> gives -1; two result elements
		// give -1.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			// 不展开实体，并尽量禁止DOCTYPE声明
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性
			}
			InputStream ins = new ByteArrayInputStream(str.getBytes("utf-8"));
			DocumentBuilder infoBuilder = factory.newDocumentBuilder();
			Document doc = infoBuilder.parse(ins);
			NodeList nodes = doc.getDocumentElement().getElementsByTagName(
					"result");
			int count = nodes.getLength();
			if (count == 1) {

			} else {
				return -1;
			}

			Element resultElement = (Element) nodes.item(0);
			// An empty result element has no first child and non-numeric text fails to parse; both
			// throw, are caught below, and give -1.
			int code = Integer.parseInt((resultElement).getFirstChild()
					.getNodeValue());
			if (code == 0) {
				return 0;
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * 创建删除设备请求的xml
	 */
	public static String getStrOfDelete(String userId, String devId) {
		// Placeholders are filled in order with the user ID, device ID and Config.apptype; a null
		// argument is written as the text "null". Example: "u1" and "d9" give
		// <REQ><userId>u1</userId><devId>d9</devId><appType>…</appType></REQ> after the XML
		// declaration.
		String xmlStr = "<?xml version=\"1.0\"?>" + "<REQ>" + "<userId>"
				+ "%s" + // userid
				"</userId>" + "<devId>" + "%s" + "</devId>" + "<appType>"
				+ "%s" + "</appType></REQ>";
		xmlStr = String.format(xmlStr, userId, devId, Config.apptype);
		return xmlStr;
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void WiFiSetting() {
		// Keeps the saved configuration whose SSID equals the current connection's SSID; if
		// several match, the last one wins. On API 23 and above scanning goes through the location
		// check in initGPS, otherwise the scan thread starts right away.
		WifiManager wifiManager = (WifiManager) getSystemService(this.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		List<WifiConfiguration> wcList = wifiManager.getConfiguredNetworks(); // 得到配置好的网络连接
		if (wcList != null && wcList.size() > 0) {
			for (int i = 0; i < wcList.size(); i++) {
				if (wcList.get(i).SSID.equals(info.getSSID()))
					mWifiConfiguration = wcList.get(i);
			}
		}
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 23) {
			initGPS();
		} else {
			showLoading(getString(R.string.search_device));
			scanThread = new ApConnectThread();
			scanThread.start();
		}

	}

	/**
	 * True when either the GPS or the network location provider is enabled, false only when both
	 * are off.
	 */
	public static final boolean isOPen(final Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS定位
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// WLAN或移动网络定位
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (gps || network) {
			return true;
		}

		return false;
	}

	@SuppressWarnings("deprecation")
	private WifiConfiguration set_wifi_params(String ssid) {
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.SSID = "\"" + ssid + "\"";
		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.preSharedKey = null;
		apConfig.wepKeys[0] = "\"\"";
		apConfig.wepTxKeyIndex = 0;
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedAuthAlgorithms.clear();
		apConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

		return apConfig;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initGPS() {
		LocationManager systemService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With location off, the dialog opens the location settings screen; onActivityResult only
		// logs, so coming back from that screen does not start the scan by itself.
		if (!isOPen(this)) { // gps没打开
			// 自定义对话框
			final AlertDialog mDialog = new AlertDialog.Builder(this).create();
			mDialog.show();
			mDialog.getWindow().setContentView(R.layout.dialog_open_gps);
			// 取消
			mDialog.getWindow().findViewById(R.id.login_txv_cancel)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							mDialog.dismiss();
						}
					});
			// 确定
			mDialog.getWindow().findViewById(R.id.login_txv_sure)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面
							mDialog.dismiss();
						}
					});
		} else {
			showLoading(getString(R.string.search_device));
			scanThread = new ApConnectThread();
			scanThread.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("url", "" + requestCode + resultCode);

	}

	// 加载中对话框
	private void showLoading2(String msg) {
		// Unlike showLoading, a key on this dialog only dismisses it and stops no worker thread.
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {// 解决点击dialog返回键不能取消loading框问题
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	// 加载中对话框
	private void showLoading(String msg) {
		// onKey runs for any key event on the dialog. It clears isRunning on both threads and
		// joins them on the UI thread, so the wait can last one sleep interval (300 or 500 ms)
		// plus the Wi-Fi call in progress; the fields are nulled so later checks skip them.
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {// 解决点击dialog返回键不能取消loading框问题
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (scanThread != null) {
					scanThread.isRunning = false;
					try {
						scanThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					scanThread = null;
				}
				if (connectThread != null) {
					connectThread.isRunning = false;
					try {
						connectThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					connectThread = null;
				}
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Same shutdown as the loading dialog's key handler, so neither worker is still running
		// once the activity is destroyed.
		if (scanThread != null) {
			scanThread.isRunning = false;
			try {
				scanThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scanThread = null;
		}
		if (connectThread != null) {
			connectThread.isRunning = false;
			try {
				connectThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connectThread = null;
		}
		super.onDestroy();
	}

	/**
	 * Turns Wi-Fi on, then scans every 300 ms until a scan result's SSID contains the marker; it
	 * posts MSG_SEARCH_OK once and returns. Clearing isRunning ends the loop after the current
	 * pass.
	 */
	class ApConnectThread extends Thread {
		volatile boolean isRunning = true;

		@Override
		public void run() {
			System.out.println("ApConnectThread");
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(true);
			while (isRunning) {
				wifiManager.startScan();
				List<ScanResult> scanList = wifiManager.getScanResults();
				if (scanList.size() > 0) {
					for (int i = 0; i < scanList.size(); i++) {
						Log.i("scanList", scanList.get(i).SSID);
						if (scanList.get(i).SSID.contains("IBELL")) {
							handler.sendMessage(handler.obtainMessage(MSG_SEARCH_OK));
							return;
						}
					}
				}
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers WifiReceiver before its first attempt. Each pass adds a fresh open network config
	 * and enables it while disabling the others; a failed enable retries after 300 ms with another
	 * added config.
	 */
	class ApConnectThread0 extends Thread {
		volatile boolean isRunning = true;

		@Override
		public void run() {
			System.out.println("ApConnectThread0");
			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(WifiReceiver, filter);
			isConnectedAP = false;
			while (isRunning) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiConfiguration wifiConfig = set_wifi_params("IBELL");
				int wcgID = wifiManager.addNetwork(wifiConfig);
				Log.i("scanList", "wcgID:" + wcgID);
				boolean res = wifiManager.enableNetwork(wcgID, true);
				Log.i("scanList", "res:" + res);
				if (!res) {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				} else {
					// After a successful enable it polls the flag every 500 ms; on connection it
					// posts MSG_CONNECT_OK, unregisters and returns.
					while (isRunning) {
						if (isConnectedAP) {
							handler.sendMessage(handler
									.obtainMessage(MSG_CONNECT_OK));
							unregisterReceiver(WifiReceiver);
							return;
						}
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Reached only when isRunning was cleared, so the receiver is unregistered exactly
			// once on either exit.
			unregisterReceiver(WifiReceiver);
		}
	}

	/**
	 * Of the three registered actions only the network state change is handled. getSSID returns
	 * the name in quotes, which the substring check still matches; the flag is only ever set to
	 * true here, never cleared.
	 */
	private BroadcastReceiver WifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo mWifiNetworkInf = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (mWifiNetworkInf.getState().equals(
						NetworkInfo.State.CONNECTED)) {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					if (wifiInfo.getSSID().contains("IBELL")) {
						Log.i(TAG, "isConnectedAP = true");
						isConnectedAP = true;
					}
				}
			}
		}
	};
}
