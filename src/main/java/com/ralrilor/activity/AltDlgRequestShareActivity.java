/*
 * Presents an incoming request from another account to share a device, and posts the user's accept
 * or decline to the server. Opening the screen forces the normal ringer mode, plays the
 * notification sound, vibrates, holds a screen wake lock and lifts the keyguard; onDestroy undoes
 * each of these. Each button shows a loading dialog and starts a worker thread, which builds the
 * request XML with getStrOfShare, sends it through JNI.getString and checks the reply with
 * parseXml. The worker then posts a message code to mhandler, which closes the dialog and finishes
 * the activity.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.baidu.android.common.logging.Log;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AltDlgRequestShareActivity extends Activity {
	/**
	 * Acquired in onCreate and released in onDestroy, together with mKeyguardLock, so onCreate
	 * must have set both before the activity is destroyed.
	 */
	private PowerManager.WakeLock m_wakeObj;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private int ringerMode;
	private static final int MSG_SURE_SUCCESS = 1;
	/**
	 * Covers every failure: no stored user id, a null reply, or a reply that parseXml does not
	 * rate as 0.
	 */
	private static final int MSG_LOGIN_FAIL = 2;
	private static final int MSG_CANCLE_SUCCESS = 3;

	private String askAccount = null;
	private String shareDevId = null;
	private String shareDevName = null;

	private TextView sure;
	private TextView cancel;
	private TextView mtextview;

	private Vibrator vibrator;

	private LoadingDialog loadingDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alt_dlg_request_share_for_manager);
		mtextview = (TextView) findViewById(R.id.dialog_text);
		sure = (TextView) findViewById(R.id.altdlgrequestshare_txv_sure);
		cancel = (TextView) findViewById(R.id.altdlgrequestshare_txv_cancel);
		sure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLoading("");
				new Thread() {
					public void run() {

						// Both reads use the same preferences file: USER_ID identifies the
						// responder, and TMS_IP is the server address handed to JNI.
						SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
						String userId = sp.getString("USER_ID", null);

						SharedPreferences sp2 = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
						String tms_ip = sp2.getString("TMS_IP", null);

						// Without a stored user id no request is sent, and the screen closes
						// through MSG_LOGIN_FAIL.
						if (userId != null) {
							System.out.println("USER_ID:" + userId);

							String xmlstr = getStrOfShare(userId, askAccount, shareDevId, "0");
							System.out.println(xmlstr);

							Log.i("url", "确认分享者的请求分享 = " + xmlstr);

							// Both buttons send the same command code; only the result field
							// differs, "0" for accept and "1" for decline.
							char cmd = 0x8d;
							// This call blocks until a reply arrives, which is why it runs on this
							// worker thread and not on the main thread; a null reply is treated as
							// failure.
							String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
							if (result == null) {
								mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
							} else {
								Log.i("url", "确认分享者的请求分享result= " + result);

								int ret = parseXml(result);

								Log.i("url", "确认分享者的请求分享ret= " + ret);
								if (ret == 0) {
									mhandler.sendMessage(mhandler.obtainMessage(MSG_SURE_SUCCESS));
								} else {
									mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
								}
							}
						} else {
							mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
						}

					}
				}.start();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLoading("");
				new Thread() {
					public void run() {

						SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
						String userId = sp.getString("USER_ID", null);
						if (userId != null) {

							SharedPreferences sp2 = getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
							String tms_ip = sp2.getString("TMS_IP", null);

							System.out.println("USER_ID:" + userId);

							String xmlstr = getStrOfShare(userId, askAccount, shareDevId, "1");
							System.out.println(xmlstr);

							Log.i("url", "发送分享结果= " + xmlstr);

							char cmd = 0x8d;
							String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
							if (result == null) {
								mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
							} else {

								int ret = parseXml(result);

								if (ret == 0) {
									mhandler.sendMessage(mhandler.obtainMessage(MSG_CANCLE_SUCCESS));
								} else {
									mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
								}
							}
						} else {
							mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
						}

					}
				}.start();

			}
		});

		// The extras fill askAccount and shareDevId, which the button threads read. This works
		// because clicks can only be handled after onCreate returns, by which time these fields
		// are set.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		// askAccount, shareDevId, shareDevName
		askAccount = bundle.getString("askAccount");
		shareDevId = bundle.getString("shareDevId");
		shareDevName = bundle.getString("shareDevName");

		String text = AltDlgRequestShareActivity.this.getString(R.string.user) + ":" + askAccount + AltDlgRequestShareActivity.this.getString(R.string.request_for_share) + shareDevName;
		mtextview.setText(text);

		// play notification sound; the user's ringer mode is put back in onDestroy
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		ringerMode = audioService.getRingerMode();
		// Normal mode makes the notification sound audible even if the phone was set to silent or
		// vibrate.
		audioService.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		PlaySound(this);// notification sound

		// virbate
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(2000);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Wakes the device and keeps the screen bright while the request is shown;
		// ON_AFTER_RELEASE keeps the screen lit for a short time after release.
		m_wakeObj = pm.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "");
		m_wakeObj.acquire();

		KeyguardManager mKeyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
		mKeyguardLock = mKeyguardManager.newKeyguardLock("");
		// Lets the dialog appear over the lock screen; reenableKeyguard in onDestroy restores the
		// lock.
		mKeyguardLock.disableKeyguard();
	}

	@Override
	public void onDestroy() {

		m_wakeObj.release();
		mKeyguardLock.reenableKeyguard();
		((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(ringerMode);
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		// virbate

		if (vibrator != null)
			vibrator.cancel();

		super.onDestroy();
	}

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Plays the default notification sound once. Any exception during setup is printed and leaves
	 * the screen silent.
	 */
	public void PlaySound(Context context) {
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (mMediaPlayer == null)
			mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(context, notification);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		// Runs on the main thread. Every outcome dismisses the loading dialog and finishes the
		// activity; only the two success codes show a toast first.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_SURE_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}

				Toast.makeText(AltDlgRequestShareActivity.this, getString(R.string.device_shareOK), Toast.LENGTH_SHORT).show();
				AltDlgRequestShareActivity.this.finish();
				break;

			case MSG_CANCLE_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}

				Toast.makeText(AltDlgRequestShareActivity.this, getString(R.string.cancel_shareOK), Toast.LENGTH_SHORT).show();
				AltDlgRequestShareActivity.this.finish();
				break;

			case MSG_LOGIN_FAIL:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				AltDlgRequestShareActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	private void showLoading(String reason) {

		loadingDlg = new LoadingDialog(AltDlgRequestShareActivity.this, reason);
		loadingDlg.show();
		// Any key press dismisses the dialog, clears the field and consumes the event; this is why
		// the handler checks loadingDlg for null.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				return true;
			}
		});
	}

	/**
	 * Returns 0 only when exactly one result element exists below the root and its text parses to
	 * 0. For example, "<RSP><result>0</result></RSP>" gives 0. Two result elements, a value of 1,
	 * or any parse error all give -1.
	 */
	private int parseXml(String result) {

		int ret = -1;
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

		try {
			builderFactory.setIgnoringElementContentWhitespace(true);// 设置parser工厂,去除空白
			// 不解析DOCTYPE和外部实体
			builderFactory.setExpandEntityReferences(false);
			try {
				// A parser that lacks this feature throws here; the exception is printed and
				// parsing goes ahead without the feature.
				builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			InputStream is = new ByteArrayInputStream(result.getBytes("utf-8"));
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(is);

			NodeList nodelist = null;

			Element root = document.getDocumentElement();// 返回根元素
			nodelist = root.getElementsByTagName("result");// 找到这个元素

			int size = nodelist.getLength();
			if (size == 1) {
				// 判断请求是否成功
				Element resElement = (Element) nodelist.item(0);
				// An empty result element makes getFirstChild return null, and non-numeric text
				// throws NumberFormatException. Both are caught below, so the method returns -1.
				int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
				if (res == 0) {
					ret = 0;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		return ret;

	}

	/**
	 * Fills the five %s slots in order. For example, userId "42" and result "0" give
	 * "<userId>42</userId>…<result>0</result>", with Config.apptype placed in appType.
	 */
	public String getStrOfShare(String userId, String askAccount, String devId, String result) {
		// <?xml version="1.0"?> 
		// <REQ> 
		// <userId>xxxx</userId> 
		// <askAccount>xxx</askAccount>
		// <devId>xxx</devId>
		// <result>xxxx</result> 
		// <appType> </appType></REQ> 

		String sbf = null;

		sbf = "<?xml version=\"1.0\"?><REQ><userId>%s</userId><askAccount>%s</askAccount><devId>%s</devId><result>%s</result><appType>%s</appType></REQ>";

		sbf = String.format(sbf, userId, askAccount, devId, result,Config.apptype); 

		return sbf;
	}
}
