/*
 * Lists the accounts a device is shared with and lets the user remove one. onCreate takes the
 * device index from the "position" intent extra. A background thread then sends USER_ID and that
 * device's id from Config.deviceList to the TMS_IP address via JNI.getString. parseXml fills
 * accounts, and the outcome is posted to handler as a message code. The handler dismisses the
 * loading dialog on every message and then shows the list, the empty hint or an error toast.
 * Tapping a row's delete icon records delPosition and opens a confirm dialog. Confirming sends a
 * delete request on another thread, and a zero result makes the handler drop that account and
 * refresh the list.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 设备分享用户
 */
public class SharedUserActivity extends SlideBackActivity {

	/**
	 * Message codes posted from the worker threads to handler.
	 */
	private static final int MSG_ERR = 0x01;
	private static final int MSG_QUERY_OK = 0x02;
	private static final int MSG_QUERY_EMPTY = 0x03;
	private static final int MSG_QUERY_ERROR = 0x06;
	private static final int MSG_OK = 0x07;

	public void goBack(View view) {
		finish();
	}

	private ListView mListView;
	private ArrayList<Account> accounts;
	private MyAdapter mAdapter;

	/**
	 * position indexes Config.deviceList and is fixed by the launching intent. delPosition is the
	 * row whose delete icon was tapped; the delete thread and the MSG_OK branch both read it.
	 */
	private int position;
	private int delPosition;

	private LoadingDialog loadingDlg;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so each request has to be started after showLoading.
			// loadingDlg always refers to the most recently shown dialog.
			loadingDlg.dismiss();
			switch (msg.what) {
			case MSG_ERR:
				Toast.makeText(SharedUserActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			case MSG_QUERY_OK:
				findViewById(R.id.shared_hint).setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// accounts was filled by parseXml on the worker thread before this message was
				// sent; each successful query builds a new adapter around it.
				mAdapter = new MyAdapter(accounts);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_QUERY_EMPTY:
				findViewById(R.id.shared_hint).setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
			case MSG_QUERY_ERROR:
				Toast.makeText(SharedUserActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			case MSG_OK:
				Toast.makeText(SharedUserActivity.this,
						getString(R.string.sharecancel_deleteERR), Toast.LENGTH_SHORT).show();
				// Removes the account at the tapped row. When the last one goes, the empty hint
				// replaces the list.
				accounts.remove(delPosition);
				mAdapter.notifyDataSetChanged();
				if (accounts.size() == 0) {
					findViewById(R.id.shared_hint).setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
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
		setContentView(R.layout.activity_shared_user);

		Intent intent = getIntent();
		// getExtras() must not be null here; a missing "position" key yields 0.
		position = intent.getExtras().getInt("position");
		mListView = (ListView) findViewById(R.id.shared_listview);

		showLoading("");
		new Thread() {
			@Override
			public void run() {
				// Both values come from the same preferences file. TMS_IP is the address saved
				// when a country was chosen.
				String userId = getSharedPreferences("sanzhonghuichuang",
						Context.MODE_MULTI_PROCESS).getString("USER_ID", null);
				String tms_ip = getSharedPreferences("sanzhonghuichuang",
						Context.MODE_APPEND).getString("TMS_IP", null);
				String xmlstr = getStringOfSharedUser(userId, Config.deviceList
						.get(position).getID());
				Log.i("url", "查询xmlstr=" + xmlstr);
				char cmd = '\u0097';
				String result = JNI
						.getString(tms_ip, cmd, xmlstr, xmlstr.length());

				// A null reply shows the network error. Any nonzero parse result, whether a server
				// code or -1 for a malformed reply, shows the empty hint instead.
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_ERR));
				} else {
					int parseResult = parseXml(result);
					Log.i("url", "查询result=" + result);
					if (parseResult == 0) {
						handler.sendMessage(handler.obtainMessage(MSG_QUERY_OK));
					} else {
						handler.sendMessage(handler
								.obtainMessage(MSG_QUERY_EMPTY));
					}
				}

			}
		}.start();

	}

	/**
	 * Values are inserted as-is; user "u" and device "d" give
	 * <REQ><userId>u</userId><devId>d</devId><appType>…</appType></REQ>, with appType taken from
	 * Config.apptype.
	 */
	private String getStringOfSharedUser(String userId, String devId) {
		String format = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<userId>%s</userId>" + "<devId>%s</devId>"
				+ "<appType>%s</appType></REQ>";
		return String.format(format, userId, devId, Config.apptype);
	}

	/**
	 * Same layout as the query request, but it names the device and the account to remove.
	 */
	private String getStringOfDelete(String devId, String account) {
		String format = "<?xml version=\"1.0\"?>" + "<REQ>"
				+ "<devId>%s</devId>" + "<account>%s</account>"
				+ "<appType>%s</appType></REQ>";
		return String.format(format, devId, account, Config.apptype);
	}

	/**
	 * Returns 0 and replaces accounts when there is exactly one result element and its value is 0.
	 * A nonzero server value is returned unchanged. It returns -1 when there are zero or several
	 * result elements, or on any exception, such as non-numeric text or an empty element. Each
	 * account element contributes its first text child as a name, in document order.
	 */
	private int parseXml(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 禁止DOCTYPE声明，避免解析外部实体
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			NodeList nodelist = root.getElementsByTagName("result");
			if (nodelist.getLength() != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild()
					.getNodeValue());
			if (res == 0) {
				nodelist = root.getElementsByTagName("account");
				int size = nodelist.getLength();
				Element accountElement;
				Account account;
				accounts = new ArrayList<Account>();
				for (int i = 0; i < nodelist.getLength(); i++) {
					accountElement = (Element) nodelist.item(i);
					account = new Account();
					account.setName(accountElement.getFirstChild().getNodeValue());
					accounts.add(account);
				}
				return 0;
			} else {
				return res;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	class MyAdapter extends BaseAdapter {

		private ArrayList<Account> list;

		public MyAdapter(ArrayList<Account> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty instead of failing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listview_item_shareduser, null);
				holder.share_user = (TextView) convertView
						.findViewById(R.id.share_user);
				holder.share_user_delete = (ImageView) convertView
						.findViewById(R.id.share_user_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.share_user.setText(list.get(position).getName());
			// Rows are recycled, so the listener is replaced on each bind to capture the row's
			// current position.
			holder.share_user_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// delete() only shows the confirm dialog. delPosition is set right after,
					// before the user can press confirm, so the delete thread reads this row.
					delete();
					delPosition = position;
				}
			});
			return convertView;
		}

	}

	/**
	 * Cached in each row view's tag so getView avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		public TextView share_user;
		public ImageView share_user_delete;
	}

	class Account {
		String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	private void delete() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		// Tapping outside closes the dialog without sending anything.
		mDialog.setCanceledOnTouchOutside(true);
		Window window = mDialog.getWindow();
		window.setContentView(R.layout.dialog_del_user);

		window.findViewById(R.id.login_txv_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		window.findViewById(R.id.login_txv_sure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLoading("");
						new Thread() {
							public void run() {
								String tms_ip = getSharedPreferences(
										"sanzhonghuichuang",
										Context.MODE_APPEND).getString(
										"TMS_IP", null);
								// Reads delPosition on the worker thread; it identifies the
								// account named in the request and, after MSG_OK, the row removed.
								String xmlStr = getStringOfDelete(
										Config.deviceList.get(position).getID(),
										accounts.get(delPosition).getName());
								Log.i("url", "xmlstr= " + xmlStr);
								char cmd = '\u0098';
								String result = JNI.getString(tms_ip, cmd,
										xmlStr, xmlStr.length());

								if (result == null) {
									handler.sendMessage(handler
											.obtainMessage(MSG_ERR));
								} else {
									Log.i("url", "result= " + result);
									int ret = parseXml2(result);
									Log.i("url", "ret= " + ret);
									if (ret == 0) {
										handler.sendMessage(handler
												.obtainMessage(MSG_OK));
									} else {
										handler.sendMessage(handler
												.obtainMessage(MSG_ERR));
									}
								}

							};
						}.start();
						// The confirm dialog closes as soon as the thread starts; the loading
						// dialog stays up until handler receives the result.
						mDialog.dismiss();
					}
				});
	}

	/**
	 * Returns 0 only when exactly one result element holds 0; every other reply, and any parse or
	 * number error, gives -1.
	 */
	private int parseXml2(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// 禁止DOCTYPE声明，避免解析外部实体
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			factory.setIgnoringElementContentWhitespace(true);
			InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			NodeList nodelist = document.getDocumentElement()
					.getElementsByTagName("result");
			int size = nodelist.getLength();
			if (size != 1) {
				return -1;
			}
			Element resElement = (Element) nodelist.item(0);
			int res = Integer.parseInt(resElement.getFirstChild()
					.getNodeValue());
			if (res != 0) {
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
}
