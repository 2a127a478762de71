/*
 * Lets the user set a six-character unlock password for one device, which is picked by its index
 * in Config.deviceList. onCreate must run first, because it turns the "position" extra into devid.
 * pwdRegister checks the two entries on the UI thread, then starts a worker thread that builds the
 * XML request, sends it with JNI.getString and maps the parsed result code to a message. The
 * Handler receives that message on the UI thread, dismisses the loading dialog and shows a toast.
 * It closes the screen only on success or when a password already exists.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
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
 * 
 * 初始的设置密码的类，和默认的标志
 * 
 */
public class LockPwdActivity extends Activity implements View.OnClickListener {
	/**
	 * Set once in onCreate from Config.deviceList; the worker thread later puts it into the
	 * request XML.
	 */
	private String devid;//设备的id
	private View vBack;//推出
	
	private ClearEditText mEdtPwd, mEdtPwdRe;//编辑密码
	private Button mBtnSure;//界面确定的button
	/**
	 * Both are written on the UI thread before the worker thread starts, and the thread reads
	 * strPwd from this field.
	 */
	private String strPwd, strPwd2;//密码
	private int position;//设备在列表中的位置

	/**
	 * Codes posted by the worker thread: MSG_ERR_LON when the native call returns null, MSG_ERR0
	 * when parseXml returns 2, MSG_OK for 0, MSG_ERR for anything else.
	 */
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_ERR = 3;
	private static final int MSG_OK = 4;
	private static final int MSG_ERR0 = 5;
	
	/**
	 * Reveal state of each password field; false means the text is currently masked.
	 */
	private boolean mIsShow = false, mIsShow2 = false;
	/**
	 * Holds the dialog most recently created by showLoading; every handler branch dismisses it if
	 * present.
	 */
	private LoadingDialog loadingDlg;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ERR_LON:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_connectErr));
				break;

			case MSG_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_createErr));
				break;
			case MSG_OK:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_createOk));
				// Only success and the already-exists case leave the screen; the other errors keep
				// it open so the user can retry.
				finish();
				
				break;
			case MSG_ERR0:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				showMsgS(getString(R.string.lockpwd_exist));
				finish();
				
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lock_pwd);
		vBack = findViewById(R.id.userregister_v_back);
		mEdtPwd = (ClearEditText) findViewById(R.id.userregister_edt_pwd);
		mEdtPwdRe = (ClearEditText) findViewById(R.id.userregister_edt_pwdre);

		mBtnSure = (Button) findViewById(R.id.userregister_btn_sure);
		mBtnSure.setOnClickListener(this);
		vBack.setOnClickListener(this);
		
		Intent intent=getIntent();
		// getExtras() is used without a check, so the launching Intent must carry "position", and
		// it must be a valid index into Config.deviceList.
		position=intent.getExtras().getInt("position");
		devid=Config.deviceList.get(position).getID();
		
		mEdtPwd.setOnRightDrawableClickListener(new com.ralrilor.widget.ClearEditText.onRightDrawableClick() {
			@Override
			public void onClick() {
				// If the text is shown, switch back to the masked variation and the closed-eye
				// icon; otherwise make the text visible.
				if (mIsShow) {
					mEdtPwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.no_view_pwd, 0);
					mEdtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mEdtPwd.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.view_pwd, 0);
					mEdtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
				// Changing the input type can reset the cursor, so it is put back at the end of
				// the text.
				mEdtPwd.setSelection(mEdtPwd.getText().length());
				mIsShow = !mIsShow;
			}
		});
		mEdtPwdRe.setOnRightDrawableClickListener(new com.ralrilor.widget.ClearEditText.onRightDrawableClick() {
			@Override
			public void onClick() {
				if (mIsShow2) {
					mEdtPwdRe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.no_view_pwd, 0);
					mEdtPwdRe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mEdtPwdRe.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.view_pwd, 0);
					mEdtPwdRe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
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

	/**
	 * 展示toast提醒
	 * 
	 * @param msg
	 */
	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 注册
	 */
	private void pwdRegister() {
		strPwd = mEdtPwd.getText().toString();
		strPwd2 = mEdtPwdRe.getText().toString();
		// Checks run in order: empty, then exact length of the first field, then equality. A
		// 5-character "12345" fails the length check, and a mismatched second field fails the last
		// one, which also keeps its length at 6.
		if (strPwd == null || strPwd.equals("") || strPwd2 == null || strPwd2.equals("")) {
			showMsg(getString(R.string.lockpwd_input_lock_pwd));
		} else if (strPwd.length() != 6) {
			showMsg(getString(R.string.lockpwd_pwds_length));
		} else if (!strPwd.equals(strPwd2)) {
			showMsg(getString(R.string.lockpwd_pwds_notsame));
		} else {
			showLoading("");
			Thread httpThread = new Thread() {
				public void run() {
					// A missing TMS_IP key gives null, which is passed unchanged to the native
					// call.
					SharedPreferences sharedPreferences = getSharedPreferences("sanzhonghuichuang", Activity.MODE_APPEND);
					String tms_ip = sharedPreferences.getString("TMS_IP", null);
					String xmlStr = getStrOfAddPwd(devid, strPwd);// 拼xml
					// 第1个参数为域名、第2个参数为请求命令、第3个参数为请求字符串、第4个参数为字符串长度
					char cmd = 'r';
					// The length argument is the UTF-16 char count of the XML string, not its byte
					// count.
					String result = JNI.getString(tms_ip, cmd, xmlStr, xmlStr.length());
					Log.i("url", "result=" + result);
					// A null result is reported as a connection error, and parsing is skipped.
					if (result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
						return;
					} else {
						int ret = parseXml(result);
						if (ret == 0) {
							handler.sendMessage(handler.obtainMessage(MSG_OK));
						} else if (ret == 1) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}else if (ret == 2) {//已存在
							handler.sendMessage(handler.obtainMessage(MSG_ERR0));
						}else{
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
					}
				};
			};
			// 启动子线程
			httpThread.start();
		}
	}

	/**
	 * 展示toast提醒
	 * 
	 * @param msg
	 */
	private void showMsgS(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 解析xml中result标签
	 * 
	 * @param xmlStr
	 *            xmlString
	 * @return
	 */
	private int parseXml(String xmlStr) {
		// 得到DocumentBuilderFactory实例
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Starts at 1 so that any exception during parsing falls through to the generic creation
		// error.
		int res=1;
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
			// getElementsByTagName searches every descendant of the root, so exactly one result
			// element is needed anywhere; zero or two both give 1.
			if (size != 1) {
				return 1;
			} else {
				// root节点下的第一个result节点
				Element resElement = (Element) nodelist.item(0);
				// An empty result element makes getFirstChild null, and non-numeric text fails
				// parseInt. Both exceptions are caught and 1 is returned.
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 获取提交给服务器的消息主体 <REQ> <devId>dev Id</devId> <appUnlockKey>applock Key</appUnlockKey> 
	 * <appType>app type</appType> </REQ>
	 */
	public static String getStrOfAddPwd(String devId, String appUnlockKey) {
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId>" + "<appUnlockKey>%s</appUnlockKey><appType>%s</appType></REQ>";
		// The unlock key goes through htmlEncode, so characters such as < or & in it keep the XML
		// well-formed.
		return String.format(format, devId, TextUtils.htmlEncode(appUnlockKey), Config.apptype);
	}

	/**
	 * 展示正在加载
	 * 
	 * @param msg
	 */
	private void showLoading(String msg) {
		// Each call replaces loadingDlg with a new dialog.
		loadingDlg = new LoadingDialog(LockPwdActivity.this, msg);
		loadingDlg.show();
		// Any key, including back, only dismisses the dialog and consumes the event. The worker
		// thread keeps running, and its result still reaches the handler.
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

}
