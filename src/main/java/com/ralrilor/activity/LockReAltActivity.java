/*
 * Screen for changing a lock's unlock key. Local checks on the old key, new key and confirmation
 * run on the UI thread; a worker thread then sends an XML request through JNI.getString and parses
 * the numeric reply. The reply code goes back as a message to the handler, which closes the
 * loading dialog, shows a toast and finishes the screen only on success. The worker thread reads
 * devid, strPwd0 and strPwd, which are written on the UI thread just before it starts.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.baidu.android.common.logging.Log;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.widget.ClearEditText;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 修改开门密码
 *
 */
public class LockReAltActivity extends Activity implements View.OnClickListener {
	private EditText mEdtPwd0;
	private ClearEditText mEdtPwd, mEdtPwdRe;
	private Button mBtnSure;
	private View vBack;

	/**
	 * True while the matching field shows its text in plain form; both start false, so both fields
	 * start masked.
	 */
	private boolean mIsShow = false, mIsShow2 = false;
	/**
	 * Index into Config.deviceList, taken from the "position" intent extra; it must name an
	 * existing entry, because the device id is read from that entry once in onCreate.
	 */
	private int position;

	/**
	 * Codes posted by the worker thread: 2 means no reply, 4 means result 0, 5 means result 2, and
	 * 3 covers result 1, any other code and missing stored credentials.
	 */
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	private static final int MSG_ERR0 = 5;

	private String strPwd,strPwd0, strPwd2, devid;

	private LoadingDialog loadingDlg;

	/**
	 * Created while the activity is constructed, so its messages run on that thread's looper; the
	 * dialog and toasts are touched only there, never from the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERR_LON: {
				if (loadingDlg != null)
					loadingDlg.dismiss();
				showMsg(getString(R.string.lockrealt_connectErr));
				break;
			}
			case MSG_ERR: {
				if (loadingDlg != null)
					loadingDlg.dismiss();
				showMsg(getString(R.string.LockManager_getDevice_failed));
				break;
			}
			case MSG_OK: {
				if (loadingDlg != null)
					loadingDlg.dismiss();
				showMsg(getString(R.string.LockManager_key_modify_success));
				// Only success closes the screen; every error leaves the form filled so the user
				// can retry.
				finish();
				break;
			}
			case MSG_ERR0: {
				if (loadingDlg != null)
					loadingDlg.dismiss();
				showMsg(getString(R.string.LockManager_pwd_failed));
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lock_re_alt);

		vBack = (View) findViewById(R.id.userregister_v_back);

		mEdtPwd0 = (EditText) findViewById(R.id.userregister_pwd);
		mEdtPwd = (ClearEditText) findViewById(R.id.userregister_edt_pwd);
		mEdtPwdRe = (ClearEditText) findViewById(R.id.userregister_edt_pwdre);
		mBtnSure = (Button) findViewById(R.id.userregister_btn_sure);
		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);

		Intent intent = getIntent();
		position = intent.getExtras().getInt("position");
		devid = Config.deviceList.get(position).getID();

		// Each tap swaps between masked and visible input type and the matching icon, then flips
		// the flag. setSelection puts the cursor back at the end after the type change.
		mEdtPwd.setOnRightDrawableClickListener(new ClearEditText.onRightDrawableClick() {

			@Override
			public void onClick() {
				if (mIsShow) {
					mEdtPwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.no_view_pwd, 0);
					mEdtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mEdtPwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.view_pwd, 0);
					mEdtPwd.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				mEdtPwd.setSelection(mEdtPwd.getText().length());
				mIsShow = !mIsShow;
			}
		});
		mEdtPwdRe.setOnRightDrawableClickListener(new ClearEditText.onRightDrawableClick() {

			@Override
			public void onClick() {
				if (mIsShow2) {
					mEdtPwdRe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.no_view_pwd, 0);
					mEdtPwdRe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mEdtPwdRe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.view_pwd, 0);
					mEdtPwdRe.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				mEdtPwdRe.setSelection(mEdtPwdRe.getText().length());
				mIsShow2 = !mIsShow2;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userregister_v_back:
			finish();
			break;
		case R.id.userregister_btn_sure:
			pwdRegister();
			break;
		default:
			break;
		}
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks run in order and stop at the first failure. The old key needs 6 to 18 characters, the
	 * new key exactly 6, and the confirmation must match. Example: old "abc123", new "1234567"
	 * fails on the new length and shows the same length message as the old-key check.
	 */
	private void pwdRegister() {
		strPwd0=mEdtPwd0.getText().toString();
		strPwd = mEdtPwd.getText().toString();
		strPwd2 = mEdtPwdRe.getText().toString();
		if (strPwd0 == null || strPwd0.equals("")) {
			showMsg(getString(R.string.lockrealt_oldPwd));
		} else if (strPwd0.length() < 6 || strPwd0.length() > 18) {
			showMsg(getString(R.string.lockrealt_pwd_length));
		} else if (strPwd == null || strPwd.equals("") || strPwd2 == null || strPwd2.equals("")) {
			showMsg(getString(R.string.lockrealt_input_pwd));
		} else if (strPwd.length() != 6) {
			showMsg(getString(R.string.lockrealt_pwd_length));
		} else if (!strPwd.equals(strPwd2)) {
			showMsg(getString(R.string.lockrealt_pwds_notsame));
		} else {
			showLoading("");

			new Thread() {
				public void run() {
					// The stored user id and password are only checked for presence. The request
					// carries the device id, both keys and the app type, and goes to the address
					// stored as TMS_IP.
					SharedPreferences preferences = getSharedPreferences("sanzhonghuichuang", MODE_MULTI_PROCESS);
					String userId = preferences.getString("USER_ID", null);
					String userPwd = preferences.getString("KEY_USER_PSW", null);
					String tms_ip = preferences.getString("TMS_IP", null);
					if (userId != null && userPwd != null) {
						System.out.println("USER_ID:" + userId);
						String xmlStr = getStrOfAddPwd(devid, strPwd0, strPwd);
						// the request carries the old and new unlock keys, so only the device id is logged
						com.baidu.android.common.logging.Log.i("url", "devId=" + devid);
						// Passes the character count of the XML string as the length argument.
						String result = JNI.getString(tms_ip, 'u', xmlStr, xmlStr.length());
						com.baidu.android.common.logging.Log.i("url", result);
						// A null reply is treated as a connection failure, separate from a server
						// error code.
						if (result == null) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
						} else {
							int ret = parseXml(result);
							if (ret == 0) {
								handler.sendMessage(handler.obtainMessage(MSG_OK));
							} else if (ret == 1) {
								handler.sendMessage(handler.obtainMessage(MSG_ERR));
							} else if (ret == 2) {
								handler.sendMessage(handler.obtainMessage(MSG_ERR0));
							} else {
								handler.sendMessage(handler.obtainMessage(MSG_ERR));
							}
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_ERR));
					}

				}
			}.start();

		}

	}

	/**
	 * Returns the integer text of the only <result> element under the root, for example 0 for
	 * "<RSP><result>0</result></RSP>". No <result>, more than one, an empty element, non-numeric
	 * text or a parse error all give 1, so the caller's MSG_ERR branch catches them.
	 */
	private int parseXml(String xmlStr) {
		int res = 1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			// do not expand entity references from the server response
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return 1;
			}
			Element resElement = (Element)nodelist.item(0);
			res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Both keys are HTML-escaped so characters such as < or & cannot break the XML. For example
	 * "ab&cd1" becomes "ab&amp;cd1". The device id and Config.apptype are inserted as they are.
	 */
	public static String getStrOfAddPwd(String devId, String oldkey, String appUnlockKey) {
		String templet = "<?xml version=\"1.0\"?><REQ><devId>%s</devId><keyPrevious>%s</keyPrevious><appUnlockKey>%s</appUnlockKey><appType>%s</appType></REQ>";
		return String.format(templet, devId, TextUtils.htmlEncode(oldkey), TextUtils.htmlEncode(appUnlockKey), Config.apptype);
	}

	/**
	 * Any key press, Back included, closes the dialog and consumes the event, but the worker
	 * thread keeps running. Its later message still dismisses the dialog and shows its toast. Each
	 * call replaces loadingDlg with a new dialog.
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
}
