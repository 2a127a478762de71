/*
 * Adds a lock user, made of a name and a numeric password, to a device over a P2P session.
 * onCreate reads the session id and starts a thread that sends command 80 to fetch the existing
 * users. The XML reply is parsed into userList, and the confirm button gets its listener only when
 * the handler then receives MSG_GET_LOCKLIST. add_function validates the input, checks it against
 * userList for duplicates and sends command 81 on a second thread. Every reply becomes a handler
 * message, which is shown in an inline toast view that hides itself after 1500 ms.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.JNI;
import com.ralrilor.bean.LockUser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LockUserRegisterActivity extends Activity{
	
	private static final String TAG = "UserRegister";
	
	/**
	 * 控件定义
	 */
	private View
		vBack, 
		vLine0,
		vSpace,
		vLine1,
		vPwd;
	
	private Button
		mBtnSure;
	
	private EditText
		mEdtUser,
		mEdtPwd;
	
	/**
	 * 类定义
	 */
	
	private LoadingDialog dialog;	
	private String user;
	
	private String type, devid;
	
	private static final int MSG_ERR_PWD = 1;			//密码已存在
	private static final int MSG_ERR_USER = 2;			//用户名已存在
	private static final int MSG_OK_SET = 3;			//发送指令成功
	private static final int MSG_ERR = 4;				//发送指令失败
	private static final int MSG_ERR_LOG = 5;			//网络不佳
	private static final int MSG_GET_LOCKLIST = 6;		//获取锁用户密码列表
	private static final int MSG_KEY_FULL = 7;			//锁用户密码已满
	private static final int MSG_DIMISS_TOAST = 8;
	
	/**
	 * Stays -1 until onCreate reads it, then is passed as the first argument of every
	 * JNI.cmdFromP2P call.
	 */
	private int Session = -1;
	
	/**
	 * Written by the query thread and read by add_function on the UI thread; null means no users
	 * are known, so no duplicate check happens.
	 */
	private ArrayList<LockUser> userList = null;
	
	//添加锁用户密码
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);        	
			// The forced show followed by the hide leaves the keyboard closed whatever state it
			// was in.
			imm.showSoftInput(mEdtPwd,InputMethodManager.SHOW_FORCED);
			imm.hideSoftInputFromWindow(mEdtPwd.getWindowToken(),0); //强制隐藏键盘
			
			add_function();
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lockuser_register);
		Intent intent =getIntent();
		// Only when the caller passes isPermission true does the screen wake and show over the
		// keyguard.
		if(intent.getBooleanExtra("isPermission", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
		}
		// getExtras() must not be null here; a missing "Session" key yields 0, not -1.
		Session = intent.getExtras().getInt("Session");
		Log.i("url", "type" + type);
		Log.i("url", "devid" + devid);
		Log.i("url", "Session" + Session);
		init_ui();
		
		//查询锁用户，判断用户名是否重复
		new Thread() {
			public void run() {
				// Command 80 with payload "0" lists the lock users; 4 is the same second argument
				// the add request uses.
				int cmd = 80;
				String str = "0";
				String reply = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
				Log.i("url", "查询锁用户50mstr length:" + (reply == null ? -1 : reply.length()));
				if (reply == null) {
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LOG));
				}
				else {
					// The list is parsed before the message is posted, so userList is already set
					// when the handler enables the button.
					parseXmlLockList(reply);
					handler.sendMessage(handler.obtainMessage(MSG_GET_LOCKLIST));
				}
			}
		}.start();
	}
	
	/**
	 * Only the back view gets a listener here; the confirm button is wired later by the handler.
	 */
	private void init_ui() {
		vBack = findViewById(R.id.addlockuser_v_back);
		vLine0 = findViewById(R.id.addlockuser_v_0);
		vSpace = findViewById(R.id.addlockuser_v_1);
		vLine1 = findViewById(R.id.addlockuser_v_2);
		vPwd = findViewById(R.id.addlockuser_v_3);
		
		mEdtUser = (EditText) findViewById(R.id.addlockuser_edt_user);
		mEdtPwd = (EditText) findViewById(R.id.addlockuser_edt_pwd);
		
		mBtnSure = (Button) findViewById(R.id.addlockuser_btn_sure);		
		
		vBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
	}
	public String illegalChars = "~ ￥#&*<>《》()[]{}【】^@/￡¤￥|§¨「」『』￠￢￣~@#￥&*（）——+|《》$_€,.<>/?:;'!$`，。／？：；“‘、|\"～·！@#¥%……&*-+=";
	public boolean checkCode(String name) {
		Log.i("url", "name ="+name);
		boolean ret = false ;
		// Index 0 is skipped because some runtimes put a leading empty string there, and
		// contains("") is true for every name. '~' appears again later in illegalChars, so it is still
		// checked either way. The set includes a space, so any name containing a space is rejected
		// before trimming.
		String[] parts = illegalChars.split("");
		// The name is rejected at the first character from the set that it contains.
		for (int i = 1; i < parts.length;i++) {
			if (name.contains(parts[i])) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Validates name then password, then checks duplicates, then sends; each failure shows its
	 * message and returns before anything is sent.
	 */
	private void add_function() {
		user = mEdtUser.getText().toString();
		if (user != null && !user.equals("")) {
			if (checkCode(user)) {
				makeText(this,getString(R.string.LockManager_username_error));
				return;
			}
			
			try {
				// The limits below count the encoded text, and each gb2312 byte of a non-ASCII
				// character becomes three characters. For example, two Chinese characters give 4
				// bytes and 12 characters, which passes; eight give 48 and are rejected. An ASCII
				// "ab" has length 2 and is too short. If encoding throws, user keeps the raw,
				// untrimmed text.
				user = URLEncoder.encode(user.trim(),"gb2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (user.length() > 31) {
				showMsg(getString(R.string.device_length));
				return;
			}
			
			if(user.length()<3){
				showMsg(getString(R.string.device_length_short));
				return;
			}
				
			Log.i("url", "转码后user="+user);
			
			final String pwd = mEdtPwd.getText().toString();
			if (pwd != null && !pwd.equals("")) {
				// Requires 6 to 10 characters, all digits: "12345" fails on length, while
				// "1234567890" passes.
				if (!isNumeric(pwd) || pwd.length() > 10 || pwd.length() < 6) 
				{
					showMsg(getString(R.string.lock_pwd_length));
					return;
				}
			}else {
				showMsg(getString(R.string.lock_set_pwd));
				return;
			}
			//检验用户名或密码是否已存在
			if (userList != null && userList.size() > 0) {
				for (int i = 0; i < userList.size(); i++) {
					if(userList.get(i).getName() != null && userList.get(i).getLockKey() != null){
						if (userList.get(i).getName().equals(user)) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR_USER));
							return;
						}
						if (userList.get(i).getLockKey().equals(pwd)) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR_PWD));
							return;
						}
					}
				}
			}
			
			// Shown before the thread starts; the handler dismisses it on the reply message.
			showLoading(getString(R.string.lock_send_request));
			
			
			//添加锁用户
			new Thread() {
				public void run() {
					int cmd = 81;
					// Values go into the XML without escaping; the checks above leave only
					// URL-encoded text and digits.
					String str = getRegisterXml(user, pwd);
					Log.i("url", "添加锁用户51user:" + user);
					String reply = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
					Log.i("url", "添加锁用户51mstr:" + reply);
					if (reply == null) {
						handler.sendMessage(handler.obtainMessage(MSG_ERR_LOG));
					}
					else {
						//0 成功，1 密码已存在，2、4 用户名已存在，其他 失败
						if (reply.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_OK_SET));
						}else if(reply.equals("1")){
							handler.sendMessage(handler.obtainMessage(MSG_ERR_PWD));
						}else if(reply.equals("2")){
							handler.sendMessage(handler.obtainMessage(MSG_ERR_USER));
						}else if(reply.equals("4")){
							handler.sendMessage(handler.obtainMessage(MSG_ERR_USER));
						}else {
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
					}
				}
			}.start();
			
				
			}else {
				showMsg(getString(R.string.lock_set_username));
			}
				

	}
	
	/**
	 * Replaces userList with entries from the LOCKUSERINFO array. getString throws when a key is
	 * missing, which stops the loop but keeps the entries already added.
	 */
	private void parseJSONWithJSONObject(String jsonData) {
		try {
			userList = new ArrayList<LockUser>();
			JSONTokener jsonParser = new JSONTokener(jsonData);
			JSONObject jsonobject = (JSONObject) jsonParser.nextValue();
			JSONArray jsonArray = jsonobject.getJSONArray("LOCKUSERINFO");
			for (int i = 0; i < jsonArray.length(); i++) {
				LockUser lockUser = new LockUser();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String LOCKNAME = jsonObject.getString("LOCKNAME");
				String LOCKKEY = jsonObject.getString("LOCKKEY");
				String LOCKPUSH = jsonObject.getString("LOCKPUSH");
				
				Log.i("url", "LOCKNAME"+LOCKNAME);
				Log.i("url", "LOCKPUSH"+LOCKPUSH);
				
				lockUser.setName(LOCKNAME);
				lockUser.setLockKey(LOCKKEY);
				lockUser.setPush(LOCKPUSH);
				
				userList.add(lockUser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each USER element becomes one LockUser, with KEY and NAME children matched
	 * case-insensitively. A missing child leaves that field null, and add_function skips such
	 * entries. Always returns 0.
	 */
	private int parseXmlLockList(String xmlStr)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			// The reply string is turned into UTF-8 bytes for the parser whatever encoding its
			// declaration names.
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();

			userList = new ArrayList<LockUser>();
			
			NodeList devlist = root.getElementsByTagName("USER");
			int size = devlist.getLength();
			// With no USER elements, userList becomes null, which add_function treats the same as
			// an empty list. A parse exception leaves whatever entries were added before the
			// failure; an empty KEY or NAME element reads as "" and does not stop it.
			if(size == 0){
				userList = null;
				return 0;
			}
			
			for (int i = 0; i < size; i++) {
				LockUser lockUser = new LockUser();
				
				Node note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					
				 Node note = list.item(j);
						if ("KEY".equalsIgnoreCase(note.getNodeName())) {
							
							String lockKey = note.getTextContent();
							lockUser.setLockKey(lockKey);
						} 
						else if ("NAME".equalsIgnoreCase(note.getNodeName())) {
							
							String lockUserName = note.getTextContent();
							Log.i("url", "lockUser:"+lockUserName);
							lockUser.setName(lockUserName);
						}
						
					}

					userList.add(lockUser);
				}
				
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
	/**
	 * 解析返回的xml文档中的Result值
	 * @param xmlStr 
	 * @return Result的值，解析失败时为1
	 *  */
	private int parseXml(String xmlStr) {
		// Stays 1 unless exactly one Result element exists and its first child parses as an
		// integer; none, several, or non-numeric text all return 1.
		int res = 1;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			
			factory.setIgnoringElementContentWhitespace(true);
			factory.setExpandEntityReferences(false);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);

			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Builds the command 81 body; user "abc" and pwd "123456" give the header followed by
	 * <REQ><USER>abc</USER><PWD>123456</PWD></REQ>.
	 */
	public static String getRegisterXml(String USER ,String PWD) {
		String format = "<?xml version=\"1.0\"  encoding=\"UTF-8\"?><REQ><USER>%s</USER><PWD>%s</PWD></REQ>";
		return String.format(format, USER ,PWD);
	}
	
	/**
	 * Wraps name and key in an ADDUSER root, without a device id.
	 */
	public static String getStrOfP2PRegister(String lockUser, String lockKey) {
		String format = "<?xml version=\"1.0\"  encoding=\"UTF-8\"?>"
				+ "<ADDUSER>"
				+ "<lockUser>%s</lockUser>"
				+ "<lockKey>%s</lockKey>" 				
				+ "</ADDUSER>";

		return String.format(format, lockUser, lockKey);
	}
	
	/**
	 * Same fields as getStrOfP2PRegister plus devId, under a REQ root with no encoding
	 * declaration.
	 */
	public static String getStrOfRegister(String devId, String lockUser, String lockKey) {
		String format = "<?xml version=\"1.0\"?>"
				+ "<REQ>"
				+ "<devId>%s</devId>"
				+ "<lockUser>%s</lockUser>"
				+ "<lockKey>%s</lockKey>" 				
				+ "</REQ>";

		return String.format(format, devId, lockUser, lockKey);
	}
	
	/**
	 * Scans from the last character back, and returns true for an empty string, so callers must
	 * reject "" first, as add_function does. Character.isDigit also accepts non-ASCII digits.
	 */
	public static boolean isNumeric(String str){
	    int i = str.length();
	    while (--i >= 0) {
	       if (!Character.isDigit(str.charAt(i))) {
	           return false;
	      }
	    }
	    return true;
	}
	
	
	
	private void showMsg(String msg) {
		makeText(this, msg);	
	}
	
	/**
	 * 加载条
	 * 
	 * @param msg 提示信息
	 */
	private void showLoading(String msg) {
		dialog = new LoadingDialog(this, msg);
		dialog.show();

		// Any key on the dialog, back included, closes it. The send thread keeps running and its
		// result still appears.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves the key event unconsumed.
				dialog.dismiss();
				return false;
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message but the toast-hide message closes the loading dialog, including the
			// list result.
			if (dialog != null && msg.what != MSG_DIMISS_TOAST) 
				dialog.dismiss();
			switch (msg.what) {
			case MSG_ERR_PWD:
				showMsg(getString(R.string.lock_pwd_exist));
				break;
			case MSG_ERR_USER:
				showMsg(getString(R.string.lock_user_exist));
				break;
			case MSG_OK_SET:
				showMsg(getString(R.string.lock_add_user_ok));
				break;
			case MSG_ERR:
				showMsg(getString(R.string.lock_add_user_err));
				break;
			case MSG_ERR_LOG:
				showMsg(getString(R.string.lock_connect_err));
				break;
			case MSG_GET_LOCKLIST:
				// The button becomes active only here; after a failed query (MSG_ERR_LOG) it never
				// gets a listener.
				mBtnSure.setOnClickListener(clickListener);
				break;
			case MSG_KEY_FULL:
				showMsg(getString(R.string.lock_pwd_full));
				break;
			case MSG_DIMISS_TOAST:
				findViewById(R.id.toast).setVisibility(View.GONE);
			}
		}
	};
	
	 /**
	  * Uses the layout's toast view rather than a system toast; the context argument is not read.
	  */
	 public void makeText(Context context, CharSequence text) {
		 findViewById(R.id.toast).setVisibility(View.VISIBLE);
		 ((TextView)findViewById(R.id.toast)).setText(text);
		 // A hide queued by a previous call is dropped, so each text shows for its full 1500 ms.
		 handler.removeMessages(MSG_DIMISS_TOAST);
		 handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);
	}
}
