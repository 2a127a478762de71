/*
 * Deletes the unlock password of the device at the intent's "position" after the user confirms an
 * SMS code. getCode and deletePwd follow the same pattern: each starts a new thread, reads the
 * account and server address from shared preferences, calls JNI.getString, parses the result code
 * with parseXml and posts a message to the handler. The handler dismisses the loading dialog and
 * shows a toast. On a successful code request it starts the 60-second TimeCount that locks the
 * get-code button; every other outcome cancels the timer and restores the button. A successful
 * deletion also finishes the activity.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 删除密码的界面
 * 
 */
public class LockPwdDelActivity extends SlideBackActivity implements View.OnClickListener {

	private View vBack;//返回按钮
	private EditText mEdtCode;//验证码
	private Button mBtnSure, mBtnGetCode;//确定获取验证码
	private String strCode;//验证码
	private LoadingDialog loadingDlg;//等待动画
	private static final String TAG = "url";
	/**
	 * Non-null only while a countdown started by MSG_GET_CODE_OK runs; every stopping path cancels
	 * it, calls onFinish and sets it to null.
	 */
	private TimeCount timeCount;
	/**
	 * Read in onCreate and used later by getStrOfDel, from the worker thread, to look up the
	 * device id.
	 */
	private int position;//设备在设备列表中的位置

	/**
	 * MSG_LOGIN_ERR is posted whenever either request gets a null result from the native call, not
	 * only on login.
	 */
	private static final int MSG_LOGIN_ERR = 1;
	private static final int MSG_GET_CODE_OK = 2;
	private static final int MSG_GET_CODE_ERR = 3;
	private static final int MSG_GET_CODE_ERR_NO_ACCOUNT = 4;
	private static final int MSG_DEL_OK = 5;
	private static final int MSG_DEL_CODE_ERR = 6;
	private static final int MSG_DEL_ERR = 7;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGIN_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_net_connectError));
				// cancel() stops further ticks but does not call onFinish, so onFinish is called
				// directly to restore the button label and make it clickable again.
				if (timeCount != null) {
					timeCount.cancel();
					timeCount.onFinish();
					timeCount = null;
				}
				break;
			case MSG_GET_CODE_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_sending_SMS));
				mEdtCode.requestFocus();
				// Each tick shows the whole seconds left using integer division, so 59999 ms shows
				// 59.
				timeCount = new TimeCount(60 * 1000, 1000);// 构造倒计时对象
				timeCount.start();
				break;
			case MSG_GET_CODE_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_getSMS_failed));
				if (timeCount != null) {
					timeCount.cancel();
					timeCount.onFinish();
					timeCount = null;
				}
				break;
			case MSG_GET_CODE_ERR_NO_ACCOUNT:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_user_notexist));
				if (timeCount != null) {
					timeCount.cancel();
					timeCount.onFinish();
					timeCount = null;
				}
				break;
			case MSG_DEL_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_delete_success));
				if (timeCount != null) {
					timeCount.cancel();
					timeCount.onFinish();
					timeCount = null;
				}
				finish();
				break;
			case MSG_DEL_CODE_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_SMSerror));
				if (timeCount != null) {
					timeCount.cancel();
					timeCount.onFinish();
					timeCount = null;
				}
				break;
			case MSG_DEL_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsg(getString(R.string.LockManager_send_error));
				if (timeCount != null) {
					timeCount.cancel();
					timeCount.onFinish();
					timeCount = null;
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lock_pwd_del);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		// As with the set-password screen, the extras must contain "position", or this line
		// throws.
		position = intent.getExtras().getInt("position");
		Log.i(TAG, "position= " + position);
		initUI();
		
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops onTick from touching the button after the activity is destroyed.
		if (timeCount != null)
			timeCount.cancel();
		super.onDestroy();
	}

	private void initUI() {
		vBack = findViewById(R.id.userregister_v_back);
		mEdtCode = (EditText) findViewById(R.id.userregister_edt_code);
		mBtnSure = (Button) findViewById(R.id.userregister_btn_sure);
		mBtnGetCode = (Button) findViewById(R.id.userregister_btn_get);
		vBack.setOnClickListener(this);
		mBtnSure.setOnClickListener(this);
		mBtnGetCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userregister_v_back:
			finish();
			break;
		case R.id.userregister_btn_sure:
			checkBeforeRegister();
			break;
		case R.id.userregister_btn_get:
			 getCode();
			break;
		default:
			break;
		}
	}

	/**
	 * Each tap starts a new thread and a new dialog; the button is locked only once a successful
	 * reply starts the countdown.
	 */
	private void getCode() {
		showLoading(getString(R.string.LockManager_getSMS));
		Thread getcodeThread = new Thread() {
			public void run() {
				// A missing key gives null, and String.format writes a null account as the text
				// "null" into the request.
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Activity.MODE_MULTI_PROCESS);
				String mAcountStr = sharedPreferences.getString("KEY_USER_ID", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				// 第1个参数为域名、第2个参数为请求命令、第3个参数为请求字符串、第4个参数为字符串长度
				String xmlstr = getStrOfGetPermission(mAcountStr);
				Log.i(TAG, "xmlstr = " + xmlstr);
				// Command selector for the code request; deletePwd sends 's' instead.
				char cmd = '\u0083';
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i(TAG, "验证码result = " + result);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					return;
				} else {
					int ret = parseXml(result);
					// 0 means the code was sent and 2 means the account is unknown; anything else,
					// including -1 from parseXml, is a generic failure.
					if (ret == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_OK));
					} else if (ret == 2) {
						handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERR_NO_ACCOUNT));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_GET_CODE_ERR));
					}
				}
			}
		};
		getcodeThread.start();
	}

	/**
	 * 获取提交给服务器的消息主体 格式： <REQ> <account>account</account> <appType>app type</appType>
	 * </REQ>
	 */
	public static String getStrOfGetPermission(String account) {
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><appType>%s</appType></REQ>";
		return String.format(format, account, Config.apptype);
	}

	/**
	 * <REQ> <account>accout</account> <check>验证码</check> <devId>dev Id</devId>
	 * <appType>app type</appType> </REQ>
	 */
	public String getStrOfDel(String account, String check) {
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><check>%s</check>" + "<devId>%s</devId><appType>%s</appType></REQ>";
		// Config.deviceList is read when the request is built, so position must still point at the
		// same device.
		return String.format(format, account, check, Config.deviceList.get(position).getID(), Config.apptype);
	}

	/**
	 * 解析xml
	 * 
	 * @param xmlStr
	 *            xmlString
	 * @return
	 */
	private int parseXml(String xmlStr) {
		// 得到DocumentBuilderFactory实例
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// -1 is none of the codes the callers test (0 and 2), so a malformed or unparsable
		// response ends in the generic error branches.
		int res = -1;
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			// 从factory中取得DocumentBuilder实例
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 从builder中取得Document实例
			Document document = builder.parse(is);
			// 得到Document的Element对象
			NodeList nodelist = document.getDocumentElement().getElementsByTagName("result");
			int size = nodelist.getLength();
			// getElementsByTagName matches result elements at any depth, so a missing element or a
			// second one both leave -1.
			if (size != 1) {
				res = -1;
			} else {
				// root节点下的第一个result节点
				Element resElement = (Element) nodelist.item(0);
				// An empty element or non-numeric text throws; the exception is caught and res
				// stays -1.
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	private void checkBeforeRegister() {
		strCode = mEdtCode.getText().toString();
		// Empty codes and codes of the wrong length show the same message; only exactly six
		// characters pass, so "12345" is rejected.
		if (strCode == null || strCode.equals("")) {
			showMsg(getString(R.string.LockManager_SMS_error));
		} else if (strCode.length() != 6) {
			showMsg(getString(R.string.LockManager_SMS_error));
		} else {
			// The countdown stops before sending, so the get-code button works again whatever the
			// deletion outcome.
			if (timeCount != null) {
				timeCount.cancel();
				timeCount.onFinish();
				timeCount = null;
			}
			deletePwd(strCode);
		}
	}

	private void deletePwd(final String check) {// 上传check
		showLoading(getString(R.string.LockManager_deleting_key));
		Thread deleteThread = new Thread() {
			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Activity.MODE_MULTI_PROCESS);
				String mAcountStr = sharedPreferences.getString("KEY_USER_ID", null);
				String tms_ip = sharedPreferences.getString("TMS_IP", null);
				String xmlstr = getStrOfDel(mAcountStr, check);// 拼xml formate
				Log.i(TAG, "xmlstr = " + xmlstr);
				// 第1个参数为域名、第2个参数为请求命令、第3个参数为请求字符串、第4个参数为字符串长度
				char cmd = 's';
				String result = JNI.getString(tms_ip, cmd, xmlstr, xmlstr.length());
				Log.i(TAG, "删除result = " + result);
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_LOGIN_ERR));
					return;
				} else {
					int ret = parseXml(result);
					if (ret == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_DEL_OK));
					} else if (ret == 2) {
						handler.sendMessage(handler.obtainMessage(MSG_DEL_CODE_ERR));
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_DEL_ERR));
					}
				}
			};
		};
		deleteThread.start();
	}

	/**
	 * 获取提交给服务器的消息主体 format: <REQ> <account>account</account>
	 * <password>password</password> <check>check</check> <appType>app type</appType>
	 * </REQ>
	 */
	public static String getStrOfregister(String account, String pas, String check) {
		// The four placeholders are filled in order: account, password, check code, then
		// Config.apptype.
		String format = "<?xml version=\"1.0\"?><REQ><account>%s</account><password>%s</password>" + "<check>%s</check><appType>%s</appType></REQ>";
		return String.format(format, account, pas, check, Config.apptype);
	}

	/**
	 * 展示toast提醒
	 * 
	 * @param msg
	 */
	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 展示正在加载
	 * 
	 * @param msg
	 */
	private void showLoading(String msg) {
		// Each call replaces loadingDlg, and the handler dismisses only the latest dialog.
		loadingDlg = new LoadingDialog(LockPwdDelActivity.this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key only dismisses the dialog and consumes the event; the request thread
				// continues, and its message still arrives.
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/* 定义一个倒计时的内部类 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mBtnGetCode.setText(getString(R.string.get_code));
			mBtnGetCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The button is made unclickable on every tick, not just once when the timer starts.
			mBtnGetCode.setClickable(false);
			// With 42000 ms left this shows 42 followed by the localized seconds string.
			mBtnGetCode.setText(millisUntilFinished / 1000 + getString(R.string.register_second));
		}
	}
}
