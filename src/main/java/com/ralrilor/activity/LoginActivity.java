/*
 * Login screen. It fills the fields from saved preferences when remember-password was set. The
 * login button sends the request through JNI on a worker thread to the server address saved as
 * TMS_IP. The worker posts one of three message codes to mhandler, which dismisses the progress
 * dialog and then either shows an error toast or restarts pushService and opens HomeActivity. On
 * success, the account, password, both check box states, a device id made once and a cleared
 * isLogoff flag are saved before the success message is posted.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.application.JNI;
import com.ralrilor.component.pushService;

import java.util.UUID;

public class LoginActivity extends Activity {

	// 应用在SD卡上的目录（无结尾斜杠）
	public static String PATH_APP;

	static {
		// Built once when the class loads. There is no trailing slash, so callers add "/" before a
		// relative part.
		PATH_APP = Environment.getExternalStorageDirectory().getPath() + "/ralrilor";
	}

	private EditText mAccount;
	private EditText mPassword;
	private CheckBox mRemember;
	private CheckBox mAuto;
	/**
	 * Null until the first login tap, which is why mhandler checks it before dismissing.
	 */
	private LoadingDialog loadingDlg = null;

	// 登录超时
	private static final int MSG_LOGIN_ERR = 0x01;
	// 登录成功
	private static final int MSG_LOGIN_SUCCESS = 0x02;
	// 登录失败
	private static final int MSG_LOGIN_FAIL = 0x03;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mAccount = (EditText) findViewById(R.id.login_edt_account);
		mPassword = (EditText) findViewById(R.id.login_edt_pwd);
		mRemember = (CheckBox) findViewById(R.id.login_chk_remember);
		mAuto = (CheckBox) findViewById(R.id.login_chk_auto);

		// 记住密码时填入上次的账号和密码
		SharedPreferences sp = getSharedPreferences("sanzhonghuichuang", 0x8000);
		// The auto-login box is restored whether or not remember-password is set, but the saved
		// credentials are filled in only when it is.
		boolean isRemberPwd = sp.getBoolean("REMEMBER_PASSWORD", false);
		mRemember.setChecked(isRemberPwd);
		mAuto.setChecked(sp.getBoolean("LOGIN_AUTO", false));
		if (isRemberPwd) {
			mAccount.setText(sp.getString("KEY_USER_ID", ""));
			mPassword.setText(sp.getString("KEY_USER_PSW", ""));
		}
	}

	/** 登录按钮 */
	public void login(View v) {
		// View values are read on the main thread before the worker starts, because the worker
		// must not touch views.
		final String account = mAccount.getText().toString();
		final String password = mPassword.getText().toString();
		final boolean remember = mRemember.isChecked();
		final boolean auto = mAuto.isChecked();
		showLoading(getString(R.string.loading));
		new Thread() {
			public void run() {
				SharedPreferences sp = getSharedPreferences("sanzhonghuichuang",
						0x8000);
				// TMS_IP is null if it was never saved, and it is passed to JNI as it is.
				String TMS_IP = sp.getString("TMS_IP", null);
				char cmd = 0x80;
				String xmlstr = LauchActivity.getStrOfLogin(account, password);
				String result = JNI.getString(TMS_IP, cmd, xmlstr, xmlstr.length());
				// A null reply is reported as the timeout or network error. A non-null reply goes
				// to parseXml0, and only a return of 0 counts as success; any other value is
				// reported as a failed login.
				if (result == null) {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_ERR));
				} else if (LauchActivity.parseXml0(LoginActivity.this, result) == 0) {
					Editor edi = sp.edit();
					edi.putString("KEY_USER_ID", account);
					edi.putString("KEY_USER_PSW", password);
					edi.putBoolean("REMEMBER_PASSWORD", remember);
					edi.putBoolean("LOGIN_AUTO", auto);
					// 推送心跳用的设备标识，只生成一次
					if (sp.getString("szImei", "").length() == 0) {
						// A random UUID is written only while no id is stored, so later logins
						// keep the first one.
						edi.putString("szImei", UUID.randomUUID().toString());
					}
					edi.putBoolean("isLogoff", false);
					// commit writes synchronously on this worker, so the preferences are saved
					// before the success message reaches the handler and HomeActivity opens.
					edi.commit();
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_SUCCESS));
				} else {
					mhandler.sendMessage(mhandler.obtainMessage(MSG_LOGIN_FAIL));
				}
			}
		}.start();
	}

	/** 选择国家（服务器地区） */
	public void selCountry(View v) {
		// 选好后SelCountryActivity会重新打开登录界面
		startActivity(new Intent(this, SelCountryActivity.class));
		// The login screen closes; the country screen opens a new one.
		finish();
	}

	/**
	 * Created as a field initializer on the main thread, so its messages run there, where views
	 * and dialogs can be used.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed for every message code, including unknown ones.
			if (loadingDlg != null)
				loadingDlg.dismiss();
			switch (msg.what) {
			case MSG_LOGIN_ERR:
				Toast.makeText(LoginActivity.this, R.string.login_loginERR,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_FAIL:
				Toast.makeText(LoginActivity.this, R.string.login_loginFail,
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_LOGIN_SUCCESS:
				// 注销后服务是空转的，重新启动推送服务
				Intent mintent = new Intent(LoginActivity.this, pushService.class);
				stopService(mintent);
				startService(mintent);
				startActivity(new Intent(LoginActivity.this, HomeActivity.class));
				// Closed so that back from the home screen does not return to login.
				LoginActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	/** 显示加载进度框，屏蔽按键 */
	private void showLoading(String str) {
		loadingDlg = new LoadingDialog(LoginActivity.this, str);
		loadingDlg.show();
		// The listener consumes every key, back included, so the dialog stays until mhandler
		// dismisses it.
		loadingDlg.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
	}
}
