/*
 * Shows a lock's users, each with a push on/off switch, and lets the user flip a switch. Lookups
 * and updates run on new threads through JNI calls on the P2P session passed in the intent. The
 * XML replies are parsed into Push rows in pushList, and each thread posts a message code to the
 * handler. The handler runs on the main thread, refreshes the list or shows a short in-layout
 * message, and dismisses the loading dialog. The click listeners copy the row's values into the
 * USER, INDEX and LockKey fields before calling setPush, which reads USER.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.ralrilor.R;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LockPushManagerActivity extends Activity {

	/**
	 * Message codes that worker threads post and handleMessage switches on; MSG means pushList is
	 * ready to show, and the others report an error, a success or a timed hide of the message
	 * view.
	 */
	private static final int MSG = 1;
	private static final int MSG_ERR_LON = 2;
	private static final int MSG_SET_ERR = 3;
	private static final int MSG_OK = 4;
	private static final int MSG_USER_UNEXIST = 5;
	private static final int MSG_USER_ERR = 6;
	private static final int MSG_DIMISS_TOAST = 7;

	private static final String TAG = "UserDelete";

	private View vBack;
	private ListView listView;

	private ArrayList<Push> pushList = null;
	private UserAdapter adapter;

	private String LockKey;
	/**
	 * P2P session handle read from the intent in onCreate and passed to every cmdFromP2P call; it
	 * stays -1 until then.
	 */
	private int Session = -1;
	private String devid;
	/**
	 * Overwritten by each switch click just before setPush, which replaces it with its URL-encoded
	 * form on the worker thread.
	 */
	private String USER;
	private String INDEX;

	/**
	 * Holds the most recent loading dialog; showLoading replaces it on each call, and the handler
	 * dismisses whichever one it refers to.
	 */
	private LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lockpush_manager);
		Intent i = getIntent();
		boolean isPermission=i.getBooleanExtra("isPermission", false);
    	if (isPermission) {//锁屏显示
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
		
    	// getExtras() must not be null here; getInt returns 0 if the "Session" key is absent.
    	Session = getIntent().getExtras().getInt("Session");
		vBack = findViewById(R.id.lockuserdelete_v_back);
		listView = (ListView) findViewById(R.id.lockuserdelete_listview);
		vBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// This dialog stays up until the handler receives MSG or MSG_ERR_LON from the query.
		showLoading("");
		queryLockListFromP2P();
	}

	/**
	 * Sends command 0x50 with payload "0" (length 1) as type 0x4 on a new thread. A null reply or
	 * a parse result other than 0 posts MSG_ERR_LON; otherwise MSG. pushList is written on this
	 * thread and read later by the handler.
	 */
	private void queryLockListFromP2P() {
		new Thread() {
			
			public void run() {
				 int cmd = 0x50;
				 String str ="0";
				 String reply =JNI.cmdFromP2P(Session,0x4,cmd, str,str.length());
				  Log.i("url", "查询锁用户50mstr:"+reply);
				if (reply == null) {// 后台处理失败
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
				} else {
					handler.sendMessage(handler.obtainMessage(parseXmlLockList(reply) == 0 ? MSG : MSG_ERR_LON));
				}
			}
		}.start();
	}

	/**
	 * Reads TMS_IP from the "sanzhonghuichuang" preferences, sends a devId request as command 116
	 * and parses any non-null reply. MSG is posted even when the result is null, so the list then
	 * shows whatever pushList already held.
	 */
	private void queryLockUserLists() {
		new Thread() {

			public void run() {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"sanzhonghuichuang", Activity.MODE_APPEND);
				String sIP = sharedPreferences.getString("TMS_IP", null);
				String xmlStr = LockPushManagerActivity.getStrOfUser(devid);
				char cmd = 116;
				String result = JNI.getString(sIP, cmd, xmlStr, xmlStr.length());
				if (result != null) {// 后台处理成功
					parseXml(result);
				}

				handler.sendMessage(handler.obtainMessage(MSG));

			}
		}.start();
	}

	@SuppressLint("NewApi")
	private void parseJSONWithJSONObject(String jsonData) {
		try {
			pushList = new ArrayList<Push>();
			JSONTokener jsonParser = new JSONTokener(jsonData);
			JSONObject body = (JSONObject) jsonParser.nextValue();
			JSONArray list = body.getJSONArray("LOCKUSERINFO");

			for (int i = 0; i < list.length(); i++) {
				Push push = new Push();
				JSONObject lock = list.getJSONObject(i);
				String LOCKNAME = lock.getString("LOCKNAME");
				String LOCKKEY = lock.getString("LOCKKEY");
				String LOCKPUSH = lock.getString("LOCKPUSH");
				
				Log.i("url", "LOCKNAME"+LOCKNAME);
				Log.i("url", "LOCKKEY"+LOCKKEY);
				Log.i("url", "LOCKPUSH"+LOCKPUSH);
				
				try {
					LOCKNAME = URLDecoder.decode(LOCKNAME, "gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				push.user = LOCKNAME;
				push.lockKey = LOCKKEY;
				push.push = LOCKPUSH;
				pushList.add(push);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 解析处理锁用户列表的返回值
		private int parseXmlLockList(String xmlStr) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setIgnoringElementContentWhitespace(true);
				// Names come as percent-encoded gb2312 and are decoded separately below;
				// URLDecoder also turns "+" into a space, so "a+b" becomes "a b".
				InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
				DocumentBuilder builder = factory.newDocumentBuilder();
				org.w3c.dom.Document document = builder.parse(is);
				// 得到根节点
				Element root = document.getDocumentElement();

				pushList = new ArrayList<Push>();
				// 获得所有USER节点
				NodeList devlist = root.getElementsByTagName("USER");
				int size = devlist.getLength();

				for (int i = 0; i < size; i++) {
					Push push = new Push();
					NodeList list = devlist.item(i).getChildNodes();
					int n = list.getLength();
					for (int j = 0; j < n; j++) {
						Node note = list.item(j);
						if ("KEY".equalsIgnoreCase(note.getNodeName())){		//KEY
							String lockKey = note.getFirstChild().getNodeValue();
							Log.i("url","lockKey:"+lockKey );
							push.lockKey = lockKey;
						} else if ("NAME".equalsIgnoreCase(note.getNodeName())) {		//NAME
							String lockUser = note.getFirstChild().getNodeValue();
							try {
								lockUser = URLDecoder.decode(lockUser, "gb2312");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Log.i("url","lockUser:"+lockUser);
							push.user = lockUser;
						} else if ("BPUSH".equalsIgnoreCase(note.getNodeName())) {		//BPUSH
							String bPush = note.getFirstChild().getNodeValue();
							Log.i("url","bPush:"+bPush);
							push.push =bPush;
						} 
					}
					pushList.add(push);
				}
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}		

	/*
	 * 得到协议字符串[查询用户]
	 */
	public static String getStrOfUser(String devId) {
		// devId is inserted without escaping; for "D1" the result is <?xml
		// version="1.0"?><REQ><devId>D1</devId></REQ>.
		String format = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
		return String.format(format, devId);
	}

	/*
	 * 得到协议字符串[设置推送]
	 */
	public static String getStrOfPush(String devId, String user, String bPush) {
		// Builds the same envelope with lockUser and bPush after devId, each inserted as given
		// without escaping.
		String format = "<?xml version=\"1.0\"?><REQ>"
				+ "<devId>%s</devId>"
				+ "<lockUser>%s</lockUser>"
				+ "<bPush>%s</bPush>" + "</REQ>";
		return String.format(format, devId, user, bPush);
	}

	// 解析处理用户列表的返回值列表
	private void parseXml(String xmlStr) {

		this.pushList = new ArrayList<Push>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document document = builder.parse(is);

			// 得到根节点
			Element root = document.getDocumentElement();

			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);
				int res = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
				if (res == 0) {
					// 获取user的列表
					NodeList devlist = root.getElementsByTagName("user");
					int size1 = devlist.getLength();

					for (int i = 0; i < size1; i++) {
						Push entry = new Push();
						NodeList list = devlist.item(i).getChildNodes();
						int n = list.getLength();
						for (int j = 0; j < n; j++) {
							Node note = list.item(j);
							// 如果是lockUser节点，取其值
							if ("lockUser".equalsIgnoreCase(note.getNodeName())) {
								String lockUser = note.getFirstChild()
										.getNodeValue();
								lockUser = URLDecoder.decode(lockUser, "gb2312");
								entry.user = lockUser;
							} else if ("bPush".equalsIgnoreCase(note
									.getNodeName())) {
								String push = note.getFirstChild().getNodeValue();
								entry.push = push;
							}
						}
						this.pushList.add(entry);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 设置推送
	 */

	public void  setPush(final int cmd) {
		// The switch_on listener passes 0x53 and the switch_off listener 0x54. The payload is the
		// trimmed user name URL-encoded as gb2312, so "a b" becomes "a+b" with length 3. A reply
		// of "0" posts MSG_OK, "1" posts MSG_USER_ERR, any other text MSG_SET_ERR, and null
		// MSG_ERR_LON.
		showLoading("");
		new Thread() {
			public void run() {
				String str = null;
				try {
					USER=URLEncoder.encode(USER.trim(), "gb2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				str= USER;
				Log.i("url", "设置推送cmd:"+cmd);
				Log.i("url", "设置推送str:"+str);
				String reply = JNI.cmdFromP2P(Session,0x4,cmd, str,str.length());
		
				 Log.i("url", "设置推送mstr:"+reply);
				if (reply == null) {// 后台处理失败
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
				} else {
					
					if (reply.equals("0")) {// 0表示设置成功
						handler.sendMessage(handler.obtainMessage(MSG_OK));
					} else if(reply.equals("1")){// 1表示这个用户不存在
						handler.sendMessage(handler.obtainMessage(MSG_USER_ERR));
						
					}else {
						handler.sendMessage(handler.obtainMessage(MSG_SET_ERR));
					}
				 
				}

			}
		}.start();
	}

	public void push(String push) {
		showLoading("");
		
	}

	/**
	 * Returns 0 only when exactly one lowercase "result" element holds 0. getElementsByTagName is
	 * case-sensitive, unlike the "Result" lookup in parseXml. Any other value, count or exception
	 * gives -1.
	 */
	private int parseXml0(String xmlStr) {
		int res = -1;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size == 1) {
				Element resElement = (Element) nodelist.item(0);

				res = Integer.parseInt(resElement.getFirstChild()
						.getNodeValue());
				if (res == 0) {
					return res;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG:
				if (dialog != null) {
					dialog.dismiss();
				}
				adapter = new UserAdapter(LockPushManagerActivity.this,
						pushList);
				listView.setAdapter(adapter);
				break;
			case MSG_ERR_LON:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(LockPushManagerActivity.this.getString(R.string.push_network_connectERR));
				break;
			case MSG_SET_ERR:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(LockPushManagerActivity.this
						.getString(R.string.LockManager_setFailed));
				break;
			// The dialog is left open here; the refresh that follows ends with MSG or MSG_ERR_LON,
			// which dismisses it.
			case MSG_OK:
				showMsgS(LockPushManagerActivity.this
						.getString(R.string.LockManager_setSuccess));
				queryLockListFromP2P();
				break;
			case MSG_USER_UNEXIST:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(LockPushManagerActivity.this
						.getString(R.string.LockManager_notexist));
				break;
			case MSG_USER_ERR:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(LockPushManagerActivity.this
						.getString(R.string.LockManager_notexist));
				break;
			// Posted by makeText 1500 ms after a message is shown.
			case MSG_DIMISS_TOAST:
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};

	private void showMsgS(String msg) {
		makeText(LockPushManagerActivity.this, msg);
	}

	/**
	 * Any key press on the dialog dismisses it, and returning false lets the key event continue to
	 * its normal handling.
	 */
	private void showLoading(String msg) {
		dialog = new LoadingDialog(LockPushManagerActivity.this, msg);
		dialog.show();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				dialog.dismiss();
				return false;
			}
		});
	}

	/**
	 * Keeps the list reference it was given, so it shows pushList as it stood when the handler
	 * built it.
	 */
	private class UserAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Push> list;
		private LayoutInflater inflater;

		public UserAdapter(Context context, ArrayList<Push> list) {
			this.context = context;
			this.list = list;
			if (this.context != null)
				inflater = LayoutInflater.from(context);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_lockpush_manager, null);
				holder = new ViewHolder();
				holder.tv_push = (TextView) convertView
						.findViewById(R.id.tv_push);
				holder.switch_off = (ImageView) convertView
						.findViewById(R.id.switch_off);
				holder.switch_on = (ImageView) convertView
						.findViewById(R.id.switch_on);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (list.get(position).push != null
					&& list.get(position).user != null) {
				holder.tv_push.setText(list.get(position).user);
				if (list.get(position).push.equals("1")) {// 1:开启
					holder.switch_on.setVisibility(View.VISIBLE);
					holder.switch_off.setVisibility(View.GONE);

				} else if (list.get(position).push.equals("0")) {// 0:关闭
					holder.switch_on.setVisibility(View.GONE);
					holder.switch_off.setVisibility(View.VISIBLE);
				}

				// The listeners are set again on every call because a recycled view may now stand
				// for another position. Each copies that row's user, index and lockKey into the
				// activity fields before setPush reads USER.
				holder.switch_off.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						USER= list.get(position).user;
						INDEX= list.get(position).index;
						LockKey= list.get(position).lockKey;
						int cmd= 0x54;
						
						setPush(cmd);

					}
				});
				holder.switch_on.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						USER= list.get(position).user;
						INDEX= list.get(position).index;
						LockKey= list.get(position).lockKey;
						int cmd= 0x53;
						setPush(cmd);
					}
				});
			} else {
				holder.tv_push.setText("");
				holder.switch_on.setVisibility(View.GONE);
				holder.switch_off.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder {
			private ImageView switch_on, switch_off;
			private TextView tv_push;
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}
	}

	/**
	 * One row: push holds the text "1" for on or "0" for off, and user holds the decoded name.
	 */
	class Push {
		String push = null;
		String user = null;
		String index = null;
		String lockKey = null;
	}

	/**
	 * Shows the text in the in-layout toast view. Removing any pending hide first restarts the
	 * 1500 ms timer, so a new message stays up its full time.
	 */
	public void makeText(Context context, CharSequence name) {
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(name);
		handler.removeMessages(MSG_DIMISS_TOAST);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);
	}
}
