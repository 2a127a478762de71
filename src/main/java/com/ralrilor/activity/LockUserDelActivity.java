/*
 * Lists the users of one lock, reached through a P2P session number taken from the starting
 * intent, and lets the person delete one of them. onCreate shows a loading dialog and starts a
 * worker thread. That thread sends command 80 through JNI.cmdFromP2P, parses the XML reply into
 * userList, and posts a message code to handler. On the main thread, handler dismisses the dialog
 * and either builds the list adapter or shows an error. Tapping a row's delete image stores that
 * row's name in USER and opens a confirmation dialog. Confirming sends command 82 with the encoded
 * name, and a "0" reply makes the list load again. The fields userList and USER are written on
 * worker threads and read on the main thread, and the handler messages set the order between them.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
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
import com.ralrilor.bean.LockUser;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LockUserDelActivity extends Activity {
	private static final String TAG = "UserDelete";

	/**
	 * Holds the loading dialog from the latest showLoading call; each result message dismisses it
	 * if it is not null.
	 */
	private LoadingDialog dialog;

	/**
	 * Replaced with a new list by each parse on a worker thread; the handler reads it only after a
	 * MSG code arrives.
	 */
	private ArrayList<LockUser> userList = null;

	private ListView listView;
	private View vBack;
	private UserAdapter adapter;

	private String LOCKKEY; // 锁匙钥
	/**
	 * Set from the tapped row, then overwritten with its URL-encoded form by the delete thread.
	 */
	private String USER; // 删除的用户

	private AlertDialog altDlgDelete;
	
	private String INDEX;
	private int session;
	/**
	 * Stays -1 until onCreate reads the "Session" extra; every JNI call in this class passes it as
	 * the first argument.
	 */
	private int Session = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lockuser_del);
		Intent intent = getIntent();
		// The extra defaults to false; when it is true, the window flags let this screen appear
		// over the lock screen and turn the display on.
		boolean isPermission = intent.getBooleanExtra("isPermission", false);
		if(isPermission){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		vBack = findViewById(R.id.lockuserdelete_v_back);
		listView = (ListView) findViewById(R.id.lockuserdelete_listview);

		// 监听返回按钮
		vBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Session = intent.getExtras().getInt("Session");
		showLoading("");
		
		// The query runs off the main thread, and only a message code comes back to the handler;
		// the parsed rows travel through userList.
		new Thread() {
			@Override
			public void run() {
				int cmd = 80;
				String str = "0";
				// Sends command 80 with the payload "0" and its length 1; a null reply counts as a
				// connection failure.
				String reply = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
				Log.i("url", "查询锁用户50mstr:" + reply);
				if (reply == null) {
					handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
				} else {
					// A parse result of 0 shows the list, and -1 is reported the same way as a
					// null reply.
					handler.sendMessage(handler.obtainMessage(parseXmlLockList(reply) == 0 ? MSG : MSG_ERR_LON));
				}
			}
		}.start();

	}

	private static final int MSG = 1;
	private static final int MSG_ERR_LON = 2; // 请求失败
	private static final int MSG_ERR = 3; // 请求失败
	private static final int MSG_OK = 4; // 请求成功
	private static final int MSG_USER_ERR = 5; // 用户不存在
	private static final int MSG_DIMISS_TOAST = 6;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the main thread and may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG:
				if (dialog != null) {
					dialog.dismiss();
				}

				// A new adapter is built on each load, so the list fetched after a deletion
				// replaces the old rows.
				adapter = new UserAdapter(LockUserDelActivity.this, userList);
				
				listView.setAdapter(adapter);
				break;
			// After the success message, the same query as in onCreate runs again; the loading
			// dialog from the delete stays up until MSG or MSG_ERR_LON dismisses it.
			case MSG_OK:
				showMsgS(getString(R.string.LockManager_delete_success));
				new Thread() {
					@Override
					public void run() {
						int cmd = 80;
						String str = "0";
						String reply = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
						Log.i("url", "查询锁用户50mstr:" + reply);
						if (reply == null) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
						} else {
							handler.sendMessage(handler.obtainMessage(parseXmlLockList(reply) == 0 ? MSG : MSG_ERR_LON));
						}
					}
				}.start();
				break;
			case MSG_ERR_LON:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(getString(R.string.lockuserdel_connectErr));
				break;
			case MSG_ERR:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(getString(R.string.lockuserdel_deleteErr));
				break;
			case MSG_USER_ERR:
				if (dialog != null) {
					dialog.dismiss();
				}
				showMsgS(getString(R.string.LockManager_notexist));
				break;
			case MSG_DIMISS_TOAST:
				// Posted by makeText 1500 ms after a message is shown, to hide the in-layout
				// message view.
				findViewById(R.id.toast).setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	private void parseJSONWithJSONObject(String jsonData) {
		try {
			userList = new ArrayList<LockUser>();
			JSONTokener jsonParser = new JSONTokener(jsonData);
			JSONObject body = (JSONObject) jsonParser.nextValue();
			JSONArray list = body.getJSONArray("LOCKUSERINFO");
			for (int i = 0; i < list.length(); i++) {
				LockUser lockUser = new LockUser();
				JSONObject lock = list.getJSONObject(i);
				String LOCKNAME = lock.getString("LOCKNAME");
				String LOCKKEY = lock.getString("LOCKKEY");
				String LOCKPUSH = lock.getString("LOCKPUSH");
				Log.i("url", "LOCKNAME" + LOCKNAME);
				Log.i("url", "LOCKKEY" + LOCKKEY);
				Log.i("url", "LOCKPUSH" + LOCKPUSH);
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
	 * Reads the reply as UTF-8 and visits every USER element under the root, at any depth. Each
	 * one gives a new LockUser whose key and name come from the text of its KEY and NAME children,
	 * matched ignoring case. For example, <R><USER><KEY>a</KEY><NAME>b</NAME></USER></R> yields
	 * one user with key "a" and name "b". A USER with no NAME child gives a row with a null name,
	 * which the adapter shows as blank.
	 */
	private int parseXmlLockList(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			// The list is replaced before the loop, so if parsing fails partway it keeps the users
			// read so far while -1 is returned.
			userList = new ArrayList<LockUser>();
			NodeList devlist = root.getElementsByTagName("USER");
			int size = devlist.getLength();
			for (int i = 0; i < size; i++) {
				LockUser lockUser = new LockUser();
				Node note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {
					Node note = list.item(j);
					if ("KEY".equalsIgnoreCase(note.getNodeName())) {
						// An empty element has no first child, so this throws and the whole parse
						// returns -1.
						String lockKey = note.getFirstChild().getNodeValue();
						Log.i("url", "lockKey:" + lockKey);
						lockUser.setLockKey(lockKey);
					} else if ("NAME".equalsIgnoreCase(note.getNodeName())) {
						String lockUserName = note.getFirstChild().getNodeValue();
						Log.i("url", "lockUser:" + lockUserName);
						lockUser.setName(lockUserName);
					}
				}

				userList.add(lockUser);

			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Shows a confirmation dialog whose layout is set after show(), once the dialog window exists.
	 * Its views are looked up in that window. Cancel only closes the dialog, and the other button
	 * starts the deletion of the user in USER.
	 */
	private void delete() {
		altDlgDelete = new AlertDialog.Builder(this).create();
		altDlgDelete.show();
		altDlgDelete.getWindow().setContentView(R.layout.alt_dlg_lock_user_delete);

		TextView txvAll = (TextView) altDlgDelete.getWindow().findViewById(R.id.dlg_lockuserdelete_all);
		TextView txvCancel = (TextView) altDlgDelete.getWindow().findViewById(R.id.dlg_lockuserdelete_cancel);

		txvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				altDlgDelete.dismiss();
			}
		});

		txvAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (altDlgDelete != null) {
					altDlgDelete.dismiss();
				}
				showLoading(getString(R.string.LockManager_deleting));
				// 删除门锁之类的操作
				new Thread() {
					@Override
					public void run() {
						int cmd = 82;
						try {
							// Trims the name and URL-encodes it as GB2312, so "a b" becomes "a+b".
							// If the charset is unsupported, USER keeps its raw, untrimmed value.
							USER = URLEncoder.encode(USER.trim(), "gb2312");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String str = USER;
						Log.i("url", "删除锁用户52str:" + str);
						// The output of URL encoding is ASCII, so the character count passed here
						// equals the byte count of the payload.
						String reply = JNI.cmdFromP2P(Session, 4, cmd, str, str.length());
						Log.i("url", "删除锁用户52mstr:" + reply);
						// The reply maps to a message code: null means a connection error, "0"
						// means success and a reload, "1" means the user does not exist, and any
						// other reply means the deletion failed.
						if (reply == null) {
							handler.sendMessage(handler.obtainMessage(MSG_ERR_LON));
						} else if (reply.equals("0")) {
							handler.sendMessage(handler.obtainMessage(MSG_OK));
						} else if (reply.equals("1")) {
							handler.sendMessage(handler.obtainMessage(MSG_USER_ERR));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_ERR));
						}
					}
				}.start();

			}
		});

	}

	public static String getStrOfP2PDel(String lockKey) {
		String format = "<?xml version=\"1.0\"  encoding=\"UTF-8\"?>" + "<DELUSER>%s</DELUSER>";
		return String.format(format, lockKey);
	}

	public static String getStrOfUser(String devId) {
		String format = "<?xml version=\"1.0\"?>" + "<REQ><devId>%s</devId></REQ>";
		return String.format(format, devId);
	}

	public static String getStrOfDelete(String devId, String user) {
		String format = "<?xml version=\"1.0\"?>" + "<REQ><devId>%s</devId><lockUser>%s</lockUser></REQ>";
		return String.format(format, devId, user);
	}

	private void parseXml(String xmlStr) {
		userList = new ArrayList<LockUser>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();

			// 获取返回值
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size != 1)
				return;
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0)
				return;

			NodeList devlist = root.getElementsByTagName("user");
			size = devlist.getLength();
			for (int i = 0; i < size; i++) {

				Node note0 = devlist.item(i);
				NodeList list = note0.getChildNodes();
				int n = list.getLength();
				for (int j = 0; j < n; j++) {

					Node note = list.item(j);
					if ("lockUser".equalsIgnoreCase(note.getNodeName())) {
						String lockUser = note.getFirstChild().getNodeValue();
						lockUser = URLDecoder.decode(lockUser, "gb2312");
						LockUser entry = new LockUser(lockUser, "0");
						userList.add(entry);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int parseXml0(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();

			// 获取返回值
			NodeList nodelist = root.getElementsByTagName("Result");
			int size = nodelist.getLength();
			if (size != 1)
				return -1;
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild().getNodeValue());
			if (res != 0)
				return -1;

		} catch (Exception e) {

			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Messages go to the layout's own toast view through makeText, not to a system Toast.
	 */
	private void showMsgS(String msg) {
		makeText(LockUserDelActivity.this, msg);
	}

	/**
	 * Creates a new LoadingDialog on each call and keeps it in the dialog field. Any key event,
	 * including Back, dismisses it, and returning false lets the key be handled further.
	 */
	private void showLoading(String msg) {

		dialog = new LoadingDialog(LockUserDelActivity.this, msg);

		dialog.show();
		dialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				d.dismiss();
				return false;
			}
		});
	}

	/**
	 * Caches a row's views in the tag of convertView, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView mTxvUser;
		private ImageView mImgDel;

	}

	/**
	 * Shows the text in the toast view and cancels any pending hide first, so each message gets
	 * the full 1500 ms. For example, messages shown at 0 ms and 1000 ms hide together at 2500 ms.
	 */
	public void makeText(Context context, CharSequence text) {
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(text);
		handler.removeMessages(MSG_DIMISS_TOAST);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);
	}

	/**
	 * Shows one row per LockUser from the list it was given, with a name and a delete image.
	 */
	private class UserAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<LockUser> list;
		private LayoutInflater inflater;

		public UserAdapter(Context context, ArrayList<LockUser> list) {
			this.context = context;
			this.list = list;
			if (this.context != null) {
				this.inflater = LayoutInflater.from(context);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a new row only when no recycled view is offered; otherwise it reuses the
			// holder stored in the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_lockuser_delete, null);

				holder = new ViewHolder();
				holder.mTxvUser = (TextView) convertView.findViewById(R.id.listview_item_lockuser_delete_txv);
				holder.mImgDel = (ImageView) convertView.findViewById(R.id.listview_item_lockuser_delete_img);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A row with a null name shows blank text. Its click listener is cleared because a
			// recycled view may still carry the listener of an earlier row.
			if (this.list.get(position).getName() == null) {
				holder.mTxvUser.setText("");
				holder.mImgDel.setOnClickListener(null);
				return convertView;
			}

			String user = this.list.get(position).getName();
			holder.mTxvUser.setText(user);

			// The listener keeps this row's position. On a tap it copies the row's name, index and
			// key into the activity fields before delete() reads USER.
			holder.mImgDel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {					
					USER = list.get(position).getName();
					System.out.println("USER:" + USER);
					INDEX = list.get(position).getINDEX();
					LOCKKEY = list.get(position).getLockKey();
					// A row whose name equals this literal is refused with an error message, and
					// no confirmation dialog opens.
					if (USER.equals("管理员")) {
						showMsgS(getString(R.string.lockuserdel_adminErr));
					} else {
						delete();
					}

				}
			});

			return convertView;
		}

		@Override
		public int getCount() {
			// A null list is shown as zero rows.
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
	}
}
