/*
 * Scans a device QR code with the camera, or takes a typed device ID back from HandActivity, and
 * registers that device to the signed-in account. Registration goes through JNI.getString calls to
 * the server address kept in shared preferences. A decoded string goes from handleDecode to
 * register on a worker thread, and the reply code is posted to mhandler; on success mhandler calls
 * login to reload Config.deviceList and then opens ManagerWiFiPromptActivity. When the server
 * reports that another account already owns the device, parseXml stores that account in owner, and
 * check_share_tips offers to send a share request instead. The camera opens only once a preview
 * surface exists and the camera permission is granted, and onPause shuts the decode handler and
 * camera driver down again.
 */
package com.ralrilor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.application.JNI;
import com.ralrilor.zxing.CameraManager;
import com.ralrilor.zxing.CaptureActivityHandler;
import com.ralrilor.zxing.InactivityTimer;
import com.ralrilor.zxing.ViewfinderView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MipCaptureActivity extends Activity implements SurfaceHolder.Callback {
	private static final float BEEP_VOLUME = 0.10f;
	private static final long VIBRATE_DURATION = 200L;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. When the surface survived a pause,
	 * onResume uses this flag to open the camera at once instead of waiting for a new callback.
	 */
	private boolean hasSurface;
	/**
	 * Recomputed on each onResume: false whenever the ringer is silent or on vibrate, which also
	 * stops initBeepSound from building a player.
	 */
	private boolean playBeep;
	private boolean vibrate;

	private SurfaceHolder surfaceHolder;
	/**
	 * Reset to null on each onResume, and passed as-is to CaptureActivityHandler by initCamera.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Non-null only between a successful initCamera and the next onPause; initCamera reuses an
	 * existing instance rather than creating a second one.
	 */
	private CaptureActivityHandler handler;
	

	private ViewfinderView viewfinderView;

	private View handImage;
	private View flashImage;

	/**
	 * Replaced by each showLoading call, so mhandler dismisses whichever dialog was shown last.
	 */
	private LoadingDialog loadingDlg;

	/**
	 * Account name that parseXml fills in when the server reports the device belongs to another
	 * account; check_share_tips shows it and sends it in the share request.
	 */
	private String owner;

	/**
	 * Last scanned or typed ID, set by handleDecode and read later by the worker threads and by
	 * parseXml0.
	 */
	private String resultString;

	/**
	 * Type of the device just added, copied by parseXml0 from the matching dev entry. It stays
	 * "00" when no entry matches, and mhandler passes it on to ManagerWiFiPromptActivity.
	 */
	private String devType="00";

	protected Object camera;

	public void back(View view) {
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);

		// CameraManager must be initialised here before CameraManager.get() is used in onResume,
		// onPause and initCamera.
		CameraManager.init(getApplication());

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);

		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are reattached on each resume. The ID typed in HandActivity comes back through
		// onActivityResult in the deviceID extra.
		handImage = findViewById(R.id.hand);
		handImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivityForResult(new Intent(MipCaptureActivity.this, HandActivity.class), 1);
			}
		});

		flashImage = findViewById(R.id.flashlight);
		flashImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Devices without a flash get a toast and the light state is left alone; otherwise
				// the light toggles and the icon follows the new state.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					Toast.makeText(getApplicationContext(), getString(R.string.no_flashlight), Toast.LENGTH_SHORT).show();
				} else {
					if (CameraManager.get().IsLight()) {
						CameraManager.get().closeLight();
						((ImageView) findViewById(R.id.flashlight_img)).setImageResource(R.drawable.falsh_light_off);
					} else {
						CameraManager.get().openLight();
						((ImageView) findViewById(R.id.flashlight_img)).setImageResource(R.drawable.falsh_light_on);
					}
				}
			}
		});

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		// After a pause in which the surface was not destroyed, surfaceCreated will not fire
		// again, so the camera is opened here directly; otherwise opening waits for
		// surfaceCreated.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			// Push-buffer type is what camera preview surfaces need on older platforms; newer
			// platforms set it on their own.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The decode handler is stopped before the driver is closed, so decoding does not run
		// against a closed camera. Nulling it lets initCamera build a fresh one on the next
		// resume.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// The player is released here rather than in onPause, so the beep survives a pause and
		// resume; initBeepSound builds a new player only when this field is null.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	public void goback(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result that carries an Intent is handled, and its deviceID extra goes to
		// handleDecode(String) as though it had been scanned.
		if (data != null) {
			String deviceID = data.getStringExtra("deviceID");
			handleDecode(deviceID);
		}
	}

	/**
	 * Typed-ID path, with the typed-input hint toast. A result that contains the ID of any device
	 * already in Config.deviceList ends the screen with a request-error toast. An empty string, or
	 * any length other than 21, ends it with the hint toast. Only a 21-character ID reaches
	 * register; for example, ABCDEFGHIJKLMNOPQRSTU, if not found in the list, goes to register.
	 */
	public void handleDecode(String result) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();

		resultString = result;

		boolean isAdd = false;
		// The test is containment, not equality: a listed ID that occurs anywhere inside the
		// result also counts, so a longer string holding a known ID is rejected.
		for (int i = 0; i < Config.deviceList.size(); i++) {
			if (resultString.contains(Config.deviceList.get(i).getID())) {
				Toast.makeText(this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				isAdd = true;
				finish();
				break;
			}
		}
		if (isAdd) {
			Log.i("url", "isAdd=" + isAdd);
		} else {
			if (resultString.equals("")) {
				Toast.makeText(this, R.string.scan_input_deviceid, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Log.i("url", resultString);
				if (resultString.length() == 21 && !isAdd) {
					register(resultString);
				} else {
					Toast.makeText(this, R.string.scan_input_deviceid, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	/**
	 * Scan path: result.getText() goes through the same duplicate, empty and 21-character checks
	 * as handleDecode(String), but shows the gateway-QR hint toast; the bitmap is not read.
	 */
	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();

		playBeepSoundAndVibrate();

		resultString = result.getText();

		boolean isAdd = false;
		for (int i = 0; i < Config.deviceList.size(); i++) {
			if (resultString.contains(Config.deviceList.get(i).getID())) {
				Toast.makeText(this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				isAdd = true;
				finish();
				break;
			}
		}
		if (isAdd) {
			Log.i("url", "isAdd=" + isAdd);
		} else {
			if (resultString.equals("")) {
				Toast.makeText(this, R.string.scan_gateway_qr, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Log.i("url", resultString);
				if (resultString.length() == 21 && !isAdd) {
					register(resultString);
				} else {
					Toast.makeText(this, R.string.scan_gateway_qr, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
	/**
	 * Asks whether to request sharing from owner. Cancel closes the screen; Sure sends the request
	 * on a worker thread and reports the outcome through mhandler.
	 */
	private void check_share_tips() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alt_dlg_request_share, null);
		TextView mtextview = (TextView) view.findViewById(R.id.dialog_text);
		mtextview.setText(getString(R.string.camera_addby_other1) + " " + owner + getString(R.string.camera_addby_other2));
		final AlertDialog altDlgShare = new AlertDialog.Builder(this).create();
		altDlgShare.setCancelable(false);
		// show() is skipped while the activity is finishing; the content view and button listeners
		// are still set up below.
		if (!isFinishing()) {
			altDlgShare.show();
		}
		altDlgShare.getWindow().setContentView(view);
		altDlgShare.getWindow().findViewById(R.id.altdlgrequestshare_txv_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				altDlgShare.dismiss();
				finish();
			}
		});
		altDlgShare.getWindow().findViewById(R.id.altdlgrequestshare_txv_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				altDlgShare.dismiss();
				showLoading("");
				new Thread() {
					public void run() {
						String userId = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("USER_ID", null);
						String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
						String devId;
						// The share request sends only the first 16 characters of the ID, while
						// register sends up to 21; for example, a 21-character scan sends its
						// 16-character prefix.
						if (resultString.length() > 16) {
							devId = resultString.substring(0, 16);
						} else {
							devId = resultString;
						}
						String xmlstr = getStrOfRequestShare(userId, devId, owner);
						Log.i("url", "分享者请求分享= " + xmlstr);
						char cmd = '\u008b';
						String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
						Log.i("url", "分享者请求分享的返回值result= " + result);
						// A null reply from JNI.getString is treated as a failure to reach the
						// server.
						if (result == null) {
							mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
						} else {
							int ret = parseXml1(result);
							// 0 means the share request was sent, 2 means it failed and 3 means
							// the share limit was reached. Any other value counts as failed.
							if (ret == 0) {
								mhandler.sendMessage(mhandler.obtainMessage(MSG_SHARE_SUCCESS));
							} else if (2 == ret) {
								mhandler.sendMessage(mhandler.obtainMessage(MSG_SHARE_FAIL));
							} else if (3 == ret) {
								mhandler.sendMessage(mhandler.obtainMessage(MSG_SHARE_OVER));
							} else {
								mhandler.sendMessage(mhandler.obtainMessage(MSG_SHARE_FAIL));
							}
						}
					};
				}.start();
			}
		});
	}
	
	/**
	 * Builds the share request XML. Each argument is escaped, but Config.apptype is inserted as it
	 * is. A null argument passes through escapeXml as null, and String.format then writes the text
	 * null.
	 */
	public static String getStrOfRequestShare(String userid, String ipcID, String owner) {
		String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><ownerAccount>%s</ownerAccount><appType>%s</appType></REQ>";
		return String.format(format, escapeXml(userid), escapeXml(ipcID), escapeXml(owner), Config.apptype);
	}

	/**
	 * Replaces the five XML special characters with entity references, so a value can sit inside
	 * element text; all other characters are copied unchanged. Example: a&b<c becomes
	 * a&amp;b&lt;c. Returns null for null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Adds the device on a worker thread. parseXml maps the reply to 0 (added), -2 (owned by
	 * another account, with owner set) or -1, and the matching message is posted to mhandler.
	 */
	private void register(String resultString) {
		showLoading("");
		new Thread() {
			public void run() {
				String devId;
				// Keeps at most the first 21 characters; an ID coming from handleDecode is exactly
				// 21 long, so it passes through whole.
				if (resultString.length() > 21) {
					devId = resultString.substring(0, 21);
				} else {
					devId = resultString;
				}
				// USER_ID is the value that parseXml0 saves after a successful login; a missing
				// key gives null.
				String userId = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("USER_ID", null);
				String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
				String xmlstr = getStrOfAdd(devId, userId);
				Log.i("url", "tms_ip= " + tms_ip);
				Log.i("url", "添加设备xmlstr =  " + xmlstr);
				char cmd = '\u0085';
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i("url", "添加设备result= " + result);
				// A null reply is reported as MSG_LOGIN_ERR, which shows the connect-error toast
				// and closes the screen.
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int ret = parseXml(result);
					Log.i("url", "添加设备ret= " + ret);
					if (ret == 0) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_SUCCESS));
					} else if (-1 == ret) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
					} else if (-2 == ret) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR0));
					} else {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_ADD_ERR));
					}
				}
			};
		}.start();
	}

	/**
	 * Signs in again with the saved credentials so that the device list includes the new device.
	 * It reads KEY_USER_ID and KEY_USER_PSW, which are separate keys from the USER_ID this class
	 * writes. Missing credentials post MSG_LOGIN_ERR at once on the calling thread; otherwise the
	 * request runs on a worker thread, and parseXml0 decides between MSG_LOGIN_SUCCESS and
	 * MSG_LOGIN_FAIL.
	 */
	private void login() {
		SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
		final String mAcountStr = sharedPreferences.getString("KEY_USER_ID", null);
		if (mAcountStr == null) {
			mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
			return;
		}
		final String mPswStr = sharedPreferences.getString("KEY_USER_PSW", null);
		if (mPswStr == null) {
			mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
			return;
		}
		new Thread() {
			public void run() {
				String tms_ip = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND).getString("TMS_IP", null);
				String xmlstr = getStrOfLogin(mAcountStr, mPswStr);
				char cmd = '\u0080';
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i("url", "login_result=" + result);
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else {
					int ret = parseXml0(result);
					if (ret == 0) {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
					} else {
						mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
					}
				}
			};
		}.start();
	}

	/**
	 * Builds the login request XML, escaping the account and password.
	 */
	public static String getStrOfLogin(String account, String pwd) {
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password><appType>%s</appType></REQ>";
		return String.format(format, escapeXml(account), escapeXml(pwd), Config.apptype);
	}

	/**
	 * Returns 0 only when the reply has exactly one result element equal to 0 and exactly one
	 * userId element. In that case it saves userId as USER_ID and rebuilds Config.deviceList from
	 * every dev element. Any other shape, and any exception, returns -1.
	 */
	private int parseXml0(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			/* result */
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			// getFirstChild() is the text node; an element with no text makes this throw, and the
			// catch turns that into -1.
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0) {
				return -1;
			}

			/* userid */
			nodelist = root.getElementsByTagName("userId");
			size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}

			// The list is cleared only after the result and userId checks pass, so a rejected
			// reply leaves the old list intact; an exception while reading the dev entries leaves
			// it partly rebuilt.
			Config.deviceList.clear();

			Element resElement1 = (Element) nodelist.item(0);
			String userid = resElement1.getFirstChild().getNodeValue();
			SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("USER_ID", userid);
			// commit() writes synchronously, which is acceptable here because parseXml0 runs on
			// the login worker thread.
			editor.commit();// 提交信息

			/* dev */
			nodelist = root.getElementsByTagName("dev");
			size = nodelist.getLength();
			for (int i = 0; i < size; i++) {
				Device device = new Device();
				Node note0 = nodelist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				// Marks the entry whose devId occurs inside the scanned string, so that its type
				// can be handed on after login.
				boolean isAddedThis = false;
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					// Child names are matched case-insensitively and unknown children are ignored;
					// a field absent from a dev entry is left unset on its Device.
					if ("devId".equalsIgnoreCase(note.getNodeName())) {
						device.setID(note.getFirstChild().getNodeValue());
						if (resultString.contains(note.getFirstChild().getNodeValue())) {
							isAddedThis = true;
						}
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
				if (isAddedThis) {
					devType = device.getTYPE();
				}
				Config.deviceList.add(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Created on the main thread at field setup, so handleMessage runs on the UI thread; the
	 * worker threads post here instead of touching views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// An add success does not end the screen: it chains into login, and the loading dialog
			// stays up until a login message arrives.
			case MSG_ADD_SUCCESS:
				login();
				break;
			case MSG_ADD_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.add_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			// The device is owned by another account: the spinner is hidden and the user is
			// offered a share request.
			case MSG_ADD_ERR0:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				check_share_tips();
				break;
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.connect_err, Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Passes the devType found by parseXml0 to the next screen, then closes this one.
			case MSG_LOGIN_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.device_add, Toast.LENGTH_SHORT).show();
				Intent i = new Intent(MipCaptureActivity.this, ManagerWiFiPromptActivity.class);
				i.putExtra("devType", devType);
				startActivity(i);
				finish();
				break;
			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.login_loginERR, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.send_requestOk, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.send_requestErr, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case MSG_SHARE_OVER:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Toast.makeText(MipCaptureActivity.this, R.string.share_over, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};



	/**
	 * Message codes shared by the worker threads and mhandler; they only need to be distinct.
	 */
	private static final int MSG_ADD_SUCCESS = 1;
	private static final int MSG_ADD_ERR = 2;
	private static final int MSG_ADD_ERR0 = 3;
	private static final int MSG_LOGIN_ERR = 4;
	private static final int MSG_LOGIN_SUCCESS = 5;
	private static final int MSG_LOGIN_FAIL = 6;
	private static final int MSG_SHARE_SUCCESS = 7;
	private static final int MSG_SHARE_FAIL = 8;
	private static final int MSG_SHARE_OVER = 9;


	/**
	 * Any key, including Back, dismisses the dialog and consumes the key. The worker thread keeps
	 * running, and its result message still arrives at mhandler.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * Returns the number inside the single result element, without mapping it. It returns -1 when
	 * there is not exactly one such element, when the text is not an integer, or when parsing
	 * fails.
	 */
	private int parseXml1(String xmlStr) {
		int result = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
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
	 * Maps the add reply: result 0 gives 0, and result 1 gives -1. Result 2 with exactly one
	 * account element stores that account in owner and gives -2. Any other code, a missing
	 * account, or an exception gives -1.
	 */
	private int parseXml(String xmlStr) {
		int result = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
				if (res == 0) {
					result = 0;
				} else if (res == 1) {
					return -1;
				} else if (res == 2) {
					/** account分享者账户 */
					nodelist = root.getElementsByTagName("account");
					size = nodelist.getLength();
					if (size == 1) {
						Element resElement1 = (Element) nodelist.item(0);
						owner = resElement1.getFirstChild().getNodeValue();
						if (owner != null) {
							result = -2;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * The signature takes devId first, but the XML writes userId first.
	 */
	public static String getStrOfAdd(String devId, String userId) {
		String format = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><devId>%s</devId><appType>%s</appType></REQ>";

		return String.format(format, escapeXml(userId), escapeXml(devId), Config.apptype);
	}

	/**
	 * If opening fails with an IOException or a RuntimeException, the permission dialog is shown
	 * and handler stays null; the CaptureActivityHandler is created only after a successful open.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException | RuntimeException e) {
			permissionHint();
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	/**
	 * On API 23 and above, the camera opens at once only if the first permission is already
	 * granted; otherwise the system dialog is shown, and onRequestPermissionsResult resumes the
	 * flow under request code 123. Below API 23 permissions are granted at install, so the camera
	 * opens directly.
	 */
	private void requestPermission(String[] permission){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int checkCameraPermission = checkSelfPermission(permission[0]);
			if(checkCameraPermission != PackageManager.PERMISSION_GRANTED){
				requestPermissions(permission, 123);
			}else{
				initCamera(surfaceHolder);
			}
		}else {
			initCamera(surfaceHolder);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 123) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial.
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					permissionHint();
				} else {
					initCamera(surfaceHolder);
				}
			}
		}
	}

	/**
	 * Settings opens the app's details page on API 23 and above, or general settings below it, and
	 * then closes this screen; Cancel just closes it. The custom layout is set after show(), and
	 * the buttons are looked up inside it.
	 */
	private void permissionHint() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.getWindow().setContentView(R.layout.dialog_camera_permission_hint);
		mDialog.getWindow().findViewById(R.id.login_txv_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				int apiVersion= Build.VERSION.SDK_INT;
				try {
					if(apiVersion < Build.VERSION_CODES.M){
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						startActivity(intent);
						finish();
					}else {
						Uri packageURI = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
						startActivity(intent);
						finish();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				finish();
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second callback for the same surface; surfaceDestroyed clears the flag,
		// so a recreated surface starts the camera again.
		if (!hasSurface) {
			hasSurface = true;
			String[] permission = {Manifest.permission.CAMERA};
			requestPermission(permission);
			// requestPermission reads surfaceHolder before this assignment; the field already
			// holds this view's holder from onResume.
			surfaceHolder = holder;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Builds the player once, and only when beeps are allowed. The beep is loaded from a raw
	 * resource and played at BEEP_VOLUME on the music stream, to which the volume keys are also
	 * bound. On IOException the field is set back to null, so playBeepSoundAndVibrate skips the
	 * sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	/**
	 * vibrate is set to true on every resume, so each decode buzzes for VIBRATE_DURATION
	 * milliseconds even when the beep is muted.
	 */
	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * Rewinds after each play, so the next start() plays the beep again from its beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
}
